package net.jalrono.base.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import net.jalrono.connection.activities.LogActivity;
import net.jalrono.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaitNetworkActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blockingScreenOpensWaitScreenOnNetworkLossAndItClosesWhenNetworkReturns() {
        setNetwork(true);
        Robolectric.buildActivity(LogActivity.class).setup();

        setNetwork(false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WaitNetworkActivity.class.getName(), started.getComponent().getClassName());

        WaitNetworkActivity waitActivity = Robolectric.buildActivity(WaitNetworkActivity.class, started).setup().get();
        setNetwork(true);
        assertTrue(waitActivity.isFinishing());
    }

    @Test
    public void offlineStartShowsWaitTextAndItsButtonOpensWifiSettings() {
        setNetwork(false);
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        assertEquals(app.getString(R.string.wait_inet), ((TextView) starter.findViewById(R.id.messageTextView)).getText().toString());
        View button = starter.findViewById(R.id.networkSettingsButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
