/*
 * Desaturates the target bitmap through the shared color matrix.
 */
package com.calridor.ActionEngine;

import com.calridor.Processing.ColorMatrix;

public class Desaturate extends ColorMatrixAction {

    public Desaturate(int targetIndex) {
        super(targetIndex);
    }

    @Override
    protected void populateColorMatrix(ColorMatrix cm) {
        cm.desaturate();
    }

}
