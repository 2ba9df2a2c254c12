package com.collage.editor.library.core.frame;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import permissions.dispatcher.PermissionRequest;

/**
 * Runs the frame editor's save once the write-storage permission is granted.
 */
public final class FrameSaver {

    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int REQUEST_WRITE_STORAGE = 7;

    /**
     * The action waiting for the permission.
     */
    private static int pendingAction;

    private FrameSaver() {
    }

    /**
     * Saves with action at once when writing is allowed. Otherwise it asks for the permission,
     * through the activity's rationale dialog when Android wants one.
     */
    public static void save(final FrameActivity activity, int action) {
        pendingAction = action;
        if (ContextCompat.checkSelfPermission(activity, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            activity.runSaveTask(action);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
            activity.showPermissionDialog(new PermissionRequest() {
                @Override
                public void proceed() {
                    request(activity);
                }

                @Override
                public void cancel() {
                }
            });
        } else {
            request(activity);
        }
    }

    /**
     * Runs the waiting save when the permission was granted; a denial saves nothing.
     */
    public static void onPermissionResult(FrameActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.runSaveTask(pendingAction);
        }
    }

    private static void request(FrameActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, REQUEST_WRITE_STORAGE);
    }
}
