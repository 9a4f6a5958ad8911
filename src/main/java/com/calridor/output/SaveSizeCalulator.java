package com.calridor.output;

import android.content.Context;

import com.calridor.R;
import com.calridor.Utilities.DeviceUtility;
import com.calridor.Utilities.ImageUtility;
import com.calridor.Utilities.LogUtil;
import com.calridor.operations.Operation;

import java.util.ArrayList;

/**
 * Estimates the offered save sizes from the device memory class, without decoding any image.
 */
public class SaveSizeCalulator {

    private static final String SIZE_ORIGINAL = "Original";
    private static final String SIZE_SMALL    = "Small";
    private static final String SIZE_MEDIUM   = "Medium";
    private static final String SIZE_LARGE    = "Large";

    private static final int[] sSizeDisplayTexts = {R.string.small, R.string.medium, R.string.large};

    private static final String[] sSizeTexts = {SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE};

    /**
     * 512 * 512 = 262,144 pixels per MB, which is 4 bytes per pixel.
     */
    private static final int NUM_PIXELS_PER_MB = 512 * 512;
    private static final float OVERHEAD_PER_IMAGE = 0.08f;
    private static final float INITIAL_LOADING_OVERHEAD = 0.22f;
    private static final float APP_OVERHEAD_OVER_IMAGE = 0.5f;       // the overhead of application object, ~= 0.5 NUM_PIXELS_PER_MB

    public static class SaveParam {
        public int numTargetLoaded;
        public int thresholdPixleNum; // the num of available pixels for an application before it gets OOM killed.
        public int targetPixelNum;

        public void incrementTargetLoaded() {
            numTargetLoaded ++;
            // Each loaded target cuts the threshold by 8%, e.g. 1,000,000 to 920,000. The int
            // product is truncated.
            thresholdPixleNum *= 0.92f;
        }
    }

    /**
     * Shrinks targetPixelNum until the subsampled source, the targets already loaded and one more
     * target all fit below the threshold.
     */
    public static void adjustTarget(final SaveParam p, final int sourcePixleNum) {
        int targetPixelNum = p.targetPixelNum;
        int thresholdPixleNum = p.thresholdPixleNum;

        final int sampleSize = ImageUtility.getSubSampleSize(sourcePixleNum, targetPixelNum);
        // Example: 12,000,000 source pixels with sample size 2 give 3,000,000.
        int afterSample = sourcePixleNum / (sampleSize * sampleSize);
        // Example with no targets loaded, threshold 1,000,000 and afterSample 3,000,000. The first
        // pass down-samples to 750,000, with target 749,999. The second pass scales the target to
        // 249,999, giving a sum of 999,999, which exits. The scale-down branch always exits after
        // one pass.
        while (afterSample + p.numTargetLoaded * targetPixelNum + targetPixelNum >= thresholdPixleNum) {
            LogUtil.d("Pixels after subsampled " + afterSample + " + after scaled " + targetPixelNum + " > OutOfMemory threashold " + thresholdPixleNum);

            // Down sampling by another factor of two in each dimension leaves a quarter of the pixels.
            int afterSources = afterSample / 4;
            targetPixelNum = (thresholdPixleNum - afterSample) / (p.numTargetLoaded + 1);
            if (afterSources > targetPixelNum) {
                targetPixelNum = afterSources - 1;
                afterSample = afterSources;

                LogUtil.d("Decrease the target pixle number to " + targetPixelNum + " by down sampling.");
            } else {
                LogUtil.d("Decrease the target pixle number to " + (targetPixelNum - 1) + " by scaling down.");
                targetPixelNum--;
            }
        }

        p.targetPixelNum = targetPixelNum;
    }

    public static class SaveSize {
        public String DisplayText;
        public String Text;
        public int PixelNumber;

        SaveSize(String displayText, String text, int pixelNum) {
            DisplayText = displayText;
            Text = text;
            PixelNumber = pixelNum;
        }
    }

    /**
     * Calculate but do not load any bitmap into memory.
     * @return A list of save sizes, sorted in ascending order by the pixel number.
     */
    public static ArrayList<SaveSize> populateSizeOptions(Context context, int pixelNum, Operation[] ops) {
        // Adds 0.5 for app overhead to the largest copy count of any operation. With no
        // operations, this is 0.5.
        final float numTargetLoaded = 0.5f + getMaxImageCopies(ops); // the app overhead ~= 0.5 target image size
        ArrayList<SaveSize> sizes = new ArrayList<SaveSize>();

        final SaveSizeCalulator.SaveParam p = new SaveSizeCalulator.SaveParam();
        LogUtil.d("*****Image pixels " + pixelNum + " image copies " + numTargetLoaded);

        // Tries memory classes 0 to 2. It stops at the first class that fits the original, so at
        // most three sizes are returned.
        for (int i = 0; i <= 2; i++) {
            // MB times 262,144 gives a pixel count. For example, 64 gives 16,777,216.
            final int memoryClassBytes = (int) (DeviceUtility.getMemoryClass(context, i) * NUM_PIXELS_PER_MB);

            p.targetPixelNum = (int) (memoryClassBytes / numTargetLoaded);
            p.numTargetLoaded = 0;
            // The out-of-memory threshold is 78% of the memory class in pixels.
            p.thresholdPixleNum = (int) (memoryClassBytes * 0.78f);

            LogUtil.d("**********Memory Class " + i + ", " + DeviceUtility.getMemoryClass(context, i) + "MB, pixels allowed " + p.targetPixelNum);

            final int numPixels = calculateSavePixelNumber(p, pixelNum, ops);
            if (numPixels >= pixelNum) {
                sizes.add(new SaveSize(context.getString(R.string.original), SIZE_ORIGINAL, pixelNum));
                break;
            } else {
                sizes.add(new SaveSize(context.getString(sSizeDisplayTexts[i]), sSizeTexts[i], numPixels));
            }
        }

        return sizes;
    }

    /**
     * @return the largest number of image copies needed by any of the operations
     */
    private static float getMaxImageCopies(Operation[] ops) {
        float maxEffectRequiredMemSize = 0;

        for (Operation op : ops) {
            float effectRequiredMemSize = op.getMaxImageCopies();
            if (effectRequiredMemSize > maxEffectRequiredMemSize) {
                maxEffectRequiredMemSize = effectRequiredMemSize;
            }
        }

        return maxEffectRequiredMemSize;
    }

    /**
     * Calculate save size with the Android memory management mechanism and the target memory consumtion of all effects.
     * No image is loaded into memory during the calculation.
     * @return the number of pixels of the image to save
     */
    private static int calculateSavePixelNumber(SaveParam p, int pixelNum, Operation[] ops) {
        // The base target is fitted and counted first. Each operation may then shrink it further.
        adjustTarget(p, pixelNum);
        p.incrementTargetLoaded();

        // other effects. the target pixel num may be adjusted.
        for (Operation op : ops) {
            op.adjustSavePixelNum(p);
        }

        return p.targetPixelNum;
    }

}
