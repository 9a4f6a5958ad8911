/*
 * Keeps a bounded number of effect thumbnails rendered by choosing which packs and which
 * thumbnails in each to generate, and recycling the rest, on a background AsyncTask. Callers run
 * init with the thumb size, setSourceImage for the base image, changePhase to pick the effect
 * source, updateVisiblePacks while scrolling and tryLoadThumbs when a thumb is needed.
 * tryLoadThumbs starts a new task only when the type changed, no window is set, or the requested
 * thumb lies outside the last window. The task snapshots the effect lists, recycles thumbs of
 * other types and invisible packs, then generates thumbs for the loading packs; on completion the
 * window is reset and the single listener is told.
 */
package com.calridor.Framework;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calridor.Effects.Effect;
import com.calridor.Effects.EffectPackList;
import com.calridor.Effects.Effects;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Effects thumbnails manager for loading/unloading, creating thumnails
 */
public class EffectsThumbLoader {

	private static EffectsThumbLoader sInstance = null;

	/**
	 * Select which EffectsManager collection tryLoadThumbs snapshots and which packs changePhase
	 * recycles.
	 */
	public static final int PHASE_ACTIVE = 0;
	public static final int PHASE_SERVER = 1;
	public static final int PHASE_INSTALLED = 2;
	public static final int PHASE_PREVIEW = 3;
	public static final int PHASE_FAVORITE = 4;

	/**
	 * Thumbnail budget used to size the per-pack window and how many thumbs invisible packs and
	 * other types may keep.
	 */
	private static final int MAX_NUM_THUMBS = 60;

	private LoadThumbsTask mLoadThumbsTask;
	/**
	 * Pack range of the current task; -1 means no window, set by tryLoadThumbs and reset by
	 * onThumbsLoaded.
	 */
	private int mFirstLoadingPack = -1;
	private int mLastLoadingPack = -1;
	/**
	 * Visible pack range from the list; tryLoadThumbs clamps it to the pack count and widens it to
	 * include the requested pack.
	 */
	private int mFirstVisiblePack = 0;
	private int mLastVisiblePack = 0;
	private int mType = 0;

	/**
	 * The source of effects
	 */
	private int mPhase = PHASE_ACTIVE;
	private Bitmap mFilmThumbnail;
	private Bitmap mFilmThumbnailEmpty;

	private int mThumbWidth;
	private int mThumbHeight;

	/**
	 * Window width in thumbs per pack; -1, set by cancelLoadingThumbs and onThumbsLoaded, forces
	 * the next tryLoadThumbs to start a task.
	 */
	private int mMaxThumbsPerPack = -1;
	// pack index -> first thumb index to load
	private HashMap<Integer, Integer> mFirstLoadThumbs = new HashMap<Integer, Integer>();

	public interface OnThumbsLoadedListener {
		void onThumbsLoaded();
	}
	private OnThumbsLoadedListener mOnThumbsLoadedListener;

	/**
	 * Only one listener is kept, so adding replaces the previous one.
	 */
	public void addOnThumbsLoadedListener(OnThumbsLoadedListener listener) {
		mOnThumbsLoadedListener = listener;
	}

	/**
	 * Clears the listener whatever argument is passed.
	 */
	public void removeOnThumbsLoadedListener(OnThumbsLoadedListener listener) {
		mOnThumbsLoadedListener = null;
	}

	private EffectsThumbLoader() {

	}

	public static EffectsThumbLoader getInstance() {
		if (sInstance == null)
			sInstance = new EffectsThumbLoader();

		return sInstance;
	}

	/**
	 * Must run before tryLoadThumbs for non-BASE types, whose thumbs are drawn from the empty film
	 * thumbnail made here.
	 */
	public void init(int thumbWidth, int thumbHeight) {
		mThumbWidth = thumbWidth;
		mThumbHeight = thumbHeight;
		mFilmThumbnailEmpty = Utility.createFilmThumbnailEmpty(thumbWidth, thumbHeight);
	}

