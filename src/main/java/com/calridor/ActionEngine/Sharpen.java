package com.calridor.ActionEngine;

import com.calridor.Processing.Filter;

/**
 * Sharpens the target bitmap in place with the Processing filter.
 */
public class Sharpen extends Action {
    
    public Sharpen(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected void onRun(ActionContext context) {
        Filter.sharpen(context.getTargetBitmap());
    }
}
