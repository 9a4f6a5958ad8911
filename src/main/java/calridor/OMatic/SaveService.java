/*
 * Runs one image save per intent in the background. It opens either a bundled sample or the
 * intent's data Uri, corrects orientation from the passed metadata, makes the bitmap mutable,
 * optionally crops it, applies a chain of effects built from parcelled file descriptions, and
 * writes the result to the requested path. onHandleIntent wraps renderAndSave, maps each failure
 * type to a result code plus an error message, and reports through the ResultReceiver extra when
 * one is given. Intermediate bitmaps are recycled as soon as their successor exists, and the
 * process is ended whenever the service is destroyed.
 */
package calridor.OMatic;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.calridor.Effects.EffectFactory;
import com.calridor.Effects.EffectParams;
import com.calridor.Effects.FileEffect;
import com.calridor.Effects.FileEffect.FileInfo;
import com.calridor.Effects.ImageEffect;
import com.calridor.Processing.MemUtil;
import com.calridor.Utilities.ImageMetadata;
import com.calridor.Utilities.ImageUtils;
import com.calridor.errors.SaveException;

import java.io.File;
import java.io.IOException;

public class SaveService extends IntentService {

    public SaveService()
    {
        super("SaveService");

        // Do not save the intent
        setIntentRedelivery(false);
    }
    
    @Override
    public void onCreate(){
        super.onCreate();

        // Runs once per service instance, ahead of every onHandleIntent call that builds effects
        // from FileInfo entries.
        FileEffect.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Result codes: 1 = saved, 2 = error, 3 = source image could not be opened
        int result = 2;
        System.gc();

        Bundle bnd = new Bundle();
        
        try {
            // On success the bundle carries the saved width and height, in that order, and echoes
            // the caller's save-size extra back unchanged.
            int[] savedSize = renderAndSave(intent);
            result = 1;
            bnd.putIntArray("saved_image_size", savedSize);
            bnd.putString("com.calridor.OMatic.extra.save.size", intent.getStringExtra("com.calridor.OMatic.extra.save.size"));
        }
        catch (SaveException e) {
            // SaveException is raised for failures to open or decode the source, so the caller can
            // tell those apart (code 3) from effect or write failures (code 2).
            result = 3;
            Log.w("Calridor", "Failed to open source " + e.toString());
            
            bnd.putString("save_error_msg", e.toString());
        }
        catch (IOException e) {
            result = 2;
            bnd.putString("save_error_msg", e.toString());
            
        } 
        catch (SecurityException e) {
            result = 2;
            bnd.putString("save_error_msg", e.toString());
        }
        catch (OutOfMemoryError e) {
            // The result code stays as it was when the error occurred

            // Don't cause any further OOM
            System.gc();

            // Because result is set to 1 only after renderAndSave returns, running out of memory
            // while rendering reports code 2 with the localized out-of-memory message.
            bnd.putString("save_error_msg", getString(R.string.error_out_of_memory));
        }
        finally {
            // Runs on every outcome, so the processing memory is released and the receiver, when
            // present, gets exactly one send for each intent.
            MemUtil.release();
            // Notify sender the saving result
            ResultReceiver receiver = intent.getParcelableExtra("com.calridor.OMatic.extra.result.receiver");
            if (receiver != null) {
                receiver.send(result, bnd);
            } 
        }
    }
    
