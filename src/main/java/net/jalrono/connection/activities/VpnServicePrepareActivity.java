/*
 * Gets the user's consent for the app to act as a VPN service and reports the outcome to the
 * ConnectionManager. VpnService.prepare returns a consent intent when consent is still needed;
 * that intent is launched with request code 0. onActivityResult turns RESULT_OK into
 * onVpnServicePrepared and any other result into onVpnServicePrepareFailed, then closes the
 * screen.
 */
package net.jalrono.connection.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.free.App;
import net.jalrono.free.R;

public class VpnServicePrepareActivity extends BaseToolbarActivity {

	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = VpnService.prepare(getApplicationContext());
		if (intent != null) {
			try {
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				// Without a consent screen there is no consent: the connection attempt stops.
				App.getConnectionManager().onVpnServicePrepareFailed();
				// If the activity is already finishing, the error dialog is not shown.
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.error))
						.setMessage(getString(R.string.not_support))
						.setPositiveButton("OK", null)
						.create()
						.show();
			}
		} else {
			// A null intent means the app is already prepared; the screen closes at once and sends
			// no callback to the ConnectionManager from here.
			finish();
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == 0) {
			if (result == RESULT_OK) {
				App.getConnectionManager().onVpnServicePrepared();
			} else {
				App.getConnectionManager().onVpnServicePrepareFailed();
			}
		}
		// The screen closes after any result, whatever the request code.
		finish();
	}

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, VpnServicePrepareActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
