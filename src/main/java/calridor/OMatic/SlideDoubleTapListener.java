package calridor.OMatic;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base class to handle slide and double tap events easily.
 * 
 */
class SlideDoubleTapListener extends GestureListener {

    /**
     * Minimum horizontal travel between down and up, in the same units as getX. For example, down
     * at 100 and up at 80 is 20, which exceeds 15 and counts as a slide left.
     */
    private static final float sSlideThreshold = 15;
    
    private float mStartX;
    
    public SlideDoubleTapListener(Context context) {
        super(context);
    }

    /**
     * OnTouch handler.  Reports slide events.
     */
    @Override
    protected final boolean onTouchInternal(View v, MotionEvent event) {
        // Only the down and up positions count. Moves in between are ignored, and travel of 15 or
        // less fires nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mStartX - event.getX() > sSlideThreshold) {
                onSlideLeft();
            } else if (event.getX() - mStartX > sSlideThreshold) {
                onSlideRight();
            }
        }
        return true;
    }
    
    @Override
	public final boolean onDoubleTapEvent(MotionEvent me) {
    	// Starting on the up event only opens the preview once per double tap, not for each of its
    	// events.
    	if(me.getAction() == MotionEvent.ACTION_UP) {
	        mContext.startActivity(new Intent(mContext, FullPreviewActivity.class));
	        return true;
    	} else {
    		return false;
    	}
	}

	/**
     * Override this to listen to slide events.
     */
    protected void onSlideLeft() { }
    
    /**
     * Override this to listen to slide events.
     */
    protected void onSlideRight() { }

	
}
