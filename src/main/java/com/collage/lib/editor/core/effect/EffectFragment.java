package com.collage.lib.editor.core.effect;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.collage.editor.library.core.effect.EffectParams;

public class EffectFragment extends Fragment {

    public interface EffectCallback {
        void onCancel();

        void onApply(Bitmap bitmap, EffectParams params);
    }

    public interface EffectBitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public void setEmbedded(boolean embedded) {
    }

    public void setShowHeader(boolean showHeader) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void showMenu(int menu) {
    }

    public void showAdjustments() {
    }

    public int getCurrentMenu() {
        return 0;
    }

    public void handleClick(int id) {
    }

    public boolean handleBack() {
        return false;
    }

    public void refreshThumbnails() {
    }

    public void setEffectBitmapCallback(EffectBitmapCallback callback) {
    }

    public void load(Bitmap bitmap, EffectParams params) {
    }

    public void setEffectCallback(EffectCallback callback) {
    }
}
