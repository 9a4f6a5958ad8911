/*
 * Collects intent action and extra keys and save constants shared across the app, with stateless
 * helpers around them. It includes a save-option name lookup, a centered short toast, a base-name
 * extractor that strips folder and extension, and two bitmap downscalers that compute a zoom and
 * hand off to ImageUtility. getImageName asks the content resolver for the display name and falls
 * back to the URI path before getFileName strips it, and isPackageInstalled scans installed
 * applications.
 */
package com.calridor.Utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Toast;

import java.util.List;

public class Utility
{
    static final String TAG = "Utility";

    public static final String ACTION_OPEN_LAST_IMAGE = "com.calridor.OMatic.action.open.last.image";
    public static final String ACTION_OPEN_SAMPLE = "com.calridor.OMatic.action.open.sample";

    public static final String EXTRA_STORE_TYPE = "com.calridor.OMatic.extra.store.type";
    public static final String EXTRA_EFFECTS = "com.calridor.OMatic.extra.effects";
    public static final String EXTRA_MEDIA_URI = "com.calridor.OMatic.extra.save.mediauri";
    public static final String EXTRA_IMAGE_METADATA = "com.calridor.OMatic.extra.image.metadata";
    public static final String EXTRA_IMAGE_URI = "com.calridor.OMatic.extra.image.uri";
    public static final String EXTRA_IS_IMAGE_CROPPED = "com.calridor.OMatic.extra.is.image.cropped";
    public static final String EXTRA_SAVE_TYPE = "com.calridor.OMatic.extra.save.type";
    public static final String EXTRA_SAVE_SIZE = "com.calridor.OMatic.extra.save.size";
    public static final String EXTRA_SAVE_MAX_PIXELS = "com.calridor.OMatic.extra.save.max.pixels";
    public static final String EXTRA_SAVE_PATH = "com.calridor.OMatic.extra.save.path";
    public static final String EXTRA_SAVE_DIR = "com.calridor.OMatic.extra.save.dir";
    public static final String EXTRA_SAVE_NAME = "com.calridor.OMatic.extra.save.name";

    public static final String EXTRA_DOWNLOAD_PACK_AID = "com.calridor.OMatic.extra.download.pack.aid";
    public static final String EXTRA_DOWNLOAD_TYPE = "com.calridor.OMatic.extra.download.type";

    public static final String EXTRA_SAVE_ERROR = "com.calridor.OMatic.extra.save.error";
    public static final String EXTRA_RESULT_RECEIVER = "com.calridor.OMatic.extra.result.receiver";

    public static final String EXTRA_SAMPLE_PATH = "com.calridor.OMatic.extra.sample.path";

    public static final int SAVE_TYPE_JPEG = 0;
    public static final int SAVE_TYPE_PNG = 1;

    /**
     * These values index SAVE_OPTIONS, so both must stay in the same order.
     */
    public static final int SAVE_OPTION_SMALL = 0;
    public static final int SAVE_OPTION_MEDIUM = 1;
    public static final int SAVE_OPTION_LARGE = 2;
    public static final int SAVE_OPTION_NONE = 3;

    private static final String SAVE_OPTIONS[] = {"small", "medium", "large", "none"};

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_IN_PROGRESS = 3;

    /**
     * Maps an index to its label: 3 gives "none", while -1 or 4 gives "unknown".
     */
    public static String getSaveOption(int option)
    {
        if (option < 0 || option >= SAVE_OPTIONS.length)
        {
            return "unknown";
        }

        return SAVE_OPTIONS[option];
    }

    public static void showToast(Context context, String message)
    {
        Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Strips everything up to the last slash and from the last dot: "/a/b/photo.v2.jpg" gives
     * "photo.v2", and ".nomedia" gives an empty string.
     */
    public static String getFileName(String path)
    {
        if (path == null)
        {
            return null;
        }

        int findex = path.lastIndexOf("/");
        if (findex != -1)
        {
            path = path.substring(findex + 1);
        }

        int eindex = path.lastIndexOf(".");
        if (eindex == -1)
        {
            return path;
        }

        return path.substring(0, eindex);
    }

    public static Bitmap createFilmThumbnailEmpty(int maxW, int maxH)
    {
        return Bitmap.createBitmap(maxW, maxH, Bitmap.Config.ARGB_8888);
    }

    /**
     * A bitmap that already fits is returned as-is, not copied. Zoom uses width only and is capped
     * at 1: w=3000 with maxW=200 gives 300/3000 = 0.1.
     */
    public static Bitmap createFilmThumbnail(Bitmap bm, int maxW, int maxH)
    {
        if (bm == null)
        {
            return createFilmThumbnailEmpty(maxW, maxH);
        }

        int w = bm.getWidth();
        int h = bm.getHeight();
        if (w <= maxW && h <= maxH)
        {
            return bm;
        }

        float zoom = (1.5f * maxW) / w;
        if (zoom > 1.0f)
        {
            zoom = 1.0f;
        }

        return ImageUtility.createRegionBitmapHQ(bm, zoom, maxW, maxH);
    }

    /**
     * Zoom uses the longer side and is capped at 1; the output bounds shrink to the scaled size
     * when that is smaller.
     */
    public static Bitmap createStoreSample(Bitmap original, int maxW, int maxH)
    {
        if (original == null)
        {
            return createFilmThumbnailEmpty(maxW, maxH);
        }

        int w = original.getWidth();
        int h = original.getHeight();
        if (w <= maxW && h <= maxH)
        {
            return original;
        }

        float actualSize = (w > h) ? w : h;
        float zoom = (1.5f * maxW) / actualSize;
        if (zoom > 1.0f)
        {
            zoom = 1.0f;
        }

        // Compound assignment truncates the float product to int. For 4000x1000 with max 400x400,
        // zoom is 600/4000 = 0.15, so w=600 keeps maxW=400 while h=150 lowers maxH to 150.
        w *= zoom;
        if (w < maxW)
        {
            maxW = w;
        }

        h *= zoom;
        if (h < maxH)
        {
            maxH = h;
        }

        return ImageUtility.createRegionBitmapHQ(original, zoom, maxW, maxH);
    }

    /**
     * A SecurityException or SQLiteException leaves the cursor null, and a missing column or an
     * empty cursor leaves the name null; each case falls back to uri.getPath() before the
     * extension is stripped.
     */
    public static String getImageName(Context context, Uri uri)
    {
        String uripath = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (SQLiteException e)
        {
        }

        if (cursor != null)
        {
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            boolean isValid = (nameIndex > -1 && cursor.moveToFirst());
            if (isValid)
            {
                try
                {
                    uripath = cursor.getString(nameIndex);
                }
                catch (CursorIndexOutOfBoundsException e)
                {
                }
            }

            cursor.close();
        }

        String filename = uripath != null ? uripath : uri.getPath();
        return getFileName(filename);
    }

    /**
     * Linear scan with an exact, case-sensitive package-name match.
     */
    public static boolean isPackageInstalled(Context context, String name)
    {
        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> packages = manager.getInstalledApplications(0);
        for (ApplicationInfo info : packages)
        {
            if (info.packageName.equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
