/*
 * refreshState drives the whole screen. It matches the message and settings button to
 * connectivity. Once online, it requests authorization if needed. Once authorized, it finishes and
 * opens MainActivity. It runs on resume and on each subscribed event. The launched flag blocks a
 * second launch within one resumed period, and onPause clears it.
 */
package net.jalrono.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalrono.auth.AuthManager;
import net.jalrono.base.activities.BaseActivity;
import net.jalrono.base.utils.NetworkState;
import net.jalrono.free.App;
import net.jalrono.free.MainActivity;
import net.jalrono.free.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Gate screen that waits for a network and authorization, then opens MainActivity. It is
 * re-evaluated on resume, on AuthorizedEvent and on NetworkStateChangedEvent.
 */
public class StarterActivity extends BaseActivity {

	private boolean launched;
	private TextView messageTextView;
	private View networkSettingsButton;

	public static void start(Context context) {
		Intent intent = new Intent(context, StarterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void refreshState() {
		boolean networkConnected = NetworkState.isNetworkAvailable(this);
		// Offline shows the wait text and the settings button; online shows the loading text and
		// hides the button.
		messageTextView.setText(networkConnected ? R.string.loading : R.string.wait_inet);
		networkSettingsButton.setVisibility(networkConnected ? View.GONE : View.VISIBLE);

		if (networkConnected) {
			if (!App.getAuthManager().isAuthorized()) {
				// refreshState runs again on the next AuthorizedEvent.
				App.getAuthManager().authorize();
			} else if (!launched) {
				// Set before finishing, so a later event in the same resumed period cannot start
				// MainActivity again.
				launched = true;
				finish();
				MainActivity.startActivity(this);
				// Zero animations make the hand-off to MainActivity appear instant.
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blocked);

		messageTextView = findViewById(R.id.messageTextView);
		networkSettingsButton = findViewById(R.id.networkSettingsButton);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AuthManager.AuthorizedEvent event) {
		refreshState();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NetworkState.NetworkStateChangedEvent networkChange) {
		refreshState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so that a later resume can launch MainActivity again.
		launched = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshState();
	}
}
