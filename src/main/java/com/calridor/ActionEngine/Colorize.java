/*
 * Tints the target by colorizing the shared color matrix with the stored hue.
 */
package com.calridor.ActionEngine;

import com.calridor.Processing.ColorMatrix;

public class Colorize extends ColorMatrixAction {

    private int mHue;

    public Colorize(int targetIndex, int hue) {
        super(targetIndex);
        mHue = hue;
    }

    @Override
    protected void populateColorMatrix(ColorMatrix cm) {
        cm.colorize(mHue);
    }

}
