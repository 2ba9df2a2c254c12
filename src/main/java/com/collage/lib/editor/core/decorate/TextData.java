package com.collage.lib.editor.core.decorate;

public class TextData extends DecorateData {
    public String text = "";

    public boolean isMatrixEmpty() {
        return getMatrix() == null || getMatrix().isIdentity();
    }
}
