package com.collage.lib.editor.core.sticker;

import android.graphics.Matrix;

public class StickerData {
    public float left;
    public float top;
    private final Matrix matrix = new Matrix();

    public Matrix getMatrix() {
        return matrix;
    }
}
