/*
 * Identity effect that returns images and previews unchanged and carries only its type through a
 * Parcel. Its visibility and starred accessors throw UnsupportedOperationException, so it must not
 * reach code that filters effects by those flags, such as EffectPack.populateActiveEffects.
 */
package com.calridor.Effects;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

public final class NoneEffect extends Effect {
	private static final String NAME = "None";

	/**
	 * {@link android.os.Parcelable.Creator} required by {@link android.os.Parcelable}.
	 */
	public static final Parcelable.Creator<Effect> CREATOR = new Parcelable.Creator<Effect>() {
		@Override
		public Effect createFromParcel(Parcel source) {
			// Reads back the single int written by writeToParcel, so the two must keep the same
			// layout.
			return new NoneEffect(source.readInt());
		}

		@Override
		public Effect[] newArray(int size) {
			return new Effect[size];
		}
	};

	private final int mType;

	public NoneEffect(int type) {
		mType = type;
	}

	@Override
	public int getType() {
		return mType;
	}

    @Override
    protected Bitmap generateThumbnail(Bitmap previewBitmap) {
        // Returns the preview bitmap itself, not a copy, so recycling the thumbnail also recycles
        // the preview.
        return previewBitmap;
    }

    @Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean getVisibility() {
		throw new UnsupportedOperationException("getVisibility should not be called on a NoneEffect");
	}

	@Override
	public void setVisibility(boolean visibility) {
		throw new UnsupportedOperationException("setVisibility should not be called on a NoneEffect");
	}
	
	@Override
	public boolean getStarred(){
		throw new UnsupportedOperationException("getStarred should not be called on a NoneEffect");
	}
	
	@Override
	public void setStarred(boolean starred){
		throw new UnsupportedOperationException("setStarred should not be called on a NoneEffect");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
	}

	@Override
	public float getMaxImageCopies() {
		// Returns zero because apply returns the input image and allocates no extra copies.
		return 0;
	}
	
	@Override
	public Bitmap apply(Bitmap image) {
		return image;
	}

	@Override
	public Bitmap apply(Bitmap image, final AsyncTask<?, ?, ?> task) {
		return image;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
