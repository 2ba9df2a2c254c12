package com.collage.lib.editor.core.common;

import android.content.Context;

public final class SavePathUtils {

    private SavePathUtils() {
    }

    public static String getSaveDirectory(Context context) {
        return null;
    }
}
