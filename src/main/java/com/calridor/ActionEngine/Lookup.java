/*
 * Remaps the target bitmap's pixels in place through a lookup table; a null table makes the action
 * do nothing.
 */
package com.calridor.ActionEngine;

import com.calridor.Processing.Filter;

public class Lookup extends Action {

    private final int[] mLookup;

    public Lookup(int targetIndex, int[] lookup) {
        super(targetIndex);
        mLookup = lookup;
    }

    @Override
    protected void onRun(ActionContext context) {
        if (mLookup == null) {
            return;
        }

        Filter.lookup(context.getTargetBitmap(), mLookup);
    }
}
