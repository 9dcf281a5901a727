/*
 * Screen shown when registration fails, whose retry button starts registration again and hands
 * control back to StarterActivity.
 */
package net.jalrono.auth.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.jalrono.base.activities.StarterActivity;
import net.jalrono.free.App;
import net.jalrono.free.R;

public class RegisterUnavailableActivity extends AppCompatActivity {

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.retryButton) {
				// Registration runs in the background; StarterActivity reruns its check when
				// AuthorizedEvent arrives. If a request is already pending, this call does
				// nothing.
				App.getAuthManager().register();

				finish();
				StarterActivity.startActivity(RegisterUnavailableActivity.this);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_unavailable);
		findViewById(R.id.retryButton).setOnClickListener(onClickListener);
	}

	public static void startActivity(Context context) {
		// Replaces the whole task, so back cannot return to screens opened before the failure.
		context.startActivity(new Intent(context, RegisterUnavailableActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
		);
	}
}
