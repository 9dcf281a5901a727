/*
 * Builds the endpoint list from a response body; parse ends by calling the callback's onFailed or
 * its onLoaded.
 */
package net.jalrono.endpoints.providers;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.endpoints.models.Endpoint;
import net.jalrono.endpoints.models.PrivateEndpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an endpoint list: {"endpoints":[{"ip":"...","port":443}, ...]}. Anything malformed fails
 * the whole list.
 */
abstract class JsonProvider implements Provider {
    void parse(String response, Provider.Callback callback) {
        List<Endpoint> endpoints = new ArrayList<>();
        try {
            JSONArray endpointsJSON = new JSONObject(response).getJSONArray("endpoints");
            for (int i = 0; i < endpointsJSON.length(); i++) {
                JSONObject endpointJSON = endpointsJSON.getJSONObject(i);
                // Every entry becomes a PrivateEndpoint; a missing ip or port throws and fails the
                // whole list.
                endpoints.add(new PrivateEndpoint(endpointJSON.getString("ip"), endpointJSON.getInt("port")));
            }
        } catch (JSONException e) {
            // Endpoints already parsed before the bad entry are dropped, not delivered.
            callback.onFailed();
            return;
        }
        // Reached with an empty list when "endpoints" is an empty array.
        callback.onLoaded(endpoints);
    }
}
