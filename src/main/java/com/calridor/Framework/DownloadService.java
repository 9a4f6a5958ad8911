/*
 * Handles each download request on the IntentService worker thread. It reads the pack id and type,
 * asks EffectsManager to download the pack with itself as progress listener, and reports through
 * the intent's ResultReceiver. Progress callbacks send STATUS_IN_PROGRESS, and the finally block
 * sends one final code when a receiver was supplied.
 */
package com.calridor.Framework;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.calridor.Effects.EffectPack;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.Utility;

import java.io.IOException;

public class DownloadService extends IntentService
	implements EffectPack.OnEffectDownloadedListener {
	public static final String ERROR_MSG = "dowload_error_msg";
	private static final String NAME = "DownloadService"; 
	
	/**
	 * Per-request state that each onHandleIntent overwrites; onEffectDownloaded reads whatever the
	 * latest request set.
	 */
	private ResultReceiver mResultReceiver;
	private Bundle mResult;
	
	public DownloadService() {
		super(NAME);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String packAid = null;
		// -1 matches the getIntExtra default, so a missing type is reported as -1.
		int type = -1;
		mResultReceiver = workIntent.getParcelableExtra(Utility.EXTRA_RESULT_RECEIVER);
		mResult = new Bundle();
		// Reported as failed unless the download finishes normally
		int resultCode = Utility.STATUS_FAILED;
		try {
			packAid = workIntent.getStringExtra(Utility.EXTRA_DOWNLOAD_PACK_AID);
			type = workIntent.getIntExtra(Utility.EXTRA_DOWNLOAD_TYPE, -1);
			// The id and type go into the bundle before downloading, so progress and failure
			// reports also identify the request.
			mResult.putString(Utility.EXTRA_DOWNLOAD_PACK_AID, packAid);
			mResult.putInt(Utility.EXTRA_DOWNLOAD_TYPE, type);
			
			EffectsManager em = EffectsManager.getInstance();
			em.downloadPack(packAid, this);
			// Set only after downloadPack returns; any exception leaves STATUS_FAILED.
			resultCode = Utility.STATUS_SUCCESS;
		} catch (SecurityException e) {
			mResult.putString(ERROR_MSG, e.getLocalizedMessage());
			LogUtil.w(NAME + " downloadPack " + e.toString());
		} catch (IOException ioe) {
			mResult.putString(ERROR_MSG, ioe.getLocalizedMessage());
			LogUtil.w(NAME + " downloadPack " + ioe.toString());
		} finally {
			if (mResultReceiver != null)
				mResultReceiver.send(resultCode, mResult);
		}
	}
	
	@Override
	public void onEffectDownloaded() {
		ResultReceiver receiver = mResultReceiver;
		// STATUS_IN_PROGRESS reuses the bundle that carries the final result.
		if (receiver != null)
			receiver.send(Utility.STATUS_IN_PROGRESS, mResult);
	}
}
