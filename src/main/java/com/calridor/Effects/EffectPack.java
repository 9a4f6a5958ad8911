/*
 * Models a group of file-based effects of one type, either built in or downloaded, with its
 * version, install status and download progress. The constructor builds the effect list through
 * the type's builder, and install, downloadPreview and delete then walk that list, handing each
 * effect the pack's URL and folder. Folder paths come from the type name, pack name and version,
 * and BASE packs keep previews in the same folder as their effects. Static helpers hold one
 * last-visit time per effect type, in shared preferences and in a static array, which isPackNew
 * compares with a pack's updated time.
 */
package com.calridor.Effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calridor.Framework.EffectsManager;
import com.calridor.Framework.NetworkManager;
import com.calridor.R;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.Preferences;
import com.calridor.Utilities.PreferencesUtil;
import com.calridor.Utilities.StorageUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Contains a list of {@link com.calridor.Effects.Effect}.
 */
public final class EffectPack implements Location {

	/**
	 * Splits a pack name on underscores or spaces for getDisplayName.
	 */
	private static final Pattern sNamePattern = Pattern.compile("[\\_\\ ]");

    public static final boolean DEFAULT_VISIBILITY = true;
	private static final String HD_SUFFIX = "_hd";
	private static final String THUMB_FOLDER_NAME = "thumb";
	private static final String VERSION_SUFFIX = "_";
    /**
     * Marks that no download is running; isDownloading treats any count of zero or more as a
     * running download.
     */
    private static final int DOWNLOAD_NOT_STARTED = -1;

    public static final int STATUS_NOT_INSTALLED = 0,
							STATUS_INSTALLED = 1,
							STATUS_HAS_NEW_VERSION = 2;

	/**
	 * Measured in seconds (604800), because isPackNew divides the current time in milliseconds by
	 * 1000 before comparing.
	 */
	private static final long ONE_WEEK_LENGTH = 60 * 60 * 24 * 7;
    
	private static final int NOT_VISITIED = -1;
	/**
	 * One slot per effect type, indexed by the type constant; a slot stays 0 until
	 * loadLastVisitTime fills it.
	 */
	private static final long[] LAST_VISIT_TIME = new long[Effect.TOTAL_TYPES];
	/**
	 * Indexed by the type constant, so the entry order must follow the numeric values of BASE,
	 * LIGHT and BORDER.
	 */
	private static final String[] PREFERENCES = {Preferences.PACKS_VISIT_TIME_BASE,
			Preferences.PACKS_VISIT_TIME_LIGHT, Preferences.PACKS_VISIT_TIME_BORDER};

	private final int mType;
    private final int mVersion;
    private final String mName;
    private final long mCreatedTime;
	private final long mUpdatedTime;
	/**
	 * May hold fewer entries than mEffectNames, because buildEffects drops names the builder
	 * returns null for.
	 */
	private final EffectList<FileEffect> mEffects;
	private final String[] mEffectNames;
	private final int mLocation;
	private boolean mIsHd;
	private String mId;
	private boolean mVisibility;
	/**
	 * Holds one of the STATUS_ constants; only STATUS_INSTALLED makes getPath point at the full
	 * pack folder.
	 */
	private int mStatus;
	/**
	 * Counts effects installed so far, or DOWNLOAD_NOT_STARTED; volatile, so progress reads from
	 * another thread see each increment made in install.
	 */
	private volatile int mNumDownloadedEffects = DOWNLOAD_NOT_STARTED;

    public static long getLastVisitTime(int type) {
    	return LAST_VISIT_TIME[type];
    }
    
    public static void loadLastVisitTime(Context context, int type){
    	loadLastVisitTime(PreferencesUtil.getPreferences(context), type);
    }
    
    /**
     * Loads the three types whose preference keys exist in PREFERENCES; any other type index is
     * never filled.
     */
    public static void initLastVisitTime(Context context){
    	SharedPreferences prefs = PreferencesUtil.getPreferences(context);
    	loadLastVisitTime(prefs, Effect.BASE);
    	loadLastVisitTime(prefs, Effect.LIGHT);
    	loadLastVisitTime(prefs, Effect.BORDER);
    }

    /**
     * A missing key reads as -1, so the first run seeds it with the last manifest update time and
     * stores it with apply, which writes asynchronously. Packs updated before that time are then
     * not new unless they were updated within the last week.
     */
    private static void loadLastVisitTime(SharedPreferences preferences, int type) {
        long time = preferences.getLong(PREFERENCES[type], -1);
        if (time == -1) {
            time = EffectsManager.getInstance().getLastManifestUpdateTime();
            preferences.edit().putLong(PREFERENCES[type], time).apply();
        }

        LAST_VISIT_TIME[type] = time;
    }

