package com.collage.lib.editor.core.common;

/**
 * Hair colours for stickers. Their partial alpha sets how strongly the colour blend tints.
 */
public final class ColorEffects {
    public static final int[] colors = {
            0x998B4513, // chestnut
            0x99E6BE8A, // blonde
            0x99B7410E, // copper
            0x99800020, // burgundy
            0x996A0DAD, // violet
            0x991E90FF, // blue
            0x99FF69B4, // pink
            0x99228B22, // green
    };

    private ColorEffects() {
    }
}
