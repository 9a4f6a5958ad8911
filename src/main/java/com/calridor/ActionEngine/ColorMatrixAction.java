/*
 * Base for color-matrix actions: onRun resets one matrix shared by all instances, lets the
 * subclass fill it, and applies it to the target bitmap.
 */
package com.calridor.ActionEngine;

import com.calridor.Processing.ColorMatrix;
import com.calridor.Processing.Util;

public abstract class ColorMatrixAction extends Action {

    private static ColorMatrix sCm = new ColorMatrix();

    ColorMatrixAction(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected void onRun(ActionContext context) {
        // The lock stops concurrent runs from mixing their settings in the shared matrix.
        synchronized (sCm) {
            sCm.reset();

            populateColorMatrix(sCm);

            Util.applyColorMatrix(context.getTargetBitmap(), sCm);
        }
    }

    protected abstract void populateColorMatrix(ColorMatrix cm);

}
