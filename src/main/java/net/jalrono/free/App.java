/*
 * Application subclass that holds process-wide managers, each created lazily by a static getter
 * from the context saved in onCreate. onCreate also sets up preferences, event bus registration,
 * crash reporting and, on Android O and later, a notification channel. Bus events drive the rest:
 * authorization starts the connection manager, ban and registration-unavailable events open their
 * screens, and a network-up event starts the connector service when a reconnect flag was left set.
 */
package net.jalrono.free;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import net.jalrono.api.Api;
import net.jalrono.auth.AuthManager;
import net.jalrono.auth.activities.BannedActivity;
import net.jalrono.auth.activities.RegisterUnavailableActivity;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.base.utils.NotificationUtils;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.endpoints.EndpointManager;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class App extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static Api api;
    private static EndpointManager endpointManager;
    private static AuthManager authManager;
    private static ConnectionManager connectionManager;

    public static Api getApi() {
        if (api == null) {
            api = new Api(context);
        }

        return api;
    }

    public static EndpointManager getEndpointManager() {
        if (endpointManager == null) {
            endpointManager = new EndpointManager(context);
        }

        return endpointManager;
    }

    public static AuthManager getAuthManager() {
        if (authManager == null) {
            authManager = new AuthManager();
        }

        return authManager;
    }

    public static ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager(context);
        }

        return connectionManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        Preferences.init(context);
        // Registering lets the @Subscribe methods below receive events for the life of the
        // process; Preferences.init runs first so the network handler can read preferences.
        EventBus.register(this);
        Fabric.with(this, new Answers(), new Crashlytics());

        // Notification channels exist only from API 26 (O), so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(context);
        }
    }

    /**
     * init runs on every AuthorizedEvent, creating the ConnectionManager first if no getter has
     * done so yet.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.AuthorizedEvent event) {
        // start connection manager
        getConnectionManager().init();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.BannedEvent event) {
        BannedActivity.startActivity(context);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.RegisterUnavailableEvent event) {
        RegisterUnavailableActivity.startActivity(context);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final NetworkState.NetworkStateChangedEvent event) {
        // The flag is read with a default of false, so a missing key never starts a reconnect.
        boolean reconnect = Preferences.getBoolean("net.jalrono.reconnect_on_network_up", false);

        if (event.isAvailable) {
            if (reconnect) {
                // Cleared before starting the service so a later network-up event does not start
                // it a second time; events with isAvailable false leave the flag set for the next
                // one.
                Preferences.putBoolean("net.jalrono.reconnect_on_network_up", false);

                ConnectorService.start(context);
            }
        }
    }
}
