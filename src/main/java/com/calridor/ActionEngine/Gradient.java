/*
 * Builds a layer that holds only a gradient shader and no bitmap: either linear across the target,
 * or radial from its centre. MergeDown later paints with it or uses it as a mask. The angle is
 * turned into sine and cosine once, at construction, and colors and positions go to the shader
 * unchanged.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;

import com.calridor.Utilities.DeviceUtility;

public class Gradient extends AbstractCopy {

    public static final int LINEAR = 0;
    public static final int RADIAL = 1;

    /**
     * Degrees-to-radians factor, pi over 180.
     */
    private static final float ANGLE_TO_RADIAN = 0.017453292F;

    private int mType;
    private float mSin;
    private float mCos;
    private int[] mColors;
    private float[] mPositions;
    
    public Gradient(int targetIndex, int type, int angle, int[] colors, float[] positions) {
        super(targetIndex);

        mType = type;

        double radian = angle * ANGLE_TO_RADIAN;
        mSin = (float) Math.sin(radian);
        mCos = (float) Math.cos(radian);
        
        mColors = colors;
        mPositions = positions;
    }

    @Override
    protected Layer copyBitmap(Bitmap targetBitmap) {
        // setHasAlpha exists only from Honeycomb MR1. The target gets alpha so the gradient can
        // carry transparency.
        if (DeviceUtility.getOsVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            targetBitmap.setHasAlpha(true);
        }
        
        Shader gradient;
        int w = targetBitmap.getWidth();
        int h = targetBitmap.getHeight();
        if (mType == LINEAR) {
            // The gradient spans the image width, centred on the image.
            final float mag = w;
            // With angle 0 on a 400x300 target, the line runs from (0,150) to (400,150).
            final float x0 = (w - mCos * mag) * .5f;
            final float y0 = (h - mSin * mag) * .5f;
            gradient = new LinearGradient(x0, y0, x0 + mCos * mag, y0 + mSin * mag, mColors, mPositions, Shader.TileMode.CLAMP);
        } else {
            // Integer division, so for a width of 401 the centre x and the radius are both 200.
            float x = w/2;
            float y = h/2;
            float r = w/2;
            gradient = new RadialGradient(x, y, r, mColors, mPositions, Shader.TileMode.CLAMP);
        }

        return new Layer(0, 0, gradient);
    }

    @Override
    public void populateMaxNumImageCopies(NumImageCopies number) {
        // Counted as one whole image in the copy estimate, though the layer holds only a shader.
        number.add(mTargetIndex, 1f);
    }
}
