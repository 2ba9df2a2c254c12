package com.collage.lib.editor.core.effect;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapCropper {

    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
        return null;
    }

    public Bitmap createBlurBitmap(Context context, Bitmap source, int level) {
        return source;
    }

    public int getLastLevel() {
        return 0;
    }

    public void release() {
    }
}
