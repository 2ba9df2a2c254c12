package com.collage.lib.editor.core.blur;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public class BlurFragment extends Fragment {

    public interface BlurListener {
        void onCancel();

        void onBlurApplied(Bitmap bitmap);
    }

    public static BlurFragment newInstance(String name) {
        return new BlurFragment();
    }

    public void setBlurListener(BlurListener listener) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void cancel() {
    }
}
