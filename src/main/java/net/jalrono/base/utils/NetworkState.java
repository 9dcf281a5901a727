/*
 * Tracks whether the device has a network and of what kind, reduced to three codes, and tells the
 * rest of the app when that changes. On each broadcast it reads the code stored by the previous
 * broadcast, computes the current code, stores it, and posts NetworkStateChangedEvent only when
 * the two differ. isNetworkAvailable offers the same check on demand.
 */
package net.jalrono.base.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.jalrono.settings.Preferences;

public class NetworkState extends BroadcastReceiver {

    private final static String TAG = "NetworkState";

    /**
     * True for any connected network, Wi-Fi or not, and false only for code 0.
     */
    public static boolean isNetworkAvailable(Context context) {
        int state = getState(context);
        return state == 1 || state == 2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Before any broadcast has been stored, the previous code defaults to 0. A first broadcast
        // that finds a network therefore reports a change from 0.
        int ps = Preferences.getInt("net.jalrono.previous_network_state", 0);
        int cs = getState(context);
        // The current code is stored before posting, so a repeated broadcast with the same result
        // posts nothing. For example, going from Wi-Fi to mobile data posts (2, 1), and a second
        // broadcast with mobile data posts nothing.
        Preferences.putInt("net.jalrono.previous_network_state", cs);
        if (ps != cs)
            EventBus.post(new NetworkStateChangedEvent(ps, cs));
    }

    // 0 - no connection, 1 - non-wifi connection, 2 - wifi connection
    private static int getState(Context context) {
        ConnectivityManager connectivity =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // first or the state read would throw.
        boolean connected = network != null && network.getState() == NetworkInfo.State.CONNECTED;

        return !connected ? 0 : network.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    public static class NetworkStateChangedEvent {

        public final int previousState;
        public final int state;
        /**
         * Derived from the new code with the same rule as isNetworkAvailable, so subscribers need
         * not decode the number.
         */
        public final boolean isAvailable;

        public NetworkStateChangedEvent(int ps, int s) {
            previousState = ps;
            state = s;
            isAvailable = s == 1 || s == 2;
        }
    }
}
