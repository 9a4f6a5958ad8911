/*
 * Applies a scripted effect by running a list of actions over a bitmap, loading and parsing the
 * script on first use. The actions either come straight from the array constructor or are loaded
 * by initialize(), which reads the script through the effect file loader, parses it and caches the
 * action array; apply, thumbnail generation and needUpdateToUse all go through it. A single
 * ActionContext is shared by every run: it is set up with the bitmap before the actions and
 * cleared afterwards, and it is also the lock for the lazy load. A script that needs a newer
 * engine sets a flag, and from then on apply returns the bitmap untouched.
 */
package com.calridor.Effects;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calridor.ActionEngine.Action;
import com.calridor.ActionEngine.ActionContext;
import com.calridor.Errors.OldActionEngineException;
import com.calridor.Utilities.LogUtil;

import java.io.IOException;

public class Base extends FileEffect {

	public Base(Location location, String name) {
		super(location, name);
		// The name must contain a dot: for "sepia.txt" the name becomes "sepia", but a name
		// without one makes lastIndexOf return -1 and substring throw.
		setName(name.substring(0, name.lastIndexOf('.')));
	}

	public Base(Action[] actions) {
		// With mActions already set, initialize returns true at once, so no script file is ever
		// read for this instance.
		super(null, null);
		mActions = actions;
	}

	@Override
	public Bitmap apply(Bitmap bitmap) {
		return apply(bitmap, null, false);
	}

	@Override
	public Bitmap apply(Bitmap bitmap, AsyncTask<?, ?, ?> task) {
		return apply(bitmap, task, false);
	}

	@Override
	protected Bitmap generateThumbnail(Bitmap bitmap) {
		return apply(bitmap, null, true);
	}

	/**
	 * The same bitmap object is returned on every path, so a failed load, a cancel or a runtime
	 * error only stops the remaining actions.
	 */
	private Bitmap apply(Bitmap bitmap, AsyncTask<?, ?, ?> task, boolean thumbnail) {
		if (mNewerThanEngine) {
			// cannot process effect
			return bitmap; 
		}
		if (!initialize()) {
			return bitmap;
		}
		try {
			mActionContext.setup(bitmap);
			for (Action action : mActions) {
				// Cancellation is checked before each action; the finally block still clears the
				// context on this early return.
				if (task != null && task.isCancelled()) {
					return bitmap;
				}
				if (action != null) {
					action.run(mActionContext);
				}
			}
		} catch (RuntimeException e) {
			LogUtil.w("Base run actions: " + e.toString());
		} finally{
			// Clearing in finally means the next run always starts from a fresh setup, even after
			// an exception.
			mActionContext.clear();
		}
		return bitmap;
	}
	
	@Override
	public float getMaxImageCopies() {
		// The value is computed once and cached, with -1 meaning unknown; while the script is not
		// yet loaded it stays -1 and 1 is reported.
		if (mMaxImageCopies < 0 && mActions != null) {
			mMaxImageCopies = 
				calculateMaxImageCopies(mActions);
		} 
		return mMaxImageCopies < 0? 1 : mMaxImageCopies;
	}

	@Override
	public boolean needUpdateToUse() {
		initialize();
		// the effect needs a newer action engine than this one
		return mNewerThanEngine; 
	}

	/**
	 * Returns true once actions exist. A failed read or parse leaves mActions null, so the next
	 * call tries again.
	 */
	private boolean initialize() {
		synchronized(mActionContext) {
			if (mActions != null) {
				return true;
			}
			
			final String filename = getEffectFilePath();
			String text;
			try {
				text = getEffectFileLoader().loadScript(filename);
			} catch (IOException e) {
				LogUtil.w("Read base effect " + filename + ": " + e.toString());
				return false;
			}
			
			Data data;
			try {
				data = Parser.parseBaseEffect(text);
			} catch (OldActionEngineException e) {
				// the effect needs a newer action engine than this one
				mNewerThanEngine = true;
				return false; 
			}
			if (data == null || data.Actions == null) {
				LogUtil.w("Parse base effect " + filename + " failed.");
				return false;
			} else {
				if (data.Name != null) {
					setName(data.Name);
				}
				mActions = data.Actions;
				return true;
			}
		}
	}
		
	/**
	 * Each action records its needs in m, and the maximum is then taken. A positive maximum gets
	 * one extra, and one more is always added: max 2 gives 4 and max 0 gives 1. An index error
	 * keeps whatever was collected before it.
	 */
	private float calculateMaxImageCopies(Action[] actions) {
		float maxNumImageCopies;
		Action.NumImageCopies m = new Action.NumImageCopies();
		try {
			for (Action action : actions) {
				action.populateMaxNumImageCopies(m);
			}
		} catch (IndexOutOfBoundsException e) {
			LogUtil.w("Failed to get max image copies " + getName() + 
					" " + e.toString());
		}
		maxNumImageCopies = m.getMax();
		
		if (maxNumImageCopies > 0) {
			maxNumImageCopies += 1;
		}
		maxNumImageCopies += 1;
		return maxNumImageCopies;
	}
	
	@Override
	public int getType() {
		return Effect.BASE;
	}

	public static class BaseBuilder implements Builder {
		@Override
		public FileEffect build(Location location, String file) {
			return new Base(location, file);
		}
	}
	
	/**
	 * Info about a Base, parsed from its effect script.
	 *
	 */
	public static class Data {
		/**
		 * The name for this base effect.
		 */
		String Name;
			
		/**
		 * An array of Actions that apply this Effect 
		 */
		Action[] Actions;
		
		public Data(String name, Action[] actions) {
			Name = name;
			Actions = actions;
		}
	}
	
	/**
	 * This object is final because initialize locks on it, so the lock never changes.
	 */
	private final ActionContext mActionContext =
		new ActionContext();
	private Action[] mActions;
	private float mMaxImageCopies = -1;
	private boolean mNewerThanEngine;
}
