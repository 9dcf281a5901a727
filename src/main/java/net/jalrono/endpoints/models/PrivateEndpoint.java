/*
 * An Endpoint built from an address and port, adding a status field that starts at zero.
 */
package net.jalrono.endpoints.models;

public class PrivateEndpoint extends Endpoint {
    private int status = 0;

    public PrivateEndpoint(String ipAddress, int port) {
        super(ipAddress, port);
    }
}
