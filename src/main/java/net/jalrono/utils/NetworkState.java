/*
 * Classifies the active network as type 0, 1 or 2. On each broadcast, it posts a NetworkChange on
 * the event bus only when the type differs from the one saved at the previous broadcast.
 * isConnected runs the same classification on demand, without touching the saved value.
 */
package net.jalrono.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.jalrono.base.utils.EventBus;
import net.jalrono.settings.Preferences;

public class NetworkState extends BroadcastReceiver {

	private static final String TAG = NetworkState.class.getSimpleName();

	public static boolean isConnected(Context context) {
		int networkType = getNetworkType(context);
		return networkType == 1 ||
				networkType == 2;
	}

	// 0 = not connected, 1 = connected over a non-Wi-Fi network, 2 = connected over Wi-Fi
	private static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as type
		// 0.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean connected = activeNetwork != null &&
				activeNetwork.getState() == NetworkInfo.State.CONNECTED;
		// For example, connected mobile data yields 1, connected Wi-Fi yields 2, and a network
		// that is still connecting yields 0.
		return connected ? (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ?
				2 : 1) : 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The previous type is kept in Preferences and defaults to 0. The first broadcast while
		// connected therefore counts as a change.
		int previousNetworkState = Preferences.getInt("net.jalrono.previous_network_state", 0);
		int currentNetworkState = getNetworkType(context);
		// Stored on every broadcast, so a repeat with the same type, such as 2 then 2, posts
		// nothing.
		Preferences.putInt("net.jalrono.previous_network_state", currentNetworkState);
		if (previousNetworkState != currentNetworkState) {
			EventBus.post(new NetworkChange(previousNetworkState, currentNetworkState));
		}
	}

	public static class NetworkChange {
		public final int previousState;
		public final int currentState;
		public final boolean connected;

		public NetworkChange(int previousState, int currentState) {
			this.previousState = previousState;
			this.currentState = currentState;
			// Mirrors isConnected: true only for types 1 and 2.
			connected = currentState == 1 || currentState == 2;
		}
	}
}
