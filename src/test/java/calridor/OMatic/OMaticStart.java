/*
 * Starts OMatic under Robolectric, lets posted work run, draws the window's decor view into an
 * ARGB bitmap of the same size and writes it as a PNG under target, then prints the file's
 * absolute path.
 */
package calridor.OMatic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.calridor.TestSupport.idle;

/**
 * The start command (see README): the application from the manifest starts, OMatic opens, and
 * the main screen is written to target/omatic-main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class OMaticStart {
    @Test
    public void start() throws IOException {
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and has a width and height to draw at.
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        idle();
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "omatic-main.png");
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("O-Matic started; main screen: " + png.getAbsolutePath());
    }
}
