/*
 * Draws a border image over a bitmap in place. The image named by the effect's file is loaded and
 * turned into an overlay using the inherited amount and transforms. In any mode other than stretch
 * it is then reshaped to the target size, and finally it is blended onto the bitmap. The fit mode
 * is read from the third part of the file name, split by the inherited pattern, and is stretch
 * when that part is absent.
 */
package com.calridor.Effects;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.calridor.Processing.FitMode;
import com.calridor.Processing.Util;
import com.calridor.Utilities.ImageUtility;

public class Border extends OverlayEffect {
	
	public Border(Location location, String file) {
		super(location, file);
		String[] s = sPattern.split(file);
		FitMode fitmode = FitMode.STRETCH;
		if (s.length > 2) {
			fitmode = Parser.getFitMode(s[2]);
		}
		mFitMode = fitmode;
	}

	@Override
	public Bitmap apply(Bitmap bitmap, AsyncTask<?, ?, ?> task) {
		if (task != null && task.isCancelled()) {
			return bitmap;
		}
		Bitmap srcBitmap = getEffectFileLoader().loadEffectImage(bitmap, getEffectFilePath());
		// If the border image could not be loaded, return the bitmap
		// without modification.
		if (srcBitmap == null) {
			return bitmap;
		}
		int dstWidth = srcBitmap.getWidth();
		int dstHeight = srcBitmap.getHeight();
		// When the overlay size has changed, the overlay is built with width and height swapped.
		if (mIsOverlaySizeChanged) {
			dstWidth = srcBitmap.getHeight();
			dstHeight = srcBitmap.getWidth();
		}
		Bitmap dstBitmap = ImageUtility.createOverlayBitmap(
				srcBitmap, mAmount, mTransforms, dstWidth, dstHeight);
		// The loaded image is not needed once the overlay copy exists.
		srcBitmap.recycle();
		
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();	
		
		// For any mode other than stretch, the overlay is reshaped for the bw by bh target, and
		// the intermediate bitmap is freed.
		if (mFitMode != FitMode.STRETCH) {
			srcBitmap = dstBitmap;
			dstBitmap = Util.calculateBorder(srcBitmap, bw, bh);
			srcBitmap.recycle();
		}
		
		// The overlay is blended over the whole bitmap rectangle with the inherited mode, then
		// freed, since only the bitmap is returned.
		Util.blend(bitmap, dstBitmap, new Rect(0, 0, bw, bh), mMode, 255, true);
		dstBitmap.recycle();

		return bitmap;
	}
	
	@Override
	public int getType() {
		return Effect.BORDER;
	}

	private final FitMode mFitMode;

    public static class BorderBuilder implements Builder {
            @Override
            public FileEffect build(Location location, String file) {
                    return new Border(location, file);
            }
        
    }
}
