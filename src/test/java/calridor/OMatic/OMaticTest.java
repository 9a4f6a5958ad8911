/*
 * Checks the main screen under Robolectric: the application's start, the agreement dialog and what
 * its answers store, and each way an image is opened (samples, gallery pick, camera, a share from
 * another app, the last edited image). Most tests start OMatic, click a view, take the intent it
 * started from the shadow activity and build a fresh EffectsActivity from that intent. The shown
 * photo is then judged by assertDominant, which reads the centre pixel and needs one colour
 * channel to beat each other channel by more than 60. photo is also used by StoreTest.
 */
package calridor.OMatic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.calridor.Framework.EffectsManager;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.calridor.TestSupport.idle;
import static com.calridor.TestSupport.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: start, the software agreement and the ways an image is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class OMaticTest {
    /**
     * The application Robolectric created for this test; its class must be the manifest's
     * OMaticApplication.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void applicationStartsAndShowsTheMainScreen() {
        assertTrue(mApp instanceof OMaticApplication);
        // The application's start must already have initialized the effects manager and created
        // the save folder; with a null argument getStorageFolder gives the default folder, named
        // CalridorOMatic.
        assertTrue(EffectsManager.getInstance().initialized());
        File saveFolder = StorageUtility.getStorageFolder(null);
        assertTrue(saveFolder.isDirectory());
        assertEquals("CalridorOMatic", saveFolder.getName());

        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        // Each sample view must hold a decoded bitmap; the cast fails if its drawable is not a
        // BitmapDrawable.
        for (int id : new int[]{R.id.main_sample1, R.id.main_sample2, R.id.main_sample3}) {
            assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap());
        }
        // nothing edited yet
        assertEquals(View.INVISIBLE, main.findViewById(R.id.last_image).getVisibility());
    }

    @Test
    public void agreementAcceptedIsStoredAndNotAskedAgain() {
        // On a first start the agreement dialog shows; accepting it stores agree.eula and also
        // turns the analytics switch on.
        Robolectric.buildActivity(OMatic.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        SharedPreferences preferences = PreferencesUtil.getPreferences(mApp);
        assertTrue(preferences.getBoolean("agree.eula", false));
        assertTrue(preferences.getBoolean("is.analytics.switch.on", false));

        // A second start finds agree.eula set and shows no dialog, so the latest dialog is still
        // the one from the first start.
        Robolectric.buildActivity(OMatic.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreementRejectedClosesAndStoresNothing() {
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button the activity is finishing and neither key was written.
        idle();
        assertTrue(main.isFinishing());
        SharedPreferences preferences = PreferencesUtil.getPreferences(mApp);
        assertFalse(preferences.contains("agree.eula"));
        assertFalse(preferences.contains("is.analytics.switch.on"));
    }

    @Test
    public void eachSampleOpensInTheEffectsScreen() {
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        int[] ids = {R.id.main_sample1, R.id.main_sample2, R.id.main_sample3};
        // In an ARGB int red sits at bit 16, green at 8 and blue at 0, so each shift names the
        // channel that must dominate for that sample.
        int[] shifts = {16, 0, 8}; // a red disc, a blue square, a green triangle
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // of its own click.
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The click hands on the path from StorageUtility.SAMPLE_PATHS at the same index, so
            // the view order must match that array.
            assertEquals(StorageUtility.SAMPLE_PATHS[i], intent.getStringExtra("com.calridor.OMatic.extra.sample.path"));
            EffectsActivity effects = Robolectric.buildActivity(EffectsActivity.class, intent).setup().get();
            assertDominant(photo(effects), shifts[i]);
        }
    }

    @Test
    public void browseOpensThePickedImageAndACancelledPickNothing() throws IOException {
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        main.findViewById(R.id.browse).performClick();
        // Browse starts a GET_CONTENT pick for a result, limited to image types.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // The pick intent is also queued as a plain started activity; clearing the queue lets the
        // null check below see only what the cancelled result started.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // 0xff2040e0 has blue 0xe0 (224) against red 0x20 (32) and green 0x40 (64), so shift 0
        // must dominate, as 224 > 64 + 60.
        Uri picked = Uri.fromFile(writeImage("picked.png", 0xff2040e0));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent open = shadowOf(main).getNextStartedActivity();
        // The picked URI is passed to the effects screen unchanged as the intent's data.
        assertEquals(picked, open.getData());
        assertDominant(photo(Robolectric.buildActivity(EffectsActivity.class, open).setup().get()), 0);
    }

    @Test
    public void cameraOpensTheCapturedPhoto() throws IOException {
        // With a camera feature present, the camera button is shown and starts an IMAGE_CAPTURE
        // for a result.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        main.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI uses the app's provider authority, and its path must equal the camera
        // image file, so the test can write the photo there.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("calridor.OMatic.provider", output.getAuthority());

        // the camera app writes the photo where it was told to
        File photo = new File(output.getPath());
        assertEquals(StorageUtility.getCameraImage().getPath(), photo.getPath());
        // A green JPEG as the camera would write it: 0xff20c040 has green 0xc0 (192) against red
        // 0x20 and blue 0x40, so shift 8 must dominate.
        solid(64, 48, 0xff20c040).compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(photo));
        // RESULT_OK with no data intent is enough, as the screen reads the photo from the file it
        // named.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertDominant(photo(Robolectric.buildActivity(EffectsActivity.class, open).setup().get()), 8);
    }

    @Test
    public void cameraButtonIsHiddenWithoutACamera() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        // Without a camera the button is GONE and takes no space in the layout.
        assertEquals(View.GONE, main.findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void sharedImageOpens() throws IOException {
        Uri shared = Uri.fromFile(writeImage("shared.png", 0xffe02020));
        // A share carries the image in EXTRA_STREAM, not in the intent's data.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        // another app finds the effects screen through the manifest
        assertEquals(EffectsActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // Setting the class gives the intent the component the activity is built for; the action,
        // type and stream stay as sent.
        send.setClass(mApp, EffectsActivity.class);
        // 0xffe02020 has red 0xe0 against 0x20 in green and blue, so shift 16 must dominate.
        assertDominant(photo(Robolectric.buildActivity(EffectsActivity.class, send).setup().get()), 16);
    }

    @Test
    public void lastImageReopensWithItsEffects() {
        OMatic main = Robolectric.buildActivity(OMatic.class).setup().get();
        main.findViewById(R.id.main_sample1).performClick();
        ActivityController<EffectsActivity> effects = Robolectric.buildActivity(EffectsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        effects.get().onSelect(1); // Mono
        // Lets the effect finish applying before the screen is torn down.
        idle();
        // The full pause, stop and destroy lets the screen store the edited image before the
        // in-memory copy is dropped.
        effects.pause().stop().destroy();
        idle();
        // a new process: the image comes back from storage
        com.calridor.TestSupport.setStatic(ImageManager.class, "sCurrentImage", null);

        OMatic again = Robolectric.buildActivity(OMatic.class).setup().get();
        View last = again.findViewById(R.id.last_image);
        // The last image view shows only once an edit has been stored; with nothing edited it was
        // INVISIBLE.
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        Intent reopen = shadowOf(again).getNextStartedActivity();
        Robolectric.buildActivity(EffectsActivity.class, reopen).setup();
        // Effect 0 being 1 shows that the stored effect list came back with the image, not only
        // the pixels.
        assertEquals(1, ImageManager.getCurrentImage().getEffect(0));
        int p = ImageManager.getCurrentImage().getResult().getPixel(160, 120);
        // Mono turns the red sample grey, so the pixel's red and blue channels must agree within
        // 2.
        assertEquals("grey", (p >> 16) & 0xff, p & 0xff, 2);
    }

    static Bitmap photo(EffectsActivity activity) {
        // Reads the bitmap shown in the effects screen's photo view; the cast assumes a
        // BitmapDrawable.
        ImageView view = activity.findViewById(R.id.photo);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The channel at the shift stands out at the centre of the photo. */
    static void assertDominant(Bitmap bitmap, int shift) {
        // Only the centre pixel is read. For shift 8 the loop compares green against bits 0 and
        // 16, and a failure message shows the pixel in hex.
        int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int channel = (p >> shift) & 0xff;
        for (int other = 0; other <= 16; other += 8) {
            if (other != shift) {
                assertTrue(Integer.toHexString(p), channel > ((p >> other) & 0xff) + 60);
            }
        }
    }

    private File writeImage(String name, int color) throws IOException {
        // Writes a 64x48 PNG of the given colour to the cache folder, so a test can open it by
        // file URI.
        File file = new File(mApp.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(64, 48, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
