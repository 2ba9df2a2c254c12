package com.collage.lib.editor.core.blur;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import snowfall.photo.editor.dsa.R;

/**
 * Full-screen blur tool: a preview of the bitmap blurred at the radius of a bar (0..25). Apply
 * hands a blurred copy of the bitmap to the listener, Cancel reports a cancel.
 */
public class BlurFragment extends Fragment {

    /**
     * Longer side of the copy the preview is blurred from.
     */
    private static final int PREVIEW_SIZE = 360;

    public interface BlurListener {
        void onCancel();

        void onBlurApplied(Bitmap bitmap);
    }

    private BlurListener listener;
    private Bitmap bitmap;
    private Bitmap previewSource;
    private ImageView previewView;
    private SeekBar radiusBar;
    private TextView radiusText;

    /**
     * A new blur tool; the name only tells callers' tools apart and is not kept.
     */
    public static BlurFragment newInstance(String name) {
        return new BlurFragment();
    }

    public void setBlurListener(BlurListener listener) {
        this.listener = listener;
    }

    /**
     * The bitmap to blur, kept until the view is made; null clears it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        previewSource = null;
        if (previewView != null) {
            showPreview();
        }
    }

    /**
     * Reports a cancel to the listener.
     */
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blur, container, false);
        previewView = view.findViewById(R.id.blur_preview);
        radiusText = view.findViewById(R.id.blur_radius_text);
        radiusBar = view.findViewById(R.id.blur_radius_seek_bar);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        view.findViewById(R.id.button_blur_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        view.findViewById(R.id.button_blur_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBlurApplied(blur(bitmap, radiusBar.getProgress()));
                }
            }
        });
        showPreview();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        previewView = null;
    }

    /**
     * Shows the radius and a small copy of the bitmap blurred so that it looks as the full one
     * will on screen.
     */
    private void showPreview() {
        int radius = radiusBar.getProgress();
        radiusText.setText(String.valueOf(radius));
        if (bitmap == null) {
            previewView.setImageBitmap(null);
            return;
        }
        if (previewSource == null) {
            float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            previewSource = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        float ratio = (float) previewSource.getWidth() / bitmap.getWidth();
        previewView.setImageBitmap(blur(previewSource, Math.round(radius * ratio)));
    }

    /**
     * A copy of source, the same size, blurred at radius.
     */
    private Bitmap blur(Bitmap source, int radius) {
        BlurFactor factor = new BlurFactor();
        factor.width = source.getWidth();
        factor.height = source.getHeight();
        factor.radius = radius;
        return Blur.of(getContext(), source, factor);
    }
}
