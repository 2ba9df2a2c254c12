package com.collage.lib.editor.core.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import snowfall.photo.editor.dsa.R;

/**
 * Full-screen crop: the bitmap with a rectangle the user drags, and Cancel / Done buttons. Done
 * reports the rectangle in the bitmap's pixels, Cancel reports a cancel.
 */
public class CropFragment extends Fragment {

    public interface CropCallback {
        void onCancel();

        void onCrop(int left, int top, int right, int bottom);
    }

    private CropCallback callback;
    private Bitmap bitmap;
    private CropView cropView;

    public void setCropCallback(CropCallback callback) {
        this.callback = callback;
    }

    /**
     * The bitmap to crop, kept until the view is made; null clears it. The rectangle starts as
     * the whole bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (cropView != null) {
            cropView.setBitmap(bitmap);
        }
    }

    /**
     * Reports a cancel to the callback.
     */
    public void cancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        cropView = view.findViewById(R.id.crop_view);
        cropView.setBitmap(bitmap);
        view.findViewById(R.id.button_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        view.findViewById(R.id.button_crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect rect = cropView.getCropRect();
                if (callback != null) {
                    callback.onCrop(rect.left, rect.top, rect.right, rect.bottom);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cropView = null;
    }
}
