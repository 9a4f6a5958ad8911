/*
 * Runs a chain of effects over one bitmap on a background thread and hands the final bitmap to a
 * listener. onPreExecute notifies the listener first. doInBackground then holds the shared
 * EffectsManager apply lock and feeds each effect's output into the next effect. onPostExecute
 * delivers the result, plus an optional copy taken after the first effect slot. Cancelling clears
 * the listener, so no result is posted.
 */
package com.calridor.Framework;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calridor.Effects.Effect;
import com.calridor.Utilities.LogUtil;

public class ApplyEffectsTask extends AsyncTask<Bitmap, Void, Bitmap> {
	public interface ApplyEffectsListener {
		public void onPreApply();
		public void onPostApply(Bitmap result, Bitmap baseResult, boolean cacheBaseResult);
	}
	
	private Effect [] mEffects;
	private volatile ApplyEffectsListener mListener;
	/**
	 * When true, effects work on a private copy, so the caller's input bitmap is neither altered
	 * nor recycled by this task.
	 */
	private boolean mCopyImage;	
	
	protected boolean mCacheBaseResult;	
	protected Bitmap mBaseResult;
	
	public ApplyEffectsTask(Effect [] effects) {
		mEffects = effects;
		mCopyImage = true;
		mCacheBaseResult = false;
	}
	
	public ApplyEffectsTask(Effect [] effects, boolean copy, boolean cache) {
		mEffects = effects;
		mCopyImage = copy;
		mCacheBaseResult = cache;
	}
	
	public void setApplyEffectsListener(ApplyEffectsListener listener) {
		mListener = listener;
	}
	
	protected void onPreExecute () {
		if (mListener != null)
			mListener.onPreApply();
	}
	
	protected void onPostExecute (Bitmap result){
		// The listener is read and cleared in one step, so onPostApply runs at most once per task.
		ApplyEffectsListener listener = mListener;
		mListener = null;
		if (listener != null)
			listener.onPostApply(result, mBaseResult, mCacheBaseResult);
	}
	
	protected void onCancelled () {
		//Don't post results if cancel has been called in the background.
		mListener = null;
	}
	
	@Override
	protected Bitmap doInBackground(Bitmap... params) {
		Bitmap result = params[0];
		long time = 0;
		Bitmap newResult = null;
		if (result == null) {
			return null;
		}
		// The lock serialises all tasks that share it, so only one effect chain runs at a time;
		// cancellation is checked again after the lock is acquired.
		synchronized (EffectsManager.getEffectsApplyLock()) {
			if (isCancelled())
				return null;
				
			LogUtil.d("ApplyEffectsTask start thread " + Thread.currentThread().getId());
			
			if (mCopyImage)
				result = result.copy(result.getConfig(), true);
			
			for (int i = 0; i < mEffects.length; i++) {
				if (isCancelled()) {
					if (mCopyImage)
						result.recycle();
					
					return null;
				}
				Effect effect = mEffects[i];
				if (effect != null) {
					time = System.currentTimeMillis();
					newResult = effect.apply(result, this);
					// A new bitmap from an effect replaces the current one; the old one is
					// recycled only in copy mode, because otherwise it may be the caller's input.
					if (newResult != result) {
						if (mCopyImage)
							result.recycle();
						
						result = newResult;
					}
				    
				    LogUtil.d("Apply effect " + effect.getName() + " takes " + (System.currentTimeMillis() - time));
				    
				    // The base copy is taken only for slot 0 and only if that slot holds an
				    // effect, so a null first effect leaves mBaseResult null.
				    if (i == 0 && mCacheBaseResult && !isCancelled()) //Cache the base image results
				    	mBaseResult = result.copy(result.getConfig(), false);
				}
			}
		}
		
		return result;
	}
}
