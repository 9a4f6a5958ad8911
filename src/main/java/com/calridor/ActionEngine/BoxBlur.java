/*
 * Blurs the target bitmap in place with the Processing blur filter, always at quality 1 and with
 * the stored amount.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

import com.calridor.Processing.Filter;

public class BoxBlur extends Action {
    
    private int mAmount;
    
    public BoxBlur(int targetIndex, int amount) {
        super(targetIndex);
        mAmount = amount;
    }

    @Override
    protected void onRun(ActionContext context) {
        Bitmap bitmap = context.getTargetBitmap();
        Filter.blur(bitmap, mAmount, 1);
    }
}
