/*
 * Robolectric tests of the screens shown without a network, with connectivity driven by
 * Launch.network(). The first test checks that a running LogActivity opens WaitNetworkActivity
 * when the network drops, and that the wait screen finishes when the network returns. The second
 * starts StarterActivity offline and checks its wait message and the button that opens Wi-Fi
 * settings.
 */
package net.jalrono.base.activities;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import net.jalrono.connection.activities.LogActivity;
import net.jalrono.free.Launch;
import net.jalrono.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaitNetworkActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blockingScreenOpensWaitScreenOnNetworkLossAndItClosesWhenNetworkReturns() {
        // The network is up before LogActivity starts, so the later false is a loss and not an
        // offline start.
        Launch.network(true);
        Robolectric.buildActivity(LogActivity.class).setup();

        Launch.network(false);
        // The screen the app opened is read from the application shadow's queue of started
        // activities.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WaitNetworkActivity.class.getName(), started.getComponent().getClassName());

        WaitNetworkActivity waitActivity = Robolectric.buildActivity(WaitNetworkActivity.class, started).setup().get();
        // This broadcast reaches the wait activity that is already built, and that activity
        // finishes itself.
        Launch.network(true);
        assertTrue(waitActivity.isFinishing());
    }

    @Test
    public void offlineStartShowsWaitTextAndItsButtonOpensWifiSettings() {
        Launch.network(false);
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        assertEquals(app.getString(R.string.wait_inet), ((TextView) starter.findViewById(R.id.messageTextView)).getText().toString());
        View button = starter.findViewById(R.id.networkSettingsButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
