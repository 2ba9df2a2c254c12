package com.collage.editor.library.core.frame;

public class FrameItem {
    public int frameResId;
    public int overlayResId;
    public int offsetX;
    public int offsetY;
}
