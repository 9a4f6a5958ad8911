/*
 * Drives the save screen against the real save service. The Before step writes a 1200x900 red PNG
 * named holiday, opens it in EffectsActivity and applies Mono, so each test starts with that
 * current image. Tests press save, share or restart, let posted work run, and check the written
 * holiday_Mono.jpg, toasts, dialogs and started intents. The size comes from save.size.preference
 * or, when that is unset, from a dialog. assertOfferedSize checks the saved pixel count against
 * the size list SaveSizeCalulator builds for the current image.
 */
package calridor.OMatic;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.output.SaveSizeCalulator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static com.calridor.TestSupport.idle;
import static com.calridor.TestSupport.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Save, share and restart. Robolectric binds the real SaveService (robolectric.bindRealServices).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The opened source file, which the error test deletes to force the preview fallback.
     */
    private File mSource;

    /** A red 1200x900 photo opened from a file, with Mono applied; memory for a few sizes only. */
    @Before
    public void openAndEdit() throws IOException {
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // A memory class of 1 MB keeps the offered sizes small, so the checked options scale the
        // 1200x900 photo down.
        shadowOf(am).setMemoryClass(1);
        mSource = new File(mApp.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(mSource)) {
            solid(1200, 900, 0xffd03030).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Opening with ACTION_VIEW on a file URI makes this the current image in ImageManager,
        // which SaveActivity and offered both read.
        EffectsActivity effects = Robolectric.buildActivity(EffectsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(mSource))).setup().get();
        effects.onSelect(1); // Mono
        idle();
    }

    @Test
    public void saveWritesTheEffectsAtTheSizeFromSettings() {
        // With a size option stored, the save goes ahead without the size dialog.
        PreferencesUtil.getEditor(mApp).putString("save.size.preference", "0").commit();
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        save.findViewById(R.id.save).performClick();
        idle();

        // The saved name is the source's base name, an underscore and the applied effect's name,
        // with a .jpg extension.
        File saved = new File(StorageUtility.getStorageFolder(null), "holiday_Mono.jpg");
        // The toast is the success text followed directly by the absolute path.
        assertEquals(save.getString(com.calridor.R.string.save_success) + saved.getAbsolutePath(),
                ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Red and blue within 3 of each other shows that the Mono result was saved, not the red
        // source.
        assertEquals("grey", (p >> 16) & 0xff, p & 0xff, 3);
        assertOfferedSize(save, 0, bitmap);
    }

    @Test
    public void withoutASizeSetTheDialogOffersTheSizes() {
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        save.findViewById(R.id.save).performClick();
        idle();
        // With no size stored, the save asks through a dialog whose save_size layout holds one row
        // per offered size, in list order.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout sizes = dialog.findViewById(com.calridor.R.id.save_size);
        List<SaveSizeCalulator.SaveSize> offered = offered(save);
        // At least two sizes are needed for row 1 to exist.
        assertTrue(offered.size() > 1);
        assertEquals(offered.get(1).DisplayText, ((TextView) sizes.getChildAt(1)).getText().toString());

        // Choosing row 1 saves at that size without any further dialog.
        sizes.getChildAt(1).performClick();
        idle();
        Bitmap bitmap = BitmapFactory.decodeFile(new File(StorageUtility.getStorageFolder(null), "holiday_Mono.jpg").getPath());
        assertOfferedSize(save, 1, bitmap);
    }

    @Test
    public void shareSavesThenSendsTheSavedImage() {
        PreferencesUtil.getEditor(mApp).putString("save.size.preference", "0").commit();
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        // Share saves first with the stored size and then starts a SEND whose stream extra is a
        // URI.
        save.findViewById(R.id.share).performClick();
        idle();
        assertTrue(new File(StorageUtility.getStorageFolder(null), "holiday_Mono.jpg").exists());
        Intent send = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    @Test
    public void restartReturnsToTheMainScreen() {
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        // Restart starts the main screen by explicit class and finishes the save screen.
        save.findViewById(R.id.restart).performClick();
        assertEquals(OMatic.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        assertTrue(save.isFinishing());
    }

    @Test
    public void errorPathsOfTheSave() throws IOException {
        // The fixed size sends each save below straight to the service, without the size dialog.
        PreferencesUtil.getEditor(mApp).putString("save.size.preference", "0").commit();
        // the save folder cannot be made (a file stands in its way): the service's message shows
        File blocker = new File(mApp.getCacheDir(), "plain.txt");
        assertTrue(blocker.createNewFile());
        // The path is made from the blocker file, so the folder would have to be created under a
        // plain file.
        PreferencesUtil.getEditor(mApp).putString("save.path.preference", blocker + "/sub").commit();
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        save.findViewById(R.id.save).performClick();
        idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        // startsWith leaves room for details after the error_mkdir text.
        assertTrue(message, message.startsWith(save.getString(com.calridor.R.string.error_mkdir)));

        // a save folder whose name the save cannot decode ("100%"): the save ends as failed
        PreferencesUtil.getEditor(mApp).putString("save.path.preference", new File(mApp.getCacheDir(), "100%").getPath()).commit();
        // A new SaveActivity reads the changed path; this failure shows a dialog titled
        // save_failed.
        save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        save.findViewById(R.id.save).performClick();
        idle();
        error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(save.getString(com.calridor.R.string.save_failed), shadowOf(error).getTitle().toString());

        // the source is gone: the preview is saved instead
        PreferencesUtil.getEditor(mApp).remove("save.path.preference").commit();
        // With the path preference removed, the default folder applies again; deleting the source
        // leaves only the in-memory result, so the saved width must equal the result bitmap's
        // width.
        assertTrue(mSource.delete());
        save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        save.findViewById(R.id.save).performClick();
        idle();
        Bitmap preview = BitmapFactory.decodeFile(new File(StorageUtility.getStorageFolder(null), "holiday_Mono.jpg").getPath());
        assertEquals(ImageManager.getCurrentImage().getResult().getWidth(), preview.getWidth());

        // no current image: the screen closes (Android then skips onStart)
        com.calridor.TestSupport.setStatic(ImageManager.class, "sCurrentImage", null);
        // Only create() runs, because the screen is already finishing once creation finds no
        // current image.
        assertTrue(Robolectric.buildActivity(SaveActivity.class).create().get().isFinishing());
    }

    /**
     * Rebuilds the size list the save screen offers, from the current image's pixel count and
     * operations, so checks compare against the same list.
     */
    private static List<SaveSizeCalulator.SaveSize> offered(Context context) {
        Image image = ImageManager.getCurrentImage();
        return SaveSizeCalulator.populateSizeOptions(context, image.getNumPixels(), image.getOperations());
    }

    private static void assertOfferedSize(Context context, int option, Bitmap saved) {
        int offered = offered(context).get(option).PixelNumber;
        int pixels = saved.getWidth() * saved.getHeight();
        // A save at an option must be over 90% and at most 100% of its pixel count: for an offered
        // 480000, 432001 to 480000 pixels pass.
        assertTrue(pixels + " of " + offered, pixels <= offered && pixels > offered * 0.9);
        // The saved image must not be the full 1200 x 900 = 1,080,000 pixels, showing that the
        // save scaled down.
        assertFalse(pixels == 1200 * 900);
    }
}
