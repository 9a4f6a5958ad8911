/*
 * Decodes, resizes, rotates, flips, crops and saves Android bitmaps, and reads image sizes and
 * orientations from content URIs, assets and resources. A typical load first reads only the bounds
 * with getImageSize. It then picks a power-of-two inSampleSize with calculateSubSampleSize,
 * decodes with ARGB_8888 options, and lets scaleBitmapHQ draw a filtered, scaled and possibly
 * rotated copy through createBitmapHQ. Saving compresses to a file from StorageUtility, writes
 * EXIF from ImageMetadata, registers the file in MediaStore and broadcasts a media scan. The class
 * holds no state, but the private scale helpers recycle their input whenever they return a new
 * bitmap.
 */
package com.calridor.Utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.calridor.Processing.MemUtil;
import com.calridor.Processing.Transform;
import com.calridor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class ImageUtility {
    /**
     * Row indexes into the maxBound table that getMaxSize reads, so that table needs one row (a
     * width and a height) for each of these three values.
     */
    public static final int WIDTH_LARGER = 0;
    public static final int HEIGHT_LARGER = 1;
    public static final int EQUAL = 2;

    /**
     * Output is width x height in the source's config. The source is drawn through a copy of
     * matrix followed by a shift of half the output size, so matrix should map the source into
     * coordinates centred on the origin. With an identity matrix, the source's top-left corner
     * lands at the output centre (width/2, height/2).
     */
    public static Bitmap createBitmap(Bitmap source, Matrix matrix, int width, int height) {
        if (source == null) {
            throw new IllegalArgumentException("Source image should not be null.");
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        // Copied so that the caller's matrix is not changed by postTranslate.
        Matrix newMatrix = new Matrix(matrix);
        newMatrix.postTranslate(0.5f * width, 0.5f * height);
        canvas.setMatrix(newMatrix);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * Mirrors the source into a new bitmap of the same size. Scaling x by -1 and then shifting by
     * the width maps pixel x to width - x, so in a 100-pixel-wide image x=10 lands at x=90.
     * Vertical flipping does the same with y, and both flags together give a 180-degree turn.
     */
    public static Bitmap createFlipBitmapHQ(Bitmap source, boolean vertical, boolean horizontal) {
        if (source == null) {
            throw new IllegalArgumentException("Source image should not be null.");
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float x = width * 0.5f;
        float y = height * 0.5f;
        Matrix m = new Matrix();
        int sx = 1, sy = 1, tx = 0, ty = 0;
        if (horizontal) {
            sx = -1;
            tx = source.getWidth();
        }
        if (vertical) {
            sy = -1;
            ty = source.getHeight();
        }
        m.setScale(sx, sy);
        m.postTranslate(tx, ty);
        Bitmap bitmap = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(m);
        // The output is the same size as the source, so both draw offsets work out to 0 and the
        // flip matrix alone places the image.
        canvas.drawBitmap(source, x - (0.5f * source.getWidth()), y - (0.5f * source.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * Builds the matrix that moves the source centre to the origin, applies each transform in list
     * order, and then moves the origin to the destination centre. Type 0 rotates by the transform
     * value in degrees; other type values add nothing. Example: source 200x100, destination
     * 100x200 and a single 90-degree rotation put the source centre (100,50) at the destination
     * centre (50,100), filling it exactly. A null or empty list returns null.
     */
    private static Matrix generateMatrix(List<Transform> transforms, int bitmapCurrWidth, int bitmapCurrHeight, int bitmapWidth, int bitmapHeight) {
        if (transforms == null || transforms.size() == 0)
            return null;
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmapCurrWidth * 0.5f, -bitmapCurrHeight * 0.5f); // center coordinate system default
        for (int i = 0; i < transforms.size(); i++) {
            Transform t = transforms.get(i);
            // The three checks are separate ifs, but a transform has one type, so at most one of
            // them adds to the matrix.
            if (t.getTransformType() == 1) {
                matrix.postScale(-1.0f, 1.0f); // Flip horizontal
            }
            if (t.getTransformType() == 2) {
                matrix.postScale(1.0f, -1.0f); // Flip vertical
            }
            if (t.getTransformType() == 0) {
                matrix.postRotate(t.getTransformValue());
            }
        }
        matrix.postTranslate(0.5f * bitmapWidth, 0.5f * bitmapHeight); // revert center coordinates
        return matrix;
    }

    /**
     * Draws the source into a destWidth x destHeight bitmap with the transforms from
     * generateMatrix and the given paint alpha (0 transparent to 255 opaque). When generateMatrix
     * returns null, Canvas.setMatrix resets to identity, so the source is drawn unmoved at the
     * top-left. The paint has no filter flag, unlike the HQ methods.
     */
    public static Bitmap createOverlayBitmap(Bitmap source, int alpha, List<Transform> transforms, int destWidth, int destHeight) {
        if (source == null) {
            throw new IllegalArgumentException("Source image should not be null.");
        }
        Bitmap bitmap = Bitmap.createBitmap(destWidth, destHeight, source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Matrix m = generateMatrix(transforms, source.getWidth(), source.getHeight(), destWidth, destHeight);
        canvas.setMatrix(m);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(source, 0, 0, paint);
        return bitmap;
    }

    /**
     * Common engine of the HQ methods. The source is drawn centred on the output centre, and the
     * matrix scales and then rotates about that same centre. Example: a 400x300 source with
     * sx=sy=0.5 into 200x150 is drawn at (-100,-75); scaling about (100,75) maps that span onto
     * 0..200 and 0..150. Anything falling outside width x height is clipped.
     */
    private static Bitmap createBitmapHQ(Bitmap source, float sx, float sy, int width, int height, int degree) {
        if (source == null) {
            throw new IllegalArgumentException("Source image should not be null.");
        }
        float x = width * 0.5f;
        float y = height * 0.5f;
        Matrix m = new Matrix();
        m.postScale(sx, sy, x, y);
        m.postRotate(degree, x, y);
        Bitmap bitmap = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(m);
        canvas.drawBitmap(source, x - (0.5f * source.getWidth()), y - (0.5f * source.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * Fits the longer side to size and keeps the aspect ratio. A 400x200 source with size 100 has
     * ratio 2 and becomes 100x50; a square source becomes size x size through the else branch.
     */
    public static Bitmap createScaledBitmap(Bitmap source, int size) {
        float sourceRatio = (float) source.getWidth() / source.getHeight();
        int width, height;
        if (sourceRatio > 1.0f) {
            // Width is larger than height
            width = size;
            height = (int) (size / sourceRatio);
        } else {
            // Height is larger than width or same
            width = (int) (size * sourceRatio);
            height = size;
        }
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Stretches to exactly width x height. The two factors differ when the aspect ratios differ,
     * so the aspect ratio is not kept.
     */
    public static Bitmap createScaledBitmapHQ(Bitmap source, int width, int height) {
        float sx = (float) width / source.getWidth();
        float sy = (float) height / source.getHeight();
        return createBitmapHQ(source, sx, sy, width, height, 0);
    }

    /**
     * Centre square crop with no scaling. The side is the shorter dimension, and createBitmapHQ
     * centres the source, so a 400x300 source gives 300x300 with 50 pixels dropped on each side
     * horizontally.
     */
    public static Bitmap createCroppedBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int size = width > height ? height : width;
        return createBitmapHQ(source, 1.0f, 1.0f, size, size, 0);
    }

    /**
     * rect is in fractions of the source size (0..1), not pixels. Example: source 1000x800 and
     * rect (0.1, 0.25, 0.6, 0.75) shift the source by (-100, -200) into a 500x400 output. Each
     * side is clamped to at least 1 pixel, and the output is always ARGB_8888 drawn with a null
     * paint, so no filtering is applied.
     */
    public static Bitmap createCroppedBitmap(Bitmap source, RectF rect) {
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix m = new Matrix();
        m.postTranslate(-rect.left * width, -rect.top * height);
        int dstWidth = (int) (rect.width() * width);
        dstWidth = (dstWidth > 0) ? dstWidth : 1;
        int dstHeight = (int) (rect.height() * height);
        dstHeight = (dstHeight > 0) ? dstHeight : 1;
        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, m, null);
        return bitmap;
    }

    /**
     * Fits the image, as it will look after rotating by degree, inside maxWidth x maxHeight while
     * keeping its aspect ratio. For 90 and 270 degrees the width and height are swapped first.
     * Example: 4000x3000 with degree 90 is treated as 3000x4000 (ratio 0.75); a 1080x1920 box has
     * ratio 0.5625, so width limits it and the result is 1080x1440. When the image already fits
     * but degree is not 0, it is still redrawn at the largest size that fits the box.
     */
    private static Bitmap scaleBitmapHQ(Bitmap source, int maxWidth, int maxHeight, int degree) {
        float width = source.getWidth();
        float height = source.getHeight();
        boolean rotate = (degree == 90 || degree == 270);
        float sourceWidth = rotate ? height : width;
        float sourceHeight = rotate ? width : height;
        float sourceRatio = sourceWidth / sourceHeight;
        float maxRatio = (float) maxWidth / maxHeight;
        if (sourceWidth > maxWidth || sourceHeight > maxHeight || degree != 0) {
            int scaledWidth = 0, scaledHeight = 0;

            // A box relatively wider than the image means height is the binding limit; the else
            // branch handles the opposite case.
            if (maxRatio >= sourceRatio) {
                // height is the constraint
                scaledWidth = (int) (maxHeight * sourceRatio);
                scaledHeight = maxHeight;

            } else {
                scaledWidth = maxWidth;
                scaledHeight = (int) (maxWidth / sourceRatio);
            }
            LogUtil.d("Scale from " + sourceWidth + ", " + sourceHeight + " to " + scaledWidth + ", " + scaledHeight);
            // The aspect ratio is kept, so the two factors are nearly equal apart from integer
            // truncation of the scaled size.
            Bitmap scaledBitmap = createBitmapHQ(source, scaledWidth / sourceWidth, scaledHeight / sourceHeight, scaledWidth, scaledHeight, degree);
            // The input is freed here, so callers must use only the returned bitmap; when nothing
            // needs doing, the same object is returned unrecycled.
            source.recycle();
            return scaledBitmap;
        }
        return source;
    }

    /**
     * Shrinks only when the area exceeds maxPixel, to a size of the same aspect ratio whose area
     * is at most maxPixel. Example: 4000x3000 (12M pixels) with maxPixel 3,000,000 becomes
     * 2000x1500. The source is recycled when a new bitmap is made.
     */
    private static Bitmap scaleBitmapHQ(Bitmap source, int maxPixel) {
        int width = source.getWidth();
        int height = source.getHeight();
        if ((width * height) > maxPixel) {
            int[] wh = new int[2];
            pixelNumberToSize(maxPixel, width, height, wh);
            LogUtil.d("Scale from " + width + ", " + height + " to " + wh[0] + ", " + wh[1]);
            Bitmap bitmap = createScaledBitmapHQ(source, wh[0], wh[1]);
            source.recycle();
            return bitmap;
        }
        return source;
    }

    /**
     * For 90 and 270 degrees the output swaps width and height so the turned image fits exactly.
     * Any other angle keeps the source size, and the corners of the turned image are clipped.
     */
    public static Bitmap createRotatedBitmapHQ(Bitmap source, int degree) {
        boolean rotate = (degree == 90 || degree == 270);
        int width = rotate ? source.getHeight() : source.getWidth();
        int height = rotate ? source.getWidth() : source.getHeight();
        return createBitmapHQ(source, 1.0f, 1.0f, width, height, degree);
    }

    /**
     * Scales uniformly by ratio about the centre into a width x height output; any part of the
     * scaled source beyond those bounds is clipped.
     */
    public static Bitmap createRegionBitmapHQ(Bitmap source, float ratio, int width, int height) {
        if (source == null) {
            throw new IllegalArgumentException("Source image should not be null.");
        }
        return createBitmapHQ(source, ratio, ratio, width, height, 0);
    }

    /**
     * originalSize is an output parameter, zeroed first so that a failed decode leaves 0,0 in it.
     * The asset is decoded at full size with no subsampling and then fitted into the maxBound row
     * that matches its orientation.
     */
    public static Bitmap loadAssetImageHQ(Context context, String assetPath, int[] originalSize, int[][] maxBound) {
        originalSize[0] = 0;
        originalSize[1] = 0;
        Bitmap bitmap = loadAssetImage(assetPath, context.getAssets(), getImageOptions());
        if (bitmap == null) {
            return null;
        }
        originalSize[0] = bitmap.getWidth();
        originalSize[1] = bitmap.getHeight();
        int[] size = getMaxSize(context, originalSize[0], originalSize[1], false, maxBound);

        return scaleBitmapHQ(bitmap, size[0], size[1], 0);
    }

    /**
     * Two stages: a power-of-two inSampleSize cuts memory at decode time while keeping at least
     * maxPixel pixels, then scaleBitmapHQ brings the area down to maxPixel.
     */
    public static Bitmap loadAssetImageHQ(Context context, String assetPath, int maxPixel) {
        int[] originalSize = getImageSize(context, assetPath);
        int sample = calculateSubSampleSize(originalSize, maxPixel);
        BitmapFactory.Options options = getImageOptions();
        options.inSampleSize = sample;
        Bitmap bitmap = loadAssetImage(assetPath, context.getAssets(), options);
        if (bitmap == null) {
            return null;
        }
        bitmap = scaleBitmapHQ(bitmap, maxPixel);
        return bitmap;
    }

    /**
     * Uses decode-time subsampling only, so each side of the result can be up to just under twice
     * the requested width or height.
     */
    public static Bitmap loadSubSampleAssetImageHQ(Context context, String assetPath, int width, int height) {
        int[] originalSize = getImageSize(context, assetPath);
        int sample = calculateSubSampleSize(originalSize, width, height, false);
        BitmapFactory.Options options = getImageOptions();
        options.inSampleSize = sample;
        Bitmap bitmap = loadAssetImage(assetPath, context.getAssets(), options);
        return bitmap;
    }

    /**
     * Decodes at full size with default options, stretches to exactly width x height, and frees
     * the full-size decode.
     */
    public static Bitmap loadAssetImage(Context context, String assetPath, int width, int height) {
        Bitmap bitmap = loadAssetImage(assetPath, context.getAssets());
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        return scaledBitmap;
    }

    public static Bitmap loadAssetImage(String assetPath, AssetManager assetManager) {
        return loadAssetImage(assetPath, assetManager, null);
    }

    /**
     * Returns null when the asset cannot be opened or its data cannot be decoded; errors on close
     * are ignored.
     */
    private static Bitmap loadAssetImage(String assetPath, AssetManager assetManager,
                                         BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = assetManager.open(assetPath, AssetManager.ACCESS_STREAMING);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Subsamples at decode time only when needed, then fits the result inside width x height with
     * its aspect ratio kept.
     */
    public static Bitmap loadResourceImage(Context context, int resId, int width, int height) {
        int[] originalSize = getImageSize(context, resId);
        int sample = calculateSubSampleSize(originalSize, width, height, false);
        BitmapFactory.Options options = null;
        if (sample != 1) {
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (bitmap == null) {
            return null;
        }
        bitmap = scaleBitmapHQ(bitmap, width, height, 0);
        return bitmap;
    }

    /**
     * Picks the maxBound row by orientation after an optional quarter turn. 4000x3000 selects
     * WIDTH_LARGER, but with rotate it selects HEIGHT_LARGER, because the turned image is taller.
     * Square images use EQUAL whether or not rotate is set.
     */
    private static int[] getMaxSize(Context context, int width, int height, boolean rotate, int[][] maxBound) {
        int direction = (width > height)
                ? (rotate ? HEIGHT_LARGER : WIDTH_LARGER) : (width < height ? (rotate ? WIDTH_LARGER : HEIGHT_LARGER) : EQUAL);
        return maxBound[direction];
    }

    /**
     * Same two-stage area limit as the asset version. A URI that cannot be opened or decoded ends
     * in an IOException from the loading helpers.
     */
    public static Bitmap loadImageHQ(Context context, Uri uri, int maxPixel) throws IOException {
        int[] originalSize = getImageSize(context, uri);
        int sample = calculateSubSampleSize(originalSize, maxPixel);
        Bitmap bitmap = loadImageHQInternal(context, uri, sample);
        bitmap = scaleBitmapHQ(bitmap, maxPixel);
        return bitmap;
    }

    /**
     * The image is decoded in its stored orientation; degree only affects which bound is chosen,
     * how sampling compares sides, and the final rotation done in scaleBitmapHQ. Example: a
     * 4000x3000 image with degree 90 uses the HEIGHT_LARGER bound and returns a taller image.
     */
    public static Bitmap loadImageHQ(Context context, Uri uri, int[] originalSize, int degree, int[][] maxBound) throws IOException {
        int[] imageSize = getImageSize(context, uri);
        originalSize[0] = imageSize[0];
        originalSize[1] = imageSize[1];
        boolean rotate = degree == 90 || degree == 270;
        int[] size = getMaxSize(context, originalSize[0], originalSize[1], rotate, maxBound);
        // With rotate set, the stored width is compared against the bound's height, because it
        // becomes the height after the turn.
        int sample = calculateSubSampleSize(imageSize, size[0], size[1], rotate);
        Bitmap bitmap = loadImageHQInternal(context, uri, sample);
        bitmap = scaleBitmapHQ(bitmap, size[0], size[1], degree);
        return bitmap;
    }

    /**
     * Decode-time subsampling only, with no further scaling.
     */
    public static Bitmap loadSubSampleImageHQ(Context context, Uri uri, int width, int height) throws IOException {
        int[] originalSize = getImageSize(context, uri);
        int sample = calculateSubSampleSize(originalSize, width, height, false);
        Bitmap bitmap = loadImageHQInternal(context, uri, sample);
        return bitmap;
    }

    /**
     * Options are passed only when sampling is above 1. The decoded image is then stretched to
     * exactly width x height, so its aspect ratio is not kept.
     */
    public static Bitmap loadImage(Context context, Uri uri, int width, int height) throws IOException {
        int[] originalSize = getImageSize(context, uri);
        int sample = calculateSubSampleSize(originalSize, width, height, false);
        BitmapFactory.Options options = null;
        if (sample > 1) {
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = loadImage(context, uri, options);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        return scaledBitmap;
    }

    /**
     * Shared decode path for the HQ loaders: ARGB_8888, no dithering, no density scaling, plus the
     * given sample size.
     */
    private static Bitmap loadImageHQInternal(Context context, Uri uri, int inSampleSize) throws IOException {
        BitmapFactory.Options options = getImageOptions();
        options.inSampleSize = inSampleSize;
        return loadImage(context, uri, options);
    }

    /**
     * Opens the URI through the ContentResolver and decodes it. A null decode, a SecurityException
     * or an OutOfMemoryError all become IOException, so callers handle a single exception type. A
     * bitmap with a null config is replaced by a mutable ARGB_8888 copy, so later code can rely on
     * getConfig() when creating new bitmaps. The stream is closed in every case.
     */
    private static Bitmap loadImage(Context context, Uri uri,
                                    BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode the bitmap from the input stream.");
            } else if (bitmap.getConfig() == null) {
                LogUtil.w("Image has a null configuration");
                Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = copy;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new IOException(e.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            // Requests a garbage collection before reporting the out-of-memory error as an
            // IOException.
            System.gc();
            throw new IOException(e.getLocalizedMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Reads from the app's private files area; returns null when the file is missing or its data
     * cannot be decoded.
     */
    public static Bitmap loadPrivateImage(Context context, String filename) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(filename);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Overwrites any existing private file of that name. The 75 is only a hint that PNG, being
     * lossless, ignores. Errors are printed, not thrown.
     */
    public static void savePrivateImage(Context context, Bitmap bitmap, String filename) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The order of steps matters. The bitmap is compressed to the file, and on failure the file is
     * deleted and an IOException naming the path is thrown. EXIF is then written into that file
     * before the MediaStore insert, because on Q and later the MediaStore copy is made by
     * re-reading the file and applying its EXIF orientation. Returns the file together with the
     * MediaStore Uri, or the file's own Uri when the insert fails.
     */
    public static ImageSaveResult saveImage(Context context, Bitmap bitmap,
                                   ImageMetadata metadata, String directory, String title,
                                   Bitmap.CompressFormat compressFormat) throws IOException {

        File file = StorageUtility.createFile(context, directory, title,
                (compressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png"));
        String filename = file.getAbsolutePath();
        OutputStream stream = null;
        boolean success = false;
        try {
            long t = System.currentTimeMillis();
            stream = new FileOutputStream(file);
            // Quality 100 is used for JPEG; PNG ignores it.
            success = bitmap.compress(compressFormat, 100, stream);
            LogUtil.d("Compressing image takes " + (System.currentTimeMillis() - t));
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    // The file is deleted only when the stream was opened; if opening it throws,
                    // that exception propagates from the try.
                    if (!success) {
                        file.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            throw new IOException(
                    context.getString(R.string.error_save_image) + "\n" + filename);
        }

        // Metadata problems are only logged, so a saved image is not rejected over EXIF.
        saveExif(metadata, filename);
        Uri uri = saveImageToMediaStore(context, file, compressFormat, metadata);

        // Send a broadcast, so that the new image will show up in Gallery
        LogUtil.d("Send broad cast to refresh the saved image " + file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));

        return new ImageSaveResult(file, uri);
    }

    /**
     * Registers the saved file in the external images table. The title is the file name without
     * its last extension, so a.b.jpg gives a.b, and a name with no dot is used whole. The album is
     * the last folder of the parent path, so ".../Pictures/Trips" gives Trips. It goes into
     * RELATIVE_PATH "Pictures/Trips" on Q and later, and into the ALBUM column before that.
     */
    private static Uri saveImageToMediaStore(Context context, File file,
                                          Bitmap.CompressFormat compressFormat, ImageMetadata metadata) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        String filename = file.getName();
        int index = filename.lastIndexOf('.');
        // In case the filename doesn't have an extension.
        if (index == -1) {
            contentValues.put(MediaStore.MediaColumns.TITLE, filename);
        } else {
            contentValues.put(MediaStore.MediaColumns.TITLE, filename.substring(0, index));
        }

        contentValues.put(MediaStore.Images.Media.MIME_TYPE,
                (compressFormat == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/png"));

        String parentDir = file.getParent();
        // With no '/' in the parent path, idx is -1 and substring(0) keeps the whole string.
        int idx = parentDir.lastIndexOf('/');
        String albumName = parentDir.substring(idx + 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + albumName);
        } else {
            contentValues.put(MediaStore.MediaColumns.ALBUM, albumName);
        }

        Uri uri = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Any exception in this block, including one raised when insert returns null, ends in
            // the file Uri fallback below.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues);

            // On Q and later the inserted entry gets its own copy of the image, in compressFormat
            // at quality 100, with the EXIF rotation baked into the pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d("yy", "Insert image to gallery " + uri.getPath() + " from " + file.getAbsolutePath());
                try (OutputStream stream = resolver.openOutputStream(uri)) {
                    Bitmap bitmap = loadImageWithCorrectOrientation(file);
                    bitmap.compress(compressFormat, 100, stream);
                    stream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An entry left empty or partial is removed; the saved file's own Uri is used instead.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
                uri = null;
            }
        }

        // A file Uri is returned whenever no MediaStore entry remains.
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Decodes the file at full resolution and turns it by its EXIF orientation. Only the 90, 180
     * and 270 tags rotate; mirrored and other orientations get an identity matrix. If reading EXIF
     * fails, the unrotated decode is returned. If decoding returns null, the getWidth call throws
     * inside the try and null is returned.
     */
    public static Bitmap loadImageWithCorrectOrientation(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d("yy", "Exif: " + attribute);
            Matrix matrix = new Matrix();
            if (attribute == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (attribute == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (attribute == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("yy", "load image with orientation failed " + e);
        }
        return bitmap;
    }

    /**
     * Dumps raw pixels, 4 bytes each, with no header, so whoever reads the file must know the
     * width, height and config; 1920x1080 gives 8,294,400 bytes. copyPixelsToBuffer moves the
     * buffer position to its end, so the clear on the next line rewinds it and the write starts at
     * byte 0. The native buffer is freed in finally on every path.
     */
    public static File saveImageBuffer(Context context, Bitmap bitmap, String dir, String name) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer bitmapData = MemUtil.allocateNativeBuffer(4 * width * height);
        bitmap.copyPixelsToBuffer(bitmapData);
        ((Buffer) bitmapData).clear();
        FileOutputStream out = null;
        FileChannel channel = null;
        File file = null;
        try {
            long t = System.currentTimeMillis();
            file = StorageUtility.createFile(context, dir, name, "");
            out = new FileOutputStream(file);
            channel = out.getChannel();
            // A single write must transfer every byte; a short count raises IOException.
            int result = channel.write(bitmapData);
            if (result != 4 * width * height) {
                throw new IOException();
            }
            LogUtil.d("Saving image buffer takes " + (System.currentTimeMillis() - t));
        } finally {
            MemUtil.freeNativeBuffer(bitmapData);
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Inverse of saveImageBuffer. bitmap must already have the saved width and height, a
     * 4-byte-per-pixel config and be mutable, since its pixels are overwritten in place. name is
     * used directly as a file path. A single read must fill all n bytes, or an IOException is
     * thrown before the bitmap is touched.
     */
    public static void loadImageBuffer(Context context, Bitmap bitmap, String name) throws IOException {
        int n = 4 * bitmap.getWidth() * bitmap.getHeight();
        ByteBuffer bitmapData = MemUtil.allocateNativeBuffer(n);
        FileInputStream in = null;
        FileChannel channel = null;
        try {
            long t = System.currentTimeMillis();
            in = new FileInputStream(name);
            channel = in.getChannel();
            int result = channel.read(bitmapData);
            if (result != n) {
                throw new IOException();
            }
            ((Buffer) bitmapData).clear();
            // The clear just before rewinds the position that read advanced, so copying starts at
            // the first pixel.
            bitmap.copyPixelsFromBuffer(bitmapData);
            LogUtil.d("Loading image buffer takes " + (System.currentTimeMillis() - t));
        } finally {
            MemUtil.freeNativeBuffer(bitmapData);
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each stage only logs its failure, so saving never fails because of metadata. saveAttributes
     * still runs when param is null, which rewrites the file's existing tags unchanged.
     */
    private static void saveExif(ImageMetadata param, String file) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (RuntimeException e) {
            LogUtil.w("Export exif" + e.toString());
        } catch (IOException e) {
            LogUtil.w("Export exif" + e.toString());
        }
        if (exif != null && param != null) {
            try {
                param.export(exif);
            } catch (RuntimeException e) {
                LogUtil.w("Export exif" + e.toString());
            } catch (IOException e) {
                LogUtil.w("Export exif" + e.toString());
            }
        }
        if (exif != null) {
            try {
                exif.saveAttributes();
            } catch (IOException e) {
                LogUtil.w("Exif save attributes " + e.toString());
            }
        }
    }

    /**
     * Treats the image as present when its stream can be opened; a FileNotFoundException or
     * SecurityException gives false, and a null uri gives false straight away.
     */
    public static boolean imageExists(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        InputStream stream = null;
        boolean result = false;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Tries the MediaStore ORIENTATION column first, using -1 as a "not found" marker. If that
     * finds nothing, EXIF is read from uri.getPath(), which only names a real file for file-style
     * URIs. EXIF codes map to 0, 90, 180 or 270; mirrored or unknown codes give 0, and a failed
     * EXIF read also gives 0.
     */
    public static int getImageOrientation(Context context, Uri uri) {
        Cursor cursor = null;
        int degree = -1;
        try {
            cursor = context.getContentResolver().query(
                    uri, new String[]{MediaStore.Images.Media.ORIENTATION},
                    null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                if ((index > -1) && (cursor.moveToFirst())) {
                    try {
                        degree = cursor.getInt(index);
                    } catch (CursorIndexOutOfBoundsException e) {
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (degree == -1) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (degree == ExifInterface.ORIENTATION_ROTATE_90) {
                    degree = 90;
                } else if (degree == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (degree == ExifInterface.ORIENTATION_ROTATE_270) {
                    degree = 270;
                } else if (degree == ExifInterface.ORIENTATION_NORMAL) {
                    degree = 0;
                } else {
                    LogUtil.w("Unsupported Exif orientation " + degree);
                    degree = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (degree == -1) ? 0 : degree;
    }

    /**
     * Returns the largest power of two whose square still leaves n / sample² at or above maxPixel.
     * Example: n = 12,000,000 and maxPixel = 1,000,000: 12M >= 4M gives 2 and n = 3M; 3M < 4M
     * stops, so the result is 2 and about 3M pixels are decoded. Keeping at least maxPixel pixels
     * means the later scaleBitmapHQ only has to shrink.
     */
    public static int getSubSampleSize(int n, int maxPixel) {
        int powerOfTwo = 1;
        if (n < maxPixel) {
            return 1;
        }
        while (n >= maxPixel * 4) {
            powerOfTwo *= 2;
            n /= 4;
        }
        return powerOfTwo;
    }

    /**
     * ARGB_8888 with no density scaling keeps the decoded pixel size equal to the file's own size
     * divided by the sample size.
     */
    private static BitmapFactory.Options getImageOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * Halves while either side is at least twice its limit. The side that forced the last halving
     * stays at or above its limit, so the later fit only shrinks. Example: 4000x3000 with a
     * 1080x1920 limit: 4000 >= 2160 gives 2 (2000x1500), then neither side qualifies, so the
     * result is 2. transposed swaps width and height before comparing.
     */
    private static int calculateSubSampleSize(int[] originalSize, int maxWidth, int maxHeight, boolean transposed) {
        int w = transposed ? originalSize[1] : originalSize[0];
        int h = transposed ? originalSize[0] : originalSize[1];
        int sampleSize = 1;
        // Check if we need to subsample the original image
        while (w >= maxWidth * 2 || h >= maxHeight * 2) {
            // Down sample by 2
            sampleSize *= 2;
            w /= 2;
            h /= 2;
        }
        if (sampleSize > 1) {
            LogUtil.d("Down sample from " + originalSize[0] + ", " + originalSize[1] + " to " + w + ", " + h);
        }
        return sampleSize;
    }

    /**
     * Area-based variant; the logged figure is the expected pixel count after sampling, the
     * original count divided by sample².
     */
    private static int calculateSubSampleSize(int[] originalSize, int maxPixel) {
        int pixelNumber = originalSize[0] * originalSize[1];
        int sampleSize = getSubSampleSize(pixelNumber, maxPixel);
        if (sampleSize > 1) {
            LogUtil.d("Down sample from " + pixelNumber + " to "
                    + (pixelNumber / (sampleSize * sampleSize)));
        }
        return sampleSize;
    }

    /**
     * Reads only the header (inJustDecodeBounds), so no pixels are allocated; result is {width,
     * height}. Data that cannot be decoded leaves BitmapFactory's -1 in both. A SecurityException
     * becomes IOException, and an open failure propagates as FileNotFoundException.
     */
    public static int[] getImageSize(Context context, Uri uri) throws IOException {
        int result[] = new int[2];
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            result[0] = options.outWidth;
            result[1] = options.outHeight;
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new IOException(e.getLocalizedMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Asset variant; open failures are only printed and give {0, 0}.
     */
    public static int[] getImageSize(Context context, String assetPath) {
        int result[] = new int[2];
        InputStream stream = null;
        try {
            stream = context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            result[0] = options.outWidth;
            result[1] = options.outHeight;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Fills the container except for the hole with four bands. The left and right bands span the
     * full height, and the top and bottom bands span only the hole's width, so no area is painted
     * twice. This keeps a translucent paint at an even shade.
     */
    public static void drawPathWithNestedRect(Canvas canvas, Rect container, RectF hole, Paint paint) {
        canvas.drawRect(container.left, container.top, hole.left, container.bottom, paint); //left
        canvas.drawRect(hole.right, container.top, container.right, container.bottom, paint); // right
        canvas.drawRect(hole.left, container.top, hole.right, hole.top, paint); //top
        canvas.drawRect(hole.left, hole.bottom, hole.right, container.bottom, paint); //bottom
    }

    /**
     * Reads only the resource's bounds; the result is {width, height}.
     */
    private static int[] getImageSize(Context context, int resId) {
        int[] size = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }

    /**
     * Finds a size with the w:h aspect ratio whose area is about pixelNumber. The width is
     * sqrt(pixelNumber * aspect) and the height is width / aspect, both truncated, so the area
     * never exceeds pixelNumber. Example: 1920x1080 with 1,000,000 gives aspect 1.7778, width 1333
     * and height 749, for 998,417 pixels.
     */
    private static void pixelNumberToSize(int pixelNumber, int w, int h, int[] size) {
        if (size == null) {
            throw new IllegalArgumentException("Size cannot be null");
        }
        float aspectRatio = (float) w / h;
        size[0] = (int) Math.sqrt(pixelNumber * aspectRatio);
        size[1] = (int) (size[0] / aspectRatio);
    }
}
