package com.collage.editor.library.core.effect;

/**
 * What the effect editor applies to a photo: an effect and a frame by index (0 is none of each),
 * and brightness, contrast and saturation from -100 to 100 (0 leaves the photo as it is).
 */
public class EffectParams {

    public int effect;
    public int frame;
    public int brightness;
    public int contrast;
    public int saturation;

    /**
     * Params that change nothing.
     */
    public EffectParams() {
    }

    /**
     * An independent copy of other.
     */
    public EffectParams(EffectParams other) {
        effect = other.effect;
        frame = other.frame;
        brightness = other.brightness;
        contrast = other.contrast;
        saturation = other.saturation;
    }
}
