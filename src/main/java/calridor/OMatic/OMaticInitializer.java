/*
 * Fills the app-specific hooks of Initializer, which OMaticApplication runs from its onCreate.
 * onInitialize hands the OMaticConfig keys to the analytics and advertising helpers.
 * initializeStorage sets the save folder and the default preference file name. initializeSizes
 * gives the effects thumbnail loader its film-thumbnail dimensions.
 */
package calridor.OMatic;

import android.content.Context;

import com.calridor.Framework.EffectsThumbLoader;
import com.calridor.Framework.Initializer;
import com.calridor.Utilities.AdvertiseHelper;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;

import calridor.Utilities.AnalyticsUtility;
import calridor.Utilities.SizeUtility;

/**
 *  Initialize a lot of things.
 * 
 *
 */
public class OMaticInitializer extends Initializer {
	
	/** The Constant DEFAULT_SAVE_FOLDER_NAME. */
	private static final String DEFAULT_SAVE_FOLDER_NAME = "CalridorOMatic";

	@Override
	protected void onInitialize(Context context) {
		// The base initialization runs first, before the keys are set.
		super.onInitialize(context);
		AnalyticsUtility.setAppKey(OMaticConfig.FLURRY_KEY);
		AdvertiseHelper.changeBannerKey(OMaticConfig.MM_BANNER_APID);
		AdvertiseHelper.changeInterstitialKey(OMaticConfig.MM_INTERSTITIAL_APID);
	}
	
	@Override
	protected void initializeStorage(Context context) {
		StorageUtility.initialize(context, DEFAULT_SAVE_FOLDER_NAME);
		// Sets the default file that PreferencesUtil.getPreferences and getEditor read from and
		// write to.
		PreferencesUtil.setDefaultPreferenceName(Preferences.PREFERENCE_NAME);
	}

	@Override
	protected void initializeSizes(Context context) {
		// Index 0 is passed as the first init argument and index 1 as the second.
		final int[] thumbSize = SizeUtility.getFilmThumbSize(context);
	    EffectsThumbLoader.getInstance().init(thumbSize[0], thumbSize[1]);
	}

}
