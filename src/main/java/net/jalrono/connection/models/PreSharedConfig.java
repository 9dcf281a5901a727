package net.jalrono.connection.models;

/**
 * The anti-DPI profile's settings: the Base64 static key, the tunnel's ifconfig pair and the
 * server to reach.
 */
public class PreSharedConfig {
    public final String key;
    public final String ifconfig;
    public final String remote;
    public final String port;

    public PreSharedConfig(String key, String ifconfig, String remote, String port) {
        this.key = key;
        this.ifconfig = ifconfig;
        this.remote = remote;
        this.port = port;
    }
}
