package com.collage.lib.editor.core.decorate;

import android.graphics.Matrix;

/**
 * The matrix of a decoration (a sticker or a text) on the screen.
 */
public class DecorateMatrix extends Matrix {

    public DecorateMatrix() {
        super();
    }

    public DecorateMatrix(Matrix src) {
        super(src);
    }
}
