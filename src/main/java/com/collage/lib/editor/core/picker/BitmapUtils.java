package com.collage.lib.editor.core.picker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.collage.lib.editor.core.image.ImageUtils;

/**
 * Decodes pictures from files at the size the editors work at.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes the file with its longer side at most maxSize (no cap when 0) and turns it clockwise
     * by orientation degrees. Null when the path is no picture.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize, int orientation) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inMutable = true;
        while (maxSize > 0 && longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize > 0 && longer > maxSize) {
            float scale = (float) maxSize / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        Bitmap turned = ImageUtils.rotate(bitmap, orientation);
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }
}
