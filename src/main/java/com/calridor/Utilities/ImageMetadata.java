/*
 * Captures a chosen set of an image's Exif tags so they can be copied onto another image. The
 * constructor reads a file: Uri directly by path and resolves any other Uri to a path through the
 * MediaStore DATA column, and both routes end in populate(String). The object can be passed around
 * as a Parcelable, and export later writes the captured tags into a caller-supplied ExifInterface,
 * leaving the save to the caller.
 */
package com.calridor.Utilities;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Images;

import java.io.IOException;

/**
 * Wrap Exif related functionality.
 */
public class ImageMetadata implements Parcelable {
    /**
     * Marks an orientation that has no plain rotation; populate never stores it, so
     * getRotationAngle() returns only 0, 90, 180 or 270.
     */
    public static final int ROTATION_ANGLE_UNKNOWN = -1;
    private static final String TAG_SOFTWARE = "Software";
    private static final String SOFTWARE = "Calridor";

    /**
     * Stays 0 when the image cannot be read or its orientation is unknown.
     */
    private int mRotationAngle = 0;

    /**
     * Raw Exif strings, null when the tag is absent or reading failed; export skips nulls.
     */
    private String mFlash;
    private String mLatitude;
    private String mLatitudeRef;
    private String mLongitude;
    private String mLongitudeRef;
    private String mMake;
    private String mModel;
    private String mWhiteBalance;

    public ImageMetadata(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            populate(uri.getPath());
        } else {
            populate(context, uri);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, eight strings then the rotation
     * int; changing one side alone corrupts the restored object.
     */
    private ImageMetadata(Parcel in) {
        mFlash = in.readString();
        mLatitude = in.readString();
        mLatitudeRef = in.readString();
        mLongitude = in.readString();
        mLongitudeRef = in.readString();
        mMake = in.readString();
        mModel = in.readString();
        mWhiteBalance = in.readString();
        mRotationAngle = in.readInt();
    }

    /**
     * Forces the orientation tag to normal instead of writing mRotationAngle, then copies the
     * captured tags and stamps the Software tag. ExifInterface.setAttribute changes only the
     * in-memory copy, so the caller must call saveAttributes afterwards.
     */
    public void export(ExifInterface exif) throws IOException {
        setAttribute(exif, ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        setAttribute(exif, ExifInterface.TAG_FLASH, mFlash);
        setAttribute(exif, ExifInterface.TAG_GPS_LATITUDE, mLatitude);
        setAttribute(exif, ExifInterface.TAG_GPS_LATITUDE_REF, mLatitudeRef);
        setAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE, mLongitude);
        setAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE_REF, mLongitudeRef);
        setAttribute(exif, ExifInterface.TAG_MAKE, mMake);
        setAttribute(exif, ExifInterface.TAG_MODEL, mModel);
        setAttribute(exif, ExifInterface.TAG_WHITE_BALANCE, mWhiteBalance);
        setAttribute(exif, TAG_SOFTWARE, SOFTWARE);
    }

    /**
     * Skipping null values leaves any tag already present in the target untouched rather than
     * clearing it.
     */
    private void setAttribute(ExifInterface exif, String name, String value) {
        if (value != null) {
            exif.setAttribute(name, value);
        }
    }

    public int getRotationAngle() {
        return mRotationAngle;
    }

    /**
     * Maps the orientation tag to degrees, for example ORIENTATION_ROTATE_90 gives 90, while a
     * mirrored value such as ORIENTATION_FLIP_HORIZONTAL falls to the default branch.
     */
    private static int getRotationAngle(ExifInterface exif) {
        int angle = 0;
        // A missing tag gives ORIENTATION_UNDEFINED, which falls to the default branch and yields
        // ROTATION_ANGLE_UNKNOWN with a warning.
        int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (value) {
            case ExifInterface.ORIENTATION_NORMAL:
                angle = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            default:
                angle = ROTATION_ANGLE_UNKNOWN;
                LogUtil.w("Unsupported Exif orientation " + value);
                break;
        }
        return angle;
    }

    private void populate(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            LogUtil.w(e.toString());
            // On a read failure every field keeps its default, so export then writes only the
            // orientation and Software tags.
            return;
        }

        int rotationToApply = getRotationAngle(exif);
        // An unknown angle leaves the earlier value, 0, in place.
        if (rotationToApply != ROTATION_ANGLE_UNKNOWN) {
            mRotationAngle = rotationToApply;
        }

        mFlash = exif.getAttribute(ExifInterface.TAG_FLASH);
        mLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        mLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        mLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        mLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        mMake = exif.getAttribute(ExifInterface.TAG_MAKE);
        mModel = exif.getAttribute(ExifInterface.TAG_MODEL);
        mWhiteBalance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
    }

    private void populate(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(Images.Media.DATA);
                // Only the first row is used; a missing column (index -1), an empty cursor or a
                // null path leaves the object at its defaults.
                if (columnIndex > -1 && cursor.moveToFirst()) {
                    String path = cursor.getString(columnIndex);
                    if (path != null) {
                        populate(path);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Resolver failures such as a SecurityException are printed and swallowed, so
            // construction still succeeds with defaults.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFlash);
        dest.writeString(mLatitude);
        dest.writeString(mLatitudeRef);
        dest.writeString(mLongitude);
        dest.writeString(mLongitudeRef);
        dest.writeString(mMake);
        dest.writeString(mModel);
        dest.writeString(mWhiteBalance);
        dest.writeInt(mRotationAngle);
    }

    /**
     * Required by Parcelable to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ImageMetadata> CREATOR = new Parcelable.Creator<ImageMetadata>() {
        @Override
        public ImageMetadata createFromParcel(Parcel in) {
            return new ImageMetadata(in);
        }

        @Override
        public ImageMetadata[] newArray(int size) {
            return new ImageMetadata[size];
        }
    };
}
