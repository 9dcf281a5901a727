/*
 * Waiting screen that loads an interstitial ad and shows it as soon as it loads. When the ad
 * closes or fails to load, it tells the ConnectionManager through onAdShown and then finishes
 * itself by sending a message to its handler. Back presses are ignored until the ad has been
 * shown, so the user cannot leave the wait screen early.
 */
package net.jalrono.payment.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.jalrono.base.utils.WeakEventHandler;
import net.jalrono.free.App;
import net.jalrono.free.R;

public class AdMobActivity extends Activity {
    private LocalHandler localHandler;
    private boolean isShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wait);

        localHandler = new LocalHandler(this);

        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
                // Set only after show(), so the back button works only once the ad is on screen.
                isShown = true;
            }

            @Override
            public void onAdClosed() {
                App.getConnectionManager().onAdShown();
                // The finish call is posted through LocalHandler rather than made directly inside
                // the ad callback.
                localHandler.sendEmptyMessage(0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load also calls onAdShown, so the connection flow continues with or
                // without an ad.
                App.getConnectionManager().onAdShown();
                localHandler.sendEmptyMessage(0);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();

        try {
            interstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            // A failed load is reported as onAdShown too, so the connection goes on.
            App.getConnectionManager().onAdShown();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // don't close on back press until ad is shown
        if (isShown) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                // nop
            }
        }
    }

    public static void startActivity(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, such as a service or
        // the application.
        context.startActivity(new Intent(context, AdMobActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static class LocalHandler extends WeakEventHandler<AdMobActivity> {
        private LocalHandler(AdMobActivity outer) {
            super(outer);
        }

        @Override
        public void handleEvent(AdMobActivity outer, int what, Bundle data) {
            outer.finish();
        }
    }
}
