/*
 * Shows the current image with its chosen effects and lets the user pick one effect per type
 * (base, light, border) from a film strip, shuffle all types, crop, save, or open the store. A
 * film strip selection reaches onSelect and then applyEffects, which builds one Effect per type
 * and runs an ApplyEffectsTask; onPostApply displays the result, records it on the current image
 * and may keep the base-only result as a cache for later applies. mEffectSelections mirrors the
 * image's per-type effects and is reset from the image whenever a running task is actually
 * cancelled. Manager listeners are registered in onResume and removed in onPause, and the film
 * strip listener lives from onStart to onStop.
 */
package calridor.OMatic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.calridor.Effects.Effect;
import com.calridor.Framework.ApplyEffectsTask;
import com.calridor.Framework.EffectsManager;
import com.calridor.Framework.EffectsThumbLoader;
import com.calridor.Processing.MemUtil;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.Utility;

import calridor.UI.Store.StoreActivity;
import calridor.Utilities.AnalyticsUtility;
import calridor.Utilities.SizeUtility;
import calridor.Widget.SliderBar;

/**
 * This is the view where contains all effects.
 */
public class EffectsActivity extends EntranceActivity
                             implements View.OnClickListener,
                                        EffectsThumbLoader.OnThumbsLoadedListener,
                                        EffectsManager.OnActiveEffectsChangedListener,
                                        FilmStrip.SelectionChangedListener,
                                        ApplyEffectsTask.ApplyEffectsListener {
  static final String TAG = "EffectsActivity";
  /**
   * Latest created instance; onCreate finishes any previous one so at most one live instance is
   * tracked here.
   */
  private static EffectsActivity sInstance;

  /**
   * Bundle key under which onSaveInstanceState stores mCurrentEffectType for initializeImage to
   * restore.
   */
  private static final String CURRENT_EFFECT_TYPE = "current.effect.type";

  private ProgressBar mProgressBar;

  private ImageView mImageView;

  private SliderBar mNaviBar;
  private ViewFlipper mViewFlipper;

  private Animation mAnimationInLeft;
  private Animation mAnimationOutLeft;
  private Animation mAnimationInRight;
  private Animation mAnimationOutRight;

  /**
   * Indexes mEffectSelections and is also used directly as the ViewFlipper child index, so the
   * children must be ordered by type.
   */
  private int mCurrentEffectType = Effect.BASE;
  /**
   * Selected effect index for each effect type, indexed by type value.
   */
  private int[] mEffectSelections = new int[Effect.TOTAL_TYPES];
  /**
   * Set by crop so the next single-type apply starts from the image bitmap instead of
   * mBaseResultCache.
   */
  private boolean mIsCropStateChanged = false;

  private FilmStrip mFilmstrip;

  /**
   * Task currently running, or null; cleared by onPostApply and cancelEffectsApply.
   */
  private ApplyEffectsTask mApplyEffectsTask;

  // Cached result of the base effect.
  private Bitmap mBaseResultCache;

  /**
   * Clears MemUtil buffers off the UI thread while holding the same lock as effect application, so
   * clearing cannot overlap a running apply.
   */
  private static class ClearBufferTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... none) {
      synchronized (EffectsManager.getEffectsApplyLock()) {
        MemUtil.clear();
        return null;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LogUtil.d("EffectsActivity onCreate");
    // Finishing the older instance before taking over sInstance keeps the static reference
    // pointing at the newest activity.
    if (sInstance != null) {
      sInstance.finish();
    }
    sInstance = this;
    long start = System.currentTimeMillis();
    super.onCreate(savedInstanceState);

    setContentView(R.layout.effects);
    LogUtil.d(String.format("EffectsActivity SetView takes %d",
                System.currentTimeMillis() - start));

    final DisplayMetrics metrics = SizeUtility.getDisplayMetrics(this);
    // Views must exist before initializeImage, which writes the opened image into mImageView.
    initializeViews(metrics);
    initializeImage(savedInstanceState, metrics);
  }

  @Override
  public void onClick(View v) {
    // Ids other than the three type buttons are ignored by changeEffectType but are still reported
    // to analytics.
    changeEffectType(v.getId());
    AnalyticsUtility.sendPhase(v.getId());
  }

  @Override
  public void onActiveEffectsChangedBefore(Context context) {
  }

  @Override
  public void onActiveEffectsChangedAfter(Context context) {
    // Pack lists changed, so the strip is refreshed while keeping the current type's selected
    // index.
    mFilmstrip.onDataSetChanged(mEffectSelections[mCurrentEffectType]);
  }

  @Override
  public void onThumbsLoaded() {
    mFilmstrip.onThumbsLoaded();
  }

  @Override
  public void onDeselect() {
    cancelEffectsApply();
  }

  @Override
  public void onSelect(int selection) {
    applyEffects(selection);
  }

  @Override
  public void onSelectMore(int position) {
    startStoreActivity(position);
  }

  @Override
  protected void onPause() {
    LogUtil.d("EffectsActivity onPause");
    super.onPause();
    // Image state is saved and singleton listeners removed so the managers stop calling into a
    // paused activity.
    ImageManager.getCurrentImage().save(getApplicationContext());

    EffectsThumbLoader.getInstance().removeOnThumbsLoadedListener(this);
    EffectsManager.getInstance().removeOnActiveEffectsChangedListener(this);
  }

  @Override
  protected void onResume() {
    LogUtil.d("EffectsActivity onResume");
    super.onResume();

    EffectsManager.getInstance().tryUpdateServerPacks();

    EffectsThumbLoader.getInstance().addOnThumbsLoadedListener(this);
    EffectsManager.getInstance().addOnActiveEffectsChangedListener(this);

    // Refreshes the strip after re-registering, because the active packs may have changed while
    // the activity was paused.
    mFilmstrip.onDataSetChanged(mEffectSelections[mCurrentEffectType]);
  }

  @Override
  protected void onStart() {
    super.onStart();

    EffectsThumbLoader.getInstance().changePhase(EffectsThumbLoader.PHASE_ACTIVE);

    final Image image = ImageManager.getCurrentImage();
    // Selections are reloaded from the image; if it is dirty the full stack is reapplied from the
    // original bitmap and the base result is cached.
    for (int i = 0; i < mEffectSelections.length; ++i) {
      mEffectSelections[i] = image.getEffect(i);
    }
    if (image.isDirty()) {
      applyEffects(
          image.getBitmap(), image.getEffects(), true /* cacheBaseResult */);
    }

    mNaviBar.slideToView(getActiveView());

    findViewById(R.id.red_dot).setVisibility(EffectsManager.getInstance().hasNewPacks() ?
        View.VISIBLE : View.INVISIBLE);
    // Attached here and detached in onStop, so strip selections only trigger applies while the
    // activity is started.
    mFilmstrip.setSelectionChangedListener(this);
  }

  @Override
  protected void onStop() {
    LogUtil.d("EffectsActivity onStop");
    super.onStop();

    mFilmstrip.setSelectionChangedListener(null);
    cancelEffectsApply();
    System.gc();
  }

  @Override
  protected void onDestroy() {
    LogUtil.d("EffectsActivity onDestroy");
    // Only clears the static reference if a newer instance has not already replaced it.
    if (sInstance == this) {
      sInstance = null;
    }
    // Buffers are freed in the background rather than on the UI thread during destroy.
    new ClearBufferTask().execute();

    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    LogUtil.d(String.format(
        "EffectsActivity onSaveInstanceState %d", mCurrentEffectType));
    // Saved type is read back in initializeImage when savedInstanceState is non-null.
    outState.putInt(CURRENT_EFFECT_TYPE, mCurrentEffectType);
  }

  @Override
  public void onPreApply() {
    mProgressBar.setVisibility(View.VISIBLE);
  }

  /**
   * baseResult is kept as the new base cache only when cacheBaseResult is set; otherwise it is
   * not stored here.
   */
  @Override
  public void onPostApply(Bitmap result, Bitmap baseResult, boolean cacheBaseResult) {
    // Clearing the task first makes a later cancelEffectsApply a no-op for this finished task.
    mApplyEffectsTask = null;
    mProgressBar.setVisibility(View.INVISIBLE);
    mImageView.setImageBitmap(result);
    ImageManager.getCurrentImage().setResult(mEffectSelections, result);
    mFilmstrip.select(mEffectSelections[mCurrentEffectType]);

    // The old cache is recycled before being replaced, so only one base bitmap is held; e.g. a
    // base apply caches its baseResult, and a later light apply can start from it.
    if (cacheBaseResult) {
      clearBaseResultCache();
      mBaseResultCache = baseResult;
    }
  }

  /**
   * Picks the image source in order: saved state (last image plus restored type), the open-last
   * action, the sample action with its path extra, otherwise the intent data URI or, for
   * ACTION_SEND, the EXTRA_STREAM URI. A null image shows an error toast and finishes; a different
   * image object drops the base cache, which belonged to the old image.
   */
  private void initializeImage(Bundle savedInstanceState, DisplayMetrics metrics) {
    System.gc();
    ImageManager.setMaxPreviewSizes(
        SizeUtility.getMaxPreviewSizes(this));
    ImageManager.setSampleThumbSize(
        SizeUtility.getSampleThumbSize(this, metrics));

    final Intent intent = getIntent();
    final String action = intent.getAction();

    final Image oldImage = ImageManager.getCurrentImage();
    Image newImage = null;
    if (savedInstanceState != null) {
      newImage = ImageManager.openLastImage(this, metrics);
      mCurrentEffectType = savedInstanceState.getInt(CURRENT_EFFECT_TYPE);
      LogUtil.d(String.format("Restore effect type %d", mCurrentEffectType));
    } else if (Utility.ACTION_OPEN_LAST_IMAGE.equals(action)) {
      newImage = ImageManager.openLastImage(this, metrics);
    } else if (Utility.ACTION_OPEN_SAMPLE.equals(action)) {
      newImage = ImageManager.openSampleImage(this, metrics,
          intent.getStringExtra(Utility.EXTRA_SAMPLE_PATH));
    } else {
      Uri imageUri = intent.getData();
      if (Intent.ACTION_SEND.equals(action)) {
        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      }

      newImage = ImageManager.openImageFromUri(
          this, metrics, imageUri);
    }
    if (newImage == null) {
      Utility.showToast(this, getString(R.string.open_error));
      finish();
      return;
    }
    if (newImage != oldImage) {
      clearBaseResultCache();
    }
    mImageView.setImageBitmap(newImage.getResult());
    AnalyticsUtility.sendOpenImageSize(newImage.getImageSize());
  }

  private void initializeViews(DisplayMetrics metrics) {
    mProgressBar = (ProgressBar) findViewById(R.id.effects_progress);
    mNaviBar = (SliderBar) findViewById(R.id.navi_bar);

    // Back button.
    findViewById(R.id.back).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsUtility.sendPhase(R.id.back);
        finish();
      }
    });

    // The three type buttons share this activity's onClick, which switches the effect type.
    findViewById(R.id.effects_base).setOnClickListener(this);
    findViewById(R.id.effects_light).setOnClickListener(this);
    findViewById(R.id.effects_border).setOnClickListener(this);

    // Save button.
    findViewById(R.id.save).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsUtility.sendPhase(R.id.save);
        startSaveActivity();
      }
    });

    mFilmstrip = (FilmStrip) findViewById(R.id.filmstrip);
    mFilmstrip.init();

    // Image.
    mImageView = (ImageView) findViewById(R.id.photo);
    mImageView.setOnTouchListener(new ImageGestureListener());

    // Store button.
    final View storeButton = findViewById(R.id.store);
    storeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The store opens with position -1 here, unlike film strip requests that pass a position,
        // and the new-packs marker is cleared.
        startStoreActivity(-1);
        findViewById(R.id.red_dot).setVisibility(View.INVISIBLE);
        EffectsManager.getInstance().setNoNewPacks();
      }
    });

    findViewById(R.id.shuffle).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsUtility.sendShuffle();
        shuffle();
      }
    });

    findViewById(R.id.crop).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsUtility.sendCrop();
        crop();
      }
    });

    mViewFlipper = (ViewFlipper) findViewById(R.id.background);
    // Loaded once here and swapped onto the flipper by changeEffectType depending on direction.
    mAnimationInLeft = AnimationUtils.loadAnimation(this, R.anim.in_left);
    mAnimationOutLeft = AnimationUtils.loadAnimation(this, R.anim.out_left);
    mAnimationInRight = AnimationUtils.loadAnimation(this, R.anim.in_right);
    mAnimationOutRight = AnimationUtils.loadAnimation(this, R.anim.out_right);
  }

  private void startSaveActivity() {
    final Intent intent = new Intent(this, SaveActivity.class);
    startActivity(intent);
  }

  /**
   * Maps a button id to an effect type; unknown ids return without touching anything. Moving to a
   * higher type uses the left animations, a lower one the right animations, e.g. BASE to BORDER
   * slides left. The film strip is updated even when the type did not change.
   */
  private void changeEffectType(int id) {
    int old = mCurrentEffectType;
    if (id == R.id.effects_base) {
      mCurrentEffectType = Effect.BASE;
    } else if (id == R.id.effects_light) {
      mCurrentEffectType = Effect.LIGHT;
    } else if (id == R.id.effects_border) {
      mCurrentEffectType = Effect.BORDER;
    } else {
      return;
    }
    if (old != mCurrentEffectType) {
      if (old < mCurrentEffectType) {
        mViewFlipper.setOutAnimation(mAnimationOutLeft);
        mViewFlipper.setInAnimation(mAnimationInLeft);
      } else {
        mViewFlipper.setOutAnimation(mAnimationOutRight);
        mViewFlipper.setInAnimation(mAnimationInRight);
      }
      mViewFlipper.setDisplayedChild(mCurrentEffectType);
    }
    updateFilmstrip();
  }

  /**
   * Inverse of changeEffectType's mapping, returning 0 when the type matches none of the three.
   */
  private int getActiveView() {
    if (mCurrentEffectType == Effect.BASE) {
      return R.id.effects_base;
    } else if (mCurrentEffectType == Effect.LIGHT) {
      return R.id.effects_light;
    } else if (mCurrentEffectType == Effect.BORDER) {
      return R.id.effects_border;
    }
    return 0;
  }

  private class ImageGestureListener extends SlideDoubleTapListener {
    public ImageGestureListener() {
      super(EffectsActivity.this);
    }

    @Override
    protected void onSlideLeft() {
      mNaviBar.slideToNext();
    }

    @Override
    protected void onSlideRight() {
      // Moves back only when the active position is more than one past the first button index;
      // e.g. with first index 0, position 2 moves back but position 1 does not.
      if (mNaviBar.getActiveViewPosition() > mNaviBar.getFirstButtonIndex() + 1) {
        mNaviBar.slideToPrevious();
      }
    }
  }

  private void updateFilmstrip() {
    mFilmstrip.changeEffectType(
        mCurrentEffectType, mEffectSelections[mCurrentEffectType]);
  }

  /**
   * Reselecting the current effect returns at once. The running task is cancelled before the new
   * selection is written, because a successful cancel reloads mEffectSelections from the image and
   * would otherwise overwrite it.
   */
  private void applyEffects(int selection) {
    LogUtil.d(String.format("Current postion %d, new Position %d",
        mEffectSelections[mCurrentEffectType], selection));
    // Do nothing when user selects the same effect.
    if (selection == mEffectSelections[mCurrentEffectType]) {
      return;
    }

    cancelEffectsApply();
    mEffectSelections[mCurrentEffectType] = selection;
    // The selection is also written into the array returned by the image's getEffects, which is
    // what gets passed to the task.
    final int[] effectSelections = ImageManager.getCurrentImage().getEffects();
    effectSelections[mCurrentEffectType] = selection;
    Bitmap src = ImageManager.getCurrentImage().getBitmap();

    // If base effect is processed before and cache exists, we can start from
    // the base effect result cache.
    boolean cacheBaseResult;
    // For a non-base type with a cache and no crop change, processing starts from the cached base
    // result and the base slot is set to 0 so the base effect is not applied again; after a crop
    // it starts from the image bitmap without caching; for the base type or with no cache it
    // starts from the image bitmap and caches the new base result.
    if ((mCurrentEffectType != Effect.BASE)
        && (mBaseResultCache != null)) {
      if (mCurrentEffectType > Effect.BASE
          && mBaseResultCache != null && !mIsCropStateChanged) {
        // Use cached base processing result.
        src = mBaseResultCache;
        effectSelections[Effect.BASE] = 0;
        cacheBaseResult = false;
      } else {
        cacheBaseResult = false;
      }
    } else {
      cacheBaseResult = true;
    }

    applyEffects(src, effectSelections, cacheBaseResult);
    mIsCropStateChanged = false;
  }

  /**
   * Builds one Effect per type by looking up index i of the selections in type i's active effects,
   * so the array length decides how many types are applied.
   */
  private void applyEffects(Bitmap src, int[] effectSelections,
      boolean cacheBaseResult) {
    final int length = effectSelections.length;
    final Effect[] effects = new Effect[length];
    final EffectsManager em = EffectsManager.getInstance();
    for (int i = 0; i < length; ++i) {
      effects[i] = em.getActiveEffects(i).getEffect(effectSelections[i]);
    }
    mApplyEffectsTask = new ApplyEffectsTask(effects, true, cacheBaseResult);
    // The listener is set before execute so onPreApply and onPostApply reach this activity.
    mApplyEffectsTask.setApplyEffectsListener(this);
    mApplyEffectsTask.execute(src);
  }

  private void startStoreActivity(int position) {
    final Intent intent = new Intent(this, StoreActivity.class);
    intent.putExtra(Utility.EXTRA_STORE_TYPE, position);
    startActivity(intent);
  }

  /**
   * Cancels any apply, copies the random per-type selections into mEffectSelections and reapplies
   * them all from the original bitmap, caching the new base result.
   */
  private void shuffle() {
    cancelEffectsApply();
    final int[] randomEffects =
        EffectsManager.getInstance().getRandomEffects();
    for (int i = 0; i < mEffectSelections.length; ++i) {
      mEffectSelections[i] = randomEffects[i];
    }
    applyEffects(
        ImageManager.getCurrentImage().getBitmap(),
        randomEffects, true /* cacheBaseResult */);
  }

  /**
   * Updates the image's crop status and reapplies the current selections from its bitmap; the flag
   * set afterwards keeps the next single-type apply off the cached base result.
   */
  private void crop() {
    cancelEffectsApply();

    final Image image = ImageManager.getCurrentImage();
    image.updateCropStatus();

    applyEffects(image.getBitmap(), mEffectSelections, true /* cacheBaseResult */);
    mIsCropStateChanged = true;
  }

  private void clearBaseResultCache() {
    if (mBaseResultCache != null) {
      // Recycling releases the bitmap's pixel memory before the reference is dropped.
      mBaseResultCache.recycle();
      mBaseResultCache = null;
    }
  }

  /**
   * The progress bar is hidden even when no task is running. The listener is detached first so a
   * late result is not delivered here; only if cancel succeeds are selections reverted to those
   * stored on the image, since their result will never arrive.
   */
  private void cancelEffectsApply() {
    mProgressBar.setVisibility(View.INVISIBLE);
    if (mApplyEffectsTask == null) {
      return;
    }
    mApplyEffectsTask.setApplyEffectsListener(null);
    if (mApplyEffectsTask.cancel(true)) {
      for (int i = 0; i < mEffectSelections.length; ++i) {
        mEffectSelections[i] =
            ImageManager.getCurrentImage().getEffect(i);
      }
    }
    mApplyEffectsTask = null;
  }
}
