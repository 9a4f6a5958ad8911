/*
 * Runs the subclass's copyBitmap on the target image and hands the resulting layer to the context.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

public abstract class AbstractCopy extends Action {

    AbstractCopy(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected final void onRun(ActionContext context) {
        Bitmap targetBitmap = context.getTargetBitmap();

        Layer layer = copyBitmap(targetBitmap);

        // The context inserts the new layer directly above the target and makes it the new target.
        context.add(layer);
    }

    protected abstract Layer copyBitmap(Bitmap targetBitmap);

}
