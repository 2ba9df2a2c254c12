package com.collage.lib.editor.core.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/**
 * Cuts windows out of bitmaps and makes the blurred backgrounds of the square editor.
 */
public class BitmapCropper {

    /**
     * Longer side of the blurred copy; the caller stretches it over the crop area.
     */
    private static final int BLUR_SIZE = 400;
    private static final int MAX_LEVEL = 25;

    private Bitmap blurBitmap;
    private int lastLevel;

    /**
     * The width x height window of source whose top left is at (x, y), transparent where it
     * lies outside source; filter smooths the drawing.
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        new Canvas(output).drawBitmap(source, -x, -y, paint);
        return output;
    }

    /**
     * A blurred copy of source, its longer side at most BLUR_SIZE, at radius level held to 0..25.
     * The copy made by the call before is recycled, as the caller has replaced it.
     */
    public Bitmap createBlurBitmap(Context context, Bitmap source, int level) {
        lastLevel = Math.max(0, Math.min(MAX_LEVEL, level));
        float scale = Math.min(1f, (float) BLUR_SIZE / Math.max(source.getWidth(), source.getHeight()));
        BlurFactor factor = new BlurFactor();
        factor.width = Math.max(1, Math.round(source.getWidth() * scale));
        factor.height = Math.max(1, Math.round(source.getHeight() * scale));
        factor.radius = lastLevel;
        release();
        blurBitmap = Blur.of(context, source, factor);
        return blurBitmap;
    }

    /**
     * The level the last blurred copy was made at.
     */
    public int getLastLevel() {
        return lastLevel;
    }

    /**
     * Recycles the blurred copy this holds.
     */
    public void release() {
        if (blurBitmap != null) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
    }
}
