/*
 * Turns HTTP status codes and JSON bodies from the API into callbacks on auth or connection
 * listeners. The public process method sorts replies by status. A 200 body has its "response"
 * object passed to the private process, which picks a parser by command id. Error statuses either
 * go to processFailure, which picks a failure callback by the same ids, or return false. The
 * boolean result tells the transport whether the request is finished, and false makes the
 * transport treat the send as failed; token renew and register need the auth listener, the other
 * commands the connection listener, or the casts throw.
 */
package net.jalrono.api.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.jalrono.api.Api;
import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Request;
import net.jalrono.auth.AuthResponseListener;
import net.jalrono.base.utils.Base64;
import net.jalrono.connection.ConnectionResponseListener;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.PreSharedConfig;
import net.jalrono.connection.models.Server;
import net.jalrono.free.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonProcessor implements Processor {
    private static final String TAG = JsonProcessor.class.getSimpleName();

    @Override
    public boolean process(Request request, int code, String response, ResponseListener responseListener) {
        switch (code) {
            case 200:   //OK
                try {
                    // Any exception here is caught and turned into false, so no callback fires and
                    // the request stays unfinished; this covers malformed JSON, a missing
                    // "response" key, a wrong listener cast and the unknown-command exception.
                    process(request, new JSONObject(response).getJSONObject("response"), responseListener);
                    return true;
                } catch (Exception e) {
                    return false;
                }

            case 528:   //invalid token
                // A 528 on the renewal call itself cannot be cured by renewing again, so it is
                // reported as a renewal failure and the request counts as done.
                if (request.command.id == Api.TOKEN_RENEW.id) {
                    processFailure(request, code, responseListener);
                    return true;
                }
                // For every other command the attempt counter goes back to 0 and the token is
                // dropped before returning false, so the request is still unfinished.
                request.attempts = 0;
                App.getAuthManager().invalidateToken();
                return false;
            // 529 and 542 return false before the general rule for 500 and above, so they never
            // reach a failure callback.
            case 529:
                return false;
            case 534:   //banned
                // A ban is handled only through the auth manager; no listener callback fires, yet
                // true marks the request done.
                App.getAuthManager().banHammer();
                return true;
            case 542:
                return false;
        }

        // Any other status of 500 or more, such as 503, ends the request with the command's
        // failure callback; non-200 statuses below 500, such as 404, return false.
        if (code >= 500) {
            processFailure(request, code, responseListener);
            return true;
        }

        return false;
    }

    /**
     * Ids are checked one at a time in this order. The error-report and DNS-filter commands
     * succeed with no callback, and an id not listed throws, which the 200 branch turns into
     * false.
     */
    private void process(Request request, JSONObject response, ResponseListener responseListener) throws JSONException {
        if (request.command.id == Api.TOKEN_RENEW.id) {
            tokenRenew(response, (AuthResponseListener) responseListener);
        } else if (request.command.id == Api.REGISTER.id) {
            register(request, response, (AuthResponseListener) responseListener);
        } else if (request.command.id == Api.CONNECTIONS.id) {
            connections(response, (ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.OPENVPN_CERT.id) {
            openvpnCert(response, (ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.IP.id) {
            ip(response, (ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.PRESHARED_CONFIG.id) {
            preSharedConfig(response, (ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.CONNECTION_START.id) {
            connectionStart((ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.CONNECTION_ERROR.id ||
                request.command.id == Api.DISABLE_DNS_FILTER.id) {
            // Nothing to process for these commands
        } else {
            throw new RuntimeException("Unknown command: " + request.command);
        }
    }

    /**
     * Mirrors the success dispatch with the same ids and casts, but it is called outside the 200
     * try block, so an unknown id throws out to whoever called process.
     */
    @Override
    public void processFailure(Request request, int status, ResponseListener responseListener) {
        if (request.command.id == Api.TOKEN_RENEW.id) {
            tokenRenewFailed(status, (AuthResponseListener) responseListener);
        } else if (request.command.id == Api.REGISTER.id) {
            registerFailed((AuthResponseListener) responseListener);
        } else if (request.command.id == Api.CONNECTIONS.id) {
            connectionsFailure(status, (ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.OPENVPN_CERT.id) {
            openvpnCertFailure(status, (ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.IP.id) {
            ipFailure((ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.PRESHARED_CONFIG.id) {
            preSharedConfigFailure((ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.CONNECTION_START.id) {
            connectionStartFailure((ConnectionResponseListener) responseListener);
        } else if (request.command.id == Api.CONNECTION_ERROR.id ||
               request.command.id == Api.DISABLE_DNS_FILTER.id) {
            // Nothing to process for these commands
        } else {
            throw new RuntimeException("Unknown command failed: " + request.command);
        }
    }

    /* Token renew */

    private void tokenRenew(JSONObject response, AuthResponseListener responseListener) throws JSONException {
        // The renewal reply carries the session token and its "expire" value, read as an int and
        // passed on unchanged.
        String token = response.getString("token");
        int expires = response.getInt("expire");
        responseListener.onTokenRenew(token, expires);
    }

    private void tokenRenewFailed(int code, AuthResponseListener responseListener) {
        responseListener.onTokenRenewFailed(code);
    }

    /* Register */

    private void register(Request request, JSONObject response, AuthResponseListener responseListener) throws JSONException {
        // Registration returns the same token pair plus a long-lived token, the account name from
        // the "username" key and a flag; any missing key throws.
        String token = response.getString("token");
        int expires = response.getInt("expire");
        String permanentToken = response.getString("permanentToken");
        String permanentUsername = response.getString("username");
        boolean isAutoGenerated = response.getBoolean("isAutoGenerated");

        if (request.command.id == Api.REGISTER.id) {
            responseListener.onRegister(token, expires, permanentToken, isAutoGenerated, permanentUsername);
        }
    }

    private void registerFailed(AuthResponseListener responseListener) {
        responseListener.onRegisterFailed();
    }

    /* Connections */

    private void connections(JSONObject response, ConnectionResponseListener responseListener) throws JSONException {
        // The connection credentials are read first, so a missing key throws before any country is
        // parsed.
        String username = response.getString("connectionUsername");
        String password = response.getString("connectionPassword");
        ArrayList<Country> countries = new ArrayList<>();
        JSONArray countriesJSON = response.getJSONArray("countriesAvailable");

        for(int i = 0; i < countriesJSON.length(); i++){
            JSONObject countryJSON = countriesJSON.getJSONObject(i);
            // Upper-casing with a fixed locale keeps the result independent of the device
            // language, so "us" becomes "US" on every device.
            String code = countryJSON.getString("code").toUpperCase(Locale.US);
            boolean p2p = countryJSON.getBoolean("p2p");
            int countryPriority = countryJSON.getInt("priority");

            List<Server> servers = new ArrayList<>();
            JSONArray serversJSON = countryJSON.getJSONArray("servers");
            for(int k = 0; k < serversJSON.length(); k++){
                JSONObject serverJSON = serversJSON.getJSONObject(k);

                String serverId = serverJSON.getString("id");
                String serverName = serverJSON.getString("name");
                String serverIp = serverJSON.getString("ip");
                // The second address and the "dpi" flag are optional: optString yields an empty
                // string and optBoolean yields false when the key is absent, while every other
                // server field is required.
                String serverIpExternal = serverJSON.optString("ip2");
                String serverPort = serverJSON.getString("port");
                int priority = serverJSON.getInt("priority");
                boolean useDpi = serverJSON.optBoolean("dpi");

                Server server = new Server(serverId, serverName, serverIp, serverIpExternal, serverPort, priority, useDpi);
                servers.add(server);
            }
            // Servers keep their array order, and a country with an empty "servers" array is still
            // added with an empty list.
            Country country = new Country(code, p2p, countryPriority, servers);
            countries.add(country);
        }

        // The listener is called once, after every country has parsed; one bad entry aborts the
        // whole list.
        responseListener.onConnections(username, password, countries);
    }

    private void connectionsFailure(int code, ConnectionResponseListener responseListener) {
        responseListener.onConnectionsFailure(code);
    }

    /* Openvpn cert */

    private void openvpnCert(JSONObject response, ConnectionResponseListener responseListener) throws JSONException {
        String certBase64 = response.getString("cert");
        // The certificate arrives as Base64 text and is decoded to raw bytes, with flags 0, before
        // it reaches the listener.
        byte[] cert = Base64.decode(certBase64, 0);
        responseListener.onOpenvpnCert(cert);
    }

    private void openvpnCertFailure(int code, ConnectionResponseListener responseListener) {
        responseListener.onOpenvpnCertFailure(code);
    }

    /* IP */

    private void ip(JSONObject response, ConnectionResponseListener responseListener) throws JSONException {
        // All four fields are required; a missing one throws, and the 200 branch then returns
        // false.
        String countryCode = response.getString("countryCode");
        String city = response.getString("city");
        boolean vpn = response.getBoolean("isVpn");
        String ip = response.getString("ip");

        responseListener.onIp(countryCode, city, vpn, ip);
    }

    private void ipFailure(ConnectionResponseListener responseListener) {
        responseListener.onIpFailure();
    }

    /* Pre-shared config */

    private void preSharedConfig(JSONObject response, ConnectionResponseListener responseListener) throws JSONException {
        String key = response.getString("key");
        String ifconfig = response.getString("ifconfig");
        // The reply's "remote" key becomes the remote IP, and the port stays a string, as in the
        // server entries.
        String remoteip = response.getString("remote");
        String port = response.getString("port");

        PreSharedConfig psc = new PreSharedConfig(key, ifconfig, remoteip, port);
        responseListener.onPresharedConfig(psc);
    }

    private void preSharedConfigFailure(ConnectionResponseListener responseListener) {
        responseListener.onPresharedConfigFailure();
    }

    /* Connection start */

    private void connectionStart(ConnectionResponseListener responseListener) {
        // The body of the start reply is not read; a 200 status alone triggers this callback.
        responseListener.onConnectionStart();
    }

    private void connectionStartFailure(ConnectionResponseListener responseListener) {
        responseListener.onConnectionStartFailure();
    }
}
