package com.collage.lib.editor.core.sticker.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.collage.lib.editor.core.sticker.StickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a copy of the sticker's bitmap where the sticker stands; finger strokes erase its pixels.
 * Each stroke can be undone and redone.
 */
public class EraserView extends View {

    public interface EraserStageListener {
        void onUndoUnavailable();

        void onRedoAvailable();

        void onRedoUnavailable();

        void onUndoAvailable();
    }

    /**
     * A stroke in the bitmap's pixels.
     */
    private static class Stroke {
        final Path path = new Path();
        final float width;
        final float blur;

        Stroke(float width, float blur) {
            this.width = width;
            this.blur = blur;
        }
    }

    private final Bitmap source;
    private final Bitmap erased;
    private final Canvas erasedCanvas;
    private final Matrix matrix;
    private final Matrix inverse = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int bitmapAlpha;
    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private final float[] point = new float[2];
    private EraserStageListener listener;
    private Stroke stroke;
    private Bitmap beforeStroke;
    private float strokeWidth;
    private float blurRadius;

    /**
     * Copies the sticker's shown bitmap, its screen matrix and its alpha.
     */
    public EraserView(Context context, StickerView stickerView) {
        super(context);
        source = stickerView.getSavedStickerBitmap();
        erased = source.copy(Bitmap.Config.ARGB_8888, true);
        erasedCanvas = new Canvas(erased);
        matrix = new Matrix(stickerView.getStickerData().getMatrix());
        matrix.invert(inverse);
        bitmapAlpha = stickerView.getBitmapAlpha();
        bitmapPaint.setAlpha(bitmapAlpha);
        strokeWidth = 24 * context.getResources().getDisplayMetrics().density;
        erasePaint.setColor(Color.BLACK);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void setUndoRedoStageChangeListener(EraserStageListener listener) {
        this.listener = listener;
    }

    /**
     * The erased bitmap, in the sticker's own pixels.
     */
    public Bitmap getSourceBitmap() {
        return erased;
    }

    /**
     * The sticker's alpha when the eraser opened.
     */
    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    /**
     * The stroke width in screen pixels.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    /**
     * The blur radius of a stroke's edge in screen pixels; 0 erases with a hard edge.
     */
    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(float radius) {
        blurRadius = radius;
    }

    /**
     * Takes back the last stroke.
     */
    public void undo() {
        if (strokes.isEmpty()) {
            return;
        }
        undone.add(strokes.remove(strokes.size() - 1));
        redraw();
        if (strokes.isEmpty()) {
            listener.onUndoUnavailable();
        }
        listener.onRedoAvailable();
    }

    /**
     * Erases the last stroke taken back again.
     */
    public void redo() {
        if (undone.isEmpty()) {
            return;
        }
        strokes.add(undone.remove(undone.size() - 1));
        redraw();
        if (undone.isEmpty()) {
            listener.onRedoUnavailable();
        }
        listener.onUndoAvailable();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(erased, matrix, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        point[0] = event.getX();
        point[1] = event.getY();
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Widths are given on the screen; the stroke is kept in the bitmap's pixels.
                stroke = new Stroke(inverse.mapRadius(strokeWidth), inverse.mapRadius(blurRadius));
                stroke.path.moveTo(point[0], point[1]);
                stroke.path.lineTo(point[0], point[1]);
                beforeStroke = erased.copy(Bitmap.Config.ARGB_8888, false);
                drawStroke();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    stroke.path.lineTo(point[0], point[1]);
                    drawStroke();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stroke != null) {
                    strokes.add(stroke);
                    undone.clear();
                    stroke = null;
                    beforeStroke = null;
                    listener.onUndoAvailable();
                    listener.onRedoUnavailable();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The bitmap as it was before the stroke in progress, with the whole stroke erased.
     */
    private void drawStroke() {
        erased.eraseColor(Color.TRANSPARENT);
        erasedCanvas.drawBitmap(beforeStroke, 0, 0, null);
        erase(stroke);
        invalidate();
    }

    /**
     * The source with every kept stroke erased.
     */
    private void redraw() {
        erased.eraseColor(Color.TRANSPARENT);
        erasedCanvas.drawBitmap(source, 0, 0, null);
        for (Stroke kept : strokes) {
            erase(kept);
        }
        invalidate();
    }

    private void erase(Stroke stroke) {
        erasePaint.setStrokeWidth(stroke.width);
        erasePaint.setMaskFilter(stroke.blur > 0 ? new BlurMaskFilter(stroke.blur, BlurMaskFilter.Blur.NORMAL) : null);
        erasedCanvas.drawPath(stroke.path, erasePaint);
    }
}
