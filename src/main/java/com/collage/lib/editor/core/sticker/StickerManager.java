package com.collage.lib.editor.core.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.lib.editor.core.image.ImageUtils;

import java.io.IOException;
import java.io.InputStream;

import snowfall.photo.editor.dsa.R;

/**
 * Opens the sticker library (a grid of the pictures under assets/stickers) and turns a pick into a
 * StickerView in the container.
 */
public class StickerManager {
    private FragmentActivity activity;
    private ViewGroup container;
    private StickerView.StickerViewEditModeListener editModeListener;
    private StickerLibraryFragment fragment;

    /**
     * Shows the library in the view fragmentId; a pick adds a sticker to container, told to
     * editModeListener, and closes the library. An open library is kept and bound to these.
     */
    public void openStickerLibrary(FragmentActivity activity, ViewGroup container, int fragmentId,
                                   StickerView.StickerViewEditModeListener editModeListener) {
        this.activity = activity;
        this.container = container;
        this.editModeListener = editModeListener;
        if (fragment == null) {
            fragment = new StickerLibraryFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(fragmentId, fragment, StickerLibraryFragment.TAG)
                    .commit();
        }
        fragment.manager = this;
    }

    /**
     * Closes the library; false when it was not open.
     */
    public boolean closeStickerLibrary() {
        if (fragment == null) {
            return false;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        fragment = null;
        return true;
    }

    /**
     * Binds a library that survived the activity's recreation, so that picks and closing work
     * again; its picks are told to editModeListener.
     */
    public void restoreFragments(FragmentActivity activity, ViewGroup container,
                                 StickerView.StickerViewEditModeListener editModeListener) {
        Fragment found = activity.getSupportFragmentManager().findFragmentByTag(StickerLibraryFragment.TAG);
        if (found instanceof StickerLibraryFragment) {
            this.activity = activity;
            this.container = container;
            this.editModeListener = editModeListener;
            fragment = (StickerLibraryFragment) found;
            fragment.manager = this;
        }
    }

    /**
     * Deselects every other decoration of the container when one is selected.
     */
    public static DecorateView.SelectionListener getSelectionListener(final ViewGroup container) {
        return new DecorateView.SelectionListener() {
            @Override
            public void onSelected(DecorateView view) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child != view && child instanceof DecorateView) {
                        ((DecorateView) child).setViewSelected(false);
                    }
                }
            }
        };
    }

    /**
     * Adds the sticker picked in the library, centred, and closes the library.
     */
    void onStickerPicked(String assetPath) {
        Bitmap bitmap = decodeAsset(activity, assetPath);
        if (bitmap == null) {
            return;
        }
        Bitmap removeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
        Bitmap scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
        StickerView stickerView = new StickerView(activity, bitmap, null, removeIcon, scaleIcon, -1, null);
        stickerView.setStickerViewEditModeListener(editModeListener);
        stickerView.setTextAndStickerSelectedListener(getSelectionListener(container));
        ImageUtils.placeSticker(stickerView, container);
        container.addView(stickerView);
        closeStickerLibrary();
    }

    /**
     * The asset's picture, or null when it can't be read.
     */
    static Bitmap decodeAsset(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
