package com.collage.lib.editor.core.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One tile of a pattern or cut list: a drawable of the app or a picture under the assets.
 */
public class PatternItem {
    private int drawable;
    private String path;

    public PatternItem(int drawable) {
        this.drawable = drawable;
    }

    public PatternItem(String path) {
        this.path = path;
    }

    /**
     * The asset path, or null for a drawable item.
     */
    public String getPath() {
        return path;
    }

    /**
     * Decodes the asset picture; null for a drawable item or an asset that does not decode.
     */
    public Bitmap loadBitmap(Context context) {
        if (path == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows the item in the view: the drawable, or the decoded asset.
     */
    public void showIn(ImageView view) {
        if (path == null) {
            view.setImageResource(drawable);
        } else {
            view.setImageBitmap(loadBitmap(view.getContext()));
        }
    }
}
