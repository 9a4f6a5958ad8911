package com.calridor.Framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.Utility;

/**
 * Holds an untouched copy of the first preview and the current, edited preview. The full image
 * size is kept separately, since previews are downsampled.
 */
public abstract class Image {
    private static final String DEFAULT_NAME = "calridor";

    private Bitmap mOriginalPreview;
    private Bitmap mCurrentPreview;
    private int[] mFullImageSize = new int[2];
    private ImageMetadata mImageMetadata;
    private String mImageName;

    /**
     * Creates a new Image instance.
     * @param originalPreview Preview image. It is recommended to create smaller previews.
     * @param fullImageSize Full size of the image before downsampling is applied.
     * @param imageMetadata The image metadata.
     */
    public Image(Bitmap originalPreview, int[] fullImageSize, ImageMetadata imageMetadata) {
        // The original is a copy, so it stays intact when the current preview is replaced or
        // recycled. The caller's bitmap itself becomes the current preview and is later recycled
        // by this instance.
        mOriginalPreview = originalPreview.copy(originalPreview.getConfig(), false);
        mCurrentPreview = originalPreview;
        // The array is stored as given, not copied.
        mFullImageSize = fullImageSize;
        mImageMetadata = imageMetadata;
    }

    /**
     * Gets the original preview of the image.
     */
    public Bitmap getOriginal() { return mOriginalPreview; }

    /**
     * Gets the current preview of the image.
     */
    public Bitmap getCurrent() { return mCurrentPreview; }

    /**
     * Gets the image size before downsampling is applied. This can differ from the actual image
     * preview size.
     * @return  The size
     */
    public int[] getImageSize() { return mFullImageSize; }

    /**
     * Gets the number of pixels in the full image.
     * @return Number of pixels.
     */
    public int getNumPixels() { return mFullImageSize[0] * mFullImageSize[1]; }

    public ImageMetadata getMetadata() { return mImageMetadata; }

    /**
     * Sets the current image preview.
     * @param image The new image.
     */
    public void setCurrent(Bitmap image) {
        if (mCurrentPreview == image)
            return;

        if (mOriginalPreview == image) {
            throw new IllegalArgumentException(
                    "Should not set the original image as the current image.");
        }

        if (mCurrentPreview != null) {
            mCurrentPreview.recycle();
        }

        mCurrentPreview = image;
        EffectsThumbLoader.getInstance().setSourceImage(mCurrentPreview);
    }

    /**
     *  Recycles the current and original image.
     */
    public void recycle() {
        if (mCurrentPreview != null) {
            mCurrentPreview.recycle();
            mCurrentPreview = null;
        }

        if (mOriginalPreview != null) {
            mOriginalPreview.recycle();
            mOriginalPreview = null;
        }
    }

    /**
     * Gets a filename safe image name. Returns the default name if the image name is not available.
     * @param context An Android Context instance. 
     * @return A custom image name.
     */
    public synchronized String getImageName(Context context) {
        // The name is computed once and cached. Synchronization keeps concurrent callers from
        // computing it twice.
        if (mImageName == null) {
            String name = getImageNameInternal(context);
            if (name == null || name.length() == 0) {
                name = DEFAULT_NAME;
            }
            mImageName = name;
        }

        return mImageName;
    }

    public void toIntent(Intent intent) {
        // Only the metadata is put into the intent.
        intent.putExtra(Utility.EXTRA_IMAGE_METADATA, mImageMetadata);
    }

    /**
     * Gets a filename safe image name by Image implementations. 
     * @param context An Android Context instance. 
     * @return A custom image name.
     */
    protected abstract String getImageNameInternal(Context context);

    /**
     * Saves the given Image to the given Bundle.
     * 
     * @param outState Bundle in which to place the saved state.
     */
    public abstract void save(Bundle outState);
}
