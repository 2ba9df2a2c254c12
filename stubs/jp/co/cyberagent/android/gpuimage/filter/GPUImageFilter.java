// Stand-in for GPUImage's base filter (see GPUImage): it leaves the pixels as they are.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageFilter {

    /**
     * Returns a new bitmap with the filter applied to the image.
     */
    public Bitmap apply(Bitmap image) {
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
