/*
 * Runs a save request in a bound service: the intent passed to onBind describes the source,
 * rotation, crop, operations and output. A client sends MSG_SAVE with a replyTo Messenger; the
 * handler stores it and calls save(Intent). That method runs saveToSdCard through save(Intent,
 * Bundle), which turns exceptions into STATUS_ codes and an error message, then replies with the
 * status as the message's what and the Bundle as its data. Each replaced bitmap is recycled as the
 * source is loaded, rotated, made mutable, cropped, processed and written. The process is killed
 * on destroy and after an out-of-memory reply.
 */
package com.calridor.output;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.calridor.Effects.FileEffect;
import com.calridor.Errors.FailedToOpenSourceException;
import com.calridor.Processing.MemUtil;
import com.calridor.R;
import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.ImageSaveResult;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.LogUtil;
import com.calridor.Utilities.Utility;
import com.calridor.operations.Operation;

import java.io.IOException;

public class SaveService extends Service {
    /**
     * Sent as the reply Message's what field, so the four values must stay distinct.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_FAILED_TO_OPEN_SRC = 3;
    public static final int STATUS_OUT_OF_MEMORY = 4;

    // key used to add the saved image size in the return Bundle
    public static final String SAVED_IMAGE_SIZE = "saved_image_size";

    /**
     * Bundle key for the failure text: the exception's localized message, a string resource for
     * out of memory, or the exception's toString for any other exception.
     */
    public static final String ERROR_MSG = "save_error_msg";
    private Messenger mClient;

    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Request from the most recent onBind; every MSG_SAVE saves this same intent.
     */
    private Intent mIntent;

    @Override
    public IBinder onBind(Intent intent) {
        mIntent = intent;

        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileEffect.init(this);
    }

