package com.collage.lib.editor.core.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.lib.editor.core.decorate.DecorateData;

import java.nio.ByteBuffer;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/**
 * A picture decoration. Its bitmap lies at (0, 0) of its own coordinates and is shown with its
 * effects (colour, focal zoom, motion blur, blur) applied and with the alpha of stickerPaint.
 */
public class StickerView extends DecorateView {

    public interface StickerViewEditModeListener {
        void onEnterEditMode(StickerView stickerView);

        void onExitEditMode(StickerView stickerView);
    }

    /** Copies averaged by the zoom and motion blurs. */
    private static final int SAMPLES = 12;
    /** The focal zoom at 100 spreads the copies from 0.8 to 1.2 times the size. */
    private static final float ZOOM_SPREAD = 0.4f;
    /** The motion blur at distance 5 smears over 30% of the longer side. */
    private static final float MOTION_SPREAD = 0.3f / 5f;
    /** An angle unit is 36 degrees, so 0 to 5 sweeps the half turn a two-sided streak needs. */
    private static final float DEGREES_PER_ANGLE = 36f;

    public Bitmap originalBitmap;
    public Paint stickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final DecorateData data = new DecorateData();
    private final StickerData stickerData = new StickerData();
    private StickerViewEditModeListener editModeListener;
    private Bitmap colorBitmap;
    private Bitmap shownBitmap;
    private int colorIndex;
    private int blurRadius;
    private float motionBlurDistance;
    private float motionBlurAngle;
    private int focalZoomHorizontal;
    private int focalZoomVertical;

