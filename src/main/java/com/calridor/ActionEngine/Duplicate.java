/*
 * Adds a full-size mutable copy of the target bitmap as a new layer at the origin, counted as one
 * whole image.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

public class Duplicate extends AbstractCopy {
    
    public Duplicate(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected Layer copyBitmap(Bitmap targetBitmap) {
        final Bitmap copy = targetBitmap.copy(targetBitmap.getConfig(), true);
        return new Layer(0, 0, copy);
    }

    @Override
    public void populateMaxNumImageCopies(NumImageCopies number) {
         number.add(mTargetIndex, 1f);
    }

}
