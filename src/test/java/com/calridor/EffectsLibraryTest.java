/*
 * Exercises the effects library through its manager: the built-in effect lists and their saved
 * manifest, the pixels each built-in effect draws, the Java and native blend paths, an effect
 * operation sent through a Parcel, the script parser's engine checks, and two list widgets. setUp
 * only fetches the shared context and manager, so no test initializes the library itself. The
 * helpers at the end build the inputs: script files written to the temp folder and wrapped in a
 * Base, one-colour photos run through an active effect, adapters of numbered strings, and a fixed
 * 300-wide layout pass.
 */
package com.calridor;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calridor.Effects.Base;
import com.calridor.Effects.Effect;
import com.calridor.Effects.Effects;
import com.calridor.Effects.Location;
import com.calridor.Effects.NoneEffect;
import com.calridor.Effects.Parser;
import com.calridor.Effects.SimpleLocation;
import com.calridor.Errors.OldActionEngineException;
import com.calridor.Framework.EffectsManager;
import com.calridor.Processing.BlendMode;
import com.calridor.Processing.Filter;
import com.calridor.Processing.Util;
import com.calridor.Utilities.StorageUtility;
import com.calridor.Widget.FileBrowser.FileBrowser;
import com.calridor.Widget.FileBrowser.FileBrowserLocalManager;
import com.calridor.Widget.HorizontalListView;
import com.calridor.operations.EffectOperation;
import com.calridor.operations.Operation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Random;

