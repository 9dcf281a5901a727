/*
 * Screen for a banned user whose only button opens a support email with the stored username.
 * startActivity opens it as the sole activity of a fresh task.
 */
package net.jalrono.auth.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.base.utils.Urls;
import net.jalrono.free.App;
import net.jalrono.free.R;

public class BannedActivity extends AppCompatActivity {

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.supportButton) {
				Urls.sendEmailToSupportBanned(BannedActivity.this, App.getAuthManager().getUsername());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banned);
		findViewById(R.id.supportButton).setOnClickListener(onClickListener);
	}

	public static void startActivity(Context context) {
		// NEW_TASK with CLEAR_TASK removes the existing activities first, so back cannot return to
		// them, and NO_HISTORY drops this screen once the user leaves it.
		context.startActivity(new Intent(context, BannedActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
		);
	}
}
