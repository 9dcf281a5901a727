package net.jalrono.endpoints.models;

/**
 * An API address. The transport turns its uri into the base of the calls.
 */
public class Endpoint {
    public final String uri;

    public Endpoint(String address, int port) {
        uri = "https://" + address + ":" + port + "/call";
    }
}
