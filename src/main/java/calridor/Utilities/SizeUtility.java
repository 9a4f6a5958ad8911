package calridor.Utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import calridor.OMatic.R;

/**
 * Computes layout sizes in pixels from the display and resources. The caches are static and filled
 * on first use, so they reflect the display at that time.
 */
public class SizeUtility {
  /** Display metrics */
  private static DisplayMetrics sMetrics = new DisplayMetrics();

  /** Maximum preview sizes (cached). Indices 0 and 1 hold landscape and portrait width and height,
   * index 2 holds the square size (larger of the smallest landscape and smallest portrait dimension, applied to both) */
  private static int[][] sMaxPreviewSizes = null;
  /** Sample thumb size (cached) */
  private static int sSampleThumbSize = 0;
  /** Sample thumb border (cached) */
  private static int sSampleThumbBorder = 0;
  
  /**
   * Get the maximum sizes that the preview can be to fit within the current container.
   * @param context activity context
   * @return int array of maximum width and height. Indices 0 and 1 represent landscape and portrait, index 2 represents the square size (larger of the smallest landscape and smallest portrait dimension, applied to both)
   */
  public static int[][] getMaxPreviewSizes(Context context) {
    // Once computed, the same array is returned for every later call, whatever the context or
    // rotation. Callers share it, so any change one makes is seen by all.
    if (sMaxPreviewSizes != null) return sMaxPreviewSizes;
    
    // Get display dimensions
    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();

    // Check orientation
    boolean isLandscape = width > height;

    // Portrait means we need to switch the width and height
    if (!isLandscape) {
      width = display.getHeight();
      height = display.getWidth();
    }

    // Get toolbar height
    Resources res = context.getResources();
    Drawable navDrawable = res.getDrawable(R.drawable.navi_slider);
    // The drawable must be a BitmapDrawable or the cast throws ClassCastException. Its bitmap
    // height is taken as the toolbar height.
    int navHeight = ((BitmapDrawable)navDrawable).getBitmap().getHeight();

    // Get film strip dimensions
    Drawable filmStripDrawable = res.getDrawable(R.drawable.filmstrip_bg);
    // Measured along the axis the film strip uses in the current orientation, then subtracted in
    // both layouts. The cached result therefore depends on the orientation at the first call.
    int filmStripDimen = ( isLandscape ? 
                         ((BitmapDrawable)filmStripDrawable).getBitmap().getWidth() :
                         ((BitmapDrawable)filmStripDrawable).getBitmap().getHeight() );

    // Add margin to the size
    int marginVert =  res.getDimensionPixelSize(R.dimen.preview_margin_vertical) * 2;
    int marginHoriz =  res.getDimensionPixelSize(R.dimen.preview_margin_horizontal) * 2;

    // Example with an 800x480 display, film strip 100, toolbar 50 and both doubled margins 20:
    // landscape 680x410, portrait 460x630.
    int maxLandWidth = width - filmStripDimen - marginHoriz;
    int maxLandHeight = height - navHeight - marginVert;
    int maxPortWidth = height - marginHoriz;
    int maxPortHeight = width - navHeight - filmStripDimen - marginVert;

    // Setup sizes array
    sMaxPreviewSizes = new int[3][];
    sMaxPreviewSizes[0] = new int[2];
    sMaxPreviewSizes[1] = new int[2];

    sMaxPreviewSizes[0][0] = maxLandWidth;
    sMaxPreviewSizes[0][1] = maxLandHeight; 
    sMaxPreviewSizes[1][0] = maxPortWidth;
    sMaxPreviewSizes[1][1] = maxPortHeight;
    sMaxPreviewSizes[2] = new int[2];

    // Apply smaller dimension to the larger dimen
    // Choose largest rectangle that will fit
    int largestRectangleDimen = 0;
    // Smaller side of the landscape area, 410 in the example.
    if (maxLandWidth > maxLandHeight) largestRectangleDimen = maxLandHeight;
    else largestRectangleDimen = maxLandWidth;

    // Select larger square
    if (maxPortWidth > maxPortHeight) {
      if (largestRectangleDimen <= maxPortHeight) largestRectangleDimen = maxPortHeight;
    } else {
      if (largestRectangleDimen <= maxPortWidth) largestRectangleDimen = maxPortWidth;
    }
    
    sMaxPreviewSizes[2][0] = largestRectangleDimen;
    sMaxPreviewSizes[2][1] = largestRectangleDimen;

    return sMaxPreviewSizes;
  }
  
  /**
   * Get the sample thumbnail bitmap size (cached).
   * @param context activity context
   * @param metrics display metrics (retrieve from SizeUtility.getDisplayMetrics(activity))
   * @return pixel size of the thumbnail
   */
  public static int getSampleThumbSize(Context context, DisplayMetrics metrics) {
    // Zero marks "not computed", so a product that truncates to 0 is recomputed on every call.
    // Only the metrics from the first successful call count. Example: a short edge of 480 with a
    // portion of 0.25 gives 120.
    if (sSampleThumbSize == 0) {
      // Get shortest dimension
      int shortEdge = metrics.heightPixels < metrics.widthPixels ?
        metrics.heightPixels : metrics.widthPixels;
      // Calculate shortEdge * sample_thumb_size_portion
      sSampleThumbSize = (int)(shortEdge * 
        context.getResources().getDimension(R.dimen.sample_thumb_size_portion));
    }
    
    return sSampleThumbSize;
  }

  /**
   * Get the sample thumbnail border pixel size (cached).
   * @param context activity context
   * @return pixel size of the border
   */
  public static int getSampleThumbBorder(Context context) {
    // Zero marks "not computed", so a zero border resource is read again on every call.
    if (sSampleThumbBorder == 0) {
      Resources res = context.getResources();
      sSampleThumbBorder = res.getDimensionPixelSize(R.dimen.sample_thumb_border);
    }
    
    return sSampleThumbBorder;
  }
  
  /**
   * Get the film thumbnail sizes.
   * @param context activity context
   * @return pixel size of the thumbnail
   */
  public static int[] getFilmThumbSize(Context context) {
    // Not cached; builds a new width and height array on each call.
    Resources res = context.getResources();
    return new int[] {
      res.getDimensionPixelSize(R.dimen.film_thumb_width),
      res.getDimensionPixelSize(R.dimen.film_thumb_height)
    };
  }
  
  /**
   * Get the display metrics (reuses the same object)
   * @param display display object to fill the metrics
   * @return metrics
   */
  public static DisplayMetrics getDisplayMetrics(Display display) {
    // Fills and returns one shared object, so each call overwrites what earlier callers hold. A
    // null display returns the last filled, or never filled, metrics unchanged.
    if (display != null) display.getMetrics(sMetrics);
    return sMetrics;
  }
  
  /**
   * Get the display metrics (reuses the same object)
   * @param activity activity to get the metrics
   * @return metrics
   */
  public static DisplayMetrics getDisplayMetrics(Activity activity) {
    return getDisplayMetrics(activity.getWindowManager().getDefaultDisplay());
  }
  
  /**
   * Get dimensions of store samples.
   * @param context activity context
   * @return sample dimensions
   */
  public static int[] getStoreSampleSize(Context context) {
    Resources res = context.getResources();
    return new int[] {
      res.getDimensionPixelSize(R.dimen.store_sample_width),
      res.getDimensionPixelSize(R.dimen.store_sample_height)
    };
  }
}
