package calridor.OMatic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A gesture helper class to listen gesture events.
 *
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	/**  The context. */
	protected Context mContext;
	
	/** The gesture detector. */
	private GestureDetector mGestureDetector;

	/**
	 * Instantiates a new gesture listener.
	 * 
	 * @param context
	 *            the context
	 */
	public GestureListener(Context context) {
		mContext = context;
		mGestureDetector = new GestureDetector(context, this);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (mGestureDetector != null) {
			//use gesture detector to determine if is doing gesture
			if (mGestureDetector.onTouchEvent(event)) {
				// A recognized gesture returns false, so the view's own touch handling still runs
				// and onTouchInternal is skipped for that event.
				return false;
			}
		}
		return onTouchInternal(view, event);
	}

	/**
	 * On touch.
	 * 
	 * @param view
	 *            the view
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	protected boolean onTouchInternal(View view, MotionEvent event) {
		// By default every event that is not a gesture is consumed; subclasses override this to
		// handle it.
		return true;
	}
}
