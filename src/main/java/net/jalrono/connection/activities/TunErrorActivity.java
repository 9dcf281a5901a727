/*
 * Shows the exception message passed in the "exception_message" extra and offers a button that
 * opens the TUN installer in the market through Urls.
 */
package net.jalrono.connection.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Urls;
import net.jalrono.free.R;

public class TunErrorActivity extends BaseToolbarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tun_error);

		((TextView) findViewById(R.id.textExceptionMessage)).setText(getIntent().getStringExtra("exception_message"));
		findViewById(R.id.buttonInstallTun).setOnClickListener(onClickListener);
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when onCreate
	 * attaches it to the install button.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Urls.openTunInstallerInTheMarket(TunErrorActivity.this);
		}
	};

	public static void startActivity(Context context, String exceptionMessage) {
		// NEW_TASK lets a non-activity context start this screen, and NO_HISTORY drops it from the
		// back stack once the user leaves it.
		Intent intent = new Intent(context, TunErrorActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("exception_message", exceptionMessage);
		context.startActivity(intent);
	}
}
