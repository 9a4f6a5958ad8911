/*
 * Sets saturation on the shared color matrix to a stored amount; the base class then applies the
 * matrix to the target bitmap.
 */
package com.calridor.ActionEngine;

import com.calridor.Processing.ColorMatrix;

public class AdjustSaturation extends ColorMatrixAction {
    
    float mAmount;
    
    public AdjustSaturation(int targetIndex, float amount) {
        super(targetIndex);
        mAmount = amount;
    }

    @Override
    protected void populateColorMatrix(ColorMatrix cm) {
       cm.setSaturation(mAmount);
    }


}
