/*
 * An Image backed by a URI: its name is looked up from the URI through the context, intents get
 * the URI as their data after the superclass fills them, and saved state keeps the URI as a
 * parcelable.
 */
package com.calridor.Framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.Utility;

public class UriImage extends Image {
	
	private Uri mUri;
	
	public UriImage(Bitmap bmp, int[] edges, ImageMetadata metadata, Uri uri)
	{
		super(bmp, edges, metadata);
		mUri = uri;
	}

	@Override
	protected String getImageNameInternal(Context context) {
		return Utility.getImageName(context, mUri);
	}

	@Override
	public void toIntent(Intent intent) {
		super.toIntent(intent);
		intent.setData(mUri);
	}

	@Override
	public void save(Bundle outState) {
		outState.putParcelable(Utility.EXTRA_IMAGE_URI, mUri);
	}

}
