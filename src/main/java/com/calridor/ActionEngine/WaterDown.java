package com.calridor.ActionEngine;

import com.calridor.Processing.Filter;

/**
 * Applies the water-down filter to the target bitmap in place.
 */
public class WaterDown extends Action {
    
    public WaterDown(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected void onRun(ActionContext context) {
        Filter.waterDown(context.getTargetBitmap());
    }
}
