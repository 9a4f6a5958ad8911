package com.calridor.ActionEngine;

import com.calridor.Processing.ColorMatrix;

/**
 * Inverts the target's colors through the shared color matrix.
 */
public class Invert extends ColorMatrixAction {

    public Invert(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected void populateColorMatrix(ColorMatrix cm) {
       cm.invert();
    }

}
