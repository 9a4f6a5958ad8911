package com.calridor.Effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.calridor.Framework.NetworkManager;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.StorageUtility;

import java.io.File;
import java.io.IOException;

/**
 * An effect read from one file of its pack: a script (Base) or an image (Light, Border). A
 * BUILTIN location's paths are relative and read from the app's assets; any other location's
 * are folders on storage.
 */
public abstract class FileEffect extends Effect {

	public interface Builder {
		FileEffect build(Location location, String fileName);
	}

	/**
	 * The application context the effect files are read through.
	 */
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	private final Location mLocation;
	private final String mFileName;
	private String mName;
	private boolean mStarred = DEFAULT_STARRED;
	private boolean mVisibility = DEFAULT_VISIBILITY;

	public FileEffect(Location location, String fileName) {
		mLocation = location;
		mFileName = fileName;
		mName = fileName;
	}

	@Override
	public String getName() {
		return mName;
	}

	protected void setName(String name) {
		mName = name;
	}

	public String getEffectFilePath() {
		return mLocation.getPath() + mFileName;
	}

	public String getPreviewFilePath() {
		return mLocation.getPreviewPath() + mFileName;
	}

	private boolean isBuiltIn() {
		return mLocation != null && mLocation.getLocation() == Location.BUILTIN;
	}

	protected EffectFileLoader getEffectFileLoader() {
		return new EffectFileLoader(isBuiltIn());
	}

	/**
	 * Downloads the effect file from url + file name into the folder.
	 */
	public void install(Context context, String url, File folder) throws IOException {
		File file = new File(folder, mFileName);
		NetworkManager.downloadToLocal(context, url + mFileName, file);
		// downloadToLocal deletes a file it could not finish.
		if (!file.exists()) {
			throw new IOException("Cannot download " + url + mFileName);
		}
	}

	/**
	 * Fetches the preview file when it is not there yet.
	 * @return true if a preview file was added
	 */
	public boolean downloadPreview(Context context, String url, File folder) throws IOException {
		File file = new File(folder, mFileName);
		if (file.exists()) {
			return false;
		}
		NetworkManager.downloadToLocal(context, url + mFileName, file);
		return file.exists();
	}

	public void uninstall(File folder) {
		new File(folder, mFileName).delete();
	}

	public void deletePreview(File folder) {
		new File(folder, mFileName).delete();
	}

	public boolean exists() {
		return new File(getEffectFilePath()).exists();
	}

	@Override
	public boolean getStarred() {
		return mStarred;
	}

	@Override
	public void setStarred(boolean starred) {
		if (mStarred != starred) {
			mStarred = starred;
			EffectEvents.getInstance().fireEffectStarredChanged(this);
		}
	}

	@Override
	public boolean getVisibility() {
		return mVisibility;
	}

	@Override
	public void setVisibility(boolean visible) {
		if (mVisibility != visible) {
			mVisibility = visible;
			EffectEvents.getInstance().fireVisibilityChanged(this);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The save service runs in its own process and rebuilds the effect from these values.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getType());
		dest.writeInt(mLocation.getLocation());
		dest.writeString(mLocation.getPath());
		dest.writeString(mLocation.getPreviewPath());
		dest.writeString(mFileName);
	}

	public static final Parcelable.Creator<FileEffect> CREATOR = new Parcelable.Creator<FileEffect>() {
		@Override
		public FileEffect createFromParcel(Parcel source) {
			int type = source.readInt();
			Location location = new SimpleLocation(source.readInt(), source.readString(), source.readString());
			return EffectBuilders.getBuilder(type).build(location, source.readString());
		}

		@Override
		public FileEffect[] newArray(int size) {
			return new FileEffect[size];
		}
	};

	/**
	 * Reads effect files from the assets (built-in packs) or from storage.
	 */
	public static class EffectFileLoader {
		private final boolean mFromAssets;

		EffectFileLoader(boolean fromAssets) {
			mFromAssets = fromAssets;
		}

		public String loadScript(String path) throws IOException {
			return mFromAssets
					? StorageUtility.readTextAsset(sContext, path)
					: StorageUtility.readTextFile(new File(path));
		}

		/**
		 * @return the image decoded for a target of the given bitmap's size, or null
		 */
		public Bitmap loadEffectImage(Bitmap target, String path) {
			int width = target.getWidth();
			int height = target.getHeight();
			if (mFromAssets) {
				return ImageUtility.loadSubSampleAssetImageHQ(sContext, path, width, height);
			}
			try {
				return ImageUtility.loadSubSampleImageHQ(sContext, Uri.fromFile(new File(path)), width, height);
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * @return the preview file fitted to the preview's size, or null
		 */
		public Bitmap loadPreviewImage(Bitmap preview, String path) {
			Bitmap image = loadEffectImage(preview, path);
			if (image == null) {
				return null;
			}
			Bitmap fitted = Bitmap.createScaledBitmap(image, preview.getWidth(), preview.getHeight(), true);
			if (fitted != image) {
				image.recycle();
			}
			return fitted;
		}

		/**
		 * @return width and height of the image, {0, 0} when it cannot be read
		 */
		public int[] getEffectImageSize(String path) {
			if (mFromAssets) {
				return ImageUtility.getImageSize(sContext, path);
			}
			try {
				return ImageUtility.getImageSize(sContext, Uri.fromFile(new File(path)));
			} catch (IOException e) {
				return new int[2];
			}
		}
	}
}
