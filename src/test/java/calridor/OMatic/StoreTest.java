/*
 * Tests the effect pack store against the pack server's files: the manifest fetched at application
 * start, the red dot on the effects screen, installing and uninstalling a pack from StoreActivity,
 * and a pack with a file missing on the server. The Before step lets the fetch started with the
 * application post its result. Installing takes two steps: a tapped row starts DownloadService,
 * which runDownloadService builds and starts by hand, and idleUntil then waits for the manager to
 * list the new effects.
 */
package calridor.OMatic;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.calridor.Effects.EffectPack;
import com.calridor.Effects.Effects;
import com.calridor.Framework.DownloadService;
import com.calridor.Framework.EffectsManager;
import com.calridor.TestSupport;
import com.calridor.Utilities.StorageUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import calridor.UI.Store.StoreActivity;

import static calridor.OMatic.OMaticTest.photo;
import static com.calridor.TestSupport.idle;
import static com.calridor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New packs from the pack server (the stand-in in stubs/), and the store that installs them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The manager the activities use, so its lists show what installs and uninstalls changed.
     */
    private final EffectsManager mManager = EffectsManager.getInstance();

    @Before
    public void manifestFetched() {
        idle(); // the manifest task fetched at start posts its result
    }

    @Test
    public void newPacksLightTheStoreDotUntilTheStoreOpens() throws IOException {
        // At start the fetched manifest is written to storage; its text must include the pack's
        // id.
        String saved = StorageUtility.readTextFile(StorageUtility.getServerManifest(mApp));
        assertTrue(saved, saved.contains("5f1a00000000000000000001"));

        EffectsActivity effects = openSample();
        // New server packs light the red dot on the effects screen.
        assertEquals(View.VISIBLE, effects.findViewById(R.id.red_dot).getVisibility());
        effects.findViewById(R.id.store).performClick();
        Intent store = shadowOf(effects).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The effects screen opens the store with type -1; the 0 default only exposes a missing
        // extra.
        assertEquals(-1, store.getIntExtra("com.calridor.OMatic.extra.store.type", 0));
        // Opening the store clears the dot at once.
        assertEquals(View.INVISIBLE, effects.findViewById(R.id.red_dot).getVisibility());

        // the next start finds the same packs on the server: no dot
        mApp.onCreate();
        // Calling onCreate again repeats the start fetch, and idle lets its result post.
        idle();
        // Packs already seen light no dot, even though they are still on the server.
        assertEquals(View.INVISIBLE, openSample().findViewById(R.id.red_dot).getVisibility());
    }

    @Test
    public void storeInstallsAPackWhoseEffectsJoinTheFilmstripAndUninstallsIt() throws IOException {
        StoreActivity store = openStore();
        // Each row reads the pack name and its state; row 0 is Default and row 1 Sunset.
        assertEquals("Default (installed)", row(store, 0));
        assertEquals("Sunset (not installed)", row(store, 1));
        // Its size before the install is the baseline for the checks below.
        Effects overlays = mManager.getActiveEffects(1);

        tap(store, 1);
        runDownloadService();
        // Waits until the list holds two more effects, the ones the Sunset pack adds.
        idleUntil(() -> mManager.getActiveEffects(1).size() == overlays.size() + 2);
        assertEquals("Sunset (installed)", row(store, 1));
        // The installed files are placed in overlay/sunset_1/, not in the server's
        // overlay/sunset/.
        File folder = StorageUtility.getPackFolder("overlay/sunset_1/");
        assertTrue(new File(folder, "rays_screen.png").isFile());
        // Installing records the pack's id in the installed manifest.
        assertTrue(StorageUtility.readTextFile(StorageUtility.getInstalledManifest(mApp)).contains("5f1a00000000000000000001"));

        // the new effects join the overlay filmstrip and apply
        EffectsActivity effects = openSample();
        effects.findViewById(R.id.effects_light).performClick();
        // The pack's two effects sit at the end of the list, and dusk is the first of them.
        int dusk = mManager.getActiveEffects(1).size() - 2;
        assertEquals("dusk", mManager.getActiveEffects(1).getEffect(dusk).getName());
        int before = centre(effects);
        effects.onSelect(dusk);
        idle();
        // The centre pixel must change once dusk is applied, so the overlay really alters the
        // photo.
        assertNotEquals(before, centre(effects));

        store = openStore();
        // Tapping an installed row uninstalls it without any service: the list shrinks back, the
        // files are removed and the row reads not installed.
        tap(store, 1);
        assertEquals(overlays.size(), mManager.getActiveEffects(1).size());
        assertFalse(new File(folder, "rays_screen.png").exists());
        assertEquals("Sunset (not installed)", row(store, 1));
    }

    @Test
    public void aPackWhoseFileIsMissingOnTheServerStaysNotInstalled() throws IOException {
        // Deleting one served file makes the download fail; its bytes are kept and written back in
        // finally, so the served pack is whole again.
        File served = new File(TestSupport.startPackServer(), "overlay/sunset/rays_screen.png");
        byte[] content = Files.readAllBytes(served.toPath());
        assertTrue(served.delete());
        try {
            StoreActivity store = openStore();
            tap(store, 1);
            runDownloadService();
            // Waits for the toast the failed download shows.
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // The message formats download_error with the pack name and the download_invalid text.
            assertEquals(store.getString(com.calridor.R.string.download_error, "sunset",
                    store.getString(com.calridor.R.string.download_invalid)), ShadowToast.getTextOfLatestToast());
            // getServerPacks(1).get(1) is Sunset, row 1 in the store; after the failure it is
            // neither installed nor marked as downloading.
            EffectPack sunset = mManager.getServerPacks(1).get(1);
            assertEquals(EffectPack.STATUS_NOT_INSTALLED, sunset.getStatus());
            assertFalse(sunset.isDownloading());
        } finally {
            Files.write(served.toPath(), content);
        }
    }

    private EffectsActivity openSample() {
        // Builds the sample-opening intent directly with samples/ex1.jpg, then idles so posted
        // work, such as the red dot state, has run.
        Intent intent = new Intent(mApp, EffectsActivity.class)
                .setAction("com.calridor.OMatic.action.open.sample")
                .putExtra("com.calridor.OMatic.extra.sample.path", "samples/ex1.jpg");
        EffectsActivity activity = Robolectric.buildActivity(EffectsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private StoreActivity openStore() {
        // Type 1 is the list the tests check, with Default in row 0 and Sunset in row 1.
        Intent intent = new Intent(mApp, StoreActivity.class).putExtra("com.calridor.OMatic.extra.store.type", 1);
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    private static String row(StoreActivity store, int position) {
        ListView list = store.getListView();
        // Builds the row's view from the adapter and reads it as a TextView, so each row must be a
        // text view.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static void tap(StoreActivity store, int position) {
        ListView list = store.getListView();
        ListAdapter adapter = list.getAdapter();
        // Performs the click a tap would, then idles so the store has handled it.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    /** Android's part: the started download service runs. */
    private void runDownloadService() {
        // The tap only records the service start; the test takes that intent, checks it is
        // DownloadService and delivers one start command itself.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private static int centre(EffectsActivity activity) {
        // Reads the centre pixel of the shown photo, to compare before and after an effect.
        return photo(activity).getPixel(photo(activity).getWidth() / 2, photo(activity).getHeight() / 2);
    }
}
