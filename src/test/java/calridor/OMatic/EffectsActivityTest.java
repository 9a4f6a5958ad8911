/*
 * Robolectric tests of the effects screen, each starting from the activity opened on a bundled
 * sample image with the open-sample action, after idle() has run the pending work. They drive the
 * screen through its views, hand-built touch events and clicks. They then check the filmstrip
 * adapter against EffectsManager's active effects, the photo's centre pixel and the effect the
 * current image records per type. The last test opens a missing file and the last-image action
 * with no stored image, expecting the screen to finish with the open error toast.
 */
package calridor.OMatic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.calridor.Effects.Effects;
import com.calridor.Effects.NoneEffect;
import com.calridor.Framework.EffectsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import calridor.Widget.SliderBar;

import static calridor.OMatic.OMaticTest.photo;
import static com.calridor.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effects screen: filmstrips, effect types, shuffle, crop and the full preview.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {
    private EffectsActivity mActivity;
    /**
     * The filmstrip shared by the tests; it shows the active effects of the current type plus one
     * extra entry.
     */
    private AdapterView<Adapter> mFilmstrip;

    @Before
    @SuppressWarnings("unchecked")
    public void openSample() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectsActivity.class)
                .setAction("com.calridor.OMatic.action.open.sample")
                .putExtra("com.calridor.OMatic.extra.sample.path", "samples/ex1.jpg");
        mActivity = Robolectric.buildActivity(EffectsActivity.class, intent).setup().get();
        // Lets the work the screen posts while opening the sample finish before any view is read.
        idle();
        mFilmstrip = mActivity.findViewById(R.id.filmstrip);
    }

    @Test
    public void selectingAnEffectRecomputesThePreviewAndThumbnailsAreDrawn() {
        Effects base = EffectsManager.getInstance().getActiveEffects(0);
        // the none effect first, the "more" film last
        assertEquals(base.size() + 1, mFilmstrip.getAdapter().getCount());
        assertTrue(base.getEffect(0) instanceof NoneEffect);

        // Drawing the whole window into an offscreen 320 by 480 bitmap lays out and draws the
        // filmstrip; after idle, effect 1 is expected to have a thumbnail.
        mActivity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        idle();
        assertNotNull(base.getEffect(1).thumbnail());

        int before = centre(photo(mActivity));
        mFilmstrip.setSelection(1); // Mono
        idle();
        int after = centre(photo(mActivity));
        assertNotEquals(before, after);
        // The ints are compared as doubles with a tolerance of 2, so red and blue of the centre
        // pixel must be within 2 levels for the Mono result to count as grey.
        assertEquals("grey", (after >> 16) & 0xff, after & 0xff, 2);
        // The current image records effect index 1 for type 0, the base type shown on the
        // filmstrip.
        assertEquals(1, ImageManager.getCurrentImage().getEffect(0));
    }

    @Test
    public void typeButtonsAndSlidesSwitchTypeAndTheSliderFollows() {
        SliderBar naviBar = mActivity.findViewById(R.id.navi_bar);
        View light = mActivity.findViewById(R.id.effects_light);
        assertEquals(naviBar.indexOfChild(mActivity.findViewById(R.id.effects_base)), naviBar.getActiveViewPosition());

        // Taps the light button's centre in the bar's own coordinates; SliderBar picks the active
        // child on ACTION_UP from the x coordinate alone.
        tap(naviBar, light.getLeft() + light.getWidth() / 2f, light.getHeight() / 2f);
        assertEquals(naviBar.indexOfChild(light), naviBar.getActiveViewPosition());
        // A count of type 1's active effects plus one shows that the filmstrip switched to that
        // type.
        assertEquals(EffectsManager.getInstance().getActiveEffects(1).size() + 1, mFilmstrip.getAdapter().getCount());

        View photo = mActivity.findViewById(R.id.photo);
        // Moving from x 200 to 100 is a leftward slide on the photo and is expected to activate
        // the border button and type 2.
        slide(photo, 200, 100); // left: the next type
        assertEquals(naviBar.indexOfChild(mActivity.findViewById(R.id.effects_border)), naviBar.getActiveViewPosition());
        assertEquals(EffectsManager.getInstance().getActiveEffects(2).size() + 1, mFilmstrip.getAdapter().getCount());
        slide(photo, 100, 200); // right: back again
        assertEquals(naviBar.indexOfChild(light), naviBar.getActiveViewPosition());
        assertEquals(EffectsManager.getInstance().getActiveEffects(1).size() + 1, mFilmstrip.getAdapter().getCount());
    }

    @Test
    public void shuffleAndCrop() {
        mActivity.findViewById(R.id.shuffle).performClick();
        idle();
        for (int type = 0; type < 3; type++) {
            // Every type has an effect index above 0 after shuffle, so none is left on the first
            // entry, which the first test shows is the none effect for type 0.
            assertTrue(ImageManager.getCurrentImage().getEffect(type) > 0);
        }

        mActivity.findViewById(R.id.crop).performClick();
        idle();
        // The first crop click makes the photo square; the second restores the sample's
        // wider-than-tall shape, so crop toggles.
        assertEquals(photo(mActivity).getWidth(), photo(mActivity).getHeight());
        mActivity.findViewById(R.id.crop).performClick();
        idle();
        assertTrue(photo(mActivity).getWidth() > photo(mActivity).getHeight());
    }

    @Test
    public void doubleTapOpensAndClosesTheFullPreview() {
        doubleTap(mActivity.findViewById(R.id.photo));
        // The double tap should start FullPreviewActivity; the intent is taken from the shadow
        // instead of being launched.
        Intent preview = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // The started intent is built into a real activity so its photo's centre pixel can be
        // compared with the effects screen's.
        FullPreviewActivity full = Robolectric.buildActivity(FullPreviewActivity.class, preview).setup().get();
        assertEquals(centre(photo(mActivity)),
                centre(((android.graphics.drawable.BitmapDrawable)
                        ((android.widget.ImageView) full.findViewById(R.id.photo)).getDrawable()).getBitmap()));
        doubleTap(full.findViewById(R.id.photo));
        // A double tap on the full preview's photo finishes that activity.
        assertTrue(full.isFinishing());
    }

    @Test
    public void anImageThatCannotBeOpenedClosesTheScreen() {
        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg"));
        EffectsActivity activity = Robolectric.buildActivity(EffectsActivity.class,
                new Intent(Intent.ACTION_VIEW, missing)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.open_error), ShadowToast.getTextOfLatestToast());

        // no last image stored (a first start, or cleared data): nothing to reopen
        com.calridor.Utilities.PreferencesUtil.getEditor(activity).remove("last.type").commit();
        // Clears the image held statically so the open-last-image action finds nothing in memory
        // either.
        com.calridor.TestSupport.setStatic(ImageManager.class, "sCurrentImage", null);
        // Resets toasts so the next assertion sees the second activity's toast, not the first
        // one's.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(EffectsActivity.class,
                new Intent("com.calridor.OMatic.action.open.last.image")).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.open_error), ShadowToast.getTextOfLatestToast());
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart share downTime now; idle then runs any clicks
        // the views posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void slide(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // Down and up are 100 ms apart at y 100 with only x changing, so the slide is judged from
        // these two events alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {0, 50, 150, 200};
        for (int i = 0; i < actions.length; i++) {
            // Each tap's two events share that tap's down time, 0 for the first and 150 for the
            // second, giving two taps 150 ms apart at the same point.
            long downTime = now + (i < 2 ? 0 : 150);
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, now + times[i], actions[i], 100, 100, 0));
        }
    }
}
