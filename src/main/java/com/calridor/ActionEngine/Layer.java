/*
 * A positioned layer holding either a bitmap or a gradient shader. MergeDown subtracts the offsets
 * of two layers to align a blend.
 */
package com.calridor.ActionEngine;

import android.graphics.Bitmap;
import android.graphics.Shader;

public class Layer {

    private final int mLeft;
    private final int mTop;

    // One image and one gradient are mutually exclusive. 
    private Bitmap mImage;
    private Shader mGradient;
    
    public Layer(int left, int top, Bitmap image) {
        mLeft = left;
        mTop = top;
        mImage = image;
        
        mGradient = null;
    }
    
    public Layer(int left, int top, Shader gradient) {
        mLeft = left;
        mTop = top;
        mImage = null;
        
        mGradient = gradient;
    }
    
    public int getLeft() {
        return mLeft;
    }
    
    public int getTop() {
        return mTop;
    }
    
    public Bitmap getImage() {
        return mImage;
    }
    
    public Shader getGradient() {
        return mGradient;
    }
    
    public void recycle() {
        // Frees the bitmap if present and drops both references, so the getters return null
        // afterwards.
        if (mImage != null) {
            mImage.recycle();
        }
        
        mImage = null;
        mGradient = null;
    }
}
