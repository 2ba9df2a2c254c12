package com.collage.lib.editor.core.common;

import android.content.Context;
import android.os.Environment;

import snowfall.photo.editor.dsa.R;

public final class SavePathUtils {

    private SavePathUtils() {
    }

    /**
     * The folder pictures are saved in: external storage plus R.string.directory, which starts and
     * ends with a separator.
     */
    public static String getSaveDirectory(Context context) {
        return Environment.getExternalStorageDirectory().getPath() + context.getString(R.string.directory);
    }
}
