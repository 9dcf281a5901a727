/*
 * Helpers shared by the app's Robolectric tests. main() starts StarterActivity, builds
 * MainActivity from the next started activity and waits for its country list. network() switches
 * the reported connectivity and delivers the broadcast. The remaining helpers read text from the
 * clipboard, a TextView or a RecyclerView row. All of them act on the Robolectric application and
 * main looper, and main() waits through StubTest.waitFor.
 */
package net.jalrono.free;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.jalrono.base.activities.StarterActivity;
import net.jalrono.stubs.host.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;


import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static net.jalrono.StubTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does and waits on it. */
public final class Launch {
    /** StarterActivity signs in and hands over to MainActivity, returned with its list loaded. */
    public static MainActivity main() throws InterruptedException {
        StubServer.start();
        Robolectric.buildActivity(StarterActivity.class).setup();
        Intent[] next = new Intent[1];
        // The first activity started after the launch is taken as MainActivity's intent, without
        // checking its class.
        waitFor("MainActivity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The list counts as loaded once the progress bar is GONE.
        waitFor("countries", () -> main.findViewById(R.id.countriesProgressBar).getVisibility() == View.GONE);
        return main;
    }

    /** Turns Wi-Fi on or off and tells the app, as the system's broadcast does. */
    public static void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // On means a connected Wi-Fi NetworkInfo; off means no active network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the broadcast receivers on the main looper before this returns, so callers
        // can assert straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String clipboard() {
        // Expects a clip to be present; with an empty clipboard getPrimaryClip() is null and this
        // throws.
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    public static String text(View view) {
        // A view that is not a TextView throws ClassCastException.
        return ((TextView) view).getText().toString();
    }

    public static View row(RecyclerView list, int position) {
        // Scrolling followed by a measure and layout at 480 by 800 binds the holder for the
        // position; without a bound holder, findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
