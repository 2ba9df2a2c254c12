package com.collage.editor.library.core.frame;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

public final class FrameSaver {

    private FrameSaver() {
    }

    public static void save(FrameActivity activity, int action) {
    }

    public static void onPermissionResult(FrameActivity activity, int requestCode, int[] grantResults) {
    }
}
