package com.calridor.Utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calridor.R;

import java.io.File;

public class OpenImageUtility {
    /**
     * handleResult dispatches on these codes, so they must stay distinct from other request codes
     * used by the same activity.
     */
    public static final int BROWSE_CODE = 15;
    public static final int PHOTO_CODE = 16;

    /**
     * Opens an image using the device's camera.
     *
     * @param activity
     *            the activity to open image from
     */
    public static void openImageFromCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Save the image to designated directory, for the camera some times won't return image data.
        String path = StorageUtility.getCameraImage().getPath();
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
            new File(path));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // setFlags replaces any existing flags; this grant lets the camera app write to the Uri.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, PHOTO_CODE);
        } catch (ActivityNotFoundException anfe) {
            // With no camera app, the user sees a toast and no result will arrive.
            Toast.makeText(activity, R.string.no_camera_app, Toast.LENGTH_LONG).show();
        }
    }

    public static void openImageByBrowsing(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, BROWSE_CODE);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(activity, R.string.not_photo_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the image result and pass it to targetActivity by calling
     * setData(uri).
     *
     * @param requestCode
     *            the requestCode returned in onActivityResult
     * @param resultCode
     *            the resultCode returned in onActivityResult
     * @param data
     *            the data returned in onActivityResult
     * @param from
     *            the activity that returns the result
     * @param targetClass
     *            the activity to open for editing
     * @return true if image valid and target Activity started, false otherwise
     */
    public static boolean handleResult(int requestCode, int resultCode, Intent data, Activity from,
                                       Class<?> targetClass) {
        // A cancelled or failed result returns false before the data is examined.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }

        Uri image = null;
        if (requestCode == BROWSE_CODE) {
            if (data == null) {
                LogUtil.w("No data returned.");
                return false;
            } else {
                image = data.getData();
            }
        } else if (requestCode == PHOTO_CODE) {
            // The camera result is read from the fixed output location passed as EXTRA_OUTPUT, not
            // from data, which may be null. Any other request code leaves image null.
            image = StorageUtility.getCameraImage();
        }

        if (image == null) {
            LogUtil.w("No image Uri returned.");
            return false;
        }
        Intent editImage = new Intent(from, targetClass);
        // The target activity receives the image as its intent data.
        editImage.setData(image);
        from.startActivity(editImage);
        return true;
    }
}
