package com.collage.editor.library.core.effect;

public class EffectParams {

    public EffectParams() {
    }

    public EffectParams(EffectParams other) {
    }
}
