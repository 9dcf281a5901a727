/*
 * Target of notification taps that starts the app only if it is not already running, then closes
 * itself.
 */
package net.jalrono.base.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Being the task root means no other screen is open, so StarterActivity is launched;
		// otherwise the existing task reappears.
		if (isTaskRoot()) {
			StarterActivity.startActivity(this);
		}
		finish();
	}

	public static PendingIntent getActivityStartIntent(Context context) {
		return PendingIntent.getActivity(context, 0, new Intent(context, NotificationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
	}
}
