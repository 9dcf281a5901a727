/*
 * Builds the preference screen from XML and wires a click listener for the log and username
 * entries. While resumed, it listens for shared-preference changes. A change to a
 * connection-related key shows an apply dialog unless the connection is disconnected. The protocol
 * entry's summary is kept in sync with the stored protocol index, both on resume and when the key
 * changes.
 */
package net.jalrono.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import net.jalrono.connection.Connection;
import net.jalrono.connection.ui.LogActivity;
import net.jalrono.free.App;
import net.jalrono.free.R;
import net.jalrono.settings.Prefs;
import net.jalrono.utils.ClipboardHelper;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Null when the preference XML has no protocol entry, so every use checks for null first.
	 */
	private ListPreference protocolPreference;

	private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Returning false for an unknown key lets the preference's default click handling run.
			boolean handled = true;
			switch (preference.getKey()) {
				case "net.jalrono.connection_log":
					LogActivity.start(getActivity());
					break;
				case "net.jalrono.account_username":
					// The toast appears only when copyToClipboard reports success.
					if (ClipboardHelper.copyToClipboard(getActivity(), getString(R.string.username), App.getAuth().getUsername())) {
						Toast.makeText(getActivity(), R.string.username_copied_to_clipboard, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				default:
					handled = false;
					break;
			}
			return handled;
		}
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The three listed keys go straight to the dialog check. The protocol key refreshes
			// its summary first. Any other key returns without a dialog.
			switch (key) {
				case "net.jalrono.use_udp":
				case "net.jalrono.use_antidpi":
				case "net.jalrono.enable_malware_protection":
					break;
				case "net.jalrono.android_2_protocol":
					if (protocolPreference != null) {
						updateProtocolSummary();
					}
					break;
				default:
					return;
			}
			// Changed connection settings only take effect after reconnecting
			if (App.getConnection().getStatus() != Connection.ConnectionStatus.DISCONNECTED) {
				showApplyDialog();
			}
		}
	};

	private void updateProtocolSummary() {
		// The stored value is a string index into the protocol name array; for example, "1"
		// selects the second entry. Integer.valueOf throws NumberFormatException on a non-numeric
		// value.
		int index = Integer.valueOf(Prefs.getString("net.jalrono.android_2_protocol", "0"));
		protocolPreference.setSummary(getResources().getStringArray(R.array.list_protocols_andr2)[index]);
	}

	private void showApplyDialog() {
		// Skips the dialog while the hosting activity is finishing.
		if (!getActivity().isFinishing()) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.setting_will_be_applied)
					.setPositiveButton("OK", null)
					.create()
					.show();
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preference);

		Preference accountUsernamePreference = findPreference("net.jalrono.account_username");
		accountUsernamePreference.setSummary(App.getAuth().getUsername());
		accountUsernamePreference.setOnPreferenceClickListener(preferenceClickListener);

		protocolPreference = (ListPreference) getPreferenceScreen().findPreference("net.jalrono.android_2_protocol");
		Preference connectionLogPreference = findPreference("net.jalrono.connection_log");
		// The log entry may be absent, so it is null-checked. The username and version entries are
		// dereferenced directly and must exist in the XML.
		if (connectionLogPreference != null) {
			connectionLogPreference.setOnPreferenceClickListener(preferenceClickListener);
		}

		// The title is the version label followed by two fixed strings, the second in parentheses.
		findPreference("net.jalrono.version")
				.setTitle(String.format("%s %s (%s)",
						getString(R.string.version),
						"1.2",
						"07.01.2017"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume because the stored value may have changed while the change
		// listener was unregistered.
		if (protocolPreference != null) {
			updateProtocolSummary();
		}
		// This registration is paired with the unregistration in onPause().
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
	}
}
