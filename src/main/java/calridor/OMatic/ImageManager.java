/*
 * Holds the one current Image as static state, plus the preview and thumbnail sizes that Image's
 * loaders read while loading. Each open method builds an Image with one of Image's factory methods
 * and passes it to setCurrentImage. That method keeps the previous image when the new one failed
 * to load, and otherwise swaps it out and registers the new image for active-effects changes.
 */
package calridor.OMatic;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.calridor.Framework.EffectsManager;

public class ImageManager {
	
	private static int[][] sMaxPreviewSizes;
	private static int sSampleThumbSize;
	private static Image sCurrentImage;
	
	public static Image getCurrentImage() {
		return sCurrentImage;
	}
	public static boolean hasLastImage() {
		return sCurrentImage != null;
	}
	
	/**
	 * Returns the image already held without reloading it. Only when none is held does it rebuild
	 * one from the saved preferences, and it returns null if that fails.
	 */
	public static Image openLastImage(Context context, DisplayMetrics metrics) {
		Image image = sCurrentImage;
		if (image == null) {
			image = Image.createLastImage(context, metrics);
			setCurrentImage(image);
		}
		return image;
	}



	public static Image openSampleImage(Context context, DisplayMetrics metrics, String samplePath) {
		Image image = Image.createSampleImage(context, metrics, samplePath);
		setCurrentImage(image);
		return image;
	}
	
	public static Image openImageFromUri(Context context, DisplayMetrics metrics, Uri uri) {
		Image image = Image.createImageFromUri(context, metrics, uri);
		setCurrentImage(image);
		return image;
	}
	

	/**
	 * A null image is ignored, so a failed load leaves the previous image current. Otherwise the
	 * old image is unregistered and recycled before the new one takes its place.
	 */
	private static void setCurrentImage(Image image) {
		if(image == null) {
			return; 
		}
		if(sCurrentImage != null) {
			EffectsManager.getInstance().removeOnActiveEffectsChangedListener(sCurrentImage);
			sCurrentImage.recycle();
		}
		
		sCurrentImage = image;
		EffectsManager.getInstance().addOnActiveEffectsChangedListener(image);
	}
	

	
	public static void setMaxPreviewSizes(int[][] previewSizes) {
		sMaxPreviewSizes = previewSizes;
	}
	
	public static int[][] getMaxPreviewSizes() {
		return sMaxPreviewSizes;
	}
	
	public static void setSampleThumbSize(int toThumbSize) {
		sSampleThumbSize = toThumbSize;
	}
	
	public static int getSampleThumbSize() {
		return sSampleThumbSize;
	}

}
