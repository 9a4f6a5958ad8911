/*
 * Acts as a process-wide hub for effect change events. A lazily created shared instance keeps a
 * list of listeners for star and visibility changes, plus a single slot for the need-update-to-use
 * listener. Code in the package calls the fire methods, which notify the listeners in the order
 * they were registered.
 */
package com.calridor.Effects;

import java.util.ArrayList;
import java.util.List;

public class EffectEvents {
	public static final int FROM_EFFECT = 0;// broadcast from effect
	public static final int FROM_PACK = 1;// broadcast from pack
	
	private OnNeedUpdateToUseEffectListener mNeedUpdateToUseEffectListener;
	public interface OnNeedUpdateToUseEffectListener
	{
		public void onNeedUpdateToUseEffect(int from);
	}
	
	private List<EffectEventsListener> mListeners;
	
	public static interface EffectEventsListener
	{
		public void onEffectStarredChanged(Effect effect);
		public void onEffectVisibilityChanged(Effect effect);
		public void onPackVisibilityChanged(EffectPack pack);
	}
	
	public EffectEvents()
	{
		mListeners = new ArrayList<EffectEventsListener>();
	}
	
	/**
	 * The shared instance is created on the first call and reused after that; the public
	 * constructor still allows separate instances.
	 */
	public static EffectEvents getInstance()
	{
		if ( sEffectEvents == null )
		{
			sEffectEvents = new EffectEvents();
		}
		return sEffectEvents;
	}
	
	/**
	 * Only one listener is kept, so adding a listener replaces any previous one.
	 */
	public void addOnNeedUpdateToUseEffectListener(OnNeedUpdateToUseEffectListener listener)
	{
		mNeedUpdateToUseEffectListener = listener;
	}
	
	/**
	 * The slot is cleared whatever listener is passed, even one that was never registered.
	 */
	public void removeOnNeedUpdateToUseEffectListener(OnNeedUpdateToUseEffectListener listener)
	{
		mNeedUpdateToUseEffectListener = null;
	}
	
	public void fireNeedUpdateToUseEffect(int from)
	{
		// The listener is copied to a local so that the null check and the call use the same
		// reference.
		OnNeedUpdateToUseEffectListener listener = mNeedUpdateToUseEffectListener;
		if ( listener != null )
		{
			listener.onNeedUpdateToUseEffect(from);
		}
	}
	
	/**
	 * Null and duplicate listeners are ignored, so each listener is notified at most once per
	 * event.
	 */
	public void addEventListener(EffectEventsListener l)
	{
		if ( l != null )
		{
			if ( !mListeners.contains(l) )
			{
				mListeners.add(l);
			}
		}
	}
	
	public void removeEventListener(EffectEventsListener l)
	{
		if ( l != null )
		{
			mListeners.remove(l);
		}
	}
	
	void fireVisibilityChanged(Effect e)
	{
		for (EffectEventsListener l : mListeners)
		{
			l.onEffectVisibilityChanged(e);
		}
	}
	
	void fireVisibilityChanged(EffectPack pack)
	{
		for (EffectEventsListener l : mListeners)
		{
			l.onPackVisibilityChanged(pack);
		}
	}
	
	void fireEffectStarredChanged(Effect e)
	{
		for (EffectEventsListener l : mListeners)
		{
			l.onEffectStarredChanged(e);
		}
	}
	
	private static EffectEvents sEffectEvents;
}
