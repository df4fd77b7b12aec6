package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: the ad service is not rebuilt here, and nothing
 * calls these, since no ad ever loads.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
