package com.calridor.Framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.ImageUtility;

import java.io.IOException;

/**
 * Manages the image currently being edited.
 */
public class ImageManager {

    /**
     * Computed on first use and kept for the process. Both orientations are stored, so the
     * rotation at that moment does not matter later.
     */
    private static int[][] sMaxPreviewSizes;
    private static Image sCurrentImage;

    /**
     * Gets the maximum preview sizes.
     * 
     * @param context An application context.
     * @return A int[3][2] array with landscape, portrait and square dimensions.
     */
    private static int[][] getMaxPreviewSizes(Context context) {
        if (sMaxPreviewSizes != null) {
            return sMaxPreviewSizes;
        }

        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int longEdge = display.getWidth(), shortEdge = display.getHeight();

        // This is also taken when width equals height, where the swap changes nothing.
        if (!(longEdge > shortEdge)) {
            // This device returns height as the long edge (portrait mode)
            longEdge = display.getHeight();
            shortEdge = display.getWidth();
        }

        sMaxPreviewSizes = new int[][] { new int[2], new int[2], new int[2] };

        sMaxPreviewSizes[0][0] = longEdge;
        sMaxPreviewSizes[0][1] = shortEdge;
        sMaxPreviewSizes[1][0] = shortEdge;
        sMaxPreviewSizes[1][1] = longEdge;

        // For square preview size, use the smaller edge
        int squareDim = (shortEdge > longEdge ? longEdge : shortEdge);
        squareDim = (shortEdge > squareDim ? shortEdge : squareDim);

        sMaxPreviewSizes[2][0] = squareDim;
        sMaxPreviewSizes[2][1] = squareDim;
        return sMaxPreviewSizes;
    }

    /**
     * Opens a new Image instance by loading the image using the given Uri. The image is set as the
     * current image.
     * 
     * @param context An Android Context instance.
     * @param imageUri Uri of the image to load.
     * @return New Image instance.
     */
    public static Image openImageFromUri(Context context, Uri imageUri) {
        // Get information about image from EXIF data
        ImageMetadata metadata = new ImageMetadata(context, imageUri);

        int[] imageSize = new int[2];
        Bitmap preview;

        try {
            preview = ImageUtility.loadImageHQ(context, imageUri, imageSize,
                    metadata.getRotationAngle(), getMaxPreviewSizes(context));
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }

        // Prepare thumbnails
        EffectsThumbLoader.getInstance().setSourceImage(preview);

        UriImage newImage = new UriImage(preview, imageSize, metadata, imageUri);

        // The previous image's bitmaps are recycled here, so references to them become unusable.
        setCurrentImage(newImage);

        return newImage;
    }

    /**
     * Opens a new Image instance by loading the image from the assets directory. The image is set as
     * the current image.
     * 
     * @param context An Android Context instance.
     * @param drawable Filename of image to load.
     * @return New Image instance.
     */
    public static Image openSampleImage(Context context, String drawable) {
        int[] imageSize = new int[2];
        Bitmap preview = ImageUtility.loadAssetImageHQ(context, drawable, imageSize,
                getMaxPreviewSizes(context));

        // Prepare thumbnails
        EffectsThumbLoader.getInstance().setSourceImage(preview);

        SampleImage newImage = new SampleImage(preview, imageSize, drawable);
        setCurrentImage(newImage);

        return newImage;
    }

    /**
     * Get the current image being edited.
     * 
     * @return The current Image instance. Returns null if no image has been opened.
     */
    public static Image getCurrentImage() { return sCurrentImage; }

    /**
     * Set the current image being edited.
     * 
     * @param image The Image to set.
     */
    public static void setCurrentImage(Image image) {
        if (sCurrentImage != null) {
            sCurrentImage.recycle();
        }
        sCurrentImage = image;
    }
}
