/*
 * Runs the entrance screen. Its buttons open the gallery, the camera or the settings screen, and
 * three sample thumbnails each start EffectsActivity with a sample path. On every resume it shows
 * a last-image thumbnail when ImageManager holds an image or the preferences record one that can
 * still be reached. Images picked in the gallery or taken with the camera come back through
 * onActivityResult and are handed to OpenImageUtility with EffectsActivity as the target.
 */
package calridor.OMatic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calridor.Utilities.DeviceUtility;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.OpenImageUtility;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.Utilities.Utility;

import calridor.Utilities.AnalyticsUtility;
import calridor.Utilities.SizeUtility;

/**
 * The entrance of the application.
 * 
 */ 

public class OMatic extends EntranceActivity implements View.OnClickListener {

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		View view = findViewById(R.id.browse);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openImageFromGallery();
			}
		});

		view = findViewById(R.id.camera);
		// Without a camera, the camera button is hidden and the browse button gets a BELOW rule
		// against it.
		if (DeviceUtility.hasCamera(this)) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openImageFromCamera();
				}
			});
		} else {
			view.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.browse).getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.camera);
		}

		view = findViewById(R.id.link);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		view = findViewById(R.id.about);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OMatic.this, SettingPreferences.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_up, R.anim.hold);
			}
		});

		// Fills the sample thumbnails and registers this activity as their click listener.
		initializeSamples();

		// Camera mode opens the camera only on a fresh start, so an activity recreated from saved
		// state does not launch it again.
		final boolean isFreshStart = savedInstanceState == null;
		if (isFreshStart && PreferencesUtil.getPreferences(this).getBoolean(Preferences.CAMERA_MODE, false)) {
			openImageFromCamera();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		OpenImageUtility.handleResult(requestCode, resultCode, data, OMatic.this, EffectsActivity.class);
	}

	/**
	 * Only the three sample views use this listener, so each click maps to index 0, 1 or 2 of
	 * SAMPLE_PATHS. For example, main_sample2 opens SAMPLE_PATHS[1].
	 */
	@Override
	public void onClick(View v) {
		String samplePath = null;
		if (v.getId() == R.id.main_sample1) {
			samplePath = StorageUtility.SAMPLE_PATHS[0];
		} else if (v.getId() == R.id.main_sample2) {
			samplePath = StorageUtility.SAMPLE_PATHS[1];
		} else if (v.getId() == R.id.main_sample3) {
			samplePath = StorageUtility.SAMPLE_PATHS[2];
		}

		AnalyticsUtility.sendOpenSource(AnalyticsUtility.ANALYTICS_STRING_OPEN_SOURCE_EXAMPLE);
		
		startActivity(createEffectsIntent(samplePath));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The last-image thumbnail is checked on every resume rather than once in onCreate, so
		// changes made while the activity was stopped show up.
		initializeLastImage();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The intent carries ACTION_OPEN_SAMPLE and the sample path, which EffectsActivity receives.
	 */
	private Intent createEffectsIntent(String samplePath) {
		final Intent intent = new Intent(this, EffectsActivity.class);
		intent.setAction(Utility.ACTION_OPEN_SAMPLE);
		intent.putExtra(Utility.EXTRA_SAMPLE_PATH, samplePath);
		return intent;
	}

	/**
	 * The view order matches the SAMPLE_PATHS indexes. A view whose thumbnail fails to load keeps
	 * its default image but is still clickable.
	 */
	private void initializeSamples() {
		ImageView[] imageViews = new ImageView[3];
		imageViews[0] = (ImageView) findViewById(R.id.main_sample1);
		imageViews[1] = (ImageView) findViewById(R.id.main_sample2);
		imageViews[2] = (ImageView) findViewById(R.id.main_sample3);

		for (int i = 0, len = imageViews.length; i < len; i++) {
			final Bitmap bitmap = loadSampleThumb(StorageUtility.SAMPLE_PATHS[i]);
			if (bitmap != null) {
				imageViews[i].setImageBitmap(bitmap);
			}
			imageViews[i].setOnClickListener(this);
		}
	}

	private void initializeLastImage() {
		ImageView imageView = (ImageView) findViewById(R.id.last_image);
		ImageView textImageView = (ImageView) findViewById(R.id.text_last_image);

		// The in-memory image is checked first, and the preferences check runs only if none is
		// held. Either way, the saved thumbnail file must also load, or the views are hidden.
		if (ImageManager.hasLastImage() || hasLastImage()) {
			Bitmap bitmap = loadLastImageThumb();
			if (bitmap != null) {
				imageView.setVisibility(View.VISIBLE);
				textImageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				imageView.setOnClickListener(new View.OnClickListener() {
					// Navigate to last image
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OMatic.this, EffectsActivity.class);
						intent.setAction(Utility.ACTION_OPEN_LAST_IMAGE);
						startActivity(intent);
					}
				});
				// Returning here skips the hiding steps below.
				return;
			}
		}

		// INVISIBLE rather than GONE keeps the views' space in the layout.
		imageView.setVisibility(View.INVISIBLE);
		textImageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * A sample entry counts only if its path was stored. A URI entry counts only if its string is
	 * stored and the image still exists. The default type of -1, or any other type, gives false.
	 */
	private boolean hasLastImage() {
		boolean hasLastImage = false;
		SharedPreferences preferences = PreferencesUtil.getPreferences(this);
		final int lastType = preferences.getInt(Preferences.LAST_IMAGE_TYPE, -1);
		if (lastType == Preferences.LAST_IMAGE_TYPE_SAMPLE) {
			if (preferences.getString(Preferences.LAST_IMAGE_SAMPLE_PATH, null) != null) {
				hasLastImage = true;
			}
		} else if (lastType == Preferences.LAST_IMAGE_TYPE_URI) {
			String lastUriString = preferences.getString(Preferences.LAST_IMAGE_URI_STRING, null);
			if (lastUriString != null && ImageUtility.imageExists(this, Uri.parse(lastUriString))) {
				hasLastImage = true;
			}
		}
		return hasLastImage;
	}

	/**
	 * Loads the full asset, scales it to the sample thumbnail size for this display, and recycles
	 * the full bitmap so that only the thumbnail stays in memory.
	 */
	private Bitmap loadSampleThumb(String samplePath) {
		Bitmap bitmap = ImageUtility.loadAssetImage(samplePath, getAssets());
		Bitmap thumb = ImageUtility.createScaledBitmap(bitmap, SizeUtility.getSampleThumbSize(this, SizeUtility.getDisplayMetrics(this)));
		bitmap.recycle();
		return thumb;
	}

	/**
	 * Reads the private thumbnail file that Image writes under LAST_IMAGE_THUMB_NAME whenever it
	 * loads a sample or URI image.
	 */
	private Bitmap loadLastImageThumb() {
		return ImageUtility.loadPrivateImage(this, Preferences.LAST_IMAGE_THUMB_NAME);
	}

	/**
	 * Open gallery for picking a photo
	 */
	private void openImageFromGallery() {
		// The analytics event is sent before the picker opens, whether or not an image is chosen.
		AnalyticsUtility.sendOpenSource(AnalyticsUtility.ANALYTICS_STRING_OPEN_SOURCE_GALLERY);
		OpenImageUtility.openImageByBrowsing(this);
	}

	/**
	 * Open camera for taking a photo
	 */
	private void openImageFromCamera() {
		AnalyticsUtility.sendOpenSource(AnalyticsUtility.ANALYTICS_STRING_OPEN_SOURCE_CAMERA);
		OpenImageUtility.openImageFromCamera(this);
	}
}
