package com.collage.lib.editor.core.picker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {

    public interface ImagePickerCallback {
        void onImagePicked();
    }

    public String imagePath;

    public ImagePicker(Activity activity) {
    }

    public void setCallback(ImagePickerCallback callback) {
    }

    public void handleResult(Intent data) {
    }
}
