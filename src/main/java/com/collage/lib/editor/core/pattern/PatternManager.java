package com.collage.lib.editor.core.pattern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

public class PatternManager {

    public interface PatternLoadCallback {
        void onColorModeSelected();

        void onColorSelected(int color);

        void onPatternSelected(int index, Bitmap pattern);

        void onImageSelected(Bitmap bitmap);
    }

    public RecyclerView.Adapter adapter;
    public Bitmap backgroundBitmap;

    public PatternManager(Activity activity, PatternLoadCallback callback, LinearLayout colorContainer,
                          RecyclerView colorRecycler, int itemBackground, int accentColor) {
    }

    public void init(Activity activity, int itemBackground, int accentColor) {
    }

    public void onPickImage() {
    }

    public void onActivityResult(int resultCode, Intent data) {
    }

    public static boolean closePatternLibrary(FragmentActivity activity) {
        return false;
    }
}
