package com.collage.lib.editor.core.common;

public final class ColorEffects {
    public static final int[] colors = {};

    private ColorEffects() {
    }
}
