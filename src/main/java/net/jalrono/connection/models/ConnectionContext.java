package net.jalrono.connection.models;

import java.util.Locale;

import net.jalrono.settings.Preferences;

/**
 * What one connection attempt was made with; the transport settings are read when it is made, as
 * ConnectionManager.connect(Server) reads them.
 */
public class ConnectionContext {
    public final Country country;
    public final Server server;
    public final boolean isAutoSelectedCountry;
    /**
     * The name of the VPN session, which the notification also shows.
     */
    public final String session;
    public final boolean isUdp;
    /**
     * "antidpi" for the pre-shared profile, else "openvpn".
     */
    public final String protocol;

    public ConnectionContext(Country country, Server server, String bestServerId, boolean isAutoSelectedCountry) {
        this.country = country;
        this.server = server;
        this.isAutoSelectedCountry = isAutoSelectedCountry;
        this.session = new Locale("", country.code).getDisplayCountry() + ", " + server.name;
        this.isUdp = Preferences.getBoolean("net.jalrono.use_udp", false);
        this.protocol = Preferences.getBoolean("net.jalrono.use_antidpi", false) || server.useAntiDPI ? "antidpi" : "openvpn";
    }
}
