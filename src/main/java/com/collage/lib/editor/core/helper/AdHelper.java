package com.collage.lib.editor.core.helper;

import android.content.Context;

/**
 * Whether the user bought the removal of ads. There is no billing here: the answer is unpaid unless
 * the purchase flag was stored, which nothing in the app does.
 */
public final class AdHelper {
    public static final String PREFERENCES = "purchase";
    public static final String KEY_AD_FREE = "ad_free";

    private AdHelper() {
    }

    public static boolean isAdFree(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_AD_FREE, false);
    }
}
