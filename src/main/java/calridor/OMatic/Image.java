package calridor.OMatic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.calridor.Effects.Effect;
import com.calridor.Framework.EffectsManager;
import com.calridor.Framework.EffectsThumbLoader;
import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.Utility;
import com.calridor.operations.EffectOperation;
import com.calridor.operations.Operation;

import java.io.IOException;

/**
 * The Class Image.
 */
public class Image implements EffectsManager.OnActiveEffectsChangedListener {
	
	private static final String DEFAULT_NAME = "calridor";

	/** Last image type: sample asset. */
	private static final int IMAGE_TYPE_SAMPLE = 0;

	/** Last image type: content uri. */
	private static final int IMAGE_TYPE_URI = 1;

	/** The m uri. */
	private Uri mUri;

	/** The m image metadata. */
	private ImageMetadata mImageMetadata;

	/** The m original. */
	private Bitmap mOriginal;

	/** The m result. */
	private Bitmap mResult;

	/** The m cropped. */
	private Bitmap mCropped;

	/** The m sample path. */
	private String mSamplePath;

	/** The m image size. */
	private int[] mImageSize = new int[2];
	
	private int[] mCroppedImageSize = new int[2];

	/** The m effects. */
	private int[] mEffects = new int[3];

	/** The m temp effects. */
	private Effect[] mTempEffects = new Effect[3];

	/** The m do save result. */
	private boolean mResultChanged;

	/** The m is dirty. */
	private boolean mDirty;

	/** The m save task. */
	private SaveLastImageTask mSaveTask;
	
	/** The m is cropped. */
	private boolean mIsCropped = false;

	/**
	 * Create a sample image.
	 *
	 * @param context the context
	 * @param metrics the metrics
	 * @param samplePath the sample path
	 * @return the image
	 */
	public static Image createSampleImage(Context context, DisplayMetrics metrics, String samplePath) {
		// Returns null when the sample cannot be loaded, after recycling any bitmaps already
		// created.
		Image image = new Image();
		try {
			image.loadSampleImage(context, metrics, samplePath);
			return image;
		} catch (IllegalArgumentException e) {
			image.recycle();
			return null;
		}
	}

	/**
	 * Returns null when the uri cannot be read or decoded, after recycling any bitmaps already
	 * created.
	 */
	public static Image createImageFromUri(Context context, DisplayMetrics metrics, Uri uri) {
		Image image = new Image();
		try {
			image.loadImageFromUri(context, metrics, uri);
			return image;
		} catch (IllegalArgumentException e) {
			image.recycle();
			return null;
		}
	}

	/**
	 * Returns null when the stored last image cannot be loaded, after recycling any bitmaps
	 * already created.
	 */
	public static Image createLastImage(Context context, DisplayMetrics metrics) {
		Image image = new Image();

		try {
			image.loadLastImage(context, metrics);
			return image;
		} catch (IllegalArgumentException e) {
			image.recycle();
			return null;
		}
	}

	public Bitmap getOriginal() {
		return mOriginal;
	}

	public Bitmap getResult() {
		return mResult;
	}

	public ImageMetadata getMetadata() {
		return mImageMetadata;
	}

	/**
	 * Gets the bitmap, cropped bitmap if is cropped, otherwise original
	 * bitmap.
	 *
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		// Which bitmap is returned flips with each updateCropStatus call.
		return mIsCropped ? mCropped : mOriginal;
	}

	/**
	 * Gets the result copy.
	 *
	 * @param mutable whether the copy is mutable
	 * @return the result copy
	 */
	public Bitmap getResultCopy(boolean mutable) {
		if (mResult == null) {
			return null;
		}

		return mResult.copy(mResult.getConfig(), mutable);
	}

	/**
	 * The effects array must have at most three entries, one per group: base, light and border.
	 * This method takes over the result bitmap and recycles the previous one. It also flags the
	 * result for the next save.
	 */
	public void setResult(int[] effects, Bitmap result) {

		for (int i = 0; i < effects.length; i++) {
			mEffects[i] = effects[i];
		}

		if (mResult != null) {
			mResult.recycle();
		}
		mResult = result;
		mDirty = false;
		mResultChanged = true;
	}
	
	public void updateCropStatus() {
		// This toggles the state rather than setting it, so each call reverses the previous one.
		mIsCropped = !mIsCropped;
	}

	public boolean getIsCropped() {
		return mIsCropped;
	}

