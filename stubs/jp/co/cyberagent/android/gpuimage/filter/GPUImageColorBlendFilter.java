// Stand-in for GPUImage's colour blend (see GPUImage): the hue and saturation of the second bitmap
// with the luminosity and alpha of the image, mixed by the second bitmap's alpha.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageColorBlendFilter extends GPUImageTwoInputFilter {

    @Override
    protected int blend(int base, int overlay) {
        float[] b = channels(base);
        float[] o = channels(overlay);
        float shift = lum(b) - lum(o);
        float[] c = {o[0] + shift, o[1] + shift, o[2] + shift};
        // Bring the colour back into range while keeping its luminosity.
        float l = lum(c);
        float min = Math.min(c[0], Math.min(c[1], c[2]));
        float max = Math.max(c[0], Math.max(c[1], c[2]));
        for (int i = 0; i < 3; i++) {
            if (min < 0) {
                c[i] = l + (c[i] - l) * l / (l - min);
            }
            if (max > 1) {
                c[i] = l + (c[i] - l) * (1 - l) / (max - l);
            }
        }
        float mix = (overlay >>> 24) / 255f;
        int out = base & 0xff000000;
        for (int i = 0; i < 3; i++) {
            float value = b[i] * (1 - mix) + c[i] * mix;
            out |= Math.round(Math.max(0, Math.min(1, value)) * 255) << (16 - 8 * i);
        }
        return out;
    }

    private static float[] channels(int color) {
        return new float[]{((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f};
    }

    private static float lum(float[] c) {
        return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
    }
}
