package net.jalrono.free;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.jalrono.base.activities.StarterActivity;
import net.jalrono.stubs.host.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does and waits on it. */
public final class Launch {
    /** Polls for up to 15 s; the main looper's clock moves on, so delayed messages run too. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** StarterActivity signs in and hands over to MainActivity, returned with its list loaded. */
    public static MainActivity main() throws InterruptedException {
        StubServer.start();
        Robolectric.buildActivity(StarterActivity.class).setup();
        Intent[] next = new Intent[1];
        await("MainActivity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        await("countries", () -> main.findViewById(R.id.countriesProgressBar).getVisibility() == View.GONE);
        return main;
    }

    public static int requests(String path) {
        Matcher m = Pattern.compile(path + "\":(\\d+)").matcher(StubServer.admin("GET", "/admin/requests"));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    public static String clipboard() {
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