    /**
     * Writes synchronously with commit but leaves LAST_VISIT_TIME unchanged, so getLastVisitTime
     * and isPackNew keep the old value until loadLastVisitTime runs for that type.
     */
    public static void saveLastVisitTime(Context context, int type, long time) {
		SharedPreferences.Editor editor = PreferencesUtil.getEditor(context);
        editor.putLong(PREFERENCES[type], time);
        editor.commit();
    }

    public interface OnEffectDownloadedListener {
        void onEffectDownloaded();
    }

	/**
	 * A BUILTIN location starts the pack as installed, and any other location starts it as not
	 * installed. A name ending in "_hd", such as "film_hd", marks the pack as HD.
	 */
	public EffectPack(int type, int version, String name, String id, long createdTime, long updatedTime, String[] effectNames, int location) {
        mVisibility = DEFAULT_VISIBILITY;
        mStatus = STATUS_NOT_INSTALLED;

		mType = type;
		mVersion = version;

        mName = name;
        mIsHd = name.endsWith(HD_SUFFIX);
        mId = id;
        mCreatedTime = createdTime;
		mUpdatedTime = updatedTime;
        mLocation = location;

        if (location == BUILTIN) {
            mStatus = STATUS_INSTALLED;
        }

		mEffectNames = effectNames;
		// Must run after mType is set, since buildEffects picks the builder by mType and passes
		// this pack as each effect's Location.
		mEffects = buildEffects(effectNames);
	}

	public String getName() {
		return mName;
	}

    public int getVersion() {
		return mVersion;
	}
	
	public Effect getPreviewEffect() {
		return mEffects.getPreviewEffect();
	}
	
	private boolean getInstalled(){ 
		return mStatus == STATUS_INSTALLED;		
	}
	
	/**
	 * Capitalises the first letter of each part and joins the parts with spaces, e.g. "warm_tones"
	 * gives "Warm Tones".
	 */
	public String getDisplayName() {
		StringBuilder builder = new StringBuilder();
		String[] parts = sNamePattern.split(mName);
		for(int i = 0; i < parts.length; ++i) {
			if(i > 0) {
				builder.append(" ");
			}
			builder.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
		}
		return builder.toString();
	}

	public String getId() {
		return mId;
	}

    /**
     * For a LIGHT pack named "sun" this gives the download root plus "<type name>/sun/thumb/", and
     * for a BASE pack it gives the root with no "thumb/".
     */
    private static String getPackThumbUrl(int type, String name) {
		String url = getPackUrl(type, name);
		// BASE thumbnails sit at the pack root. Other types keep them in a "thumb/" subfolder.
		if (type == Effect.BASE) {
			return url;
		}

		return url + THUMB_FOLDER_NAME + "/";
	}

	private static String getPackUrl(int type, String name) {
		return NetworkManager.CALRIDOR_EFFECTS_DOWNLOAD_URL + Effect.getTypeName(type) + "/" + name + "/";
	}

	/**
	 * Asks every effect to fetch its preview and returns true if at least one reported success. An
	 * IOException stops the loop and is logged, and the result still keeps any earlier successes.
	 * Built-in packs return false without downloading.
	 */
	public boolean downloadPreview(Context context) {
		if (isBuiltIn()) {
			return false;
		}

		String thumbUrl = getPackThumbUrl(mType, mName);

		boolean anyEffectAdded = false;
		try {
			File previewFolder = getPackPreviewFolder();
			for (FileEffect effect : mEffects) {
				anyEffectAdded |= effect.downloadPreview(context, thumbUrl, previewFolder);
			}
		} catch (IOException e) {
			LogUtil.w("Error downloading " + mName + ". " + e.toString());
		}

		return anyEffectAdded;
	}

	/**
	 * Fetches only the pack's preview effect. The cast and the download sit inside a catch of
	 * Exception, so any failure is logged and returns false.
	 */
	public boolean downloadPackPreview(Context context) {
		if (isBuiltIn()) {
			return false;
		}

		String thumbUrl = getPackThumbUrl(mType, mName);

		boolean success = false;
		try {
			File previewFolder = getPackPreviewFolder();
			success = ((FileEffect) getPreviewEffect()).downloadPreview(context, thumbUrl, previewFolder);
		} catch (Exception e) {
			LogUtil.w("Error downloading " + mName + ". " + e.toString());
		}

		return success;
	}

