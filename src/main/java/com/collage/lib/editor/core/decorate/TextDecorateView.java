package com.collage.lib.editor.core.decorate;

import android.content.Context;
import android.graphics.Canvas;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

public class TextDecorateView extends DecorateView {
    private final TextData textData;

    public TextDecorateView(Context context, TextData data) {
        super(context);
        textData = data;
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorateData getData() {
        return textData;
    }

    @Override
    protected float getContentWidth() {
        return 0;
    }

    @Override
    protected float getContentHeight() {
        return 0;
    }

    @Override
    protected void drawContent(Canvas canvas) {
    }
}
