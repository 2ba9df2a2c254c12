package com.collage.lib.editor.core.sticker;

import android.graphics.Matrix;

/**
 * Where a sticker's bitmap is drawn: at (left, top) of its own coordinates, through the matrix.
 */
public class StickerData {
    public float left;
    public float top;
    private final Matrix matrix = new Matrix();

    /**
     * The sticker's matrix on the screen.
     */
    public Matrix getMatrix() {
        return matrix;
    }
}
