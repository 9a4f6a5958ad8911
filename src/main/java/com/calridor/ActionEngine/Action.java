/*
 * Base for every pipeline step: run moves the context's target index when one is given, then
 * delegates to onRun. NumImageCopies keeps a stack of copy sizes, in multiples of the base image's
 * area, that mirrors the layer stack. It records the running sum and its peak, so callers can
 * estimate how much image memory a sequence of actions needs at once.
 */
package com.calridor.ActionEngine;

import java.util.ArrayList;

public abstract class Action {

    public static final int INDEX_NONE = -1;

    public static class NumImageCopies {
        private ArrayList<Float> copies;

        private int mIndex;
        private float max;
        private float sum;

        public NumImageCopies() {
            // Entry 0 is a zero placeholder matching the base layer, so the first add lands at
            // index 1.
            copies = new ArrayList<Float>();
            copies.add(0f);
            mIndex = 0;
        }

        private void setIndex(int index) {
            if (index != INDEX_NONE) {
                mIndex = index;
            }
        }

        public void add(int index, float s) {
            setIndex(index);

            // Inserts after the current index and moves onto the new entry, as ActionContext.add
            // does with layers.
            copies.add(++mIndex, s);
            this.sum += s;
            if (max < sum)
                max = sum;
        }

        public void remove(int index) {
            setIndex(index);

            if (max < sum)
                max = sum;

            // Removes the entry at the current index and steps back, as popTarget does. For
            // example, adds of 1 and 0.5 followed by one remove leave sum 1 and max 1.5.
            this.sum -= copies.remove(mIndex);
            this.mIndex--;
        }

        public float getMax() {
            return max;
        }
    }

    protected final int mTargetIndex;

    Action(int targetIndex) {
        mTargetIndex = targetIndex;
    }

    public final void run(ActionContext context) {
        // INDEX_NONE leaves the target where the previous action put it.
        if (mTargetIndex != INDEX_NONE) {
            context.setTargetIndex(mTargetIndex);
        }
        onRun(context);
    }

    /**
     * By default an action adds no copy; actions that create or merge layers override this.
     */
    public void populateMaxNumImageCopies(NumImageCopies number) {
        
    }

    protected abstract void onRun(ActionContext context);

}
