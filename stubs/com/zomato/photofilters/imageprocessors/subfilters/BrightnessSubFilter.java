// Stand-in for the photofilters library, which is not served: brightens through the native
// processor.
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    /**
     * Changes the input in place when it is mutable, otherwise a mutable copy, and returns it.
     */
    @Override
    public Bitmap process(Bitmap input) {
        Bitmap output = input.isMutable() ? input : input.copy(Bitmap.Config.ARGB_8888, true);
        int width = output.getWidth();
        int height = output.getHeight();
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = NativeImageProcessor.doBrightness(pixels, brightness, width, height);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}
