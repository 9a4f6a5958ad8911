/*
 * Indexed view of one pack's effects and its preview effect, with thumbnail generation and
 * recycling that receive the running AsyncTask.
 */
package com.calridor.Effects;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public interface Effects {
    Effect getEffect(int index);
    Effect getPreviewEffect();

    int size();

    int indexOf(Effect effect);

    int recycleThumbs(final AsyncTask<?, ?, ? > task, final int fromIndex);
    void recycleAllThumbs();

    void generateThumbs(final AsyncTask<?, ?, ?> task, final Bitmap preview, final int thumbWidth, final int thumbHeight);
}
