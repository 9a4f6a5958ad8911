/*
 * Adds a new layer holding a solid-colour ARGB_8888 rectangle. Its size and position are given as
 * percentages of the target.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

import com.calridor.Processing.Util;

public class Fill extends AbstractCopy {

    private final float mX;
    private final float mY;
    private final float mWidth;
    private final float mHeight;

    private final int mColor;

    public Fill(int targetIndex, double x, double y, double width, double height, int color) {
        super(targetIndex);

        // Stored as fractions; x 20 on a 500-pixel-wide target gives a left edge of 100.
        mX = (float) (x / 100d);
        mY = (float) (y / 100d);
        mWidth = (float) (width / 100d);
        mHeight = (float) (height / 100d);

        mColor = color;
     }

    @Override
    protected Layer copyBitmap(Bitmap targetBitmap) {
        int w = targetBitmap.getWidth();
        int h = targetBitmap.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(
                Math.round(mWidth * w),
                Math.round(mHeight * h),
                Bitmap.Config.ARGB_8888);

        Util.fill(bitmap, mColor);

        return new Layer(Math.round(mX * w), Math.round(mY * h), bitmap);
    }

    @Override
    public void populateMaxNumImageCopies(NumImageCopies number) {
        // Counts the rectangle's area as a fraction of the image, so a 50 by 50 percent fill
        // counts 0.25.
        float sum = mWidth * mHeight;
        number.add(mTargetIndex, sum);
    }
}
