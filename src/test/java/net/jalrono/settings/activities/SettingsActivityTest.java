/*
 * Robolectric test of the settings screen reached from MainActivity's menu. It checks the username
 * row's summary and its copy to the clipboard, the version title, and the log row. It also checks
 * which switch rows show the "applies on reconnect" notice before and after a connected state is
 * reported. tapShowsNotice taps one row and tells whether that notice came up, dismissing the
 * notice so the next tap starts with no dialog showing.
 */
package net.jalrono.settings.activities;

import android.app.Dialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;

import net.jalrono.connection.activities.LogActivity;
import net.jalrono.free.App;
import net.jalrono.free.Launch;
import net.jalrono.free.MainActivity;
import net.jalrono.free.R;
import net.jalrono.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** Taps the row; true when that brought up the "applies on reconnect" notice. */
    private static boolean tapShowsNotice(RecyclerView list, int row) {
        Launch.row(list, row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or only an earlier one that was already dismissed, means this tap showed
        // nothing.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        assertEquals(list.getContext().getString(R.string.setting_will_be_applied),
                Launch.text(dialog.findViewById(android.R.id.message)));
        // Dismissing the dialog makes a later tap that shows nothing return false, instead of
        // finding this dialog still up.
        dialog.dismiss();
        return true;
    }

    @Test
    public void settingsShowUsernameVersionAndLogAndNoticeSwitchesOnlyWhileNotDisconnected() throws Exception {
        MainActivity main = Launch.main();
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        // The settings screen is built from the intent that the menu click started, so it receives
        // that intent's extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        RecyclerView list = fragment.getListView();

        String username = App.getAuthManager().getUsername();
        assertEquals(username, fragment.findPreference("net.jalrono.account_username").getSummary());
        Launch.row(list, 0).performClick();
        assertEquals(username, Launch.clipboard());
        assertEquals(settings.getString(R.string.username_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertTrue(fragment.findPreference("net.jalrono.version").getTitle().toString()
                .startsWith(settings.getString(R.string.version) + " " + version + " "));
        Launch.row(list, 1).performClick();
        assertEquals(LogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Before any connected state is reported, row 3 shows no notice, and the test expects
        // use_udp to read true after that tap.
        assertFalse(tapShowsNotice(list, 3));
        assertTrue(Preferences.getBoolean("net.jalrono.use_udp", false));
        App.getConnectionManager().openVpnServiceCallback.onOpenVpnStateUpdated("CONNECTED");
        // After CONNECTED is reported, rows 3, 4 and 5 each show the notice; row 2 is never
        // tapped.
        for (int row = 3; row <= 5; row++) {
            assertTrue(tapShowsNotice(list, row));
        }
    }
}
