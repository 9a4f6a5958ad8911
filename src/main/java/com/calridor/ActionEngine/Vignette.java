package com.calridor.ActionEngine;

import com.calridor.Processing.Filter;

/**
 * Darkens the target's edges toward a stored color over a stored size, in place, with the vignette
 * filter.
 */
public class Vignette extends Action {
    
    private int mColor;
    private int mSize;
    
    public Vignette(int targetIndex, int color, int size) {
        super(targetIndex);
        mColor = color;
        mSize = size;
    }

    @Override
    protected void onRun(ActionContext context) {
        Filter.vignette(context.getTargetBitmap(), mColor, mSize);
    }
}
