package com.calridor.Effects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calridor.R;
import com.calridor.Utilities.LogUtil;
import com.calridor.output.SaveSizeCalulator;
import com.calridor.output.Saver;

/**
 * Derived Effect objects can be effects (Base), overlays (Light), or borders
 * (Border) Effects must be able to apply themselves to in-memory Bitmaps, and
 * must be able to generate their own thumbnails from supplied image buffers
 */
public abstract class Effect implements Parcelable, Saver
{
    static
    {
        // Runs the first time the class is used, so every effect type needs this native library
        // present.
        System.loadLibrary("util");
    }

    public static final boolean DEFAULT_STARRED = false;
    public static final boolean DEFAULT_VISIBILITY = true;
    public static final boolean DEFAULT_THUMBNAIL_RECYCLABLE = true;

    /**
     * These values index TYPE_NAMES and the builder array in EffectBuilders. Both must keep this
     * order.
     */
    public static final int BASE = 0;
    public static final int LIGHT = 1;
    public static final int BORDER = 2;
    public static final int TOTAL_TYPES = 3;

    private static final String[] TYPE_NAMES =
    {
        "effect",
        "overlay",
        "border",
    };

    public static String getTypeName(int type)
    {
        // There is no range check. A type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return TYPE_NAMES[type];
    }
    
    public static String getDisplayTypeName(Context context, int type)
    {
        String displayName;
        Resources resources = context.getResources();
        switch ( type )
        {
            case Effect.BASE:
                displayName = resources.getString(R.string.effect_display_name);
                break;
            case Effect.LIGHT:
                displayName = resources.getString(R.string.overlay_display_name);
                break;
            case Effect.BORDER:
                displayName = resources.getString(R.string.border_display_name);
                break;
            // Unknown types show the plain effect name.
            default:
                displayName = resources.getString(R.string.effect_display_name);
        }
        return displayName;
    }
    
    /**
     * Matches the internal type names, not the display names. A null or unmatched string yields
     * BASE.
     */
    public static int getTypeByTypeName(String displayName)
    {
        int type = Effect.BASE;
        if ( TextUtils.equals(TYPE_NAMES[Effect.BASE], displayName) )
        {
            type = Effect.BASE;
        }
        else if ( TextUtils.equals(TYPE_NAMES[Effect.LIGHT], displayName) )
        {
            type = Effect.LIGHT;
        }
        else if ( TextUtils.equals(TYPE_NAMES[Effect.BORDER], displayName ) )
        {
            type = Effect.BORDER;
        }
        
        return type;
    }

    public abstract Bitmap apply(Bitmap bitmap);

    public abstract Bitmap apply(Bitmap bitmap,
            AsyncTask<?, ?, ?> task);

    /**
     * Generates a thumbnail from a supplied {@link Bitmap}
     * 
     * @param bitmap
     *            the source image data
     * @return the transformed thumbnail bitmap
     */
    protected abstract Bitmap generateThumbnail(Bitmap bitmap);

    public abstract int getType();

    public abstract String getName();

    public abstract void setStarred(boolean starred);

    public abstract boolean getStarred();

    public abstract void setVisibility(boolean visible);

    public abstract boolean getVisibility();

    public final Bitmap thumbnail()
    {
        return mThumbnail;
    }

    /**
     * Recycles the current thumbnail and generates a new one from the
     * supplied bitmap. If generation fails, the supplied bitmap itself
     * becomes the thumbnail.
     * 
     * @param bitmap
     *            the source image data
     * @return the new thumbnail bitmap
     */
    public final Bitmap thumbnail(Bitmap bitmap)
    {
        // The old thumbnail is freed before a new one is made. If thumbnails are not recyclable,
        // the old one is only replaced.
        recycleThumbnail();
        try
        {
            mThumbnail = generateThumbnail(bitmap);
        }
        catch (RuntimeException e)
        {
            LogUtil.w("Generate thumb " + e.toString());
            // The caller's bitmap now belongs to this effect. EffectList compares the result
            // against its source to detect this.
            mThumbnail = bitmap;
        }
        return mThumbnail;
    }

    public synchronized final void recycleThumbnail()
    {
        // A non-recyclable thumbnail is kept and the field keeps pointing at it.
        if (isThumbnailRecyclable())
        {
            if (mThumbnail != null)
            {
                mThumbnail.recycle();
                mThumbnail = null;
            }
        }
    }

    public final boolean isThumbnailRecyclable()
    {
        return mThumbnailRecyclable;
    }

    public final void setThumbnailRecyclable(boolean isRecycable)
    {
        if (mThumbnailRecyclable != isRecycable)
        {
        	mThumbnailRecyclable = isRecycable;
        }
    }
    
    /**
     * Does this effect need an update of the app to work.
     * @return true if the app needs to be updated to use this effect
     */
    public boolean needUpdateToUse() {
    	// Only effects that load scripts, such as Base, report true.
    	return false;
    }
    
    public String toString() {
    	return getName();
    }
    
    private volatile Bitmap mThumbnail;
    private boolean mThumbnailRecyclable = DEFAULT_THUMBNAIL_RECYCLABLE;
    
	@Override
	public void adjustSavePixelNum(SaveSizeCalulator.SaveParam param)
	{
	}
}
