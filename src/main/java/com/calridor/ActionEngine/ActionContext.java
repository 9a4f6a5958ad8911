/*
 * Holds the layer stack that actions work on, and a target index naming the layer the next action
 * edits. setup seeds the stack with the base bitmap at index 0. Copies insert above the target and
 * become the target; merges pop the target so the layer below takes over. clear must run before
 * setup can be called again.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ActionContext {

    private static final int MAX_NUM_BITMAPS = 3;

    private ArrayList<Layer> mLayers;
    private int mTargetIndex;

    public ActionContext() {
        mLayers = new ArrayList<Layer>();
    }

    public void setup(Bitmap bitmap) {
        if (mLayers.size() > 0) {
            throw new IllegalStateException("Call clear() to clear the context before setting new bitmap.");
        }

        mLayers.add(new Layer(0, 0, bitmap));

        mTargetIndex = 0;
    }

    public void clear() {
        // Recycle bitmaps except the first one.
        for (int i = 1; i < mLayers.size(); i++) {
            Layer layer = mLayers.get(i);
            if (layer != null) {
                layer.recycle();
            }
        }
        mLayers.clear();
        mTargetIndex = 0;
    }

    public void setTargetIndex(int targetIndex) {
        mTargetIndex = targetIndex;
    }

    public Bitmap getTargetBitmap() {
        return mLayers.get(mTargetIndex).getImage();
    }

    public Layer getTarget() {
        return mLayers.get(mTargetIndex);
    }

    public Layer popTarget() {
        Layer layer = mLayers.remove(mTargetIndex);
        // The layer below becomes the target; popping index 0 leaves the index at -1.
        --mTargetIndex;
        return layer;
    }

    public Layer popMask(int index) {
        // Removing a layer at or below the target shifts the index down one; removing one above
        // leaves it unchanged.
        if (index <= mTargetIndex) {
            --mTargetIndex;
        }
        return mLayers.remove(index);
    }

    /**
     * With a limit of three, the base layer plus at most two extra layers fit.
     */
    public boolean canCopy() {
        return mLayers.size() < MAX_NUM_BITMAPS;
    }

    public void add(Layer layer) {
        // Inserts directly above the current target and makes the new layer the target.
        mLayers.add(++mTargetIndex, layer);
    }

}
