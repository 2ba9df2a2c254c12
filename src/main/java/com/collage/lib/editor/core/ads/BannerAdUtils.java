package com.collage.lib.editor.core.ads;

import android.content.Context;

import snowfall.photo.editor.dsa.R;

/**
 * The ad units the editors ask the ad manager for.
 */
public final class BannerAdUtils {

    private BannerAdUtils() {
    }

    public static String getBannerAdUnit(Context context) {
        return context.getString(R.string.banner_ad_unit);
    }

    public static String getInterstitialAdUnit(Context context) {
        return context.getString(R.string.interstitial_ad_unit);
    }
}
