/*
 * Runs the Processing blur filter in place on the target bitmap, using a stored amount and
 * quality.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

import com.calridor.Processing.Filter;

/**
 * Blurs the target image. 
 */
public class Blur extends Action {
    
    private static final int MAX_PREVIEW_QUALITY = 3;

    private int mAmount;
    
    private int mQuality;
    
    public Blur(int targetIndex, int amount, int quality) {
        super(targetIndex);
        mAmount = amount;
        mQuality = quality;
    }

    @Override
    protected void onRun(ActionContext context) {
        Bitmap bitmap = context.getTargetBitmap();
        // Quality above 3 is capped at 3, and the amount is scaled by the square root of requested
        // quality over 3; amount 10 at quality 12 becomes amount 20 at quality 3.
        if (mQuality > MAX_PREVIEW_QUALITY) {
            int quality = MAX_PREVIEW_QUALITY;
            int amount = (int) (mAmount * Math.sqrt((double) mQuality / quality));
            Filter.blur(bitmap, amount, quality);
            
        } else {
            Filter.blur(bitmap, mAmount, mQuality);
        }
    }
}
