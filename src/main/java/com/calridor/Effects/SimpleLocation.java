/*
 * Holds a location number, a path and a preview path set once in the constructor and returned
 * unchanged by the Location getters; nothing is checked, so null paths pass through.
 */
package com.calridor.Effects;

/**
 * A Location holding fixed values.
 */
public class SimpleLocation implements Location {
    private final int mLocation;
    private final String mPath;
    private final String mPreviewPath;

    public SimpleLocation(final int location, final String path,
            final String previewPath) {
        mLocation = location;
        mPath = path;
        mPreviewPath = previewPath;
    }

    @Override
    public int getLocation() {
        return mLocation;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getPreviewPath() {
        return mPreviewPath;
    }
}
