// Stand-in for Blurry's internal Blur, which its served 4.x hides: scales the bitmap to the
// factor's size and blurs it with three box blur passes, close to a gaussian of that radius.
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.IntBuffer;

public final class Blur {

    private Blur() {
    }

    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        int width = Math.max(1, factor.width);
        int height = Math.max(1, factor.height);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap result = scaled == source ? source.copy(Bitmap.Config.ARGB_8888, true)
                : scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != source && scaled != result) {
            scaled.recycle();
        }
        int radius = Math.max(0, factor.radius);
        if (radius == 0) {
            return result;
        }
        int[] pixels = new int[width * height];
        // The premultiplied pixels, so that see-through edges do not darken.
        result.copyPixelsToBuffer(IntBuffer.wrap(pixels));
        int[] buffer = new int[pixels.length];
        int pass = Math.max(1, radius / 3);
        for (int i = 0; i < 3; i++) {
            boxBlur(pixels, buffer, width, height, pass, true);
            boxBlur(buffer, pixels, width, height, pass, false);
        }
        result.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        return result;
    }

    /**
     * One box pass along rows (or columns), averaging each channel over 2 * radius + 1 pixels with
     * the edges repeated.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean rows) {
        int lines = rows ? height : width;
        int length = rows ? width : height;
        int step = rows ? 1 : width;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = rows ? line * width : line;
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = in[start + clamp(k, length) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
