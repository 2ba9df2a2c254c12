package com.collage.lib.editor.core.sticker.eraser;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import snowfall.photo.editor.dsa.R;

/**
 * A dialog with one bar for the eraser's size or hardness.
 */
public final class EraserSettingsDialog {

    public enum EraserSettingType {
        SIZE, HARDNESS
    }

    public interface EraserValueCallback {
        void onValueChanged(int value);
    }

    /** The largest stroke width, in screen pixels. */
    private static final int MAX_SIZE = 100;
    /** The largest blur radius of a stroke's edge, in screen pixels. */
    private static final int MAX_HARDNESS = 25;

    private EraserSettingsDialog() {
    }

    /**
     * Shows a bar at value, titled for the type; each move of the bar goes to callback.
     */
    public static void show(Activity activity, EraserSettingType type, int value, final EraserValueCallback callback) {
        SeekBar seekBar = new SeekBar(activity);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        seekBar.setPadding(padding, padding, padding, padding);
        seekBar.setMax(type == EraserSettingType.SIZE ? MAX_SIZE : MAX_HARDNESS);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                callback.onValueChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new AlertDialog.Builder(activity)
                .setTitle(type == EraserSettingType.SIZE ? R.string.eraser_size_title : R.string.eraser_hardness_title)
                .setView(seekBar)
                .setPositiveButton(R.string.eraser_settings_done, null)
                .show();
    }
}
