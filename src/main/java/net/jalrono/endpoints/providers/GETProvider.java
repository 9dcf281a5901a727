/*
 * Loads data for a JSON provider by fetching getSourceUrl() through the shared Api from App, then
 * passing the response text and the same callback to parse; a failed request goes straight to
 * callback.onFailed().
 */
package net.jalrono.endpoints.providers;

import net.jalrono.api.GetResponseListener;
import net.jalrono.free.App;

abstract class GETProvider extends JsonProvider {
    abstract String getSourceUrl();

    @Override
    public void load(final Provider.Callback callback) {
        App.getApi().get(getSourceUrl(), new GetResponseListener() {
            @Override
            public void onResponse(String response) {
                parse(response, callback);
            }

            @Override
            public void onFailure() {
                callback.onFailed();
            }
        });
    }
}
