// Stand-in for the photofilters library's native part: the functions of stubs/native, loaded as
// NativeImageProcessor by the class that uses the filters.
package com.zomato.photofilters.imageprocessors;

public final class NativeImageProcessor {

    private NativeImageProcessor() {
    }

    /**
     * Adds value to each colour channel of the ARGB pixels, held to 0..255, and returns them.
     */
    public static native int[] doBrightness(int[] pixels, int value, int width, int height);
}
