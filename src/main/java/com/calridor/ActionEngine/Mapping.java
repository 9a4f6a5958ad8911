/*
 * Remaps the target bitmap in place through separate red, green and blue tables using the
 * palette-map filter; a null table set skips the step.
 */
package com.calridor.ActionEngine;

import com.calridor.Processing.Filter;

public class Mapping extends Action {

    public static class ChannelTable {
        int[] R, G, B;

        public ChannelTable(int[] r, int[] g, int[] b) {
            R = r;
            G = g;
            B = b;
        }
    }

    private ChannelTable mTable;

    public Mapping(int targetIndex, ChannelTable table) {
        super(targetIndex);
        mTable = table;
    }

    @Override
    public void onRun(ActionContext context) {
        if (mTable == null) {
            return;
        }

        Filter.paletteMap(context.getTargetBitmap(), mTable.R, mTable.G, mTable.B);
    }

}
