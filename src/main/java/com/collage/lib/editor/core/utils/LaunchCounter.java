package com.collage.lib.editor.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the editor's launches, so that the sticker library opens by itself on the first ones.
 */
public final class LaunchCounter {

    private static final String PREFS = "launch_counter";
    private static final String KEY = "count";

    private LaunchCounter() {
    }

    /**
     * How many launches were counted so far.
     */
    public static int getCount(Context context) {
        return prefs(context).getInt(KEY, 0);
    }

    /**
     * Counts one more launch after count: stores count + 1.
     */
    public static void saveCount(Context context, int count) {
        prefs(context).edit().putInt(KEY, count + 1).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
