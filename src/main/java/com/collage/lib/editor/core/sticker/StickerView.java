package com.collage.lib.editor.core.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.lib.editor.core.decorate.DecorateData;

public class StickerView extends DecorateView {

    public interface StickerViewEditModeListener {
        void onEnterEditMode(StickerView stickerView);

        void onExitEditMode(StickerView stickerView);
    }

    public Bitmap originalBitmap;
    public Paint stickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final DecorateData data = new DecorateData();

    public StickerView(Context context, Bitmap bitmap, StickerData stickerData, Bitmap removeIcon, Bitmap scaleIcon,
                       int resourceId, String assetPath) {
        super(context);
        originalBitmap = bitmap;
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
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
    }

    public void setStickerViewEditModeListener(StickerViewEditModeListener listener) {
    }

    public void setTextAndStickerSelectedListner(SelectionListener listener) {
        setSelectionListener(listener);
    }

    public void setStickerSource(Bitmap bitmap) {
    }

    public void setEffects(float motionBlurDistance, float motionBlurAngle, int blurRadius, int focalZoomHorizontal,
                           int focalZoomVertical) {
    }

    public void setBitmapAlpha(int alpha) {
    }

    public int getBitmapAlpha() {
        return 255;
    }

    public int getBlurSticker() {
        return 0;
    }

    public void setBlurSticker(int radius) {
    }

    public float getMotionBlurDistance() {
        return 0;
    }

    public float getMotionBlurAngle() {
        return 0;
    }

    public void setMotionBlur(float distance, float angle) {
    }

    public int getFocalZoomHorizontal() {
        return 0;
    }

    public int getFocalZoomVertical() {
        return 0;
    }

    public void setFocalZoom(int horizontal, int vertical) {
    }

    public int getColorStickerIndex() {
        return 0;
    }

    public void setColorStickerIndex(int index) {
    }

    public void setColorBitmap(Bitmap bitmap) {
    }

    public StickerData getStickerData() {
        return new StickerData();
    }

    public Bitmap getSavedStickerBitmap() {
        return originalBitmap;
    }
}
