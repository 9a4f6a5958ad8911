/*
 * Works out the filmstrip's pixel sizes from fractions and resources. The constructor first calls
 * the subclass's initValues, which has to set FilmWidth, FilmHeight and the four fractional
 * parameters, because the margins and name height are computed by multiplying them. The thumb size
 * comes from SizeUtility, and the border width, font size and text color come from resources.
 */
package calridor.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;

import calridor.OMatic.R;
import calridor.Utilities.SizeUtility;

public abstract class FilmstripDimensions {
	
	// parameters
	protected float HEIGHT_PERCENTAGE_NAME;
	protected float THUMB_MARGIN_TOP;
	protected float THUMB_MARGIN_LEFT;
	protected float SPACING;
	
	// dimensions
	public int FilmWidth;
    public int FilmHeight;
    
    public int FilmThumbWidth;
    public int FilmThumbHeight;
    public int FilmThumbBorderWidth;
    public int FilmThumbMarginTop;
    public int FilmThumbMarginLeft;
    
    public int FilmNameTopMargin;
    public int FilmNameHeight;
    public int FilmNameFontSize;
    public ColorStateList FilmNameTextColor;
	
	public FilmstripDimensions(Context context) {
		// initValues runs before the subclass's own field initializers, so it can rely only on
		// what it sets itself and on these fields.
		initValues(context);
		
		int[] size = SizeUtility.getFilmThumbSize(context);
		
		FilmThumbWidth  = size[0];
		FilmThumbHeight = size[1];
		
        Resources r = context.getResources();
        
        FilmThumbBorderWidth = r.getDimensionPixelSize(R.dimen.film_thumb_border_width);
        // The result is truncated by the int cast; for example, a FilmHeight of 200 with
        // THUMB_MARGIN_TOP at 0.1 gives 20.
        FilmThumbMarginTop   = (int) (FilmHeight * THUMB_MARGIN_TOP);
        FilmThumbMarginLeft  = (int) (FilmWidth * THUMB_MARGIN_LEFT);
        
        FilmNameTopMargin = (int) (FilmHeight * SPACING);
        FilmNameHeight    = (int) (FilmHeight * HEIGHT_PERCENTAGE_NAME);
        FilmNameFontSize  = r.getDimensionPixelSize(R.dimen.film_name_size);
        FilmNameTextColor = r.getColorStateList(R.color.film_name);
	}
	
	protected abstract void initValues(Context context);
}
