package com.collage.lib.editor.core.decorate;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * A text decoration: its words, colour and size, and its box in its own coordinates. The screen
 * matrix stays identity until the text is touched, so a new text stands where its box says.
 */
public class TextData extends DecorateData {
    public String text = "";
    public int textColor = Color.WHITE;
    /**
     * The text size in pixels.
     */
    public float textSize;
    public final RectF box = new RectF();

    /**
     * Whether the text has no matrix of its own yet (or only the identity), so that it is drawn
     * at its box alone.
     */
    public boolean isMatrixEmpty() {
        return getMatrix() == null || getMatrix().isIdentity();
    }
}
