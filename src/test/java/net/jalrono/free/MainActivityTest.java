/*
 * Robolectric tests that drive MainActivity as a user would: the country list filling in after a
 * spinner, the last list row and the share menu starting intents, and the rate dialog's timing and
 * button counts. The tests read back what the app did in two places: the shadow application's
 * queue of started activities, popped by next(), and Preferences, which the rate dialog test both
 * seeds and checks.
 */
package net.jalrono.free;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import net.jalrono.StubTest;
import net.jalrono.settings.Preferences;
import net.jalrono.stubs.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * SHOWN is the preference that holds the rate dialog's show count. MARKET is the URI that both
     * the full-version row and the dialog's rate button are expected to open.
     */
    private static final String SHOWN = "net.jalrono.rate_dialog_show_count", MARKET = "market://details?id=net.jalrono.free";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent next() {
        // Pops the oldest intent the application has started and not yet handed out, or null when
        // there is none, so each call sees the next launch.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void spinnerUntilCountriesLoadThenAutoEveryCountryWithFlagAndFullVersionLast() throws Exception {
        StubServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.countriesRecyclerView);
        View spinner = main.findViewById(R.id.countriesProgressBar);
        // Right after setup the list has not loaded, so only the spinner may show.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        Launch.main();
        // Polls until the spinner is hidden, which the test takes as the countries having arrived.
        StubTest.waitFor("list", () -> spinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getVisibility());
        String[] names = {app.getString(R.string.auto), "Germany", "Netherlands", "United States", "United Kingdom", "Japan"};
        // Six named rows plus the full-version row gives seven items.
        assertEquals(names.length + 1, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            View row = Launch.row(list, i);
            assertEquals(names[i], Launch.text(row.findViewById(R.id.nameTextView)));
            // Row 0 is the automatic choice and is not checked for a flag; rows 1 to 5 must each
            // carry a decoded bitmap.
            if (i > 0) {
                assertNotNull(names[i], ((BitmapDrawable) ((ImageView) row.findViewById(R.id.flagImageView)).getDrawable()).getBitmap());
            }
        }
        // With six names, the full-version row sits at index 6, the last one.
        assertEquals(app.getString(R.string.full_version), Launch.text(Launch.row(list, names.length)));
    }

    @Test
    public void fullVersionRowOpensMarketAndShareMenuOpensShare() throws Exception {
        MainActivity main = Launch.main();
        RecyclerView list = main.findViewById(R.id.countriesRecyclerView);
        // The last adapter position is the full-version row.
        Launch.row(list, list.getAdapter().getItemCount() - 1).performClick();
        Intent market = next();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());

        shadowOf(main).clickMenuItem(R.id.menuShare);
        // The share menu starts a chooser, and the chooser's EXTRA_INTENT holds the ACTION_SEND
        // intent itself.
        Intent chooser = next(), share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    /** MainActivity opened after 3 successful connects; its rate dialog, or null. */
    private AlertDialog rateDialog() {
        Preferences.putInt("net.jalrono.success_connect_count", 3);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog from an earlier activity that was already dismissed,
        // so only a dialog that is still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void click(AlertDialog dialog, int button, int label, int shown) {
        assertEquals(app.getString(label), Launch.text(dialog.getButton(button)));
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper before the stored count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, Preferences.getInt(SHOWN, 0));
    }

    @Test
    public void rateDialogAWeekAfterFirstEligibleLaunchCountsLaterNoThanksAndRate() {
        // Reports CONNECTED straight to the connection manager's callback, without any VPN service
        // running.
        App.getConnectionManager().openVpnServiceCallback.onOpenVpnStateUpdated("CONNECTED");
        // Less than a week has passed since the first launch, so no dialog appears yet.
        assertNull(rateDialog());
        String first = "net.jalrono.first_launch_timestamp";
        // Moves the first-launch time back by 7 × 24 × 3600 × 1000 = 604,800,000 ms, which is one
        // week.
        Preferences.putLong(first, Preferences.getLong(first, -1) - 7L * 24 * 3600 * 1000);

        // The first showing offers "later" as its negative button and the count becomes 1. The
        // second offers "no thanks" and the count becomes 2, after which no dialog comes.
        click(rateDialog(), BUTTON_NEGATIVE, R.string.later, 1);
        click(rateDialog(), BUTTON_NEGATIVE, R.string.no_thanks, 2);
        assertNull(rateDialog());
        // Setting the count back to 1 brings the dialog back. Tapping rate leaves the count at 2
        // and opens the market page.
        Preferences.putInt(SHOWN, 1);
        click(rateDialog(), BUTTON_POSITIVE, R.string.rate, 2);
        assertEquals(MARKET, next().getDataString());
    }
}
