/*
 * Draws an effect's thumbnail stretched to fill the view's area inside its padding. setEffect
 * stores the effect with its pack location and index and triggers a redraw. If the thumbnail
 * bitmap is not ready yet, onDraw draws nothing and asks the shared thumbnail loader for it. All
 * instances share one static Matrix.
 */
package com.calridor.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.calridor.Effects.Effect;
import com.calridor.Framework.EffectsThumbLoader;

/**
 * A view that draws the thumbnail of a given effect, scaled to fit within its padding
 */
public class ThumbView extends View {

    private Effect mEffect;
    /**
     * Pack location and index are used only to ask the loader for a missing thumbnail.
     */
    private int mPackLocation;
    private int mEffectIndex;
    /**
     * Shared by every ThumbView; onDraw sets its scale and padding offset before each draw.
     */
    private static Matrix sMatrix = new Matrix();

    public void setEffect(Effect effect, int packLocation, int index) {
        mEffect = effect;
        mPackLocation = packLocation;
        mEffectIndex = index;
        invalidate();
    }

    @Override
    public void setBackgroundResource(int id) {
        super.setBackgroundResource(id);
        // onDraw's setScale replaces the whole matrix, so this translation lasts only until the
        // next draw.
        if (sMatrix == null) {
            sMatrix = new Matrix();
            sMatrix.setTranslate(getPaddingLeft(), getPaddingTop());
        }
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mEffect == null) {
            return;
        }

        // Holds the effect's lock while its thumbnail is read and drawn.
        synchronized (mEffect) {
            Bitmap img = mEffect.thumbnail();

            if (img != null) {

                // Each axis is scaled on its own, so aspect ratio is not kept: a 120-wide view
                // with 10 padding per side and a 50-wide image gives 100 / 50 = 2.0.
                float widthScale = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / img.getWidth();
                float heightScale = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / img.getHeight();

                sMatrix.setScale(widthScale, heightScale);
                sMatrix.postTranslate(getPaddingLeft(), getPaddingTop());

                c.drawBitmap(img, sMatrix, null);
            } else {
                // Nothing is drawn on this pass; only a load is requested.
                EffectsThumbLoader.getInstance().tryLoadThumbs(mEffect.getType(), mPackLocation, mEffectIndex);
            }
        }
    }
}
