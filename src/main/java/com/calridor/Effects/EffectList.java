/*
 * Wraps a list of effects and manages their thumbnails. It can recycle them all, keep a given
 * number and recycle the rest, or regenerate the ones in an index range from one source bitmap.
 * All of this goes through the Effect thumbnail methods, and the longer loops check the given task
 * for cancellation between effects.
 */
package com.calridor.Effects;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calridor.Utilities.LogUtil;

import java.util.Iterator;
import java.util.List;

public class EffectList<T extends Effect>
      implements Effects, Iterable<T>
{
    
    /**
     * The given list itself is kept rather than a copy, so later changes made by the caller show
     * through.
     */
    public EffectList(List<T> effects) {
        mEffects = effects;
    }
    
    @Override
    public Effect getEffect(int index)
    {
        return mEffects.get(index);
    }
    
    @Override
    public int size()
    {
        return mEffects.size();
    }

    @Override
    public int indexOf(Effect eff)
    {
        return mEffects.indexOf(eff);
    }

    /**
     * The list must not be empty; the first effect serves as the preview.
     */
    @Override
    public T getPreviewEffect()
    {
        return mEffects.get(0);
    }
    
    @Override
    public void recycleAllThumbs()
    {
        // Any exception ends the loop and is logged, so the effects after the failing one keep
        // their thumbnails.
        try
        {
            for (T e : mEffects)
            {
                e.recycleThumbnail();
            }
        }
        catch (Exception e)
        {
            LogUtil.w("recycleAllThumbs: " + e.toString());
        }
    }
    
    @Override
    public int recycleThumbs(AsyncTask<?, ?, ?> task, int skip)
    {
        int recycledCount = 0;
        List<T> effects = mEffects;
        for (T e : effects)
        {
            if (task != null && task.isCancelled()) {
                break;
            }
            
            if (e.thumbnail() == null)
            {
                continue;
            }
            
            // The first skip effects that have thumbnails are kept and the rest recycled, and the
            // count of kept ones is returned. With skip 2 and thumbnails on effects 0, 2 and 3,
            // effects 0 and 2 are kept, 3 is recycled, and 2 is returned.
            if (recycledCount < skip) 
            {
                ++recycledCount;
                continue;
            }
          
            e.recycleThumbnail();
        }
        
        return recycledCount;
    }

    /**
     * start and end are inclusive indices and must be valid for the list. Effects outside that
     * range lose their thumbnails first.
     */
    @Override
    public void generateThumbs(AsyncTask<?, ?, ?> task, Bitmap bitmap,
                               int start, int end)
    {
        List<T> effects = mEffects;
        // Recycle all thumbnails that are not in the range.
        for (int i = 0; i < start; ++i)
        {
            if (task != null && task.isCancelled()) {
                return;
            }
            
            effects.get(i).recycleThumbnail();
        }
        for (int i = end + 1; i < effects.size(); ++i)
        {
            if (task != null && task.isCancelled()) {
                return;
            }
            
            effects.get(i).recycleThumbnail();
        }
        // One writable copy is made and reused. When thumbnail() returns that same object, the
        // effect now owns it, so a new copy is made for the next effect; Base effects always
        // return the bitmap they were given, so each one gets its own copy.
        Bitmap clone = null;
        for (int i = start; i <= end; ++i)
        {
            if (task != null && task.isCancelled()) {
                return;
            }
            
            Effect e = effects.get(i);
            if (e.thumbnail() == null)
            {
                if (clone == null)
                {
                    // The mutable copy leaves the source bitmap as it is.
                    clone = bitmap.copy(bitmap.getConfig(), true);
                }
                if (e.thumbnail(clone) == clone)
                {
                    clone = null;
                }
            }
        }
    }

    @Override
    public Iterator<T> iterator()
    {
        return mEffects.iterator();
    }

    private List<T> mEffects;
}
