package com.collage.lib.editor.core.decorate;

import android.graphics.Matrix;

/**
 * Where a decoration stands. The view keeps its screen matrix here. Once the decoration has been
 * placed by a touch, setCanvasMatrix records its matrix relative to the photo's, so that
 * relative.postConcat(photoMatrix) puts it back on the photo after the photo moved.
 */
public class DecorateData {
    protected final DecorateMatrix screenMatrix = new DecorateMatrix();
    protected DecorateMatrix relativeMatrix;

    /**
     * The screen matrix, or null until the decoration was first placed.
     */
    public DecorateMatrix getMatrix() {
        return relativeMatrix == null ? null : screenMatrix;
    }

    public DecorateMatrix getRelativeMatrix() {
        return relativeMatrix;
    }

    /**
     * The matrix the view draws with, whether placed or not.
     */
    public DecorateMatrix getScreenMatrix() {
        return screenMatrix;
    }

    /**
     * Records the screen matrix relative to canvasMatrix, the photo's matrix at this moment. A
     * matrix that can't be inverted records nothing.
     */
    public void setCanvasMatrix(Matrix canvasMatrix) {
        Matrix inverse = new Matrix();
        if (canvasMatrix == null || !canvasMatrix.invert(inverse)) {
            return;
        }
        relativeMatrix = new DecorateMatrix(screenMatrix);
        relativeMatrix.postConcat(inverse);
    }
}