    /**
     * A sticker showing bitmap. stickerData, resourceId and assetPath are not used (callers pass
     * null, -1 and null).
     */
    public StickerView(Context context, Bitmap bitmap, StickerData stickerData, Bitmap removeIcon, Bitmap scaleIcon,
                       int resourceId, String assetPath) {
        super(context);
        originalBitmap = bitmap;
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
        applyEffects();
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    @Override
    protected float getContentWidth() {
        return originalBitmap.getWidth();
    }

    @Override
    protected float getContentHeight() {
        return originalBitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(shownBitmap, 0, 0, stickerPaint);
    }

    /**
     * Tells the listener when the sticker is selected (enter) and deselected (exit).
     */
    public void setStickerViewEditModeListener(StickerViewEditModeListener listener) {
        editModeListener = listener;
    }

    @Override
    protected void onSelectionChanged(boolean selected) {
        if (editModeListener == null) {
            return;
        }
        if (selected) {
            editModeListener.onEnterEditMode(this);
        } else {
            editModeListener.onExitEditMode(this);
        }
    }

    public void setTextAndStickerSelectedListener(SelectionListener listener) {
        setSelectionListener(listener);
    }

    /**
     * Replaces the sticker's pixels (an erased copy of what it showed): it becomes the original,
     * with no colour.
     */
    public void setStickerSource(Bitmap bitmap) {
        originalBitmap = bitmap;
        colorBitmap = null;
        colorIndex = 0;
        applyEffects();
    }

    /**
     * Sets every effect at once; all zero shows the pixels as they are.
     */
    public void setEffects(float motionBlurDistance, float motionBlurAngle, int blurRadius, int focalZoomHorizontal,
                           int focalZoomVertical) {
        this.motionBlurDistance = motionBlurDistance;
        this.motionBlurAngle = motionBlurAngle;
        this.blurRadius = blurRadius;
        this.focalZoomHorizontal = focalZoomHorizontal;
        this.focalZoomVertical = focalZoomVertical;
        applyEffects();
    }

    public void setBitmapAlpha(int alpha) {
        stickerPaint.setAlpha(alpha);
        invalidate();
    }

    public int getBitmapAlpha() {
        return stickerPaint.getAlpha();
    }

    public int getBlurSticker() {
        return blurRadius;
    }

    /**
     * Blurs the sticker at radius 0 (none) to 25.
     */
    public void setBlurSticker(int radius) {
        blurRadius = radius;
        applyEffects();
    }

    public float getMotionBlurDistance() {
        return motionBlurDistance;
    }

    public float getMotionBlurAngle() {
        return motionBlurAngle;
    }

    /**
     * Smears the sticker along a line: distance 0 (none) to 5, angle 0 to 5 (36 degrees each).
     */
    public void setMotionBlur(float distance, float angle) {
        motionBlurDistance = distance;
        motionBlurAngle = angle;
        applyEffects();
    }

    public int getFocalZoomHorizontal() {
        return focalZoomHorizontal;
    }

    public int getFocalZoomVertical() {
        return focalZoomVertical;
    }

    /**
     * Smears the sticker out from its centre, each direction 0 (none) to 100.
     */
    public void setFocalZoom(int horizontal, int vertical) {
        focalZoomHorizontal = horizontal;
        focalZoomVertical = vertical;
        applyEffects();
    }

    public int getColorStickerIndex() {
        return colorIndex;
    }

    public void setColorStickerIndex(int index) {
        colorIndex = index;
    }

    /**
     * Replaces the pixels the effects start from with a coloured copy of the original.
     */
    public void setColorBitmap(Bitmap bitmap) {
        colorBitmap = bitmap;
        applyEffects();
    }

    /**
     * Where the saved bitmap is drawn: at (0, 0) through the sticker's screen matrix.
     */
    public StickerData getStickerData() {
        stickerData.getMatrix().set(data.getScreenMatrix());
        return stickerData;
    }

    /**
     * The bitmap as shown, effects applied (the alpha is stickerPaint's).
     */
    public Bitmap getSavedStickerBitmap() {
        return shownBitmap;
    }

    private void applyEffects() {
        Bitmap bitmap = colorBitmap != null ? colorBitmap : originalBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (focalZoomHorizontal > 0 || focalZoomVertical > 0) {
            bitmap = smear(bitmap, 0, 0, focalZoomHorizontal * ZOOM_SPREAD / 100f,
                    focalZoomVertical * ZOOM_SPREAD / 100f);
        }
        if (motionBlurDistance > 0) {
            double radians = Math.toRadians(motionBlurAngle * DEGREES_PER_ANGLE);
            float length = motionBlurDistance * MOTION_SPREAD * Math.max(width, height);
            bitmap = smear(bitmap, (float) (length * Math.cos(radians)), (float) (length * Math.sin(radians)), 0, 0);
        }
        if (blurRadius > 0) {
            BlurFactor factor = new BlurFactor();
            factor.width = width;
            factor.height = height;
            factor.radius = blurRadius;
            bitmap = Blur.of(getContext(), bitmap, factor);
        }
        shownBitmap = bitmap;
        invalidate();
    }

    /**
     * The average of SAMPLES copies of the bitmap: copy t (from -0.5 to 0.5) scaled by 1 + (sx, sy)
     * * t around the centre, then moved by (dx, dy) * t.
     */
    private static Bitmap smear(Bitmap base, float dx, float dy, float sx, float sy) {
        int width = base.getWidth();
        int height = base.getHeight();
        Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layer);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix matrix = new Matrix();
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        byte[] bytes = buffer.array();
        int[] sums = new int[bytes.length];
        for (int i = 0; i < SAMPLES; i++) {
            float t = (float) i / (SAMPLES - 1) - 0.5f;
            matrix.setScale(1 + sx * t, 1 + sy * t, width / 2f, height / 2f);
            matrix.postTranslate(dx * t, dy * t);
            layer.eraseColor(Color.TRANSPARENT);
            canvas.drawBitmap(base, matrix, paint);
            buffer.rewind();
            layer.copyPixelsToBuffer(buffer);
            // Premultiplied channels average into premultiplied channels.
            for (int k = 0; k < bytes.length; k++) {
                sums[k] += bytes[k] & 0xff;
            }
        }
        for (int k = 0; k < bytes.length; k++) {
            bytes[k] = (byte) (sums[k] / SAMPLES);
        }
        buffer.rewind();
        layer.copyPixelsFromBuffer(buffer);
        return layer;
    }
}
