package com.collage.lib.editor.core.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.collage.lib.editor.core.sticker.StickerView;

import java.io.IOException;

/**
 * Sizes, turns and placements of pictures shared by the editors.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Asks the runtime to give back the memory of dropped bitmaps.
     */
    public static void freeMemory(Context context) {
        System.gc();
    }

    /**
     * Centres the sticker in the container, scaled so that its longer side is half the container's
     * shorter side.
     */
    public static void placeSticker(StickerView stickerView, ViewGroup container) {
        Bitmap bitmap = stickerView.originalBitmap;
        if (bitmap == null) {
            return;
        }
        DisplayMetrics metrics = container.getResources().getDisplayMetrics();
        float width = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
        float height = container.getHeight() > 0 ? container.getHeight() : metrics.heightPixels;
        float scale = Math.min(width, height) / 2f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        stickerView.setMatrix(matrix);
    }

    /**
     * Scales the bitmap to 1500 pixels wide, keeping its aspect.
     */
    public static Bitmap scaleDown(Bitmap bitmap) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * 1500f / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, 1500, height, true);
    }

    /**
     * Turns the bitmap clockwise by the given degrees; 0 gives it back as it is.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The turn in degrees that the picture's EXIF orientation asks for.
     */
    public static int getOrientation(String path) throws IOException {
        if (path == null) {
            throw new IOException("no path");
        }
        ExifInterface exif = new ExifInterface(path);
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The longest side a saved picture may have: max, or less when the memory could not hold a
     * few ARGB bitmaps of that size.
     */
    public static float getMaxOutputSize(Context context, float max) {
        float byMemory = (float) Math.sqrt(Runtime.getRuntime().maxMemory() / 16f);
        return Math.min(max, byMemory);
    }

    /**
     * The longest side each of count pictures may be loaded at: what a sixth of the memory holds
     * for them, no more than the screen's longer side, and never below min.
     */
    public static int computeSize(Context context, int count, float min) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float byMemory = (float) Math.sqrt(Runtime.getRuntime().maxMemory() / 6f / 4f / Math.max(1, count));
        float byScreen = Math.max(metrics.widthPixels, metrics.heightPixels);
        return (int) Math.max(min, Math.min(byMemory, byScreen));
    }
}
