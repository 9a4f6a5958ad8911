package calridor.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import calridor.OMatic.R;

/**
 * The navigation bar: a row of buttons with a slider image drawn behind the active one. The
 * slider follows the active button, whether it was reached by a tap or by a slide.
 */
public class SliderBar extends LinearLayout {
    private final Bitmap mSlider;
    private final Rect mSliderBounds = new Rect();
    private int mActivePosition = -1;

    public SliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlider = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.navi_slider)).getBitmap();
    }

    /**
     * The child index of the first button.
     */
    public int getFirstButtonIndex() {
        return 0;
    }

    public int getActiveViewPosition() {
        return mActivePosition;
    }

    public void slideToView(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            setActivePosition(indexOfChild(view));
        }
    }

    /**
     * Makes the next button the active one and performs its click.
     */
    public void slideToNext() {
        slideTo(mActivePosition + 1);
    }

    public void slideToPrevious() {
        slideTo(mActivePosition - 1);
    }

    private void slideTo(int position) {
        if (position < getFirstButtonIndex() || position >= getChildCount()) {
            return;
        }
        setActivePosition(position);
        getChildAt(position).performClick();
    }

    private void setActivePosition(int position) {
        mActivePosition = position;
        invalidate();
    }

    /**
     * A tap that lifts on a button makes it the active one.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = getFirstButtonIndex(); i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
                    setActivePosition(i);
                    break;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mActivePosition >= 0 && mActivePosition < getChildCount()) {
            View active = getChildAt(mActivePosition);
            mSliderBounds.set(active.getLeft(), active.getTop(), active.getRight(), active.getBottom());
            canvas.drawBitmap(mSlider, null, mSliderBounds, null);
        }
        super.dispatchDraw(canvas);
    }
}
