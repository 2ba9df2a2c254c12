package com.collage.lib.editor.core.sticker;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

public class StickerManager {

    public void openStickerLibrary(FragmentActivity activity, ViewGroup container, int fragmentId,
                                   StickerView.StickerViewEditModeListener editModeListener) {
    }

    public boolean closeStickerLibrary() {
        return false;
    }

    public void restoreFragments(FragmentActivity activity, ViewGroup container) {
    }

    public static DecorateView.SelectionListener getSelectionListener(final ViewGroup container) {
        return null;
    }
}
