/* Stand-in for the photofilters library's native image processor, which is not served: the
 * brightness step, built for this host by build/prepare.sh. */
#include <jni.h>

static jint clamp(jint value) {
    return value < 0 ? 0 : (value > 255 ? 255 : value);
}

JNIEXPORT jintArray JNICALL
Java_com_zomato_photofilters_imageprocessors_NativeImageProcessor_doBrightness(
        JNIEnv *env, jclass type, jintArray pixels, jint value, jint width, jint height) {
    jsize length = (*env)->GetArrayLength(env, pixels);
    jsize count = width * height < length ? width * height : length;
    jint *data = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jsize i = 0; i < count; i++) {
        jint color = data[i];
        jint alpha = (color >> 24) & 0xff;
        jint red = clamp(((color >> 16) & 0xff) + value);
        jint green = clamp(((color >> 8) & 0xff) + value);
        jint blue = clamp((color & 0xff) + value);
        data[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, data, 0);
    return pixels;
}