    public void onStartDownload() {
        mNumDownloadedEffects = 0;
    }

    public boolean isDownloading() {
        return mNumDownloadedEffects > DOWNLOAD_NOT_STARTED;
    }

    /**
     * A failed download leaves the status unchanged, while the counter always goes back to not
     * started.
     */
    public void onEndDownload(boolean success) {
        if (success) {
            mStatus = STATUS_INSTALLED;
        }

        mNumDownloadedEffects = DOWNLOAD_NOT_STARTED;
    }

    /**
     * Integer percent; e.g. 3 of 8 effects gives 300 / 8 = 37.
     */
    public int getDownloadProgress() {
        return mNumDownloadedEffects * 100 / getEffectsNumber();
    }
	
	/**
	 * Resets the counter and fires the listener after each effect, but never sets the status;
	 * onEndDownload must follow to mark the pack installed and stop isDownloading. An IOException
	 * from an effect propagates and leaves the counter at the partial count.
	 */
	public void install(Context context, OnEffectDownloadedListener listener) throws IOException {
        if (isBuiltIn()) {
            LogUtil.w("We should never need to install a built-in pack");

            return;
        }

		String url = getPackUrl(mType, mName);
		File folder = getPackFolder();
 
        mNumDownloadedEffects = 0;
		for (FileEffect effect : mEffects) {
			effect.install(context, url, folder);
			++mNumDownloadedEffects;
            if (listener != null) {
                listener.onEffectDownloaded();
            }
		}
	}
	
	/**
	 * Removes effect files but keeps previews and the pack folder, so the pack can still be listed
	 * and previewed.
	 */
	public void uninstall(Context context) throws IOException {
		delete(context, false);
	}
	
	public void delete(Context context) throws IOException {
		delete(context, true);
	}
	
	/**
	 * The status resets before the built-in check, so a built-in pack also ends up not installed
	 * even though no files are touched.
	 */
	private void delete(Context context, boolean removePreviews) throws IOException {
        mStatus = STATUS_NOT_INSTALLED;

		if (isBuiltIn())
			return;

		File folder = getPackFolder();
		for (FileEffect effect : mEffects) {
			effect.uninstall(folder);
		}

		// Only a full delete removes previews and then the pack folder itself.
		if (removePreviews) {
			File preview = getPackPreviewFolder();
			for (FileEffect effect : mEffects) {
				effect.deletePreview(preview);
			}

			// Only a full delete removes the folder. For BASE the preview folder is the same
			// folder.
			StorageUtility.deleteFolder(folder);
		}
	}

	public String[] getEffectNames() {
		return mEffectNames;
	}
	
	public boolean getVisibility() {
		return mVisibility;
	}
	
	/**
	 * Fires the visibility event only when the value actually changes.
	 */
	public void setVisibility(boolean visibility) {
		if (mVisibility != visibility) {
			mVisibility = visibility;
			EffectEvents.getInstance().fireVisibilityChanged(this);
		}
	}
	
