package calridor.UI;

import android.widget.ImageView;
import android.widget.TextView;

import com.calridor.Widget.ThumbView;

/**
 * Groups the views of one filmstrip thumb.
 */
public class ViewHolder {
	/**
     * Filmstrip thumbnail view
     */
    public ThumbView imageView;
    
    /**
     * Name of the thumb
     */
    public TextView nameView;
    
    /**
     * Indicator of the current selected thumb
     */
    public ImageView indicatorBtn;
}
