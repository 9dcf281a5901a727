package net.jalrono.endpoints.models;

/**
 * An endpoint reached at one address while its requests name another host in the Host header.
 */
public class DomainFrontingEndpoint extends Endpoint {
    public final String host;

    public DomainFrontingEndpoint(String address, int port, String host) {
        super(address, port);
        this.host = host;
    }
}
