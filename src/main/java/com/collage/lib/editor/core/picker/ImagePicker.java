package com.collage.lib.editor.core.picker;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picture picked in the gallery into a file the editors can read.
 */
public class ImagePicker {

    public interface ImagePickerCallback {
        void onImagePicked();
    }

    /**
     * The readable copy of the last picked picture.
     */
    public String imagePath;

    private final Activity activity;
    private ImagePickerCallback callback;

    /**
     * Only keeps the activity: it may be called before the activity has its resources.
     */
    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    /**
     * Copies the picked picture (the result's content or file Uri) into the app's cache, sets
     * imagePath to the copy and tells the callback. Nothing is told when it cannot be read.
     */
    public void handleResult(Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        File copy = new File(activity.getCacheDir(), "picked_image");
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            if (in == null) {
                return;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return;
        }
        imagePath = copy.getPath();
        if (callback != null) {
            callback.onImagePicked();
        }
    }
}
