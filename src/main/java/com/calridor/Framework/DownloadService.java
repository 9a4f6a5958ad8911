package com.calridor.Framework;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.calridor.Effects.EffectPack;
import com.calridor.Utilities.LogUtil;

import java.io.IOException;

/**
 * IntentService handles intents one at a time on a worker thread, so these fields always belong to
 * the current intent.
 */
public class DownloadService extends IntentService
	implements EffectPack.OnEffectDownloadedListener {
	public static final String ERROR_MSG = "dowload_error_msg";
	private static final String NAME = "DownloadService"; 
	
	private ResultReceiver mResultReceiver;
	private Bundle mResult;
	
	public DownloadService() {
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action = null;
		int type = -1;
		mResultReceiver = workIntent.getParcelableExtra("com.calridor.OMatic.extra.result.receiver");
		mResult = new Bundle();
		// Reported as failed unless the download finishes normally
		int resultCode = 2;
		try {
			action = workIntent.getStringExtra("com.calridor.OMatic.extra.download.pack.aid");
			type = workIntent.getIntExtra("com.calridor.OMatic.extra.download.type", -1);
			mResult.putString("com.calridor.OMatic.extra.download.pack.aid", action);
			mResult.putInt("com.calridor.OMatic.extra.download.type", type);
			
			EffectsManager em = EffectsManager.getInstance();
			em.downloadPack(action, this);
			// Set only after downloadPack returns; any exception leaves code 2.
			resultCode = 1;
		} catch (SecurityException e) {
			mResult.putString(ERROR_MSG, e.getLocalizedMessage());
			LogUtil.w(NAME + " downloadPack " + e.toString());
		} catch (IOException ioe) {
			mResult.putString(ERROR_MSG, ioe.getLocalizedMessage());
			LogUtil.w(NAME + " downloadPack " + ioe.toString());
		} finally {
			// Exactly one final result is sent, even when an unchecked exception escapes. Nothing
			// is reported if no receiver was passed.
			if (mResultReceiver != null)
				mResultReceiver.send(resultCode, mResult);
		}
	}
	
	@Override
	public void onEffectDownloaded() {
		ResultReceiver receiver = mResultReceiver;
		// Code 3 reuses the bundle that carries the final result.
		if (receiver != null)
			receiver.send(3, mResult);
	}
}
