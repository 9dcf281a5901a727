/*
 * Preference screen built from R.xml.preference. Tapping the username copies it to the clipboard,
 * tapping the connection log opens LogActivity, and the version entry shows a formatted title.
 * While the fragment is resumed it listens for shared preference changes; if one of three
 * connection settings changes while the state is not DISCONNECTED, it shows a dialog about
 * reconnecting to apply it.
 */
package net.jalrono.settings.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import net.jalrono.base.utils.Clipboard;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.activities.LogActivity;
import net.jalrono.free.App;
import net.jalrono.free.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);

        // username and version are used without null checks, so the XML must define both keys;
        // only the log entry may be missing.
        Preference username = findPreference("net.jalrono.account_username");
        username.setSummary(App.getAuthManager().getUsername());
        username.setOnPreferenceClickListener(onPreferenceClickListener);

        Preference log = findPreference("net.jalrono.connection_log");

        // the log preference may be absent
        if (log != null) {
            log.setOnPreferenceClickListener(onPreferenceClickListener);
        }

        Preference version = findPreference("net.jalrono.version");
        // The title is the localized version label, then the version string, then the second
        // string in parentheses.
        version.setTitle(String.format("%s %s (%s)", getString(R.string.version), "1.3", "14.10.2018"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and removed in onPause, so changes are watched only while the
        // fragment is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    private void showSettingsNeedReconnectionToApplyDialog() {
        // getActivity is expected to be non-null here, since the change listener that calls this
        // is registered only while the fragment is resumed.
        if (getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.setting_will_be_applied)
                .setPositiveButton("OK", null)
                .create()
                .show();

    }

    private final Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "net.jalrono.account_username":
                    // The toast appears only when Clipboard.setText reports success; the click
                    // counts as handled either way.
                    if (Clipboard.setText(getActivity(), getString(R.string.username), App.getAuthManager().getUsername())) {
                        Toast.makeText(getActivity(), R.string.username_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case "net.jalrono.connection_log":
                    LogActivity.startActivity(getActivity());
                    return true;
                default:
                    // Returning false leaves any other preference to its default click handling.
                    return false;
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "net.jalrono.use_udp":
                case "net.jalrono.use_antidpi":
                case "net.jalrono.enable_malware_protection":
                    // Warns in any state other than DISCONNECTED; changes made while disconnected
                    // pass without a dialog.
                    if (App.getConnectionManager().getState() != ConnectionManager.State.DISCONNECTED) {
                        showSettingsNeedReconnectionToApplyDialog();
                    }
                    break;
            }
        }
    };
}
