package com.collage.lib.editor.core.permission.gallery;

import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

public final class RequestHelper {

    private RequestHelper() {
    }

    public static void pickImage(SquareArtActivity activity, int requestCode) {
    }

    public static void onRequestPermissionsResult(SquareArtActivity activity, int requestCode, int[] grantResults) {
    }
}