    @Override
    public void onDestroy() {
        LogUtil.d("SaveService onDestroy");
        super.onDestroy();

        // The key to make SaveService more memory efficient.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_SAVE does work; the whole save runs on the thread that created this handler
            // and the reply is sent before handleMessage returns.
            if(msg.what == SaveService.MSG_SAVE) {
                mClient = msg.replyTo;
                save(mIntent);
            }
            else {
                super.handleMessage(msg);
            }
        }
    }

    static final int MSG_SAVE = 1;

    /**
     * Saves the image described by the intent.
     *
     * @param intent the save request
     * @param result receives the save path or the error message
     * @return one of the STATUS_ codes
     */
    private int save(Intent intent, Bundle result) {
        // Only a catch block overwrites this, so a run without an exception reports
        // STATUS_SUCCESS.
        int status = STATUS_SUCCESS;

        try {
            Log.d("yy", "save started");
            saveToSdCard(intent, result);
        } catch (FailedToOpenSourceException ex) {
            LogUtil.w("Failed to open source " + ex.toString());
            status = STATUS_FAILED_TO_OPEN_SRC;
            Log.d("yy", "save fail " + ex.toString());
            result.putString(ERROR_MSG, ex.getLocalizedMessage());
        } catch (IOException ex) {
            LogUtil.w(ex.toString());
            status = STATUS_FAILED;
            Log.d("yy", "save fail " + ex.toString());
            result.putString(ERROR_MSG, ex.getLocalizedMessage());
        } catch (SecurityException ex) {
            LogUtil.w(ex.toString());
            status = STATUS_FAILED;
            Log.d("yy", "save fail " + ex.toString());
            result.putString(ERROR_MSG, ex.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            LogUtil.w(e.toString());

            System.gc();

            // The service process is killed after the result is sent, so the system can
            // fully reclaim all the memory it allocated.
            LogUtil.w("OutOfMemoryError: Will retry to save with smaller size");
            status = STATUS_OUT_OF_MEMORY;
            Log.d("yy", "save fail " + e.toString());
            result.putString(ERROR_MSG, getString(R.string.error_out_of_memory));
        } catch (Exception e) {
            Log.d("yy", "save fail " + e.toString());
            LogUtil.w(e.toString());
            status = STATUS_FAILED;
            result.putString(ERROR_MSG, e.toString());
        } finally {
            // Runs on every path, including OutOfMemoryError, before the status is returned.
            MemUtil.clear();
        }

        return status;
    }

    private void save(Intent intent) {
        System.gc();
        Bundle data = new Bundle();
        int status = save(intent, data);
        try {
            // On success the Bundle carries the save path, media URI and size; on failure it
            // carries ERROR_MSG.
            Message msg = Message.obtain(null, status);
            msg.setData(data);
            mClient.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The key to make SaveService more memory efficient.
        if (status == STATUS_OUT_OF_MEMORY) {
            // Killing only after mClient.send keeps the out-of-memory reply from being lost.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void saveToSdCard(Intent intent, Bundle result) throws IOException {
        String action = intent.getAction();
        // When the extra is absent, Integer.MAX_VALUE is passed on to the loaders as the limit.
        int saveLimit = intent.getIntExtra(Utility.EXTRA_SAVE_MAX_PIXELS, Integer.MAX_VALUE);

        // load source image
        LogUtil.d("**********Open the source image**********");
        Bitmap buffer;

        try {
            // ACTION_OPEN_SAMPLE loads the asset named by EXTRA_SAMPLE_PATH; any other or null
            // action reads intent.getData().
            if (action != null && action.equals(Utility.ACTION_OPEN_SAMPLE)) {
                buffer = ImageUtility.loadAssetImageHQ(this, intent.getStringExtra(Utility.EXTRA_SAMPLE_PATH),
                        saveLimit);
            } else {
                Uri src = intent.getData();
                if (src == null) {
                    // Thrown inside the try so the catch below wraps it in
                    // FailedToOpenSourceException, giving STATUS_FAILED_TO_OPEN_SRC rather than
                    // STATUS_FAILED.
                    throw new IOException("The image Uri is null.");
                }

                buffer = ImageUtility.loadImageHQ(this, src, saveLimit);
            }
        } catch (IOException ex) {
            Log.d("yy", "save open source " + ex.toString());
            throw new FailedToOpenSourceException(ex);
        }

        if (buffer == null) {
            throw new FailedToOpenSourceException("Opened image is null");
        }

        // rotate
        ImageMetadata metadata = intent.getParcelableExtra(Utility.EXTRA_IMAGE_METADATA);
        int rot = metadata == null ? 0 : metadata.getRotationAngle();
        if (rot != 0) {
            Bitmap rotatedBuffer = ImageUtility.createRotatedBitmapHQ(buffer, rot);
            // Recycles the unrotated source right away so only one full-size copy stays alive.
            buffer.recycle();
            buffer = rotatedBuffer;
        }

        // Make sure the applied image is mutable, so the rendering queue can rewrite the buffer content
        // without creating a new one.
        if (!buffer.isMutable()) {
            Bitmap copy = buffer.copy(buffer.getConfig(), true);
            buffer.recycle();
            buffer = copy;
        }

        // Bitmap.copy returns null when the copy cannot be made, and the source is already
        // recycled, so this stops the save.
        if (buffer == null) {
            throw new FailedToOpenSourceException("Failed to get a mutable image.");
        }

        // crop
        if (intent.getBooleanExtra(Utility.EXTRA_IS_IMAGE_CROPPED, false)) {
            buffer = ImageUtility.createCroppedBitmap(buffer);
        }

        // apply series of render op
        Parcelable[] ps = intent.getParcelableArrayExtra(Utility.EXTRA_EFFECTS);
        // With no EXTRA_EFFECTS the loaded, rotated and cropped image is saved unchanged.
        if (ps != null) {
            buffer = applyOperations(buffer, ps);
        }

        LogUtil.d("**********Save image to file**********");

        String dir = intent.getStringExtra(Utility.EXTRA_SAVE_DIR);
        String filename = intent.getStringExtra(Utility.EXTRA_SAVE_NAME);
        // SAVE_TYPE_JPEG or a missing type gives JPEG. Any other value gives PNG.
        Bitmap.CompressFormat format = intent.getIntExtra(Utility.EXTRA_SAVE_TYPE, Utility.SAVE_TYPE_JPEG) == Utility.SAVE_TYPE_JPEG
                ? Bitmap.CompressFormat.JPEG
                : Bitmap.CompressFormat.PNG;

        Log.d("yy", "save " + dir + " " + filename);

        ImageSaveResult saveResult;
        try {
            saveResult = ImageUtility.saveImage(this, buffer, metadata, dir, filename, format);

            result.putString(Utility.EXTRA_SAVE_PATH, saveResult.getFile().getAbsolutePath());
            result.putString(Utility.EXTRA_MEDIA_URI, saveResult.getMediaUri().toString());
        } finally {
            // Recycled whether or not saveImage throws, so a failed write does not keep the full
            // bitmap.
            buffer.recycle();
        }

        int[] imageDimension = new int[] {buffer.getWidth(), buffer.getHeight()};
        result.putIntArray(SAVED_IMAGE_SIZE, imageDimension);
        // Echoes the requested EXTRA_SAVE_SIZE into the reply unchanged, null if it was absent.
        result.putString(Utility.EXTRA_SAVE_SIZE, intent.getStringExtra(Utility.EXTRA_SAVE_SIZE));
    }

    /**
     * @param image A mutable image source which will be modified to produce the result.
     * @param ps the operations to apply, in order
     * @throws IOException
     */
    private Bitmap applyOperations(Bitmap image, Parcelable[] ps) throws IOException {
        // apply series of render op
        Operation[] ops = new Operation[ps.length];

        for (int i = 0, count = ps.length; i < count; i++) {
            // Each element must be an Operation; anything else throws ClassCastException, which
            // save(Intent, Bundle) reports as STATUS_FAILED.
            ops[i] = (Operation)ps[i];
        }

        LogUtil.d("**********Apply operations**********");

        Bitmap o = image;

        for (Operation op : ops) {
            if (op == null) continue;

            long start = System.currentTimeMillis();
            Bitmap result = op.apply(o);

            // For operations A then B, where A returns a new bitmap and B returns its input, the
            // source is recycled after A and nothing after B; recycling when result equals o would
            // destroy the buffer still in use.
            if (result != o) { // Operation may return the same buffer.
                o.recycle(); // release memory as soon as possible
                o = result;
            }

            LogUtil.d("Save " + op.toString() + " takes " + (System.currentTimeMillis() - start));

            System.gc();
        }

        // Turns a null final buffer into an IOException, reported as STATUS_FAILED.
        if (o == null) {
            throw new IOException("Failed to apply operations.");
        }

        return o;
    }
    
}