	/**
	 * Save.
	 *
	 * @param context the context
	 */
	public void save(Context context) {
		// The save task keeps the context until it finishes, so the application context is used
		// instead of the caller's.
		Context appContext = context.getApplicationContext();
		if (appContext != null) {
			context = appContext;
		}

		saveEffects(context);
		savePreviewResult(context);
	}

	/**
	 * Save effects.
	 *
	 * @param context the context
	 */
	private void saveEffects(Context context) {
		SharedPreferences.Editor editor = PreferencesUtil.getEditor(context);
		editor.putInt(Preferences.EFFECT_BASE, mEffects[0]);
		editor.putInt(Preferences.EFFECT_LIGHT, mEffects[1]);
		editor.putInt(Preferences.EFFECT_BORDER, mEffects[2]);
		editor.commit();
	}

	/**
	 * Save preview result.
	 *
	 * @param context the context
	 */
	private void savePreviewResult(Context context) {
		if (mResult != null && mResultChanged) {
			// While an earlier save is still running, no new task starts and mResultChanged stays
			// true. The running task then sees the flag and deletes its file as outdated.
			if (mSaveTask == null || mSaveTask.getStatus() == AsyncTask.Status.FINISHED) {
				// The task recycles its bitmap after writing, so it gets its own copy and mResult
				// stays usable.
				mSaveTask = new SaveLastImageTask(getResultCopy(false));
				mSaveTask.execute(context);
				
				mResultChanged = false;
			}
			
			// The cropped flag is written even when no new save task was started.
			SharedPreferences.Editor editor = PreferencesUtil.getEditor(context);
			editor.putBoolean(Preferences.IS_LAST_RESULT_CROPPED, mIsCropped);
			editor.commit();
		}

	}

	/**
	 * Gets the image size.
	 *
	 * @return the image size
	 */
	public int[] getImageSize() {
		return mImageSize;
	}
	
	/**
	 * get number of pixels
	 * 
	 * @return the number of pixels
	 */
	public int getNumPixels() {
		// Uses the loaded preview size, e.g. 1024 x 768 gives 786432.
		return mImageSize[0] * mImageSize[1];
	}

	/**
	 * Gets the operations.
	 *
	 * @return the operations
	 */
	public Operation[] getOperations() {
		final Operation[] ops = new Operation[mEffects.length];
		for (int i = 0, len = mEffects.length; i < len; i++) {
			// Group i picks from active effect list i, so mEffects[i] must be a valid index into
			// that list.
			ops[i] = new EffectOperation(EffectsManager.getInstance().getActiveEffects(i).getEffect(mEffects[i]));
		}
		return ops;
	}

	/**
	 * Gets the effect names.
	 *
	 * @return the effect names
	 */
	public String[] getEffectNames() {
		final String[] names = new String[mEffects.length];
		for (int i = 0, len = mEffects.length; i < len; i++) {
			names[i] = EffectsManager.getInstance().getActiveEffects(i).getEffect(mEffects[i]).getName();
		}
		return names;
	}

	/**
	 * Gets the effects name.
	 *
	 * @return the effects name
	 */
	public String getEffectsName() {
		// Skips null and none effects and joins the rest with "_", e.g. "a" and "b" give "a_b".
		// Returns null when every group is none.
		StringBuilder name = new StringBuilder();
		boolean first = true;
		Effect effect;
		for (int i = 0, len = mEffects.length; i < len; i++) {
			effect = EffectsManager.getInstance().getActiveEffects(i).getEffect(mEffects[i]);
			if (effect == null || EffectsManager.isNoneEffect(effect)) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				name.append("_");
			}
			name.append(effect.getName());
		}

		if (name.length() == 0) {
			return null;
		}

