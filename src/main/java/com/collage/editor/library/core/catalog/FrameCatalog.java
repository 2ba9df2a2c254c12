package com.collage.editor.library.core.catalog;

import com.collage.editor.library.core.frame.FrameItem;

import java.util.ArrayList;
import java.util.List;

public final class FrameCatalog {
    public static final List<FrameItem> frames = new ArrayList<>();

    private FrameCatalog() {
    }
}
