package com.calridor.operations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.calridor.Effects.Effect;
import com.calridor.Processing.BlendMode;
import com.calridor.Processing.Util;
import com.calridor.output.SaveSizeCalulator;

/**
 * Wraps an Effect. When mAmount is 0 or more, the effect result is blended onto a copy of the
 * input taken beforehand.
 */
public class EffectOperation extends Operation {
    private Effect mEffect;
    // the transparency to apply effect. a non-negative amount will blend the image copy with the result with normal mode, in which case the maxImageCopies will increase 2.
    private int mAmount;

    public EffectOperation(Effect effect) {
        // An amount of -1 skips the blend, so apply returns the effect's result directly.
        this(effect, -1);
    }

    public EffectOperation(Effect effect, int amount) {
        mEffect = effect;
        mAmount = amount;
    }

    public EffectOperation(Context context, Bitmap buffer, Effect effect, int amount) {
        super(context, buffer);
        mEffect = effect;
        mAmount = amount;
    }

    public static final Parcelable.Creator<Operation> CREATOR =
        new Parcelable.Creator<Operation>() {
            @Override
            public Operation createFromParcel(Parcel source) {
                return new EffectOperation(source);
            }

            @Override
            public Operation[] newArray(int size) {
                return new Operation[size];
            }
        };

    @Override
    protected void onWriteToParcel(Parcel dest, int flags) {
        // The class name goes first so the reader can find a class loader for the effect. Keep
        // this order in step with the parcel constructor.
        dest.writeString(mEffect.getClass().getName());
        dest.writeParcelable(mEffect, flags);
        dest.writeInt(mAmount);
    }

    private EffectOperation(Parcel parcel) {
        super(parcel);
        // Reads back in the order onWriteToParcel writes: name, effect, amount. Base fields were
        // read first by super. An unknown class name becomes BadParcelableException.
        String clsName = parcel.readString();
        try {
            mEffect = parcel.readParcelable(Class.forName(clsName).getClassLoader());
            mAmount = parcel.readInt();
        } catch (ClassNotFoundException e) {
            throw new BadParcelableException(clsName);
        }
    }

    @Override
    public Bitmap apply(Bitmap buffer) {
        if (mAmount >= 0) {
            // The copy is taken before the effect runs, so it keeps the pixels as they were.
            Bitmap copy = buffer.copy(buffer.getConfig(), true);
            Bitmap result = mEffect.apply(buffer);
            Rect bounds = new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
            Util.blend(copy, result, bounds, BlendMode.NORMAL, mAmount, true);

            // The copy, not buffer, is returned, so applyOperations sees a new bitmap and recycles
            // buffer.
            return copy;
        }
        return mEffect.apply(buffer);
    }

    @Override
    public String toString() {
        if (mEffect != null) {
            return mEffect.toString();
        } else {
            return super.toString();
        }
    }

    /**
     * If the result is greater than 1, this effect has to alloc memory for an extra buffer with size of
     * source image.
     *
     * @return (float)Memory needed / (float)Memory to hold original image
     */
    @Override
    public float getMaxImageCopies() {
        // The blending path adds two image copies to what the effect itself needs. Keep this in
        // step with apply().
        if (mAmount >= 0) {
            return mEffect.getMaxImageCopies() + 2;
        } else {
            return mEffect.getMaxImageCopies();
        }
    }

    /**
     * If the effect requires more memory to process the image, the save pixel num has to be
     * adjusted
     */
    @Override
    public void adjustSavePixelNum(SaveSizeCalulator.SaveParam p) {
        mEffect.adjustSavePixelNum(p);
    }

    @Override
    public String getAnalyticsName() {
        return "Effect";
    }
}