		return name.toString();
	}

	/**
	 * Gets the image name.
	 *
	 * @param context the context
	 * @return the image name
	 */
	public String getImageName(Context context) {
		// The name is worked out once and cached. An empty or missing name falls back to
		// DEFAULT_NAME.
		if (mImageName == null) {
			String imageName = null;
			if (isSample()) {
				imageName = Utility.getFileName(mSamplePath);
			} else {
				imageName = Utility.getImageName(context, mUri);
			}

			if (imageName == null || imageName.equalsIgnoreCase("")) {
				imageName = DEFAULT_NAME;
			}
			mImageName = imageName;
		}

		return mImageName;
	}

	private String mImageName;

	/**
	 * To intent.
	 *
	 * @param intent the intent
	 */
	public void toIntent(Intent intent) {
		// Samples are reopened by action and asset path, other images by their uri as intent data.
		if (isSample()) {
			intent.setAction(Utility.ACTION_OPEN_SAMPLE);
			intent.putExtra(Utility.EXTRA_SAMPLE_PATH, mSamplePath);
		} else {
			intent.setData(mUri);
		}
		intent.putExtra(Utility.EXTRA_IS_IMAGE_CROPPED, mIsCropped);
	}

	/**
	 * Checks if is sample.
	 *
	 * @return true, if is sample
	 */
	private boolean isSample() {
		return mSamplePath != null;
	}

	/**
	 * Checks if is dirty.
	 *
	 * @return true, if is dirty
	 */
	public boolean isDirty() {
		return mDirty;
	}

	/**
	 * Gets the effect.
	 *
	 * @param group the group
	 * @return the effect
	 */
	public int getEffect(int group) {
		return mEffects[group];
	}

	/**
	 * Gets the effects.
	 *
	 * @return the effects
	 */
	public int[] getEffects() {
		// Returns a copy, so callers cannot change the stored indices.
		return mEffects.clone();
	}

	/**
	 * Release.
	 */
	public void recycle() {
		if (mResult != null) {
			mResult.recycle();
			mResult = null;
		}

		if (mOriginal != null) {
			mOriginal.recycle();
			mOriginal = null;
		}

		if (mCropped != null) {
			mCropped.recycle();
			mCropped = null;
		}

		// Stops a recycled image from reacting to later effect list changes.
		EffectsManager.getInstance().removeOnActiveEffectsChangedListener(this);
	}

	/**
	 * Load sample image.
	 *
	 * @param context the context
	 * @param metrics the metrics
	 * @param samplePath the sample path
	 */
	private void loadSampleImage(Context context, DisplayMetrics metrics, String samplePath) {
		mSamplePath = samplePath;
		//get preview size with sample image
		final Bitmap bitmap = ImageUtility.loadAssetImageHQ(context, samplePath, mImageSize, ImageManager.getMaxPreviewSizes());
		processBitmap(context, bitmap);
		saveLastImagePreferences(context, mOriginal, IMAGE_TYPE_SAMPLE, samplePath, metrics);
	}

	private void loadImageFromUri(Context context, DisplayMetrics metrics, Uri uri) {
		Bitmap bitmap;
		try {
			mUri = uri;
			mImageMetadata = new ImageMetadata(context, mUri);
			bitmap = ImageUtility.loadImageHQ(context, mUri, mImageSize, mImageMetadata.getRotationAngle(), ImageManager.getMaxPreviewSizes());
		} catch (IOException e) {
			e.printStackTrace();
			// This turns the read failure into the exception the create methods catch.
			throw new IllegalArgumentException();
		}

		processBitmap(context, bitmap);
		saveLastImagePreferences(context, mOriginal, IMAGE_TYPE_URI, mUri.toString(), metrics);

	}

	/**
	 * Load last image.
	 *
	 * @param context the context
	 * @param metrics the metrics
	 */
	private void loadLastImage(Context context, DisplayMetrics metrics) {
		SharedPreferences preferences = PreferencesUtil.getPreferences(context);
		int lastType = preferences.getInt(Preferences.LAST_IMAGE_TYPE, -1);
		if (lastType == IMAGE_TYPE_SAMPLE) {
			loadSampleImage(context, metrics, preferences.getString(Preferences.LAST_IMAGE_SAMPLE_PATH, null));
		} else if (lastType == IMAGE_TYPE_URI) {
			loadImageFromUri(context, metrics, Uri.parse(preferences.getString(Preferences.LAST_IMAGE_URI_STRING, null)));
		} else {
			// No last image is stored: the create method returns null.
			throw new IllegalArgumentException();
		}

		// load the result image from saved file.
		Bitmap result = ImageUtility.loadPrivateImage(context, Preferences.LAST_IMAGE_NAME);
		// A saved result replaces the copy made in processBitmap. Without one, the image is marked
		// dirty.
		if (result != null) {
			mResult.recycle();
			mResult = result;
		} else {
			mDirty = true;
		}

		mEffects[0] = preferences.getInt(Preferences.EFFECT_BASE, 0);
		mEffects[1] = preferences.getInt(Preferences.EFFECT_LIGHT, 0);
		mEffects[2] = preferences.getInt(Preferences.EFFECT_BORDER, 0);

		// A stored index at or past the current list size is reset to 0. For example, 7 with five
		// active effects becomes 0.
		for (int i = 0; i < 3; i++) {
			if (mEffects[i] >= EffectsManager.getInstance().getActiveEffects(i).size()) {
				mEffects[i] = 0;
			}
		}

		mIsCropped = preferences.getBoolean(Preferences.IS_LAST_RESULT_CROPPED, false);

	}

	/**
	 * Process bitmap.
	 *
	 * @param context the context
	 * @param bitmap the bitmap
	 */
	private void processBitmap(Context context, Bitmap bitmap) {
		// A failed decode surfaces as the exception the create methods catch.
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		EffectsThumbLoader.getInstance().setSourceImage(bitmap);

		mOriginal = bitmap;
		// The result starts as an immutable copy of the original.
		mResult = mOriginal.copy(mOriginal.getConfig(), false);
		mCropped = ImageUtility.createCroppedBitmap(mOriginal);
		
		// The crop is a square of the shorter side, e.g. 800 x 600 gives 600 x 600.
		final int croppedDim = mImageSize[0] > mImageSize[1] ? mImageSize[1] : mImageSize[0];
		mCroppedImageSize[0] = mCroppedImageSize[1] = croppedDim;
	}

	private static void saveLastImagePreferences(Context context, Bitmap original, int type, String path, DisplayMetrics metrics) {
		SharedPreferences.Editor editor = PreferencesUtil.getEditor(context);
		switch (type) {
		case IMAGE_TYPE_SAMPLE:
			editor.putString(Preferences.LAST_IMAGE_SAMPLE_PATH, path);
			break;
		case IMAGE_TYPE_URI:
			editor.putString(Preferences.LAST_IMAGE_URI_STRING, path);
			break;
		default:
			return;
		}

		editor.putInt(Preferences.LAST_IMAGE_TYPE, type);

		// The thumb file is written before the preferences that point at this image are committed.
		saveLastImageThumb(context, original, metrics);

		editor.commit();
	}

	/**
	 * Save last image thumb.
	 *
	 * @param context the context
	 * @param original the original
	 * @param metrics the metrics
	 */
	private static void saveLastImageThumb(Context context, Bitmap original, DisplayMetrics metrics) {
		Bitmap thumb = ImageUtility.createScaledBitmap(original, ImageManager.getSampleThumbSize());
		if (thumb != null) {
			ImageUtility.savePrivateImage(context, thumb, Preferences.LAST_IMAGE_THUMB_NAME);
			thumb.recycle();
		}
	}

	/**
	 * The Class SaveLastImageTask.
	 */
	private class SaveLastImageTask extends AsyncTask<Context, Void, Context> {

		/** The m image. */
		private Bitmap mImage;

		/**
		 * The task owns this bitmap and recycles it once it is written.
		 */
		public SaveLastImageTask(Bitmap image) {
			mImage = image;
		}

		@Override
		protected Context doInBackground(Context... params) {
			final Context context = params[0];

			ImageUtility.savePrivateImage(context, mImage, Preferences.LAST_IMAGE_NAME);
			mImage.recycle();

			LogUtil.d("Last image saved");
			return context;
		}

		@Override
		protected void onPostExecute(Context context) {
			// If the result changed again while saving, the file just written is stale and is
			// deleted.
			if (mResultChanged) {
				LogUtil.d("Delete outdated file");
				context.deleteFile(Preferences.LAST_IMAGE_NAME);
			}

		}
	}

	@Override
	public void onActiveEffectsChangedBefore(Context context) {
		// Remember the effect objects, so they can be found again by position after the lists
		// change.
		for (int i = 0, len = mEffects.length; i < len; i++) {
			// remember the current effects before the change.
			mTempEffects[i] = EffectsManager.getInstance().getActiveEffects(i).getEffect(mEffects[i]);
		}
	}

	@Override
	public void onActiveEffectsChangedAfter(Context context) {
		boolean changed = false;
		int effectIndex;
		for (int i = 0, len = mTempEffects.length; i < len; i++) {
			// make sure that current effect is still active.
			effectIndex = EffectsManager.getInstance().getActiveEffects(i).indexOf(mTempEffects[i]);
			// A removed effect falls back to index 0 and marks the image dirty. A moved one only
			// gets its index updated.
			if (effectIndex == -1) {
				// removed, fall back to the first effect
				mEffects[i] = 0;
				mDirty = true;
				changed = true;
			} else if (effectIndex != mEffects[i]) {
				mEffects[i] = effectIndex;
				changed = true;
			}

			mTempEffects[i] = null;
		}

		// Preferences are written only when at least one index changed.
		if (changed) {
			saveEffects(context);
		}
	}
}