	/**
	 * Cancels first, which also resets the window so the next tryLoadThumbs reloads; then base
	 * thumbs from the old image are recycled in the installed, server, active and preview
	 * collections, while favorites are left as they are.
	 */
	public void setSourceImage(Bitmap bmImage) {
		cancelLoadingThumbs();

		if (mFilmThumbnail != null)
			mFilmThumbnail.recycle();
		mFilmThumbnail = Utility.createFilmThumbnail(bmImage, mThumbWidth, mThumbHeight);

        // clear everything
        EffectsManager.getInstance()
				.getAllInstalledPacks().get(Effect.BASE).recycleAllThumbs();
        EffectsManager.getInstance()
				.getAllServerPacks().get(Effect.BASE).recycleAllThumbs();
        EffectsManager.getInstance()
				.getActiveEffects(Effect.BASE).recycleAllThumbs();
		EffectsManager.getInstance()
				.getPreviewEffects(Effect.BASE).recycleAllThumbs();
	}

	/**
	 * Reloads only outside the current window. Example: loading packs 2..4, width 20, pack 3
	 * starting at 15: thumb 30 of pack 3 is covered (15..34) and nothing happens, thumb 35 starts
	 * a new task.
	 */
	public void tryLoadThumbs(int type, int packIndex, int thumbIndex) {
		int firstLoadThumb = mFirstLoadThumbs.containsKey(packIndex) ? mFirstLoadThumbs.get(packIndex) : 0;

		if (mType != type ||
				mMaxThumbsPerPack <= 0 ||
				packIndex < mFirstLoadingPack ||
				packIndex > mLastLoadingPack ||
				thumbIndex < firstLoadThumb ||
				thumbIndex > firstLoadThumb + mMaxThumbsPerPack - 1) {

			cancelLoadingThumbs();

			// The phase must be one of the five constants. Server and installed sources give one
			// Effects per pack for each type; active, preview and favorite give a one-element list
			// per type, so their only pack index is 0.
			List<List<Effects>> effectsList =
					mPhase == PHASE_SERVER ? copyEffectsFromPacks(EffectsManager.getInstance().getAllServerPacks()) :
					mPhase == PHASE_INSTALLED ? copyEffectsFromPacks(EffectsManager.getInstance().getAllInstalledPacks()) :
					mPhase == PHASE_ACTIVE ? copyEffects(EffectsManager.getInstance().getAllActiveEffects()) :
					mPhase == PHASE_PREVIEW ? copyEffects(EffectsManager.getInstance().getAllPreviewEffects()) :
					mPhase == PHASE_FAVORITE ? copyEffects(EffectsManager.getInstance().getAllFavoriteEffects()) :
							null;

			List<Effects> effects = effectsList.get(type);
			if (packIndex >= effects.size()) {
				LogUtil.w("Pack " + packIndex + " out of range: source " + mPhase + " type " + type + " packs size " + effects.size());
				packIndex = effects.size() - 1;
			}
			if (mFirstVisiblePack >= effects.size()) {
				LogUtil.w("FirstVisible " + mFirstVisiblePack + " out of range: source " + mPhase + " type " + type + " packs size " + effects.size());
				mFirstVisiblePack = effects.size() - 1;
			}
			if (mLastVisiblePack >= effects.size()) {
				LogUtil.w("LastVisible " + mLastVisiblePack + " out of range: source " + mPhase + " type " + type + " packs size " + effects.size());
				mLastVisiblePack = effects.size() - 1;
			}
			// Example: visible 3..5 and requested pack 1 give loading packs 1..5.
			mFirstLoadingPack = (packIndex < mFirstVisiblePack ? packIndex : mFirstVisiblePack);
			mLastLoadingPack = (packIndex > mLastVisiblePack ? packIndex : mLastVisiblePack);
			mType = type;
			int maxThumbsPerPack = 0;
			int numThumbs = 0;
			for (int i = mFirstLoadingPack; i <= mLastLoadingPack; ++i) {
				Effects e = effects.get(i);
				int numThumbsOfPack = e.size();
				numThumbs += numThumbsOfPack;
				if (numThumbsOfPack > maxThumbsPerPack)
					maxThumbsPerPack = numThumbsOfPack;
			}
			// Example: loading packs of 10, 25 and 40 thumbs total 75, so the spare count is -15
			// and the width is 60 / 3 = 20; with a 30-thumb total the width is the largest pack
			// size, so whole packs load.
			int maxInvisibleThumbs = MAX_NUM_THUMBS - numThumbs;
			if (maxInvisibleThumbs >= 0) {
				mMaxThumbsPerPack = maxThumbsPerPack;
			} else {
				mMaxThumbsPerPack = MAX_NUM_THUMBS / (mLastLoadingPack - mFirstLoadingPack + 1);
			}
			LogUtil.d("Update max thumbs per pack " + mMaxThumbsPerPack);

			// Only the requested pack gets a new start index; other loading packs keep a stored
			// one, or 0 in the task.
			if (mMaxThumbsPerPack < effects.get(packIndex).size()) {
				// This centres the window on thumbIndex: with a limit of 20, thumbIndex 25 starts
				// at 15. When that would go below 0, the window starts at 0 (5 starts at 0).
				int firstLoadThumbIndex = thumbIndex - mMaxThumbsPerPack / 2;
				mFirstLoadThumbs.put(packIndex, (firstLoadThumbIndex >= 0 ? firstLoadThumbIndex : 0));
			} else {
				mFirstLoadThumbs.put(packIndex, 0);
			}

			// The task receives its own copy of the start map, so later puts here do not change a
			// running load.
			mLoadThumbsTask = new LoadThumbsTask(effectsList, new HashMap<Integer, Integer>(mFirstLoadThumbs), mMaxThumbsPerPack, maxInvisibleThumbs,
					mType, mFirstLoadingPack, mLastLoadingPack);
			// getFilmThumb throws unless init() ran (types other than BASE) or setSourceImage() ran
			// (BASE).
			mLoadThumbsTask.execute(getFilmThumb(type));
		}
	}

