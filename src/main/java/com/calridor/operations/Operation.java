/*
 * Base class for an image operation that can be parceled into a save request and can keep its
 * result image on disk. The (Context, Bitmap) constructor writes the result bitmap to the temp
 * folder and records its size; getResultImage reads it back into a new ARGB_8888 bitmap, and clear
 * deletes the file. writeToParcel writes the file path, width and height, then lets the subclass
 * append its own fields through onWriteToParcel. The Parcel constructor reads those three in the
 * same order, so a subclass must read its own fields after calling super(parcel).
 */
package com.calridor.operations;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.calridor.Utilities.AnalyticsHelper;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.StorageUtility;
import com.calridor.output.SaveSizeCalulator;
import com.calridor.output.Saver;

import java.io.File;
import java.io.IOException;

public abstract class Operation implements Parcelable, Saver, AnalyticsHelper {
    private File mResultImageFile;

    /*
     * A temp image file is created to save the operation result image after the result image
     * is created. When the result image is needed, this image is loaded into memory.
     */
    private int mResultImageWidth;
    private int mResultImageHeight;

    public Operation() {}

    protected Operation(Parcel parcel) {
        String path = parcel.readString();
        if (path != null) {
            mResultImageFile = new File(path);
        }
        mResultImageWidth = parcel.readInt();
        mResultImageHeight = parcel.readInt();
    }

    protected abstract void onWriteToParcel(Parcel dest, int flags);

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // With no saved file, null and two zeros are written, so the reader always finds the same
        // three leading values.
        if (mResultImageFile != null) {
            dest.writeString(mResultImageFile.getAbsolutePath());
            dest.writeInt(mResultImageWidth);
            dest.writeInt(mResultImageHeight);
        } else {
            dest.writeString(null);
            dest.writeInt(0);
            dest.writeInt(0);
        }

        onWriteToParcel(dest, flags);
    }

    public void clear() {
        if (mResultImageFile == null) return;

        // On a failed delete the path and size are kept, so a later clear can retry and
        // getResultImage still tries that file.
        if (!mResultImageFile.delete()) {
            LogUtil.w("Failed to delete operation result image " + mResultImageFile.getAbsolutePath());
        } else {
            LogUtil.d("Operation result image deleted " + mResultImageFile.getAbsolutePath());
            mResultImageFile = null;
            mResultImageWidth = 0;
            mResultImageHeight = 0;
        }
    }

    public abstract Bitmap apply(Bitmap buffer);

    public Operation(Context context, Bitmap result) {
        try {
            // On IOException the file stays null, so getResultImage later returns null.
            mResultImageFile = ImageUtility.saveImageBuffer(context, result,
                    StorageUtility.getTempFolder().getAbsolutePath(), toString());
            mResultImageWidth = result.getWidth();
            mResultImageHeight = result.getHeight();
        } catch (IOException e) {
            LogUtil.w("Save operation result image " + e.toString());
        }

    }

    public Bitmap getResultImage(Context context) {
        if (mResultImageFile == null) return null;

        Bitmap result = Bitmap.createBitmap(mResultImageWidth, mResultImageHeight, Bitmap.Config.ARGB_8888);
        try {
            ImageUtility.loadImageBuffer(context, result, mResultImageFile.getAbsolutePath());
        } catch (IOException e) {
            LogUtil.w("Load operation result image " + e.toString());
            // A failed load recycles the empty bitmap and returns null, the same result as having
            // no file.
            result.recycle();
            result = null;
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void adjustSavePixelNum(SaveSizeCalulator.SaveParam p) {
        // by default, the size of the resulting image is the same as its source
    }
}
