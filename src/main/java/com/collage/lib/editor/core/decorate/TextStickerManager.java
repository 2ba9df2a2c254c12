package com.collage.lib.editor.core.decorate;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

public class TextStickerManager {

    public void openTextEditor(FragmentActivity activity, ViewGroup container, int fragmentId) {
    }

    public boolean closeTextEditor(FragmentActivity activity) {
        return false;
    }

    public boolean closeTextLibrary(FragmentActivity activity) {
        return false;
    }

    public static boolean clearSelection(ViewGroup container) {
        return false;
    }

    public void restoreFragments(FragmentActivity activity, ViewGroup container, int fragmentId) {
    }

    public void saveState(Bundle outState, ViewGroup container, String key) {
    }

    public void restoreState(FragmentActivity activity, Bundle savedState, ViewGroup container, int fragmentId, String key) {
    }

    public static void drawText(Canvas canvas, TextData data, int viewWidth) {
    }
}
