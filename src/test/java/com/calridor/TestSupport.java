package com.calridor;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.calridor.Framework.EffectsManager;
import com.calridor.Framework.EffectsThumbLoader;
import com.calridor.Framework.Initializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import calridor.OMatic.ImageManager;
import packserver.PackServer;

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

    /**
     * Starts the pack server stand-in once, on a copy of its data folder, and points the program
     * at it (calridor.pack.server).
     * @return the folder it serves
     */
    public static synchronized File startPackServer() {
        if (sPackData == null) {
            try {
                Path source = Paths.get("stubs", "packserver", "data");
                Path copy = Files.createTempDirectory("packserver");
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Files.copy(file, copy.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                PackServer server = new PackServer(copy.toFile(), 0);
                System.setProperty("calridor.pack.server", server.getUrl());
                sPackData = copy.toFile();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return sPackData;
    }

    private static File sPackData;

    /** Idles the main looper until the condition holds; background threads may post to it. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SystemClock.sleep(10);
            idle();
        }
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
