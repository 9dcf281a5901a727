/*
 * Entry screen that waits for a network and a login before opening MainActivity. update() runs on
 * each resume, login event and network change. It shows a wait message and a Wi-Fi settings button
 * when offline. It starts login when not logged in, and otherwise closes itself and opens
 * MainActivity.
 */
package net.jalrono.base.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import net.jalrono.auth.AuthManager;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.free.App;
import net.jalrono.free.MainActivity;
import net.jalrono.free.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StarterActivity extends BaseActivity {

	private TextView messageTextView;
	private View networkSettingsButton;
	private boolean hasMainCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked);
		messageTextView = findViewById(R.id.messageTextView);
		networkSettingsButton = findViewById(R.id.networkSettingsButton);
		networkSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}

	private void update() {
		boolean networkAvailable = NetworkState.isNetworkAvailable(this);
		messageTextView.setText(networkAvailable ? R.string.loading : R.string.wait_inet);
		networkSettingsButton.setVisibility(networkAvailable ? View.GONE : View.VISIBLE);
		if (!networkAvailable) return;

		if (!App.getAuthManager().isAuthorized()) {
			// The result arrives as AuthorizedEvent, which runs update again and reaches the else
			// branch.
			App.getAuthManager().authorize();
		} else {
			// Stops a second MainActivity launch if an event runs update again before this screen
			// pauses.
			if (hasMainCreated) {
				return;
			}
			hasMainCreated = true;
			finish();
			MainActivity.startActivity(this);
			// Zero animation IDs make the switch to MainActivity instant.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause so a later resume can open MainActivity again.
		hasMainCreated = false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AuthManager.AuthorizedEvent event) {
		update();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NetworkState.NetworkStateChangedEvent event) {
		update();
	}

	public static void startActivity(Context context) {
		context.startActivity(new Intent(context, StarterActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
