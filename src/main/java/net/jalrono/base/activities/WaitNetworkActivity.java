/*
 * Registers with the event bus in onResume and unregisters in onPause, so it only reacts to
 * network events while it is in the foreground. A network event that arrives while it is paused is
 * not seen, and the screen stays open. A settings button sends the user to the system Wi-Fi
 * settings so they can connect.
 */
package net.jalrono.base.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.free.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Blocking screen shown while offline. It closes itself on the first NetworkStateChangedEvent that reports a
 * connection.
 */
public class WaitNetworkActivity extends AppCompatActivity {

	/**
	 * Only the settings button is handled; a click from any other view falls through the switch
	 * and does nothing.
	 */
	private final View.OnClickListener networkSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.networkSettingsButton:
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					break;
			}
		}
	};

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, WaitNetworkActivity.class);
		// NEW_TASK lets a non-activity context, such as the application context, start this
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked);

		findViewById(R.id.networkSettingsButton).setOnClickListener(networkSettingsListener);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NetworkState.NetworkStateChangedEvent networkChange) {
		// An event that reports no connection leaves the screen open.
		if (networkChange.isAvailable) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventBus.register(this);
	}
}
