package com.calridor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.calridor.Framework.EffectsManager;
import com.calridor.Framework.EffectsThumbLoader;
import com.calridor.Framework.Initializer;

import calridor.OMatic.ImageManager;

import android.os.Looper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the tests. Every test gets new storage folders from Robolectric while the
 * program's singletons live as long as the class loader, so they are dropped between tests.
 */
public final class TestSupport {

    public static void resetSingletons() {
        setStatic(EffectsManager.class, "mEffectsManager", null);
        setStatic(Initializer.class, "mInitialized", Boolean.FALSE);
        setStatic(EffectsThumbLoader.class, "sInstance", null);
        setStatic(ImageManager.class, "sCurrentImage", null);
    }

    public static void setOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Asserts the pixel's red, green and blue within the tolerance. */
    public static void assertRgb(String what, Bitmap bitmap, int x, int y, int rgb, int tolerance) {
        int p = bitmap.getPixel(x, y);
        for (int shift = 16; shift >= 0; shift -= 8) {
            int expected = (rgb >> shift) & 0xff, actual = (p >> shift) & 0xff;
            assertEquals(what + String.format(" %08x at %d,%d", p, x, y), expected, actual, tolerance);
        }
    }

    /** Runs what the main looper holds, including results that background work posted. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
