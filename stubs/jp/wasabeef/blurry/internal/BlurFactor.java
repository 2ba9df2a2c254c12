// Stand-in for Blurry's internal BlurFactor, which its served 4.x hides: the size of the result and
// the blur radius.
package jp.wasabeef.blurry.internal;

public class BlurFactor {
    public int width;
    public int height;
    public int radius = 25;
}
