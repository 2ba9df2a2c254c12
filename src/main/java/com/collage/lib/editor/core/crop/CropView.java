/*
 * Bitmap pixels reach the screen through one matrix, which fit rebuilds whenever the bitmap or the
 * view size changes. cropRect stays in bitmap pixels and is mapped to the screen only to draw it
 * and to test touches against it. A touch down records the starting rectangle and finger position,
 * and each move rebuilds the rectangle from that start using the total displacement, so small
 * steps never add up. The scale field turns finger distances into bitmap pixels.
 */
package com.collage.lib.editor.core.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted on a dark ground with a crop rectangle over it. A touch near a corner
 * drags that corner, a touch inside the rectangle moves it; the rectangle stays inside the
 * bitmap and never gets smaller than a handle.
 */
public class CropView extends View {

    /**
     * These sit outside the corner indices 0..3, so dragging holds either a corner index, MOVE or
     * NONE.
     */
    private static final int NONE = -1;
    private static final int MOVE = 4;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * The crop rectangle in bitmap pixels.
     */
    private final RectF cropRect = new RectF();
    /**
     * The rectangle at ACTION_DOWN; drag always starts again from it.
     */
    private final RectF startRect = new RectF();
    /**
     * Scratch rectangles reused on each draw and touch, so none are allocated per frame.
     */
    private final RectF screenRect = new RectF();
    private final RectF imageRect = new RectF();
    private final float[] point = new float[2];
    /**
     * Equal to handleRadius, so the touch circle of a corner on the bitmap's edge still lies
     * inside the view.
     */
    private final float margin;
    private final float handleRadius;
    private Bitmap bitmap;
    /**
     * Stays 1 until fit runs with a bitmap and a laid-out size.
     */
    private float scale = 1f;
    private int dragging = NONE;
    private float downX;
    private float downY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // With density 3, both come to 72 px.
        margin = 24 * density;
        handleRadius = 24 * density;
        shadePaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Shows the bitmap (null shows nothing) with the crop rectangle over all of it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            cropRect.setEmpty();
        }
        // Before layout the width is 0 and fit leaves identity; onSizeChanged fits again later.
        fit();
        invalidate();
    }

    /**
     * The crop rectangle in the bitmap's pixels, rounded to whole pixels.
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        cropRect.round(rect);
        return rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Centres the bitmap in the view, as large as fits inside the margin.
     */
    private void fit() {
        matrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: view 1080x1920 with margin 72 and bitmap 2000x1000 gives min(936/2000,
        // 1776/1000) = 0.468, so the bitmap is drawn 936x468 and shifted by (72, 726).
        scale = Math.min((getWidth() - 2 * margin) / bitmap.getWidth(),
                (getHeight() - 2 * margin) / bitmap.getHeight());
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(imageRect);
        matrix.mapRect(screenRect, cropRect);
        // The top and bottom bands span the full image width, while the side bands span only
        // between the crop's top and bottom, so no area is shaded twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, screenRect.top, shadePaint);
        canvas.drawRect(imageRect.left, screenRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, screenRect.top, screenRect.left, screenRect.bottom, shadePaint);
        canvas.drawRect(screenRect.right, screenRect.top, imageRect.right, screenRect.bottom, shadePaint);
        canvas.drawRect(screenRect, linePaint);
        for (int corner = 0; corner < 4; corner++) {
            cornerPoint(corner);
            // The dot is a third of the touch radius, so the grab area is larger than what is
            // drawn.
            canvas.drawCircle(point[0], point[1], handleRadius / 3, handlePaint);
        }
    }

    /**
     * Puts the screen position of a corner (0 top left, 1 top right, 2 bottom right, 3 bottom
     * left) into point.
     */
    private void cornerPoint(int corner) {
        point[0] = corner == 0 || corner == 3 ? cropRect.left : cropRect.right;
        point[1] = corner < 2 ? cropRect.top : cropRect.bottom;
        // Maps in place, from bitmap pixels to screen coordinates.
        matrix.mapPoints(point);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = NONE;
                // Corners are tested before the inside test, so a touch near a corner resizes
                // instead of moving. The first corner in reach wins.
                for (int corner = 0; corner < 4 && dragging == NONE; corner++) {
                    cornerPoint(corner);
                    if (Math.hypot(x - point[0], y - point[1]) <= handleRadius) {
                        dragging = corner;
                    }
                }
                matrix.mapRect(screenRect, cropRect);
                if (dragging == NONE && screenRect.contains(x, y)) {
                    dragging = MOVE;
                }
                startRect.set(cropRect);
                downX = x;
                downY = y;
                // Returning false for a touch outside both areas means this view receives no
                // further events of that gesture.
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging != NONE) {
                    // Example: at scale 0.5, a 30 px finger move becomes 60 bitmap pixels.
                    drag((x - downX) / scale, (y - downY) / scale);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * Sets the rectangle to the one the touch started with, moved (or its dragged corner moved)
     * by dx, dy bitmap pixels, held inside the bitmap.
     */
    private void drag(float dx, float dy) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        cropRect.set(startRect);
        if (dragging == MOVE) {
            // Example: width 1000, rectangle 100..600 and dx 500 are clamped to 400, so the right
            // edge lands on 1000.
            dx = Math.max(-startRect.left, Math.min(width - startRect.right, dx));
            dy = Math.max(-startRect.top, Math.min(height - startRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }
        // The minimum side is two handle radii in bitmap pixels, capped at the bitmap's smaller
        // side so it can always be met. Example: 144 / 0.468 ≈ 308.
        float min = Math.min(2 * handleRadius / scale, Math.min(width, height));
        if (dragging == 0 || dragging == 3) {
            cropRect.left = Math.max(0, Math.min(startRect.right - min, startRect.left + dx));
        } else {
            cropRect.right = Math.min(width, Math.max(startRect.left + min, startRect.right + dx));
        }
        // Corners 0 and 1 move the top edge; corners 2 and 3 move the bottom edge.
        if (dragging < 2) {
            cropRect.top = Math.max(0, Math.min(startRect.bottom - min, startRect.top + dy));
        } else {
            cropRect.bottom = Math.min(height, Math.max(startRect.top + min, startRect.bottom + dy));
        }
    }
}
