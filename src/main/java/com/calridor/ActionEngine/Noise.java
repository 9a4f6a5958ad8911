package com.calridor.ActionEngine;

import com.calridor.Processing.Filter;

/**
 * Adds noise of the stored amount to the target bitmap in place.
 */
public class Noise extends Action {
    
    private int mAmount;
    
    public Noise(int targetIndex, int amount) {
        super(targetIndex);
        mAmount = amount;
    }

    @Override
    protected void onRun(ActionContext context) {
        Filter.noise(context.getTargetBitmap(), mAmount);
    }
}
