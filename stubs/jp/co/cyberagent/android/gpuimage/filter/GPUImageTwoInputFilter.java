// Stand-in for GPUImage's two-input filter (see GPUImage): each image pixel is mixed with the
// second bitmap's pixel at the same relative place.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public abstract class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap second;

    public void setBitmap(Bitmap bitmap) {
        second = bitmap;
    }

    protected abstract int blend(int base, int overlay);

    @Override
    public Bitmap apply(Bitmap image) {
        Bitmap result = super.apply(image);
        if (second == null || second.isRecycled()) {
            return result;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        Bitmap overlay = Bitmap.createScaledBitmap(second, width, height, true);
        int[] base = new int[width * height];
        int[] top = new int[width * height];
        result.getPixels(base, 0, width, 0, 0, width, height);
        overlay.getPixels(top, 0, width, 0, 0, width, height);
        for (int i = 0; i < base.length; i++) {
            base[i] = blend(base[i], top[i]);
        }
        result.setPixels(base, 0, width, 0, 0, width, height);
        return result;
    }
}
