/*
 * Runs the app's VPN connection: it loads the country and server list and login from the API,
 * picks a country and server, drives the OpenVPN protocol and publishes every change on the
 * EventBus. A connect goes: connect(true), then the connectionStart request, then
 * onConnectionStart opens the ad screen, then onAdShown and connectPending, and finally
 * connect(Server). On the anti-DPI path a pre-shared config is fetched first. Protocol and OpenVPN
 * service callbacks feed setState. setState reports failed attempts, refreshes the IP and consumes
 * the reconnect flag. The reconnect flag is set by the country switch and the anti-DPI and
 * broken-pie callbacks.
 */
package net.jalrono.connection;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalrono.api.ResponseListener;
import net.jalrono.auth.AuthManager;
import net.jalrono.base.utils.Base64;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.WeakEventHandler;
import net.jalrono.connection.activities.TunErrorActivity;
import net.jalrono.connection.models.ConnectionContext;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.PreSharedConfig;
import net.jalrono.connection.models.Server;
import net.jalrono.connection.openvpn.OpenVpnService;
import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.free.App;
import net.jalrono.free.R;
import net.jalrono.payment.activities.AdMobActivity;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    private final Context context;
    private final LocalHandler localHandler;

    private final Protocol protocol;
    /**
     * Public so the OpenVPN service can report back to this manager. Its methods change the same
     * state fields that setState uses.
     */
    public final OpenVpnService.Callback openVpnServiceCallback = new OpenVpnService.Callback() {

        @Override
        public void serviceFinished() {
            // Guarded so that a service ending after the state is already DISCONNECTED does not
            // post duplicate events, send a second error report or start a reconnect.
            if (connectionState != State.DISCONNECTED) {
                setState(State.DISCONNECTED);
            }
        }

        @Override
        public void onOpenVpnStateUpdated(String openvpnState) {
            // Each OpenVPN stage maps to a fixed percentage, for example AUTH gives 40. An unknown
            // stage keeps the previous percentage and text but is still posted. CONNECTED goes
            // through setState, which sets 0 and the connected text before the post below repeats
            // them.
            switch (openvpnState) {
                case "WAIT":
                    connectionProgressPercent = 20;
                    additionalState = context.getString(R.string.state_wait);
                    break;
                case "AUTH":
                    connectionProgressPercent = 40;
                    additionalState = context.getString(R.string.state_auth);
                    break;
                case "GET_CONFIG":
                    connectionProgressPercent = 60;
                    additionalState = context.getString(R.string.state_get_config);
                    break;
                case "ASSIGN_IP":
                    connectionProgressPercent = 80;
                    additionalState = context.getString(R.string.state_assign_ip);
                    break;
                case "ADD_ROUTES":
                    connectionProgressPercent = 90;
                    additionalState = context.getString(R.string.state_add_routes);
                    break;
                case "CONNECTED":
                    setState(State.CONNECTED);
                    break;
            }
            EventBus.post(new ConnectionProgressChangedEvent(connectionProgressPercent, additionalState));
        }

        @Override
        public void enableAntiDPI() {
            // The preference is saved, so all later connects take the pre-shared config path.
            // reconnect makes the coming DISCONNECTED transition start a new connect with ads.
            Preferences.putBoolean("net.jalrono.use_antidpi", true);
            disconnect();
            reconnect = true;
        }

        @Override
        public void certificateNotValid() {
            Toast.makeText(context, R.string.certificate_is_not_valid, Toast.LENGTH_LONG).show();
        }

        @Override
        public void brokenPie() {
            ((OpenVpnProtocol)protocol).setPieIsBroken();
            disconnect();
            reconnect = true;
        }

        @Override
        public void onTunError(final Throwable e) {
            // The error screen gets the exception text. reconnect is not set, so the connection
            // stays down.
            TunErrorActivity.startActivity(context, e.toString());
            disconnect();
        }
    };
    private State connectionState;
    private boolean reconnect;
    private ConnectionContext connectionContext;
    private String additionalState;


    public State getState() {
        return connectionState;
    }


    private ArrayList<Country> countries;
    private ConnectionAbility connectionAbility = ConnectionAbility.NO_DATA;
    private int availableCountriesCount = 0;
    private Country selectedCountry = Country.AUTO;

    public List<Country> getCountries() {
        return countries;
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }


    public ConnectionAbility getConnectivityAbility() {
        return connectionAbility;
    }


    /**
     * Picks the AVAILABLE country with the lowest priority number, or null if there is none. With
     * priorities 3, 1 and 1, the first country with 1 wins, because only a strictly lower value
     * replaces it.
     */
    public Country getBestCountry() {
        Country bestCountry = null;
        if (countries != null && countries.size() > 0) {
            int bestPriority = Integer.MAX_VALUE;
            for (Country country : countries) {
                if (country.type == Country.Type.AVAILABLE && country.priority < bestPriority) {
                    bestPriority = country.priority;
                    bestCountry = country;
                }
            }
        }
        return bestCountry;
    }

    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    /**
     * Starts at -1, which ToolbarProgressbar reads as "leave the bar unchanged", until setState or
     * a stage update sets a real value.
     */
    private int connectionProgressPercent = -1;

    public int getConnectionProgressPercent() {
        return connectionProgressPercent;
    }

    public String getAdditionalState() {
        return additionalState;
    }


    public ConnectionManager(Context context) {
        this.context = context;
        localHandler = new LocalHandler(this);
        connectionState = State.DISCONNECTED;
        // protocolCallback is declared below, but field initializers run before the constructor
        // body, so it is already set when passed here.
        protocol = new OpenVpnProtocol(this.context, protocolCallback);

        updateConnectionAbility();
        // Registering lets onEvent(AuthManager.RegisterEvent) reach this instance.
        EventBus.register(this);
    }

    private final Protocol.Callback protocolCallback = new Protocol.Callback() {
        @Override
        public void onStateChanged(State state) {
            setState(state);
        }
    };

    /**
     * One listener serves every API request made here, including the follow-up certificate and
     * DNS-filter calls.
     */
    private ResponseListener responseListener = new ConnectionResponseListener() {
        @Override
        public void onConnections(String login, String pass, ArrayList<Country> cns) {

            isConnectionsLoading = false;
            // The list always starts with the AUTO entry. availableCountriesCount counts every
            // country from the server whatever its type, so NO_COUNTRIES means the server returned
            // an empty list.
            countries = new ArrayList<>();
            countries.add(Country.AUTO);
            countries.addAll(cns);
            EventBus.post(new CountriesEvent());

            availableCountriesCount = cns.size();

            // Restore previous selected country and server
            String countryCode = Preferences.getString("net.jalrono.selected_country_code", null);
            String serverId = Preferences.getString("net.jalrono.selected_server_id", null);

            // The saved country is restored only when it is AVAILABLE and its code matches. Its
            // saved server is restored only if the id is still listed. If nothing matches,
            // selectedCountry stays AUTO, and the next line saves AUTO's code.
            for (Country country : cns) {
                if (country.type == Country.Type.AVAILABLE && country.code.equals(countryCode)) {
                    selectedCountry = country;
                    for (Server server : country.servers) {
                        if (server.id.equals(serverId)) {
                            country.setSelectServer(server);
                        }
                    }
                }
            }
            Preferences.putString("net.jalrono.selected_country_code", selectedCountry.code);

            // Setup connection params
            connectionUsername = login;
            connectionPassword = pass;
            // The certificate path depends on the username. A missing, empty or week-old file
            // triggers a download, whose handler writes it and recomputes connectionAbility.
            certificatePath = OpenVpnProtocol.getCertificatePath(context, connectionUsername);
            if (!isCertificateValid()) {
                App.getApi().openvpnCert(responseListener);
            }

            updateConnectionAbility();
        }

        @Override
        public void onConnectionsFailure(int errorCode) {
            isConnectionsLoading = false;
        }

        @Override
        public void onOpenvpnCert(byte[] openvpnCert) {
            // A failed write is only logged. The ability check that follows then finds the file
            // invalid and reports NO_CERT.
            if (!IO.writeToFile(certificatePath, openvpnCert)) {
                ConnectionLog.error(TAG, "Failed to write openvpn cert");
            }

            updateConnectionAbility();
        }

        @Override
        public void onOpenvpnCertFailure(int errorCode) {
        }

        @Override
        public void onPresharedConfig(PreSharedConfig config) {
            // The key arrives Base64-encoded and is written decoded, before any connect uses that
            // path.
            String preshared = Base64.decode(config.key);
            if (!IO.writeToFile(OpenVpnProtocol.getPresharedKeyPath(context), preshared)) {
                ConnectionLog.error(TAG, "Failed to write pre-shared key");
            }

            // The host, port and ifconfig come from the config, not from the chosen server. If the
            // user stopped connecting while the request was pending, the attempt is closed
            // instead.
            if (connectionState == State.CONNECTING) {
                protocol.connect(OpenVpnProtocol.Profile.antiDPI(config.remote, config.port, connectionContext.session, config.ifconfig,
                    Preferences.getBoolean("net.jalrono.use_udp", false)));
            } else {
                // No longer connecting - do not connect
                setState(State.DISCONNECTED);
            }
        }

        @Override
        public void onPresharedConfigFailure() {
            // Without a config there is nothing to connect: the attempt ends here.
            setState(State.DISCONNECTED);
        }

        @Override
        public void onConnectionStart() {
            // The ad screen opens only while still connecting. The connection continues when
            // onAdShown calls connectPending.
            if (connectionState == State.CONNECTING) {
                AdMobActivity.startActivity(context);
            }
        }

        @Override
        public void onConnectionStartFailure() {
            // When the start request fails, the ad is skipped and the connection goes ahead
            // directly.
            connectPending();
        }

        @Override
        public void onIp(String countryCode, String city, boolean isDnsFiltered, String ip) {
            isIpLoading = false;
            // When the server reports DNS filtering but the user turned malware protection off, a
            // request to turn filtering off is sent. IpChangedEvent is posted only when filtering
            // is off.
            if (isDnsFiltered) {
                if (!Preferences.getBoolean("net.jalrono.enable_malware_protection", true)) {
                    App.getApi().disableDnsFilter(this);
                }
            } else {
                EventBus.post(new IpChangedEvent());
            }
        }

        @Override
        public void onIpFailure() {
            isIpLoading = false;
        }
    };


    private boolean isIpLoading;


    /**
     * AUTO resolves to getBestCountry, and a server AUTO resolves to the country's best server. If
     * either comes out null, the method returns without changing state.
     */
    public void connect(boolean showAds) {
        Country selectedCountry = this.selectedCountry;

        boolean isAutoSelectedCountry = false;
        if (Country.AUTO.equals(this.selectedCountry)) {
            selectedCountry = getBestCountry();
            isAutoSelectedCountry = true;
        }

        if (selectedCountry == null) {
            return;
        }

        Server selectedServer = selectedCountry.getSelectedServer();
        Server bestServer = selectedCountry.getBestServer();
        if (selectedServer.equals(Server.AUTO)) {
            selectedServer = bestServer;
        }

        if (selectedServer == null) {
            return;
        }

        // The context keeps the chosen server, the best server's id and whether the country was
        // picked automatically. The session and error report use these later.
        connectionContext = new ConnectionContext(selectedCountry, selectedServer, bestServer.id, isAutoSelectedCountry);

        // With ads, only the start request is sent here, and the actual connect follows from its
        // callbacks. Those callbacks check for CONNECTING, which is set just below.
        if (showAds) {
            App.getApi().connectionStart(selectedServer.id, isAutoSelectedCountry, bestServer.id, responseListener);
        } else {
            connect(selectedServer);
        }
        setState(State.CONNECTING);
    }

    private void connect(Server server) {
        // The anti-DPI path is used when either the saved preference or the server's own flag asks
        // for it. It first fetches a pre-shared config for the chosen transport, "udp" or "tcp".
        if (Preferences.getBoolean("net.jalrono.use_antidpi", false) || server.useAntiDPI)
            App.getApi().preSharedConfig(server.id, Preferences.getBoolean("net.jalrono.use_udp", false) ? "udp" : "tcp", responseListener);
        else {
            ConnectionLog.info("**************** N E W  S E S S I O N ****************");
            protocol.connect(OpenVpnProtocol.Profile.openvpn(server.ip, server.port, connectionContext.session, certificatePath,
                Preferences.getBoolean("net.jalrono.use_udp", false)));
        }
    }

    private void connectPending() {
        // Resumes only while still CONNECTING and with a context. After a user disconnect, a late
        // ad or start failure does nothing.
        if (connectionState == State.CONNECTING && connectionContext != null) {
            connect(connectionContext.server);
        }
    }

    public void disconnect() {
        if (connectionState != State.DISCONNECTED) {
            // Only asks the protocol to stop. The state changes later through its callbacks.
            protocol.disconnect();
        }
    }

    /**
     * The state is set before the side effects, so a reconnect started from DISCONNECTED keeps its
     * CONNECTING state; the DISCONNECTED case sees the previous state in previousState.
     */
    private void setState(State state) {
        State previousState = connectionState;
        connectionState = state;
        switch (state) {
            case DISCONNECTED:
                connectionProgressPercent = 0;
                additionalState = null;
                App.getApi().closeConnections();
                // Update current IP
                updateIpDelayed(1000);

                // Going from CONNECTING straight to DISCONNECTED means the attempt failed, so it
                // is reported to the server.
                if (previousState == State.CONNECTING) {
                    sendConnectionErrorReport();
                }

                // reconnect is cleared after connect(true) returns, even if connect found no
                // country and returned early.
                if (reconnect) {
                    connect(true);
                    reconnect = false;
                }

                break;
            // Like DISCONNECTED, this closes the API connections and refreshes the IP one second
            // later. It also counts the successful connect.
            case CONNECTED:
                connectionProgressPercent = 0;
                additionalState = context.getString(R.string.connected);
                App.getApi().closeConnections();
                // Update current IP
                updateIpDelayed(1000);
                Preferences.increment("net.jalrono.success_connect_count");

                break;
            case CONNECTING:
                connectionProgressPercent = 10;
                additionalState = context.getString(R.string.connecting);
                break;
        }
        // DISCONNECTING has no case, so it posts the unchanged progress values.
        EventBus.post(new ConnectionStateChangedEvent(connectionState));
        EventBus.post(new ConnectionProgressChangedEvent(connectionProgressPercent, additionalState));
    }

    /**
     * Relies on connectionContext, which connect sets before any attempt can reach CONNECTING.
     */
    private void sendConnectionErrorReport() {
        App.getApi().connectionError(connectionContext.server.id, connectionContext.isAutoSelectedCountry,
            connectionContext.isUdp ? "udp" : "tcp", connectionContext.protocol, connectionContext.server.port);
    }

    public void onVpnServicePrepared() {
        // Once VPN permission is granted, the connection starts without ads.
        connect(false);
    }

    public void onVpnServicePrepareFailed() {
        ConnectorService.stop(context);
    }

    public void onAdShown() {
        connectPending();
    }

    private String connectionUsername;
    private String connectionPassword;

    public void updateConnections() {
        if (isConnectionsLoading) {
            return;
        }
        // The flag is cleared only by onConnections or onConnectionsFailure, so calls made while a
        // request is pending are dropped.
        isConnectionsLoading = true;

        // The old list, selection and credentials are dropped before the request, so until the
        // reply arrives the ability check gives NO_DATA.
        countries = null;
        availableCountriesCount = 0;
        selectedCountry = Country.AUTO;

        connectionUsername = null;
        connectionPassword = null;

        App.getApi().connections("openvpn", responseListener);
    }

    private void updateConnectionsDelayed(int timeMillis) {
        // Code 1 is handled by LocalHandler as updateConnections.
        localHandler.sendEmptyMessageDelayed(1, timeMillis);
    }

    private void updateConnectionAbility() {
        // The checks run in a fixed order, so missing data hides a missing certificate, and a
        // missing certificate hides an empty list. The event is posted on every call, even when
        // nothing changed.
        if (countries == null)
            connectionAbility = ConnectionAbility.NO_DATA;
        else if (!isCertificateValid())
            connectionAbility = ConnectionAbility.NO_CERT;
        else if (availableCountriesCount == 0)
            connectionAbility = ConnectionAbility.NO_COUNTRIES;
        else
            connectionAbility = ConnectionAbility.AVAILABLE;
        EventBus.post(new ConnectionAbilityEvent());
    }

    private String certificatePath;

    // The certificate is valid for a week after it was written
    private boolean isCertificateValid() {
        if (certificatePath == null)
            return false;
        File certificate = new File(certificatePath);
        // 1000*60*60*24*7 is 604,800,000 ms, which still fits in an int. A file modified 8 days
        // ago fails, and one modified 6 days ago passes.
        return certificate.exists() && certificate.length() > 0 && (new Date().getTime() - new Date(certificate.lastModified()).getTime()) < 1000 * 60 * 60 * 24 * 7;
    }


    private boolean isInitialized;

    public void init() {
        // Only the first call loads the list and the IP. Later loads come from updateConnections
        // or events.
        if (!isInitialized) {
            isInitialized = true;

            updateConnections();
            updateIp();
        }
    }

    public void selectCountry(Country country) {
        // Choosing the same country with the same selected server does nothing. Otherwise both are
        // saved, and an active connection is dropped with reconnect set so that it comes back up
        // on the new choice.
        if (this.selectedCountry.code.equals(country.code) && this.selectedCountry.getSelectedServer().id.equals(country.getSelectedServer().id)) {
            return;
        }
        selectedCountry = country;
        Preferences.putString("net.jalrono.selected_country_code", selectedCountry.code);
        Preferences.putString("net.jalrono.selected_server_id", selectedCountry.getSelectedServer().id);
        if (connectionState != State.DISCONNECTED) {
            disconnect();
            reconnect = true;
        }
    }

    private boolean isConnectionsLoading;

    public void updateIp() {
        // Cleared in onIp and onIpFailure, so only one IP request is in flight at a time.
        if (isIpLoading) {
            return;
        }
        isIpLoading = true;
        App.getApi().ip(responseListener);
    }

    private void updateIpDelayed(int timeMillis) {
        localHandler.sendEmptyMessageDelayed(3, timeMillis);
    }

    public enum State {
        DISCONNECTED, DISCONNECTING, CONNECTING, CONNECTED
    }

    public enum ConnectionAbility {
        AVAILABLE, NO_DATA, NO_CERT, NO_COUNTRIES
    }


    private static class LocalHandler extends WeakEventHandler<ConnectionManager> {

        public LocalHandler(ConnectionManager owner) {
            super(owner);
        }

        @Override
        public void handleEvent(ConnectionManager owner, int eventCode, Bundle data) {
            // The codes match updateConnectionsDelayed (1) and updateIpDelayed (3). Any other code
            // is ignored.
            switch (eventCode) {
                case 1:
                    owner.updateConnections();
                    break;
                case 3:
                    owner.updateIp();
                    break;
            }
        }
    }

    public static class ConnectionStateChangedEvent {

        public final State state;

        public ConnectionStateChangedEvent(State s) {
            state = s;
        }
    }

    public static class CountriesEvent {
    }

    public static class IpChangedEvent {
    }

    @Subscribe
    public void onEvent(AuthManager.RegisterEvent e) {
        // After registration, the list is reloaded two seconds later.
        updateConnectionsDelayed(2000);
    }

    public static class ConnectionAbilityEvent {
    }

    public static class ConnectionProgressChangedEvent {
        public final int percent;
        public final String additionalState;

        public ConnectionProgressChangedEvent(int progressPercent, String state) {
            percent = progressPercent;
            additionalState = state;
        }
    }
}
