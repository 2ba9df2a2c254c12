package com.collage.lib.editor.core.crop;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public class CropFragment extends Fragment {

    public interface CropCallback {
        void onCancel();

        void onCrop(int left, int top, int right, int bottom);
    }

    public void setCropCallback(CropCallback callback) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void cancel() {
    }
}
