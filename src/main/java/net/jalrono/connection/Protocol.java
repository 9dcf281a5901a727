/*
 * The contract for a VPN protocol: connect a profile, disconnect, and report state changes through
 * Callback.
 */
package net.jalrono.connection;

public interface Protocol {
    void connect(Profile profile);
    void disconnect();

    interface Profile {
    }

    interface Callback {
        void onStateChanged(ConnectionManager.State newState);
    }

}
