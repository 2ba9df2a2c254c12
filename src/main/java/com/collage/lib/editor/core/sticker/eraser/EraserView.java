package com.collage.lib.editor.core.sticker.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.collage.lib.editor.core.sticker.StickerView;

public class EraserView extends View {

    public interface EraserStageListener {
        void onUndoUnavailable();

        void onRedoAvailable();

        void onRedoUnavailable();

        void onUndoAvailable();
    }

    public EraserView(Context context, StickerView stickerView) {
        super(context);
    }

    public void setUndoRedoStageChangeListener(EraserStageListener listener) {
    }

    public Bitmap getSourceBitmap() {
        return null;
    }

    public int getBitmapAlpha() {
        return 255;
    }

    public float getStrokeWidth() {
        return 0;
    }

    public void setStrokeWidth(float width) {
    }

    public float getBlurRadius() {
        return 0;
    }

    public void setBlurRadius(float radius) {
    }

    public void undo() {
    }

    public void redo() {
    }
}
