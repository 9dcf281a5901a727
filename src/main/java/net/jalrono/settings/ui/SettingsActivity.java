/*
 * Settings screen: start() opens it with a plain intent, without the new-task flag the other
 * launchers add, and onCreate inflates its layout.
 */
package net.jalrono.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.jalrono.base.activities.BaseActivity;
import net.jalrono.free.R;

public class SettingsActivity extends BaseActivity {

	public static void start(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}
}
