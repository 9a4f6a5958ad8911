/*
 * Pairs a saved image's File with its media Uri; both are set only in the constructor and read
 * through getters.
 */
package com.calridor.Utilities;

import android.net.Uri;

import java.io.File;

public class ImageSaveResult {
    private File mFile;
    private Uri mMediaUri;

    public ImageSaveResult(File file, Uri uri) {
        mFile = file;
        mMediaUri = uri;
    }

    public File getFile() {
        return mFile;
    }

    public Uri getMediaUri() {
        return mMediaUri;
    }
}