	/**
	 * Resets the visible range to empty (0..-1). Entering the server phase recycles installed
	 * packs' thumbs, the other phases recycle server packs' thumbs, and any other value only
	 * changes mPhase.
	 */
	public void changePhase(int phase) {
		if (mPhase == phase)
			return;

		cancelLoadingThumbs();

		mPhase = phase;
		mFirstVisiblePack = 0;
		mLastVisiblePack = -1;
		List<EffectPackList> packs = null;
		if (phase == PHASE_SERVER) { // entering server: recycle installed packs' thumbnails
			packs = EffectsManager.getInstance().getAllInstalledPacks();
		} else if(phase == PHASE_ACTIVE ||
                phase == PHASE_INSTALLED ||
                phase == PHASE_FAVORITE ||
				phase == PHASE_PREVIEW) {
			packs = EffectsManager.getInstance().getAllServerPacks();
		}
		if (packs == null)
			return;
		for (EffectPackList pack : packs) {
			pack.recycleAllThumbs();
		}
	}

	/**
	 * Inverted ranges are ignored and the previous range stays.
	 */
	public void updateVisiblePacks(int firstVisibleItemIndex, int lastVisibleItemIndex) {
		if (lastVisibleItemIndex < firstVisibleItemIndex)
			return;

		mFirstVisiblePack = firstVisibleItemIndex;
		mLastVisiblePack = lastVisibleItemIndex;
	}

	private static List<List<Effects>> copyEffectsFromPacks(List<EffectPackList> effects) {
		List<List<Effects>> effectsCopied = new ArrayList<List<Effects>>();
		for (EffectPackList pack : effects) {
			List<Effects> copiedPack = new ArrayList<Effects>();
			pack.toEffects(copiedPack);
			effectsCopied.add(copiedPack);
		}
		return effectsCopied;
	}

