/*
 * Runs the VPN connection as a foreground service and retries it until it connects or gives up.
 * Starting the service shows the "connecting" notification under id 1943, and each start command
 * calls tryConnect. tryConnect checks the network and the connection manager's connectivity
 * ability, then asks App's connection manager to connect. Event handlers call tryConnect again
 * whenever the manager reports DISCONNECTED, and reset the attempt count on CONNECTED. Errors go
 * to a separate notification under id 1919 and stop the service, and destroying the service
 * disconnects.
 */
package net.jalrono.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.jalrono.base.activities.NotificationActivity;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.connection.models.ConnectionContext;
import net.jalrono.free.App;
import net.jalrono.free.R;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectorService extends Service {
    private static final String TAG = ConnectorService.class.getSimpleName();
    /**
     * Counts AVAILABLE attempts since the last CONNECTED event. It is reset only in the
     * state-change handler, and a new service instance starts at zero.
     */
    private int reconnectCount;

    @Override
    public void onCreate() {
        EventBus.register(this);

        // On Android O and later, start() uses startForegroundService, so startForeground must
        // follow promptly. The id 1943 is shared with updateConnectionNotification, so status
        // updates replace this notification instead of adding another.
        startForeground(1943,
                getConnectionNotification(getString(R.string.connecting)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The extra defaults to false, so only intents built by start() count as API calls.
            boolean isCallFromApi = intent.getBooleanExtra("call_api_connection_start", false);
            tryConnect(isCallFromApi);
        }

        // The system does not recreate the service on its own after its process is killed; a new
        // start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(this);
        // Any stop, including stopSelf from tryConnect, tears the connection down here;
        // stopForeground(true) also removes notification 1943.
        App.getConnectionManager().disconnect();
        stopForeground(true);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ConnectorService.class)
                .putExtra("call_api_connection_start", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ConnectorService.class));
    }

    /**
     * Offline, it shows the no-internet error and stops. Otherwise it acts on the manager's
     * ability to connect: AVAILABLE connects until the retry limit is reached, NO_COUNTRIES shows
     * an error and stops.
     */
    private void tryConnect(boolean isAPICall) {
        if (!NetworkState.isNetworkAvailable(this)) {
            // A retry, not the user's start, means the lost network ended the connection: App
            // starts the service again once the network is back.
            if (!isAPICall) {
                Preferences.putBoolean("net.jalrono.reconnect_on_network_up", true);
            }
            showConnectionErrorNotification(R.string.no_internet);
            stopSelf();
            return;
        }

        // There is no default branch, so any other ability value leaves the service running
        // without doing anything.
        switch (App.getConnectionManager().getConnectivityAbility()) {
            case AVAILABLE:
                ++reconnectCount;

                // Example: attempts 1, 2 and 3 call connect. If no CONNECTED event comes in
                // between, the fourth attempt makes the count 4, which exceeds 3, and the service
                // stops, which disconnects in onDestroy.
                if (reconnectCount > 3) {
                    stopSelf();
                } else {
                    App.getConnectionManager().connect(isAPICall);
                    // A new attempt is under way, so an earlier error notification no longer
                    // applies.
                    cancelConnectionErrorNotification();
                }
                break;

            case NO_COUNTRIES:
                showConnectionErrorNotification(R.string.cannot_connect_country);
                stopSelf();
                break;
        }
    }

    /**
     * Tapping the notification opens NotificationActivity; the timestamp is the moment it is
     * built.
     */
    private Notification getConnectionNotification(String text) {
        return new NotificationCompat.Builder(this, "jalrono_general")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setTicker(text)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(NotificationActivity.getActivityStartIntent(this))
                .setWhen(System.currentTimeMillis())
                .build();
    }

    private void showConnectionErrorNotification(int errorMessageId) {
        Notification not = new NotificationCompat.Builder(this, "jalrono_general")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setTicker(String.format("%s: %s", getString(R.string.connection_error), getString(errorMessageId)))
                .setContentTitle(getString(R.string.connection_error))
                .setContentText(getString(errorMessageId))
                .setContentIntent(NotificationActivity.getActivityStartIntent(this))
                .setWhen(System.currentTimeMillis())
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removing the previous error first leaves at most one error notification, posted
            // fresh under id 1919.
            notificationManager.cancel(1919);
            notificationManager.notify(1919, not);
        }
    }

    private void cancelConnectionErrorNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(1919);
        }
    }

    /**
     * With the default thread mode, this runs on the thread that posts the event. Ability changes
     * trigger a retry only while disconnected, so they are ignored during connecting or connected
     * states.
     */
    @Subscribe
    public void onEvent(ConnectionManager.ConnectionAbilityEvent event) {
        if (App.getConnectionManager().getState() == ConnectionManager.State.DISCONNECTED) {
            tryConnect(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionStateChangedEvent event) {
        updateConnectionNotification(event.state);

        switch (event.state) {
            case DISCONNECTED:
                tryConnect(false);
                break;
            case CONNECTED:
                reconnectCount = 0;
                break;
        }
    }

    /**
     * Only CONNECTING and CONNECTED change the text, showing the session. Other states, or a null
     * connection context, leave the notification unchanged.
     */
    private void updateConnectionNotification(ConnectionManager.State state) {
        ConnectionContext connectionContext = App.getConnectionManager().getConnectionContext();

        if (connectionContext != null) {
            String statusText = null;

            switch (state) {
                case CONNECTING:
                    statusText = String.format(getString(R.string.connecting_to), connectionContext.session);
                    break;

                case CONNECTED:
                    statusText = connectionContext.session;
                    break;
            }

            if (statusText != null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1943,
                        getConnectionNotification(statusText));
            }
        }
    }
}
