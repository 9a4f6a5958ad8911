/*
 * Blends the target layer into the layer beneath it, after optionally cutting the source with a
 * mask layer, and then frees the source. The stack shrinks by one layer, or two with a mask, and
 * the copy estimate drops one entry to match.
 */
package com.calridor.ActionEngine;

import android.graphics.Rect;

import com.calridor.Processing.BlendMode;
import com.calridor.Processing.Util;

public class MergeDown extends Action {

    public static final int MASK_NONE = -1;

    private BlendMode mMode;
    private int mOpacity;
    // -1 means no mask
    private int mMask;

    public MergeDown(int targetIndex, BlendMode mode, int opacity, int mask) {
        super(targetIndex);

        mMode = mode;
        mOpacity = opacity;
        mMask = mask;
    }

    @Override
    protected void onRun(ActionContext context) {
        Layer mask = null;
        // The mask is popped first; if it sits at or below the target, the context shifts the
        // index so the following popTarget still takes the source.
        if (mMask != MASK_NONE) {
            mask = context.popMask(mMask);
        }

        Layer source = context.popTarget();
        Layer target = context.getTarget();

        if (mask != null) {
            if (mask.getGradient() != null) {
                // A gradient mask is applied directly to the source image.
                Util.applyGradientMask(source.getImage(), mask.getGradient());
            } else {
                // A bitmap mask keeps source pixels only where the mask has coverage, at full
                // opacity.
                blend(source, mask, BlendMode.DST_IN, 255);
            }
        }

        if (source.getGradient() != null) {
            // A gradient source is applied directly to the target bitmap.
            Util.applyGradient(target.getImage(), source.getGradient(), mMode, mOpacity);
        } else {
            blend(target, source, mMode, mOpacity);
        }

        // The merged source has left the context, so its bitmap is freed here.
        source.recycle();
    }

    private void blend(Layer target, Layer source, BlendMode mode, int opacity) {
        // Source offset relative to the target; a source at 100,50 over a target at 0,0 gives a
        // rectangle starting at 100,50 with the source's size.
        int l = source.getLeft() - target.getLeft();
        int t = source.getTop() - target.getTop();
        Rect src = new Rect(l, t, l + source.getImage().getWidth(), t + source.getImage().getHeight());
        
        Util.blend(target.getImage(), source.getImage(), src, mode, opacity, false);
    }

    @Override
    public void populateMaxNumImageCopies(NumImageCopies number) {
        number.remove(mTargetIndex);
    }
}
