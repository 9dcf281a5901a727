package net.jalrono.connection.models;

/**
 * One VPN server of a country, as the connections call lists it. The port stays a string.
 */
public class Server {
    /**
     * "Pick the best server": the selection a country has until a server is chosen.
     */
    public static final Server AUTO = new Server("auto", "auto", null, null, null, Integer.MAX_VALUE, false);

    public final String id;
    public final String name;
    public final String ip;
    public final String port;
    public final int priority;
    public final boolean useAntiDPI;

    public Server(String id, String name, String ip, String ipExternal, String port, int priority, boolean useAntiDPI) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.priority = priority;
        this.useAntiDPI = useAntiDPI;
    }
}
