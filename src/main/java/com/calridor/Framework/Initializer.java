/*
 * Runs the framework's one-time setup in a fixed order: storage, then the effects manager, then
 * thumbnail sizes read from dimension resources, then a hook for subclasses. Subclasses may
 * override each protected step.
 */
package com.calridor.Framework;

import android.content.Context;

import com.calridor.R;
import com.calridor.Utilities.StorageUtility;

/**
 * This is mostly here so subclasses can alter the initialization of the framework if needed
 */
public class Initializer {
    private static Boolean mInitialized = new Boolean(false);

    public final void initialize(Context context) {
        synchronized (mInitialized) {
            // The static flag is set before any step runs, so every later call in the process
            // returns at once, even if the first call's steps threw.
            if (mInitialized) {
                return;
            } else {
                mInitialized = true;
            }
        }

        initializeStorage(context);
        initializeEffectsManager(context);
        initializeSizes(context);

        onInitialize(context);

    }

    protected void initializeStorage(Context context) {
        StorageUtility.initialize(context);
    }

    protected void initializeEffectsManager(Context context) {
        EffectsManager.getInstance().initialize(context);
    }

    protected void initializeSizes(Context context) {
        EffectsThumbLoader.getInstance().init(
                (int) context.getResources().getDimension(R.dimen.default_thumb_width),
                (int) context.getResources().getDimension(R.dimen.default_thumb_height));
    }

    protected void onInitialize(Context context) {
    }
}
