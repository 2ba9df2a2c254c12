package com.collage.editor.library.core.frame;

/**
 * One frame: the mask resource (its size is the photo window's), the overlay drawn on top, and
 * the window's top-left corner in overlay pixels.
 */
public class FrameItem {
    public int frameResId;
    public int overlayResId;
    public int offsetX;
    public int offsetY;

    public FrameItem(int frameResId, int overlayResId, int offsetX, int offsetY) {
        this.frameResId = frameResId;
        this.overlayResId = overlayResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
