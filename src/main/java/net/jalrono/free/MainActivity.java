/*
 * Main screen listing countries from the ConnectionManager, where tapping a country starts,
 * switches or stops the connection through ConnectorService. The list is rebuilt on every resume
 * and on each CountriesEvent, while connection state changes only refresh the selection and state
 * markers. onCreate also loads a banner ad and may offer a rate dialog, driven by three
 * Preferences values: a successful-connect count, a dialog-shown count and a first-check
 * timestamp.
 */
package net.jalrono.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Urls;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.connection.adapters.CountriesAdapter;
import net.jalrono.connection.models.Country;
import net.jalrono.settings.Preferences;
import net.jalrono.settings.activities.SettingsActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseToolbarActivity {

    private View countriesProgressBar;
    private RecyclerView countriesRecyclerView;
    private CountriesAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();

        // Assumes the base activity has set up a support action bar; a null one would throw here.
        actionBar.setDisplayHomeAsUpEnabled(false);

        countriesRecyclerView = findViewById(R.id.countriesRecyclerView);
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Rows stay empty until updateCountries runs in onResume, which follows onCreate.
        adapter = new CountriesAdapter();
        adapter.setOnItemClickListener(onCountryClickListener);

        countriesRecyclerView.setAdapter(adapter);
        countriesProgressBar = findViewById(R.id.countriesProgressBar);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Runs once per activity creation, so the rate dialog is offered at most once per
        // onCreate.
        checkIfTimeToRate();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateCountries();
    }

    private void checkIfTimeToRate() {
        final String FIRST_LAUNCH_TIMESTAMP_KEY = "net.jalrono.first_launch_timestamp";
        final String RATE_DIALOG_SHOW_COUNT_KEY = "net.jalrono.rate_dialog_show_count";
        final String SUCCESS_CONNECT_COUNT_KEY = "net.jalrono.success_connect_count";
        // 1000*60*60*24*7 = 604,800,000 fits in an int, so the int product does not overflow
        // before it widens to long.
        final long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;

        // The count goes from 0 to 1 on the first negative button, from 1 to 2 on the second, and
        // straight to 2 on Rate; at 2 or more the dialog is never offered again.
        int rateShowCount = Preferences.getInt(RATE_DIALOG_SHOW_COUNT_KEY, 0);

        // don't show dialog for third time
        if (rateShowCount > 1) {
            return;
        }

        int connectCount = Preferences.getInt(SUCCESS_CONNECT_COUNT_KEY, 0);

        // don't show dialog if there is less then 3 successful connect
        if (connectCount < 3) {
            return;
        }

        // dont show if state is not CONNECTED
        if (App.getConnectionManager().getState() != ConnectionManager.State.CONNECTED) {
            return;
        }

        // The timestamp is stored the first time all checks above pass, not at the real first
        // launch. For example, stored on day 0, a check on day 7 or later with at least 3 connects
        // while CONNECTED shows the dialog.
        long firstRunTimestamp = Preferences.getLong(FIRST_LAUNCH_TIMESTAMP_KEY, -1);
        long currentTimestamp = System.currentTimeMillis();

        if (firstRunTimestamp == -1) {
            Preferences.putLong(FIRST_LAUNCH_TIMESTAMP_KEY, currentTimestamp);
        } else {
            // show dialog if a week or more is passed
            if (currentTimestamp - firstRunTimestamp >= WEEK_MILLIS) {
                // reset connect counter
                Preferences.putInt(SUCCESS_CONNECT_COUNT_KEY, 0);

                showRateDialog(rateShowCount);
            }
        }
    }

    private void showRateDialog(final int showCount) {
        // Skipping a finishing activity avoids attaching a dialog to a window that is going away.
        if (isFinishing()) {
            return;
        }

        final String RATE_DIALOG_SHOW_COUNT_KEY = "net.jalrono.rate_dialog_show_count";

        // The first showing (count 0) labels the negative button with R.string.later, and the
        // second (count 1) with R.string.no_thanks.
        int negativeLabelId = (showCount == 0 ? R.string.later : R.string.no_thanks);

        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_our_app)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Urls.openJalronoInTheMarket(MainActivity.this);

                        // Writing 2 ends all future offers, since checkIfTimeToRate returns once
                        // the count exceeds 1.
                        Preferences.putInt(RATE_DIALOG_SHOW_COUNT_KEY, 2);
                    }
                })
                .setNegativeButton(negativeLabelId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Cancelling the dialog without pressing a button writes nothing, so that
                        // showing is not counted.
                        Preferences.putInt(RATE_DIALOG_SHOW_COUNT_KEY, showCount + 1);
                    }
                })
                .create()
                .show();
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning true marks the item handled; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menuSettings:
                SettingsActivity.startActivity(this);
                return true;
            case R.id.menuShare:
                Urls.openShareUrl(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectionManager.CountriesEvent event) {
        updateCountries();
    }

    @Override
    protected void onConnectionStateChanged() {
        // Refreshes only the selection and state markers on the existing rows, without replacing
        // the list.
        adapter.updateItems(App.getConnectionManager().getSelectedCountry(), App.getConnectionManager().getState());
    }

    private void updateCountries() {
        List<Country> countries = App.getConnectionManager().getCountries();

        // A null list means the countries are not loaded yet, so the progress bar shows until a
        // CountriesEvent triggers another refresh.
        if (countries == null) {
            countriesRecyclerView.setVisibility(View.GONE);
            countriesProgressBar.setVisibility(View.VISIBLE);
        } else {
            countriesRecyclerView.setVisibility(View.VISIBLE);
            countriesProgressBar.setVisibility(View.GONE);
            adapter.setItems(countries);
            // Selection and state are applied after setItems so that they mark the rows just set.
            adapter.updateItems(App.getConnectionManager().getSelectedCountry(), App.getConnectionManager().getState());
        }
    }

    private void connect(Country country) {
        ConnectionManager.State state = App.getConnectionManager().getState();
        Country selectedCountry = App.getConnectionManager().getSelectedCountry();

        // Example: while connected to country A, tapping A stops the service and keeps A selected,
        // while tapping B only changes the selection without stopping or restarting the service.
        switch (state) {
            case DISCONNECTED:
                App.getConnectionManager().selectCountry(country);
                ConnectorService.start(this);
                break;
            case CONNECTING:
            case CONNECTED:
                // Assumes a selected country exists while connecting or connected; a null one
                // would throw here.
                if (selectedCountry.code.equals(country.code)) {
                    ConnectorService.stop(this);
                }
                App.getConnectionManager().selectCountry(country);
                break;
        }
    }

    /**
     * A final field built when the activity object is constructed, before onCreate hands it to the
     * adapter.
     */
    private final CountriesAdapter.OnItemClickListener onCountryClickListener = new CountriesAdapter.OnItemClickListener() {
        @Override
        public void onCountryClick(Country country) {
            connect(country);
        }

        @Override
        public void onFullVersionClick() {
            Urls.openJalronoInTheMarket(MainActivity.this);
        }
    };
}