    @Override
    public void onDestroy()
    {
        Log.d("Calridor", "SaveService onDestroy");
        
        // Terminate the save process every time
        super.onDestroy();
        // Killing its own process after destruction means each new run of the service starts in a
        // fresh process, with no bitmaps or static state left from the previous one.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    // Save the image based on the specified Intent
    private int[] renderAndSave(Intent intent)
                    throws IOException
    {
        // Holds the saved width and height; it is filled only after saveImage reports success.
        int[] result = new int[2];

        Bitmap bitmap = null;

        // Get the params
        String action = intent.getAction();
        // When the extra is absent, the pixel cap is Integer.MAX_VALUE, so the open helpers get no
        // practical limit.
        int maxPixels = intent.getIntExtra(
                        "com.calridor.OMatic.extra.save.max.pixels",
                        Integer.MAX_VALUE);

        Log.d("Calridor", "**********Open the source image**********");
        
        // Open the source image
        try {
            // The sample action loads the image by the path in the sample-path extra; any other
            // action, or none, requires the intent data as the source Uri.
            if (action != null
                    && action.equals("com.calridor.OMatic.action.open.sample")) {
                String samplePath = intent
                                .getStringExtra("com.calridor.OMatic.extra.sample.path");
                bitmap = ImageUtils
                                .openSample(this, samplePath, maxPixels);
            } else {
                // Get the source image Uri
                Uri sourceUri = intent.getData();
                if (sourceUri != null) {
                    bitmap = ImageUtils
                                    .openImage(this, sourceUri, maxPixels);
                } else {
                    throw new IOException("The image Uri is null.");
                }
            }
        } catch (IOException e) {
            // Any IOException raised while opening, including the null-Uri case above, is
            // rewrapped, so onHandleIntent reports code 3 rather than 2.
            throw new SaveException(e);
        }

        if (bitmap == null) {
            throw new SaveException("Opened image is null");
        }

        // Get the metadata
        ImageMetadata metadata = intent
                        .getParcelableExtra("com.calridor.OMatic.extra.image.metadata");

        // Correct the orientation
        int orientation = metadata == null ? 0 : metadata.getOrientation();
        Bitmap orientated = bitmap;
        // An orientation of 0, which is also used when no metadata is passed, skips rotation;
        // otherwise the unrotated original is recycled once the rotated copy exists.
        if (orientation != 0) {
            // Rotate and update the bitmap
            orientated = ImageUtils
                            .rotate(bitmap, orientation);
            bitmap.recycle();
        }

        // Ensure to have a mutable bitmap
        Bitmap mutable = orientated;
        // A copy is made only when the bitmap is immutable, keeping its config, and the immutable
        // source is recycled right after.
        if (!orientated.isMutable()) {
            mutable = orientated.copy(orientated.getConfig(), true);
            orientated.recycle();
        }

        if (mutable == null) {
            throw new SaveException("Failed to get a mutable image.");
        }

        // Only process and save the cropped portion if needed
        Bitmap sourceImage = mutable;
        boolean isCropped = intent.getBooleanExtra(
                        "com.calridor.OMatic.extra.is.image.cropped", false);
        if (isCropped) {
            sourceImage = ImageUtils.crop(mutable);
        }
        
        // Create the effects
        Parcelable[] parcels = intent.getParcelableArrayExtra("com.calridor.OMatic.extra.effects");
        int len = parcels.length;
        ImageEffect[] effects = new ImageEffect[len];

        // Each array slot picks its effect type through EffectFactory.forIndex(i), so order in the
        // extra matters; a null slot leaves a null effect, which the apply loop skips.
        for (int i = 0; i < len; i++) {
            FileInfo fi = (FileInfo) parcels[i];
            if (fi != null) {
                effects[i] = EffectFactory.forIndex(i).create(
                        new EffectParams(fi.name, fi.path), fi.settings);
            }
        }

        Log.d("Calridor", "**********Apply effects**********");
        
        Bitmap appliedImage = sourceImage;
        for (ImageEffect effect : effects)
        {
            if (effect != null) {
                long t = System.currentTimeMillis();
                
                Bitmap newImage = effect
                                .apply(appliedImage);

                // Recycle the source bitmap
                if (newImage != appliedImage) {
                    appliedImage.recycle();
                    appliedImage = newImage;
                }
                
                Log.d("Calridor", "Save " + effect.getName() + " takes " + (System.currentTimeMillis() - t));
                
                System.gc();
            }
        }

        if (appliedImage == null) {
            throw new IOException("Failed to apply effects.");
        }

        Log.d("Calridor", "**********Save image to file**********");
        
        // Save to a file
        try {
            // The intent's metadata is passed to saveImage together with a File built from the
            // save-path extra.
            boolean bSuccess = ImageUtils
                            .saveImage(
                                            appliedImage,
                                            metadata,
                                            new File(
                                                            intent.getStringExtra(
                                                                            "com.calridor.OMatic.extra.save.path")));

            if (!bSuccess) {
                throw new IOException("Please make sure there are free storage space and the path is availabe to be written to");
            } else {
                // The dimensions are read before the finally block recycles the bitmap, which
                // happens whether or not the write succeeded.
                result[0] = appliedImage.getWidth();
                result[1] = appliedImage.getHeight();
            }
        } finally {
            // Finally recycle
            appliedImage.recycle();
        }
        
        return result;
    }
}