import static com.calridor.TestSupport.assertRgb;
import static com.calridor.TestSupport.solid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EffectsLibraryTest {
    /**
     * The application context, used for storage paths, adapters and the widgets under test.
     */
    private Application mContext;
    private EffectsManager mManager;

    @Before
    public void setUp() {
        // the application's start has initialized the library
        mContext = RuntimeEnvironment.getApplication();
        // Fetched again for each test because the singletons are reset before each application
        // start, so an instance kept from an earlier test would be stale.
        mManager = EffectsManager.getInstance();
    }

    @Test
    public void initializesFromTheBuiltInManifests() throws Exception {
        // Expected names for type indexes 0, 1 and 2; index 0 of each active list is the none
        // effect, hence the size of length plus one and the i + 1 offset.
        String[][] names = {
                {"Mono", "Retro", "Dream", "Pop", "Poster"},
                {"glow", "shade", "warm", "flare"},
                {"frame", "edge"}};
        for (int type = 0; type < 3; type++) {
            Effects active = mManager.getActiveEffects(type);
            assertTrue(active.getEffect(0) instanceof NoneEffect);
            assertEquals(names[type].length + 1, active.size());
            for (int i = 0; i < names[type].length; i++) {
                Effect effect = active.getEffect(i + 1);
                effect.needUpdateToUse(); // a base effect takes its name from its script
                assertEquals(names[type][i], effect.getName());
            }
        }
        // the built-in "aid" ids are migrated and the installed manifest saved with the new ones
        assertEquals("4ea40eabf92ea16bc900000f", mManager.getInstalledPacks(0).get(0).getId());
        // Reading the file back checks that the migration was written to storage, not only applied
        // in memory.
        String saved = StorageUtility.readTextFile(StorageUtility.getInstalledManifest(mContext));
        assertTrue(saved.contains("4ea40eabf92ea16bc9000003"));
    }

    @Test
    public void builtInEffectsDrawWhatTheirFilesSay() {
        // base effects on a 100x75 photo of one colour
        Bitmap mono = apply(0, 1, 0xffc8783c);
        // Mono must make red, green and blue equal: multiplying the blue byte by 0x010101 copies
        // it into all three channels, so 0x5a gives 0x5a5a5a.
        int p = mono.getPixel(50, 37);
        assertRgb("mono is grey", mono, 50, 37, (p & 0xff) * 0x010101, 1);
        Bitmap retro = apply(0, 2, 0xffc8783c);
        // Compares red channels: the corner must be more than 50 levels darker than the centre
        // pixel at 50,37.
        assertTrue("retro vignette darkens the corner",
                ((retro.getPixel(0, 0) >> 16) & 0xff) + 50 < ((retro.getPixel(50, 37) >> 16) & 0xff));
        assertRgb("dream screens a blurred copy", apply(0, 3, 0xffc8783c), 50, 37, 0xdd9952, 8);
        Bitmap pop = apply(0, 4, 0xffc8783c);
        p = pop.getPixel(50, 37);
        // Blue must be near zero and red above green, read from the packed int by shifting 16 for
        // red and 8 for green.
        assertTrue("pop is tinted orange " + Integer.toHexString(p),
                (p & 0xff) < 10 && ((p >> 16) & 0xff) > ((p >> 8) & 0xff));
        Bitmap poster = apply(0, 5, 0xffc8783c);
        assertRgb("poster top", poster, 50, 2, 0xffffff, 16);
        assertRgb("poster bottom", poster, 50, 72, 0x000000, 16);

        // overlays on grey: the disc in the middle, the background leaves the photo as it is
        int grey = 0xff646464;
        int[] centres = {0xffe38a, 0x192564, 0xc86419, 0xc48464}; // screen, multiply, overlay, add
        for (int i = 0; i < centres.length; i++) {
            // Overlays are type 1, indexed from 1 past the none effect; the centre gets the
            // blended disc, while the corner at 2,2 must stay within 2 of the grey.
            Bitmap overlaid = apply(1, i + 1, grey);
            assertRgb("overlay " + i, overlaid, 50, 37, centres[i], 6);
            assertRgb("overlay " + i, overlaid, 2, 2, 0x646464, 2);
        }

        // borders: the frame at the edge, the photo in the middle
        Bitmap frame = apply(2, 1, grey);
        assertRgb("frame edge", frame, 1, 1, 0xffffff, 2);
        assertRgb("frame centre", frame, 50, 37, 0x646464, 0);
        Bitmap edge = apply(2, 2, grey);
        assertRgb("edge corner", edge, 1, 1, 0x202020, 8);
        // a border rebuilt at the photo's size keeps the faint white its canvas starts with
        assertRgb("edge centre", edge, 50, 37, 0x6d6d6d, 1);
    }

    @Test
    public void nativeBlendGivesThePixelsOfTheJavaBranch() {
        // A fixed seed makes the random pictures, and so any failure, repeat from run to run.
        Random random = new Random(7);
        Bitmap base = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Bitmap overlay = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        for (Bitmap b : new Bitmap[]{base, overlay}) {
            for (int y = 0; y < b.getHeight(); y++) {
                for (int x = 0; x < b.getWidth(); x++) {
                    // Alpha is forced opaque by OR-ing 0xff000000 onto a random 24-bit colour.
                    b.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
                }
            }
        }
        // the area hangs over the left and bottom edges of the base, then over all four
        for (Rect area : new Rect[]{new Rect(-6, 4, 24, 34), new Rect(-5, -5, 45, 35)})
        for (BlendMode mode : new BlendMode[]{BlendMode.ADD, BlendMode.MULTIPLY, BlendMode.OVERLAY}) {
            // Separate copies, so each path writes to its own bitmap from the same start.
            Bitmap javaResult = base.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap nativeResult = base.copy(Bitmap.Config.ARGB_8888, true);
            try {
                // The flag is static, so it is restored in finally; otherwise a failing Java blend
                // would leave later tests on the Java branch.
                Util.USE_NATIVE = false;
                Util.blend(javaResult, overlay, area, mode, 180, false);
            } finally {
                Util.USE_NATIVE = true;
            }
            Util.blend(nativeResult, overlay, area, mode, 180, false);
            assertArrayEquals(mode.name(), pixels(javaResult), pixels(nativeResult));
            // Guards against both paths doing nothing: pixel 10,10 lies inside both areas (x from
            // -6 to 24 and y from 4 to 34 in the first) and must change.
            assertTrue(mode.name(), javaResult.getPixel(10, 10) != base.getPixel(10, 10));
        }
    }

    @Test
    public void effectSurvivesAParcelRoundTrip() {
        Effect warm = mManager.getActiveEffects(Effect.LIGHT).getEffect(3);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new EffectOperation(warm), 0);
        // Rewinds the parcel so the read starts at what was just written.
        parcel.setDataPosition(0);
        Operation copy = parcel.readParcelable(Operation.class.getClassLoader());
        parcel.recycle();

        assertEquals("warm", copy.toString());
        Bitmap expected = warm.apply(solid(100, 75, 0xff646464));
        Bitmap actual = copy.apply(solid(100, 75, 0xff646464));
        // The copy must draw exactly the pixels of the original effect on a fresh photo of the
        // same grey.
        assertArrayEquals(pixels(expected), pixels(actual));
    }

    @Test
    public void parserRejectsUnknownActionsAndNewerEngines() throws Exception {
        // An unknown action type makes the parser return null rather than throw.
        assertNull(Parser.parseBaseEffect(
                "{\"name\":\"x\",\"engine\":{\"power\":\"v6\",\"version\":2},\"actions\":[{\"type\":\"swirl\"}]}"));
        try {
            // Version 1 is below the accepted 2, so this throws because of the other engine power,
            // not the version.
            Parser.parseBaseEffect("{\"name\":\"x\",\"engine\":{\"power\":\"v7\",\"version\":1},\"actions\":[]}");
            fail("another engine power");
        } catch (OldActionEngineException expected) {
        }

        // an effect file from storage that needs engine version 3
        File folder = StorageUtility.getTempFolder();
        StorageUtility.writeStringToFile(new File(folder, "future.txt"),
                "{\"name\":\"Future\",\"engine\":{\"power\":\"v6\",\"version\":3},\"actions\":[{\"type\":\"invert\"}]}");
        Location location = new SimpleLocation(Location.EXTERNAL, folder + "/", folder + "/");
        Base future = new Base(location, "future.txt");
        // A script needing engine version 3 still loads but reports that it needs an update, and
        // applying it leaves the photo unchanged.
        assertTrue(future.needUpdateToUse());
        Bitmap photo = future.apply(solid(4, 4, 0xff102030));
        assertRgb("left as it is", photo, 1, 1, 0x102030, 0);

        // colours: a malformed one drops the effect, an eight-digit one with a high top digit is read
        assertNull(Parser.parseBaseEffect(script("{\"type\":\"fill\",\"param\":" + FILL + "\"0xZZ0000\"}}")));
        // With eight digits the leading FF is alpha; the 100x100 fill covers the whole 4x4 photo,
        // a merge follows it, and the pixel must read 0x336699 exactly.
        assertRgb("filled", base("{\"type\":\"fill\",\"param\":" + FILL + "\"0xFF336699\"}}," + MERGE).apply(solid(4, 4, 0xff000000)),
                1, 1, 0x336699, 0);
    }

    @Test
    public void engineRulesOfBlurAndMemoryEstimate() {
        // a blur above preview quality runs at quality 3, its amount raised by sqrt(quality / 3)
        Bitmap edge = solid(40, 10, 0xff000000);
        for (int y = 0; y < 10; y++) {
            for (int x = 20; x < 40; x++) {
                edge.setPixel(x, y, 0xffffffff);
            }
        }
        Bitmap expected = edge.copy(Bitmap.Config.ARGB_8888, true);
        // Expected result: a blur at quality 3 with amount 10 * sqrt(5 / 3), about 12.91,
        // truncated to 12.
        Filter.blur(expected, (int) (10 * Math.sqrt(5 / 3d)), 3);
        Bitmap blurred = base("{\"type\":\"blur\",\"param\":{\"amount\":10,\"quality\":5}}")
                .apply(edge.copy(Bitmap.Config.ARGB_8888, true));
        assertArrayEquals(pixels(expected), pixels(blurred));

        // a copy never merged still counts: a quarter copy, plus the source and the result
        Base copy = base("{\"type\":\"copy\",\"param\":{\"x\":0,\"y\":0,\"width\":50,\"height\":50,\"tx\":0,\"ty\":0}}");
        // Called first, as in the name check of the first test, so the script is read before the
        // estimate.
        copy.needUpdateToUse();
        assertEquals(2.25f, copy.getMaxImageCopies(), 1e-4f);
    }

    @Test
    public void listWidgetsKeepPositionsInsideTheirData() throws Exception {
        HorizontalListView list = new HorizontalListView(mContext, null);
        // The listener fails the test if a scroll is reported with any total but 0 while no
        // adapter is set.
        list.setOnScrollListener((view, first, visible, total) -> assertEquals(0, total));
        layout(list); // no adapter yet
        list.setOnScrollListener(null);
        list.setAdapter(items(0));
        layout(list);
        list.setAdapter(null);

        list.setAdapter(items(10));
        // Position 8 of 10 is set before a 3-item adapter replaces the data.
        list.setPosition(8);
        layout(list);
        list.setAdapter(items(3)); // a shorter adapter starts at its first item
        layout(list);
        assertEquals(0, list.getFirstVisiblePosition());
        ArrayAdapter<String> shrinking = items(10);
        list.setAdapter(shrinking);
        list.setPosition(8);
        layout(list);
        // The adapter stays the same object and only its data changes, so the list learns of it by
        // the adapter's change notice, not by setAdapter.
        shrinking.clear();
        shrinking.addAll("a", "b", "c");
        layout(list); // the data shrank below the first position: its last item comes first
        assertEquals(2, list.getFirstVisiblePosition());

        // a file browser drops its selection when its list changes
        File folder = new File(StorageUtility.getTempFolder(), "browse");
        // mkdir fails if the folder already exists, which would fail the test.
        assertTrue(folder.mkdir() && new File(folder, "a.jpg").createNewFile() && new File(folder, "b.png").createNewFile());
        FileBrowser browser = new FileBrowser(mContext);
        browser.setItemManager(new FileBrowserLocalManager(folder.getPath()), true);
        // The file list is taken to be the browser's last child view.
        ListView files = (ListView) browser.getChildAt(browser.getChildCount() - 1);
        // Position 1 is expected to be b.png, so the browser must list a.jpg before it.
        files.performItemClick(null, 1, 0);
        assertEquals("b.png", browser.getSelection().getName());
        // Filtering to png keeps b.png in the list, yet the selection must still be cleared.
        browser.changeFilter(new FileBrowser.FileBrowserFilter(new String[]{"png"}));
        assertNull(browser.getSelection());
    }

    /**
     * The 100x100 rectangle from 0,0 is left open, so callers append a colour string and the
     * closing braces.
     */
    private static final String FILL = "{\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"color\":";
    private static final String MERGE = "{\"type\":\"merge\",\"param\":{\"blend\":\"normal\"}}";

    /**
     * Wraps comma-joined actions in a script for engine power v6, version 2, the version the
     * parser accepts in these tests.
     */
    private static String script(String action) {
        return "{\"name\":\"x\",\"engine\":{\"power\":\"v6\",\"version\":2},\"actions\":[" + action + "]}";
    }

    /** A base effect whose script file holds the actions. */
    private static Base base(String action) {
        File folder = StorageUtility.getTempFolder();
        // Naming the file by the action's hash keeps different scripts in separate files; two
        // actions with the same hash would share one.
        String name = "script" + action.hashCode() + ".txt";
        try {
            StorageUtility.writeStringToFile(new File(folder, name), script(action));
        } catch (java.io.IOException e) {
            // An IOException becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
        return new Base(new SimpleLocation(Location.EXTERNAL, folder + "/", folder + "/"), name);
    }

    private ArrayAdapter<String> items(int count) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        for (int i = 0; i < count; i++) {
            adapter.add("item " + i);
        }
        return adapter;
    }

    private static void layout(View view) {
        // Width exactly 300 and height unbounded, then laid out at 300x60.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 300, 60);
    }

    /**
     * type picks the effect list and index the effect in it, where 0 is the none effect; the photo
     * is 100x75 of one colour.
     */
    private Bitmap apply(int type, int index, int color) {
        Effect effect = mManager.getActiveEffects(type).getEffect(index);
        return effect.apply(solid(100, 75, color));
    }

    private static int[] pixels(Bitmap bitmap) {
        // Row-major with a stride equal to the width, so the arrays of two bitmaps compare pixel
        // for pixel.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
