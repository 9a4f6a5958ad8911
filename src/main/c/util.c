/*
 * The native library "util" loaded by com.calridor.Effects.Effect: the ADD, MULTIPLY and overlay
 * blends that com.calridor.Processing.Util.doOverlay calls while USE_NATIVE is true. Each does
 * what the Java branch of doOverlay spells out, on the direct buffers Util.getImageBuffer fills.
 *
 * A pixel is four bytes with alpha last. The three colour bytes are treated alike, so the
 * R,G,B,A order of a device and the B,G,R,A order of a desktop both work.
 */
#include <jni.h>

enum { MODE_ADD, MODE_MULTIPLY, MODE_OVERLAY };

static int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static int blend_channel(int mode, int base, int over)
{
    switch (mode) {
    case MODE_ADD:
        return clamp255(over + base);
    case MODE_MULTIPLY:
        return over * base / 255;
    default:
        return base > 127 ? 255 - 2 * (255 - base) * (255 - over) / 255 : 2 * over * base / 255;
    }
}

/*
 * base: imageWidth x imageHeight pixels; over: buffWidth x buffHeight pixels. The overlap of
 * width x height starts at (x, y) on the base and at (bufferLeft, bufferTop) on the overlay.
 */
static void blend_buffers(JNIEnv *env, int mode, jobject baseBuffer, jobject overBuffer,
                          jint width, jint height, jint imageWidth, jint buffWidth,
                          jint opacity, jint x, jint y, jint bufferLeft, jint bufferTop)
{
    unsigned char *base = (unsigned char *) (*env)->GetDirectBufferAddress(env, baseBuffer);
    unsigned char *over = (unsigned char *) (*env)->GetDirectBufferAddress(env, overBuffer);
    if (base == NULL || over == NULL) {
        return;
    }

    for (int row = 0; row < height; row++) {
        unsigned char *b = base + 4 * ((long) (row + y) * imageWidth + x);
        unsigned char *o = over + 4 * ((long) (row + bufferTop) * buffWidth + bufferLeft);
        for (int col = 0; col < width; col++, b += 4, o += 4) {
            int overAlpha = o[3];
            // Paint opacity scales the overlay's own alpha.
            if (opacity != 255) {
                overAlpha = overAlpha * opacity / 255;
            }
            for (int c = 0; c < 3; c++) {
                int value = blend_channel(mode, b[c], o[c]);
                // Linear mix toward the base by the effective alpha.
                if (overAlpha != 255) {
                    value = (overAlpha * value + (255 - overAlpha) * b[c]) / 255;
                }
                b[c] = (unsigned char) clamp255(value);
            }
            // b[3], the base alpha, is kept.
        }
    }
}

JNIEXPORT void JNICALL Java_com_calridor_Processing_Util_add(JNIEnv *env, jclass cls,
        jobject src, jboolean hasAlphaSrc, jobject overlay, jboolean hasAlphaOverlay,
        jint width, jint height, jint imageWidth, jint imageHeight, jint buffWidth,
        jint buffHeight, jint opacity, jint x, jint y, jint bufferLeft, jint bufferTop)
{
    blend_buffers(env, MODE_ADD, src, overlay, width, height, imageWidth, buffWidth, opacity,
                  x, y, bufferLeft, bufferTop);
}

JNIEXPORT void JNICALL Java_com_calridor_Processing_Util_multiply(JNIEnv *env, jclass cls,
        jobject src, jboolean hasAlphaSrc, jobject overlay, jboolean hasAlphaOverlay,
        jint width, jint height, jint imageWidth, jint imageHeight, jint buffWidth,
        jint buffHeight, jint opacity, jint x, jint y, jint bufferLeft, jint bufferTop)
{
    blend_buffers(env, MODE_MULTIPLY, src, overlay, width, height, imageWidth, buffWidth, opacity,
                  x, y, bufferLeft, bufferTop);
}

JNIEXPORT void JNICALL Java_com_calridor_Processing_Util_overlay(JNIEnv *env, jclass cls,
        jobject src, jobject overlay, jint width, jint height, jint imageWidth,
        jint imageHeight, jint buffWidth, jint buffHeight, jint opacity, jint x, jint y,
        jint bufferLeft, jint bufferTop)
{
    blend_buffers(env, MODE_OVERLAY, src, overlay, width, height, imageWidth, buffWidth, opacity,
                  x, y, bufferLeft, bufferTop);
}
