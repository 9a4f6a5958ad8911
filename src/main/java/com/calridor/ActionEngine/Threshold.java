package com.calridor.ActionEngine;

import com.calridor.Processing.ColorMatrix;

/**
 * Applies a threshold to the target by setting the stored level on the shared color matrix.
 */
public class Threshold extends ColorMatrixAction {

    private int mThreshold;

    public Threshold(int targetIndex, int threshold) {
        super(targetIndex);
        mThreshold = threshold;
    }

    @Override
    protected void populateColorMatrix(ColorMatrix cm) {
       cm.threshold(mThreshold);
    }

}
