package com.collage.lib.editor.core.sticker;

public class PatternItem {
    private int drawable;
    private String path;

    public PatternItem(int drawable) {
        this.drawable = drawable;
    }

    public PatternItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
