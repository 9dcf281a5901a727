/*
 * Subscriptions follow the resumed state. The wrapper's isRegistered checks make a repeated resume
 * or pause harmless.
 */
package net.jalrono.base.activities;

import android.support.v7.app.AppCompatActivity;

import net.jalrono.base.utils.EventBus;

/**
 * Receives the app's events while resumed.
 */
public class BaseActivity extends AppCompatActivity {
	@Override
	protected void onResume() {
		super.onResume();
		EventBus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.unregister(this);
	}
}