	/**
	 * Wraps each type's Effects object, not a copy of it, in a one-element list, matching the
	 * per-type pack lists made from pack sources.
	 */
	private static List<List<Effects>> copyEffects(List<Effects> effects) {
		List<List<Effects>> effectsCopied = new ArrayList<List<Effects>>();
		for (Effects effectsOfType : effects) {
			List<Effects> list = new ArrayList<Effects>();
			list.add(effectsOfType);
			effectsCopied.add(list);
		}
		return effectsCopied;
	}

	/**
	 * cancel(false) lets a running doInBackground go on until its next isCancelled check; a
	 * cancelled AsyncTask does not run onPostExecute, so the listener is not told.
	 */
	private void cancelLoadingThumbs() {
		if (mLoadThumbsTask != null) {
			mLoadThumbsTask.cancel(false);
			mLoadThumbsTask = null;
		}
		mMaxThumbsPerPack = -1;
	}

	/**
	 * Gives each task its own mutable copy of the BASE or empty film thumbnail.
	 */
	private Bitmap getFilmThumb(int type) {
		Bitmap filmThumbnail = null;
		if (type == Effect.BASE) {
			if (mFilmThumbnail == null)
				throw new IllegalStateException("No source thumbnail, make sure the source image is set via setSourceImage()");
			filmThumbnail = mFilmThumbnail;
		} else {
			if (mFilmThumbnailEmpty == null)
				throw new IllegalStateException("No source thumbnail, make sure the init() method is called.");
			filmThumbnail = mFilmThumbnailEmpty;
		}
		return filmThumbnail.copy(filmThumbnail.getConfig(), true);
	}

	private class LoadThumbsTask extends AsyncTask<Bitmap, Void, Void> {

		private List<List<Effects>> mAllEffects;
		// pack index -> first thumb index to load
		private  HashMap<Integer, Integer> mFirstLoadThumbs;

		private int mType;

		private int mFirstLoadingPack;
		private int mLastLoadingPack;
		private int mMaxThumbsPerPack;
		private int mMaxInvisibleThumbs;

		public LoadThumbsTask(List<List<Effects>> effects, HashMap<Integer, Integer> firstLoadThumbs,
				int maxThumbsPerPack, int maxInvisibleThumbs, int type, int firstLoadingPack, int lastLoadingPack) {

			mFirstLoadThumbs = firstLoadThumbs;
			mAllEffects = effects;

			mMaxThumbsPerPack = maxThumbsPerPack;
			mMaxInvisibleThumbs = maxInvisibleThumbs;
			mType = type;

			mFirstLoadingPack = firstLoadingPack;
			mLastLoadingPack = lastLoadingPack;
		}

		/**
		 * Splits the total as evenly as possible, putting the extra ones first: 7 over 2 gives 4
		 * and 3.
		 */
		private void distributeNumbers(int numbers[], int totalNumbers) {
			int n = numbers.length;
			int remainder = totalNumbers % n;
			int average = totalNumbers / n;
			for (int i = 0; i < n; ++i) {
				numbers[i] = average;
				if (i < remainder)
					++numbers[i];
			}
		}

		/**
		 * Each Effects gets the part of the count not yet used by earlier ones, adding up the
		 * counts they return; stops when cancelled.
		 */
		private void recycleThumbs(List<Effects> effects, int maxNumThumbsToRemove) {
			int numThumbsRemoved = 0;
			for (Effects e : effects) {
				if (isCancelled())
					return;
				numThumbsRemoved += e.recycleThumbs(this, maxNumThumbsToRemove - numThumbsRemoved);
			}
		}

