package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads entry point: the ad service is not rebuilt here, so there is
 * nothing to initialize.
 */
public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
