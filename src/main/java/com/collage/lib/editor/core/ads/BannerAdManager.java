// Stand-in for the ad network: no ads are rebuilt here. Banners leave their container empty and an
// interstitial, having no ad to show, completes at once.
package com.collage.lib.editor.core.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class BannerAdManager {

    public void loadBanner(Activity activity, LinearLayout container, int count, String adUnit) {
    }

    public void loadInterstitial(Context context, String adUnit) {
    }

    /**
     * The callback, when there is one, runs at once.
     */
    public void showInterstitial(Activity activity, AdCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
