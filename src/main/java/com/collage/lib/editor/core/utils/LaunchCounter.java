package com.collage.lib.editor.core.utils;

import android.content.Context;

public final class LaunchCounter {

    private LaunchCounter() {
    }

    public static int getCount(Context context) {
        return 0;
    }

    public static void saveCount(Context context, int count) {
    }
}
