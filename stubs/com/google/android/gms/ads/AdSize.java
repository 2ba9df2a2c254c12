// Stand-in for Google Mobile Ads' AdSize: ads are not rebuilt here. It only tells the height that
// a smart banner takes on this screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    /**
     * A smart banner is 32 dp high on screens up to 400 dp, 50 dp up to 720 dp, and 90 dp above.
     */
    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenDp = metrics.heightPixels / metrics.density;
        int heightDp = screenDp <= 400 ? 32 : (screenDp <= 720 ? 50 : 90);
        return Math.round(heightDp * metrics.density);
    }
}
