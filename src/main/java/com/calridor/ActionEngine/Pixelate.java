/*
 * Pixelates the target bitmap in place with a block size that scales with the image dimensions.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

import com.calridor.Processing.Filter;

public class Pixelate extends Action {

    private final float mSize;

    public Pixelate(int targetIndex, int size) {
        super(targetIndex);

        mSize = size / 200f;
    }

    @Override
    protected void onRun(ActionContext context) {
        Bitmap bitmap = context.getTargetBitmap();
        // Size 10 is stored as 0.05, so a 600x400 target gets a block size of 50 pixels.
        int size = Math.round(mSize * (bitmap.getWidth() + bitmap.getHeight()));
        Filter.pixelate(bitmap, size);
    }

}
