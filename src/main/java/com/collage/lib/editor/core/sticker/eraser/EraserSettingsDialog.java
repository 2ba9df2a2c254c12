package com.collage.lib.editor.core.sticker.eraser;

import android.app.Activity;

public final class EraserSettingsDialog {

    public enum EraserSettingType {
        SIZE, HARDNESS
    }

    public interface EraserValueCallback {
        void onValueChanged(int value);
    }

    private EraserSettingsDialog() {
    }

    public static void show(Activity activity, EraserSettingType type, int value, EraserValueCallback callback) {
    }
}
