package com.collage.lib.editor.core.decorate;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

import snowfall.photo.editor.dsa.R;

/**
 * Shows a text on the sticker container; its content is the text's box.
 */
public class TextDecorateView extends DecorateView {
    private final TextData textData;

    public TextDecorateView(Context context, TextData data) {
        super(context);
        textData = data;
        removeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.remove_text);
        scaleIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_text);
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorateData getData() {
        return textData;
    }

    @Override
    protected float getContentLeft() {
        return textData.box.left;
    }

    @Override
    protected float getContentTop() {
        return textData.box.top;
    }

    @Override
    protected float getContentWidth() {
        return textData.box.width();
    }

    @Override
    protected float getContentHeight() {
        return textData.box.height();
    }

    /**
     * Draws the text as a save draws it, its lines bounded by this view's width.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        TextStickerManager.drawText(canvas, textData, getWidth());
    }
}
