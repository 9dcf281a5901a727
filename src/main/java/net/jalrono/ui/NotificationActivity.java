/*
 * Notification-tap trampoline: the PendingIntent opens this screen, which starts StarterActivity
 * only if it is its task's root, then finishes at once. NO_HISTORY keeps it off the back stack.
 */
package net.jalrono.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

	public static PendingIntent getPendingIntent(Context context) {
		Intent resultIntent = new Intent(context, NotificationActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with no flags means repeated calls reuse the matching PendingIntent.
		return PendingIntent.getActivity(context, 0, resultIntent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start the app only when no other task of it is already running
		if (isTaskRoot()) {
			StarterActivity.start(this);
		}
		finish();
	}
}
