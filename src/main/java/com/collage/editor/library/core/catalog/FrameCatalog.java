package com.collage.editor.library.core.catalog;

import com.collage.editor.library.core.frame.FrameItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import snowfall.photo.editor.dsa.R;

/**
 * The frames offered by the frame editor. Item 0 is "no frame" and reuses frame 1's art, which
 * the editor never loads for it.
 */
public final class FrameCatalog {
    public static final List<FrameItem> frames = new ArrayList<>(Arrays.asList(
            new FrameItem(R.drawable.frame_window_1, R.drawable.frame_overlay_1, 50, 40),
            new FrameItem(R.drawable.frame_window_1, R.drawable.frame_overlay_1, 50, 40),
            new FrameItem(R.drawable.frame_window_2, R.drawable.frame_overlay_2, 30, 200),
            new FrameItem(R.drawable.frame_window_3, R.drawable.frame_overlay_3, 120, 60)));

    private FrameCatalog() {
    }
}