	public int getType() {
		return mType;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setInstalled(){
		mStatus = STATUS_INSTALLED;
	}
	
	public void setHasNewVersion(){
		mStatus = STATUS_HAS_NEW_VERSION;
	}
	
	public long getUpdatedTime() {
		return mUpdatedTime;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * Skips hidden effects and keeps each list in pack order.
	 */
	public void populateActiveEffects(List<Effect> starredEffects, List<Effect> unstarredEffects) {
		for (Effect effect : mEffects) {
			if (!effect.getVisibility()) {
				continue;
			}

			if (effect.getStarred()) {
				starredEffects.add(effect);
			}
			else {
				unstarredEffects.add(effect);
			}
		}
	}

	/**
	 * Unlike populateActiveEffects, this includes hidden effects.
	 */
	public void populateStarredEffects(List<Effect> starredEffects) {
		for (Effect effect : mEffects) {
			if (effect.getStarred()) {
				starredEffects.add(effect);
			}
		}
	}
	
	private EffectList<FileEffect> buildEffects(String[] effectNames) {
        final int length = effectNames.length;
        List<FileEffect> effects = new ArrayList<FileEffect>(length);

        FileEffect.Builder builder = EffectBuilders.getBuilder(mType);
		for (int i = 0; i < length; ++i) {
			final String effectName = effectNames[i];
            FileEffect effect = builder.build(this, effectName);
			if (effect == null) {
				continue;
			}

			effects.add(effect);
		}

        return new EffectList<FileEffect>(effects);
	}
	
	public int getEffectsNumber() {
		return mEffects.size();
	}
	
	public Effects getEffects() {
		return mEffects;
	}
	
	/**
	 * Built-in packs always count as present. External packs need every effect file to exist, and
	 * a pack with no effects returns true.
	 */
	public boolean effectsExist() {
		if (mEffects == null) {
			return false;
		}

		if (isBuiltIn()) {
			return true;
		}
		
		for (FileEffect effect : mEffects) {
			if (!effect.exists()) {
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * Not new only when the timestamp is later than the update and the update is over a week old.
	 * E.g. timestamp 1000, updated 900, eight days ago gives false; updated 1100 gives true.
	 */
	public boolean isPackNew(long timestamp){
		long packUpdatedTime = getUpdatedTime();
		boolean isInstalledAfter = timestamp > packUpdatedTime;
		long secondsSinceUpdate = (System.currentTimeMillis() / 1000L) - getUpdatedTime();
		
		// check if a pack has been updated last week
		boolean isUpdatedWeek = secondsSinceUpdate < ONE_WEEK_LENGTH;
		return !isInstalledAfter || isUpdatedWeek;
	}
	
	public boolean isPackNew(){
		return isPackNew(LAST_VISIT_TIME[mType]);
	}
	
	public boolean isHd() {
		return mIsHd;
	}
	
	public boolean hasNewVersion() {
		return mStatus == STATUS_HAS_NEW_VERSION;
	}
	
	/**
	 * The result starts with a space, and any type other than LIGHT or BORDER gets the effects
	 * label.
	 */
	public String getTypeString(Context context) {
		Resources res = context.getResources();
		
		String typeStr = " ";
		switch(mType) {
		case Effect.LIGHT:
			typeStr += res.getString(R.string.overlays);
			break;
		case Effect.BORDER:
			typeStr += res.getString(R.string.borders);
			break;
		default:
			typeStr += res.getString(R.string.effects);
			break;
		}
		
		return typeStr;
	}

    private boolean isBuiltIn() {
        return mLocation == BUILTIN;
    }

    @Override
    public int getLocation() {
        return mLocation;
    }

    /**
     * Built-in packs return their relative path. Installed packs return the pack folder, and packs
     * in any other status, including STATUS_HAS_NEW_VERSION, return the preview folder.
     */
    @Override
    public String getPath() {
        if (isBuiltIn()) {
            return getRelativePath();
        }

        if (getInstalled()) {
            return getPackFolder() + "/";
        } else {
            return getPackPreviewFolder() + "/";
        }
    }

    @Override
    public String getPreviewPath() {
        if (isBuiltIn()) {
            return getRelativePreviewPath();
        }

        return getPackPreviewFolder() + "/";
    }

    public boolean hasNotSupportedEffects() {
		for(Effect effect : mEffects) {
			if(effect.needUpdateToUse()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The map is keyed by the old id, and the pack takes the mapped value.
	 */
	public void migrate(Map<String, String> effectIdReplacements) {
		mId = effectIdReplacements.get(mId);
	}

	/**
	 * BASE packs go under the base-pack storage root, and all other types go under the general
	 * pack root.
	 */
	private File getPackFolder() {
		if(mType == Effect.BASE) {
			return StorageUtility.getBasePackFolder(getRelativePath());
		}
		else {
			return StorageUtility.getPackFolder(getRelativePath());
		}
	}

	private File getPackPreviewFolder() {
		// BASE previews share the pack folder.
		if(mType == Effect.BASE) {
			return StorageUtility.getBasePackFolder(getRelativePath());
		}
		else {
			return StorageUtility.getPackFolder(getRelativePreviewPath());
		}
	}

	/**
	 * E.g. name "sun", version 3 gives "<type name>/sun_3/", so each version gets its own folder.
	 */
	private String getRelativePath() {
		return Effect.getTypeName(mType) + "/" + mName + VERSION_SUFFIX + mVersion + "/";
	}

	/**
	 * Matches the "thumb/" layout of getPackThumbUrl, so downloaded previews mirror the server
	 * folders.
	 */
	private String getRelativePreviewPath() {
		if(mType == Effect.BASE) {
			return getRelativePath();
		}
		else {
			return getRelativePath() + THUMB_FOLDER_NAME + "/";
		}
	}
}
