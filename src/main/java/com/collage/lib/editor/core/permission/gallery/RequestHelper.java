package com.collage.lib.editor.core.permission.gallery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

/**
 * Opens the gallery of the square editor once it may read the storage.
 */
public final class RequestHelper {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The request code of the pick waiting for the permission, -1 when none waits.
     */
    private static int pendingCode = -1;

    private RequestHelper() {
    }

    /**
     * With the read permission, opens the gallery for requestCode; without, asks for it first.
     */
    public static void pickImage(SquareArtActivity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            activity.pickImage(requestCode);
        } else {
            pendingCode = requestCode;
            ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
        }
    }

    /**
     * The answer to pickImage's question: granted opens the gallery, denied opens nothing.
     */
    public static void onRequestPermissionsResult(SquareArtActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != pendingCode) {
            return;
        }
        pendingCode = -1;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.pickImage(requestCode);
        }
    }
}
