package net.jalrono.payment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.jalrono.free.App;
import net.jalrono.free.R;
import net.jalrono.base.utils.WeakEventHandler;

/**
 * Waiting screen for an interstitial. Closing the ad and failing to load both report onAdShown
 * to the connection manager before the screen finishes.
 */
public class AdMobActivity extends Activity {

	private FinishHandler finishHandler;
	private boolean adLoaded;

	public static void start(Context context) {
		Intent intent = new Intent(context, AdMobActivity.class);
		// NEW_TASK lets this be started from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the interstitial has been shown
		if (adLoaded) {
			// Any exception from the default Back handling is swallowed.
			try {
				super.onBackPressed();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wait);

		finishHandler = new FinishHandler(this);

		final InterstitialAd ad = new InterstitialAd(this);
		ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				App.getConnectionManager().onAdShown();
				finishHandler.sendEmptyMessage(0);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				App.getConnectionManager().onAdShown();
				finishHandler.sendEmptyMessage(0);
			}

			@Override
			public void onAdLoaded() {
				ad.show();
				// Back is enabled only once show() has been called.
				adLoaded = true;
			}
		});
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		try {
			ad.loadAd(adRequest);
		} catch (Exception e) {
			// A failed load is reported as onAdShown too, so the connection goes on.
			App.getConnectionManager().onAdShown();
			finish();
		}
	}

	private static class FinishHandler extends WeakEventHandler<AdMobActivity> {
		private FinishHandler(AdMobActivity activity) {
			super(activity);
		}

		@Override
		public void handleEvent(AdMobActivity activity, int what, Bundle data) {
			activity.finish();
		}
	}
}
