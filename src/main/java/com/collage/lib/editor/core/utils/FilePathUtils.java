package com.collage.lib.editor.core.utils;

import android.content.Context;
import android.net.Uri;

public final class FilePathUtils {

    private FilePathUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        return null;
    }
}
