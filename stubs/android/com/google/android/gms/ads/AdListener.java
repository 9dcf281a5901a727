package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad listener (stubs/, see README).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
