/*
 * An Image identified by a sample path rather than a URI: its name is the path's file name, and
 * intents carry the open-sample action together with the path.
 */
package com.calridor.Framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.calridor.Utilities.Utility;

public class SampleImage extends Image {
	
	private String mSamplePath;
	
	public SampleImage(Bitmap bmp, int[] edges, String samplePath)
	{
		super(bmp, edges, null);
		mSamplePath = samplePath;
	}
	
	@Override
	protected String getImageNameInternal(Context context)
	{
		return Utility.getFileName(mSamplePath);
	}

	@Override
	public void toIntent(Intent intent)
	{
		super.toIntent(intent);
		intent.setAction(Utility.ACTION_OPEN_SAMPLE);
		intent.putExtra(Utility.EXTRA_SAMPLE_PATH, mSamplePath);
	}

	@Override
	public void save(Bundle outState)
	{
		// Stores only the path and does not call the superclass save.
		outState.putString(Utility.EXTRA_SAMPLE_PATH, mSamplePath);
	}

}
