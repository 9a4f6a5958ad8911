package com.calridor.Effects;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.calridor.Processing.BlendMode;
import com.calridor.Processing.Transform;
import com.calridor.Processing.Util;
import com.calridor.Utilities.ImageUtility;
import com.calridor.output.SaveSizeCalulator;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A {@link com.calridor.Effects.Effect} that blends an image over the source.
 * <p/>
 * If the name has a second part, it is used as the blend mode to use.
 * Otherwise, {@link BlendMode#NORMAL} is used.
 */

public abstract class OverlayEffect extends FileEffect {
	
	/**
	 * Splits on underscore or dot. For example, "rays_screen" gives the name "rays" and the mode
	 * from "screen".
	 */
	protected static final Pattern sPattern = Pattern.compile("[\\_\\.]");	
	
	protected final BlendMode mMode;
	
	// amount of the blended effect with the image. 255 is default opacity.
	protected int mAmount = 255;
	
	// Flag to indicate if we should swap the overlay dimensions
	protected boolean mIsOverlaySizeChanged = false;
	
	protected List<Transform> mTransforms;
	
	/**
	 * Constructor for an {@link com.calridor.Effects.OverlayEffect}. Call from a sub class only.
	 */
    public OverlayEffect(final Location location, final String name) {
        super(location, name);

		final String[] parts = sPattern.split(name);

		mMode = parts.length > 1 ? Parser.getBlendMode(parts[1]) : BlendMode.NORMAL;

		// Only the first part is kept as the effect name.
		setName(parts[0]);
	}

	@Override
	public Bitmap apply(Bitmap src) {
		return apply(src, null);
	}
	
	@Override
	public Bitmap apply(Bitmap src, final AsyncTask<?, ?, ?> task) {
        // A cancelled task returns the source unchanged.
        if(task != null && task.isCancelled()) {
            return src;
        }
		
		Bitmap overlayImage = getEffectFileLoader().loadEffectImage(src, getEffectFilePath());
		// A missing overlay file leaves the source unchanged.
		if(overlayImage == null) {
			return src;
		}
		
		int width = overlayImage.getWidth();
		int height = overlayImage.getHeight();
		
		// Swaps the target size, so an 800x600 overlay is fitted as 600x800.
		if (mIsOverlaySizeChanged) {
			width = overlayImage.getHeight();
			height = overlayImage.getWidth();
		}


		Bitmap opacityImage = ImageUtility.createOverlayBitmap(overlayImage, mAmount, mTransforms, width, height);
        // Each temporary bitmap is recycled as soon as it has been used. The source is blended in
        // place and returned.
        overlayImage.recycle();

		Rect destRect = new Rect(0, 0, src.getWidth(), src.getHeight());

        // Full strength is passed here because mAmount has already been applied to opacityImage.
        Util.blend(src, opacityImage, destRect, mMode, 255, true);
        opacityImage.recycle();

		return src;
	}

	@Override
	protected Bitmap generateThumbnail(Bitmap previewBitmap) {
        Bitmap previewImage = getEffectFileLoader().loadPreviewImage(previewBitmap, getPreviewFilePath());
        if(previewImage == null) {
            // Falls back to the full effect image when there is no preview file, then to the
            // unchanged preview.
            previewImage = getEffectFileLoader().loadEffectImage(previewBitmap, getEffectFilePath());
            if(previewImage == null) {
                return previewBitmap;
            }
        }

        return previewImage;
    }

	@Override
	public void adjustSavePixelNum(SaveSizeCalulator.SaveParam saveParam) {
        final int[] sizes = getEffectFileLoader().getEffectImageSize(getEffectFilePath());
        int pixelNum = sizes[0] * sizes[1];

        // Adjusts only when the overlay has more pixels than the target. For example, 4000x3000 is
        // 12M pixels, which exceeds an 8M target.
        if(pixelNum <= saveParam.targetPixelNum) {
            return;
        }
		
		SaveSizeCalulator.adjustTarget(saveParam, pixelNum);
	}
	
	public void setAmount(int amount) {
		this.mAmount = amount;
	}

	public void setTransforms(List<Transform> transforms) {
		this.mTransforms = transforms;
	}
	
	public void setOverlaySizeChanged(boolean isOverlaySizeChanged) {
		this.mIsOverlaySizeChanged = isOverlaySizeChanged;
	}
	
	@Override
	public float getMaxImageCopies() {
		return 3.2f;
	}
}
