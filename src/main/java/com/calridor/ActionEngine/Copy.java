/*
 * Copies a rectangle of the target bitmap, scaled, into a new layer placed at an offset. All
 * geometry arrives as percentages of the target size and is resolved to pixels at run time.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

import com.calridor.Processing.Util;

public class Copy extends AbstractCopy {

    private final float mSrcX;
    private final float mSrcY;
    private final float mWidth;
    private final float mHeight;

    private final float mDstX;
    private final float mDstY;

    private final float mScale;

    public Copy(int targetIndex, double srcX, double srcY,
            double width, double height, double scale, double dstX, double dstY) {
        super(targetIndex);

        // Percentages become fractions, so 50 is stored as 0.5.
        mSrcX = (float) (srcX / 100d);
        mSrcY = (float) (srcY / 100d);
        mWidth = (float) (width / 100d);
        mHeight = (float) (height / 100d);
        mScale = (float) (scale / 100d);
        mDstX = (float) (dstX / 100d);
        mDstY = (float) (dstY / 100d);
    }

    @Override
    protected Layer copyBitmap(Bitmap targetBitmap) {
        int w = targetBitmap.getWidth();
        int h = targetBitmap.getHeight();

        Bitmap dstBitmap = Util.copy(targetBitmap,
                Math.round(mSrcX * w),
                Math.round(mSrcY * h),
                Math.round(mWidth * w),
                Math.round(mHeight * h),
                mScale);

        // For a 1000x800 target, dstX 10 and dstY 25 place the layer at 100, 200.
        return new Layer(Math.round(mDstX * w), Math.round(mDstY * h), dstBitmap);
    }

    @Override
    public void populateMaxNumImageCopies(NumImageCopies number) {
        // Records the copy's area as a fraction of the full image; a 50 by 50 percent region at
        // scale 100 counts 0.25.
        float sum = mWidth * mScale * mHeight * mScale;
        number.add(mTargetIndex, sum);
    }

}
