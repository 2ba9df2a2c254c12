package com.collage.lib.editor.core.decorate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.lib.editor.core.sticker.StickerManager;

import java.util.ArrayList;

import snowfall.photo.editor.dsa.R;

/**
 * Opens the text editor, adds the typed texts to the sticker container as TextDecorateViews, keeps
 * them over a recreation and draws them for a save.
 */
public class TextStickerManager {
    private static final String DEFAULT_KEY = "text_decorations";

    /**
     * Shows the text editor in the view fragmentId; its done adds the text to container.
     */
    public void openTextEditor(FragmentActivity activity, ViewGroup container, int fragmentId) {
        TextEditorFragment editor = findEditor(activity);
        if (editor == null) {
            editor = new TextEditorFragment();
            editor.setTextContainer(container);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(fragmentId, editor, TextEditorFragment.TAG).commitNow();
        } else {
            editor.setTextContainer(container);
        }
    }

    /**
     * Closes the text editor; true when it was open.
     */
    public boolean closeTextEditor(FragmentActivity activity) {
        TextEditorFragment editor = findEditor(activity);
        if (editor == null) {
            return false;
        }
        editor.close();
        return true;
    }

    /**
     * The text library is the editor: closes it, true when it was open.
     */
    public boolean closeTextLibrary(FragmentActivity activity) {
        return closeTextEditor(activity);
    }

    /**
     * Deselects every selected decoration of the container; true when there was one.
     */
    public static boolean clearSelection(ViewGroup container) {
        boolean found = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof DecorateView && ((DecorateView) child).isViewSelected()) {
                ((DecorateView) child).setViewSelected(false);
                found = true;
            }
        }
        return found;
    }

    /**
     * Binds an editor that survived the recreation to the new container.
     */
    public void restoreFragments(FragmentActivity activity, ViewGroup container, int fragmentId) {
        TextEditorFragment editor = findEditor(activity);
        if (editor != null) {
            editor.setTextContainer(container);
        }
    }

    /**
     * Writes the words, colour, size, box and matrices of every text in the container under key.
     */
    public void saveState(Bundle outState, ViewGroup container, String key) {
        ArrayList<Bundle> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof TextDecorateView)) {
                continue;
            }
            TextData data = ((TextDecorateView) child).getTextData();
            Bundle text = new Bundle();
            text.putString("text", data.text);
            text.putInt("color", data.textColor);
            text.putFloat("size", data.textSize);
            text.putFloatArray("box", new float[]{data.box.left, data.box.top, data.box.right, data.box.bottom});
            float[] values = new float[9];
            data.getScreenMatrix().getValues(values);
            text.putFloatArray("matrix", values);
            if (data.getRelativeMatrix() != null) {
                values = new float[9];
                data.getRelativeMatrix().getValues(values);
                text.putFloatArray("relative", values);
            }
            texts.add(text);
        }
        outState.putParcelableArrayList(key == null ? DEFAULT_KEY : key, texts);
    }

    /**
     * Puts the texts saved under key back into the container.
     */
    public void restoreState(FragmentActivity activity, Bundle savedState, ViewGroup container, int fragmentId, String key) {
        ArrayList<Bundle> texts = savedState.getParcelableArrayList(key == null ? DEFAULT_KEY : key);
        if (texts == null) {
            return;
        }
        for (Bundle text : texts) {
            TextData data = new TextData();
            data.text = text.getString("text");
            data.textColor = text.getInt("color");
            data.textSize = text.getFloat("size");
            float[] box = text.getFloatArray("box");
            data.box.set(box[0], box[1], box[2], box[3]);
            data.getScreenMatrix().setValues(text.getFloatArray("matrix"));
            float[] relative = text.getFloatArray("relative");
            if (relative != null) {
                data.relativeMatrix = new DecorateMatrix();
                data.relativeMatrix.setValues(relative);
            }
            addView(container, data);
        }
    }

    /**
     * Draws the text at its box in its own coordinates, its lines at most viewWidth wide.
     */
    public static void drawText(Canvas canvas, TextData data, int viewWidth) {
        int saved = canvas.save();
        canvas.translate(data.box.left, data.box.top);
        layout(data, viewWidth).draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Adds a text with the given words, its box centred in the container.
     */
    static void addText(ViewGroup container, String words) {
        TextData data = new TextData();
        data.text = words;
        data.textColor = ContextCompat.getColor(container.getContext(), R.color.text_decorate_color);
        data.textSize = container.getResources().getDimension(R.dimen.text_decorate_size);
        StaticLayout layout = layout(data, container.getWidth());
        float left = (container.getWidth() - layout.getWidth()) / 2f;
        float top = (container.getHeight() - layout.getHeight()) / 2f;
        data.box.set(left, top, left + layout.getWidth(), top + layout.getHeight());
        addView(container, data);
    }

    private static void addView(ViewGroup container, TextData data) {
        TextDecorateView view = new TextDecorateView(container.getContext(), data);
        view.setSelectionListener(StickerManager.getSelectionListener(container));
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The text's lines, centred, as wide as its longest line but at most maxWidth.
     */
    private static StaticLayout layout(TextData data, int maxWidth) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(data.textColor);
        paint.setTextSize(data.textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int width = (int) Math.min(Math.ceil(Layout.getDesiredWidth(data.text, paint)), maxWidth);
        return new StaticLayout(data.text, paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
    }

    private static TextEditorFragment findEditor(FragmentActivity activity) {
        return (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag(TextEditorFragment.TAG);
    }
}
