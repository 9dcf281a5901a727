/*
 * Settings screen that only sets the settings layout on top of the toolbar base activity; the
 * static helper launches it with a plain Intent from the given context.
 */
package net.jalrono.settings.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.free.R;

public class SettingsActivity extends BaseToolbarActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }
}
