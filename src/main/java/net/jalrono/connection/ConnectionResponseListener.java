/*
 * Callbacks the API layer calls for connection-related requests. Each request has a success method
 * with its parsed result and a failure method, some with an error code. ConnectionManager
 * implements all of them in a single listener.
 */
package net.jalrono.connection;

import java.util.ArrayList;

import net.jalrono.api.ResponseListener;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.PreSharedConfig;

public interface ConnectionResponseListener extends ResponseListener {
    void onConnections(String username, String password, ArrayList<Country> cns);
    void onConnectionsFailure(int errorCode);
    void onOpenvpnCert(byte[] openvpnCert);
    void onOpenvpnCertFailure(int errorCode);
    void onPresharedConfig(PreSharedConfig psc);
    void onPresharedConfigFailure();
    void onConnectionStart();
    void onConnectionStartFailure();
    void onIp(String countryCode, String city, boolean isDnsFiltered, String ip);
    void onIpFailure();
}