		// recycle thumbnails of the two other effect types
		private void recycleOtherTypesThumbs(List<List<Effects>> allEffects, int type, int maxInvisibleThumbs) {
			int otherPacksSize = 2;

			int numThumbsPerPacks[] = new int[otherPacksSize];
			if (maxInvisibleThumbs > 0)
				distributeNumbers(numThumbsPerPacks, maxInvisibleThumbs);
			// Visits the types after the current one modulo TOTAL_TYPES; for type 2 with three
			// types, 0 then 1. With no spare budget the counts stay 0.
			int packIdx = type;
			for (int i = 0; i < otherPacksSize; ++i) {
				if (isCancelled())
					return;

				packIdx = (packIdx + 1) % Effect.TOTAL_TYPES;
				recycleThumbs(allEffects.get(packIdx), numThumbsPerPacks[i]);
			}
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			// Holds the effects apply lock through the whole recycle and generate pass, so it
			// waits for and blocks other holders of that lock.
			synchronized (EffectsManager.getEffectsApplyLock()) {
				if (isCancelled())
					return null;
				int type = mType;
				List<List<Effects>> allEffects = mAllEffects;
				List<Effects> effects = allEffects.get(type);
				int numThumbs = 0;
				for (Effects e : effects) {
					numThumbs += e.size();
				}
				// Budget over every pack of this type, unlike the one passed in, which counted
				// only the loading packs.
				int maxInvisibleNumThumbs = MAX_NUM_THUMBS - numThumbs;
				recycleOtherTypesThumbs(allEffects, type, maxInvisibleNumThumbs);
				// recycle thumbnails of other invisible packs
				if (maxInvisibleNumThumbs < 0) {
					// Maps the i-th invisible pack past the loading range. Example: 6 packs
					// loading 2..3 give i = 0, 1, 2, 3 mapped to packs 0, 1, 4, 5.
					int numLoadingPacks = mLastLoadingPack - mFirstLoadingPack + 1;
					int numTotalPacks = effects.size();
					int numInvisiblePacks = numTotalPacks - numLoadingPacks;
					int numThumbsPerPacks[] = new int[numInvisiblePacks];
					if (mMaxInvisibleThumbs > 0)
						distributeNumbers(numThumbsPerPacks, mMaxInvisibleThumbs);
					int packIdx = 0;
					for (int i = 0; i < numInvisiblePacks; ++i) {
						if (isCancelled())
							return null;
						if (i >= mFirstLoadingPack)
							packIdx = i + numLoadingPacks;
						else
							packIdx = i;
						effects.get(packIdx).recycleThumbs(this, numThumbsPerPacks[i]);
					}

				}
				Bitmap filmSrc = params[0];
				// generate thumbnails: filmSrc -- effects source image
				for (int i = mFirstLoadingPack; i <= mLastLoadingPack; ++i) {
					if (isCancelled())
						return null;
					Effects e = effects.get(i);
					int maxIndex = e.size() - 1;

					int first;
					int last;
					// A pack whose size fits the width loads whole; otherwise the window starts at
					// the stored index and is shifted back at the end: size 40, width 20, start 30
					// gives 20..39.
					if (mMaxThumbsPerPack > maxIndex) {
						first = 0;
						last = maxIndex;
					} else {
						Integer firstLoadThumb = mFirstLoadThumbs.get(i);
						first = (firstLoadThumb != null ? firstLoadThumb : 0);
						last = first + mMaxThumbsPerPack - 1;
						if (last > maxIndex) {
							first = maxIndex - mMaxThumbsPerPack + 1;
							last = maxIndex;
						}
					}
					LogUtil.d("Load thumbnails of " + i + "th pack " + first + " to " + last);
					e.generateThumbs(this, filmSrc, first, last);
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Drops the snapshot lists and map once loading is done; this runs on the main thread.
			mAllEffects = null;
			mFirstLoadThumbs = null;

			onThumbsLoaded();
		}
	}

	/**
	 * Clears the window so the next tryLoadThumbs starts a new task, then tells the listener.
	 */
	private void onThumbsLoaded() {
		mFirstLoadingPack = -1;
		mLastLoadingPack = -1;
		mMaxThumbsPerPack = -1;
		mLoadThumbsTask = null;

		if (mOnThumbsLoadedListener != null)
			mOnThumbsLoadedListener.onThumbsLoaded();
	}
}
