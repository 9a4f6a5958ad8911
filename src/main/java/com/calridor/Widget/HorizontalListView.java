package com.calridor.Widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.calridor.Utilities.LogUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * View that presents a horizontal list of items.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    protected ListAdapter mAdapter;
    private int mDownTouchPosition;
    private View mDownTouchView;
    private FlingRunnable mFlingRunnable = new FlingRunnable();
    private GestureDetector mGestureDetector;
    private int mAnimationDuration = 400;
    private int mFirstPosition = 0;
    private boolean mShouldStopFling;
    private int mSpecificLeft = 0;
    private int mSpacing = 0;
    private Rect mTouchFrame;
    private Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private OnScrollListener mOnScrollListener;
    /**
     * onChanged only flags the data so the next layout rebuilds the children; onInvalidated
     * discards everything at once.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };
    private boolean mDataChanged = false;
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mSelectedPosition = AdapterView.INVALID_POSITION;

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {

            // A new touch halts any running fling so the finger takes over the scroll.
            mFlingRunnable.stop(false);

            mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
            if (mDownTouchPosition >= 0) {
                // Child index is adapter position minus mFirstPosition, e.g. position 7 with first
                // position 5 is child 2.
                mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Negated so a rightward fling runs the scroller toward smaller x; run() turns that
            // shrinking x into positive deltas that move children right.
            mFlingRunnable.startUsingVelocity((int) -velocityX);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Stops an enclosing scroll container from taking over the gesture mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);

            // distanceX is previous minus current x, so the negation yields the finger's own
            // movement; dragging right moves the children right.
            trackMotionScroll((int) -distanceX);

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mDownTouchPosition >= 0) {

                // perform on item click
                performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
                return true;
            }

            return false;
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        // The first child is placed at the left padding until a scroll or setPositionFromLeft
        // moves it.
        mSpecificLeft = mPaddingLeft;
        mGestureDetector = new GestureDetector(getContext(), mOnGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        if (mAdapter != null && mAdapter.getCount() > 0 && mSelectedPosition >= 0) {
            return getChildAt(mSelectedPosition - mFirstPosition);
        } else {
            return null;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }

        // Children built from the previous adapter are dropped.
        reset();
    }

    private void reset() {
        initView();
        mFirstPosition = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        if (mAdapter == null) {
            return;
        }

        mSelectedPosition = position;
        requestLayout();
    }

    public void setPosition(int position) {
        setPositionFromLeft(position, 0);
    }

    public void setDividerWidth(int spacing) {
        mSpacing = spacing;
    }

    public void setPositionFromLeft(int position, int x) {
        if (mAdapter == null) {
            return;
        }

        int lookForPosition = lookForSelectablePosition(position);

        // Out-of-range positions are ignored and leave the current scroll state untouched.
        if (lookForPosition >= 0) {
            mFirstPosition = lookForPosition;
            mSpecificLeft = x;
            requestLayout();
        }
    }

    int lookForSelectablePosition(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            return -1;
        } else {
            return position;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtil.d("HorizontalListView", "Horizontal list view Onlayout");
        if (mAdapter == null) {
            return;
        }
        if (mAdapter.getCount() == 0) {
            reset();
            return;
        }
        // After a data change every child is thrown away and mSpecificLeft returns to the left
        // padding, but mFirstPosition is kept, or moved to the last item when the data shrank
        // below it.
        if (mDataChanged) {
            initView();
            removeAllViewsInLayout();
            mDataChanged = false;
            if (mFirstPosition >= mAdapter.getCount()) {
                mFirstPosition = mAdapter.getCount() - 1;
            }
        }

        // Detached views are not queued for reuse; every position is fetched again from the
        // adapter.
        detachAllViewsFromParent();

        // The specific left is used to place the first view, then do a fill
        // to both the left and the right from the view.
        makeAndAddView(mFirstPosition, 0, 0, true).offsetLeftAndRight(mSpecificLeft);

        // Fill to the right of the first view
        fillToRight();

        // Fill to the left of the first view
        fillToLeft();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredHeight = 0;

        // UNSPECIFIED lets the first item report its natural height with no constraint.
        int measuredSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        View view = getChildAt(0);
        if (view == null && mAdapter != null && mAdapter.getCount() > 0) {
            // With no children yet, position 0 is built only to measure its height; it is never
            // added.
            view = getAdapter().getView(0, mRemovedViewQueue.poll(), this);
        }
        if (view != null) {
            view.measure(measuredSpec, measuredSpec);
            if (view.getMeasuredHeight() >= 0)
                desiredHeight = view.getMeasuredHeight();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width follows the parent's spec, but height is always the first item's measured height,
        // whatever height spec was given.
        setMeasuredDimension(getMeasuredWidth(), desiredHeight);

    }

    /**
     * Detaches all views that are off-screen.
     *
     * @param left true/false if rewinding left.
     */
    private void detachOffScreenChildren(boolean left) {
        // Only a contiguous run at one end is removed: scanning stops at the first child still
        // inside the padded area.
        int numChildren = getChildCount();
        int firstIndex = 0;
        int count = 0;

        if (left) {
            int clearLeft = mPaddingLeft;
            for (int i = 0; i < numChildren; i++) {
                View child = getChildAt(i);
                if (child.getRight() >= clearLeft) {
                    break;
                } else {
                    count++;
                    // Dropping a child from the left moves the first visible adapter position
                    // along by one.
                    mFirstPosition++;
                    mRemovedViewQueue.offer(child);
                }
            }
        } else {
            int clearRight = getWidth() - mPaddingRight;
            for (int i = numChildren - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.getLeft() <= clearRight) {
                    break;
                } else {
                    // Scanning backwards leaves firstIndex at the lowest removed index, so the
                    // detach range is exactly the trailing run.
                    firstIndex = i;
                    count++;
                    mRemovedViewQueue.offer(child);
                }
            }
        }

        detachViewsFromParent(firstIndex, count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = mGestureDetector.onTouchEvent(ev);
        ev.getAction();
        return handled;
    }

    /**
     * Fills child views from left-to-right, starting after the last child
     */
    private void fillToRight() {
        final int spacing = mSpacing;
        final int nextLeft = getWidth() - mPaddingRight;

        int numChildren = getChildCount();
        final int numCount = mAdapter.getCount();

        int curPosition;
        int curLeft;

        View lastChild = getChildAt(numChildren - 1);

        if (lastChild != null) {

            // The next position follows the last child, e.g. first position 5 with 3 children
            // gives 8.
            curPosition = mFirstPosition + numChildren;
            curLeft = lastChild.getRight() + spacing;
        } else {
            // With no children, filling restarts from the last item at the left padding and the
            // fling is told to stop.
            curPosition = numCount - 1;
            mFirstPosition = curPosition;
            curLeft = mPaddingLeft;
            mShouldStopFling = true;
        }

        while (curLeft < nextLeft && curPosition < numCount) {
            // Keeps adding until the right padding edge is crossed or the adapter runs out of
            // items.
            curLeft = makeAndAddView(curPosition, curPosition - mSelectedPosition, curLeft, true).getRight() + spacing;
            curPosition++;
        }
    }

    /**
     * Fills child views from right-to-left, starting before the first child
     */
    private void fillToLeft() {
        final int spacing = mSpacing;
        final int nextRight = mPaddingLeft;

        int lastPosition;
        int lastRight;

        View firstChild = getChildAt(0);

        if (firstChild != null) {
            lastPosition = mFirstPosition - 1;
            lastRight = firstChild.getLeft() - spacing;
        } else {
            lastPosition = 0;
            lastRight = getWidth();
            mShouldStopFling = true;
        }

        while (lastRight > nextRight && lastPosition >= 0) {
            lastRight = makeAndAddView(lastPosition, lastPosition - mSelectedPosition, lastRight, false).getLeft() - spacing;
            // Each view added on the left becomes the new first child, so mFirstPosition tracks
            // it.
            mFirstPosition = lastPosition;
            lastPosition--;
        }
    }

    /**
     * Construct and add a view at the specified position.
     *
     * @param viewPosition the position of the view to create.
     * @param selectedPos  the offset of the view from the selected position.
     * @param x            the x position (within the list view).
     * @param fromLeft     true if constructing from the left.
     * @return the new child view.
     */
    private View makeAndAddView(int viewPosition, int selectedPos, int x, boolean fromLeft) {
        // A view detached earlier is offered as convertView; with none queued the adapter gets
        // null.
        View child = mAdapter.getView(viewPosition, mRemovedViewQueue.poll(), this);
        setUpChild(child, selectedPos, x, fromLeft);

        // Selection is set on every build because a recycled view may carry another item's state.
        child.setSelected(viewPosition == mSelectedPosition);
        return child;
    }

    /**
     * Adds, measures and lays out a child view.
     *
     * @param child    The child view to add.
     * @param offset   The offset of the view from the selected position (unused).
     * @param x        The left edge if adding from the left, otherwise the right edge.
     * @param fromLeft Whether we're adding from the left.
     */
    private void setUpChild(View child, int offset, int x, boolean fromLeft) {
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            //default width and height
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //add the child
        addViewInLayout(child, fromLeft ? -1 : 0, layoutParams);

        // AT_MOST with the list's own size keeps a child from being wider or taller than the list.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        child.measure(childWidthSpec, childHeightSpec);

        //now layout the child
        int childRight = x;
        int childLeft = x;
        // Children are top-aligned at y = 0; top padding is not applied.
        int childBottom = 0 + child.getMeasuredHeight();
        int childWidth = child.getMeasuredWidth();

        // E.g. x = 100 and width 40 give 100..140 from the left, otherwise 60..100.
        if (fromLeft) {
            childRight = x + childWidth;
        } else {
            childLeft = x - childWidth;
        }

        child.layout(childLeft, 0, childRight, childBottom);
    }

    /**
     * Compares the view width to the list width to decide if a scroll is needed.
     *
     * @param deltaX the requested scroll amount.
     * @return The amount scrolled before hitting the end of the list.
     */
    int getLimitedMotionScrollAmount(boolean motionViewRight, int deltaX) {
        final int extremeItemPosition = motionViewRight ? mAdapter.getCount() - 1 : 0;
        // The end item is checked only while it is a child; otherwise there is more content beyond
        // and the delta passes unchanged.
        View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);

        if (extremeChild != null) {
            int limit;
            if (motionViewRight) {
                limit = getWidth() - mPaddingRight;
                if (extremeChild.getRight() <= limit) {
                    deltaX = 0;
                } else {
                    int childRight = extremeChild.getRight();

                    // Both values are negative here, so max keeps the smaller move: limit 300,
                    // right edge 320, delta -50 gives -20.
                    deltaX = Math.max(limit - childRight, deltaX);
                }
            } else {
                limit = mPaddingLeft;
                if (extremeChild.getLeft() >= limit) {
                    deltaX = 0;
                } else {
                    int childLeft = extremeChild.getLeft();
                    // E.g. limit 10, left edge -5 and delta 30 give 15, so the first item stops at
                    // the padding.
                    deltaX = Math.min(limit - childLeft, deltaX);
                }
            }
        }

        return deltaX;

    }

    /**
     * Does a child scroll for either leftward or rightward scrolling.
     *
     * @param delta the delta amount to move left/right.
     */
    void trackMotionScroll(int delta) {
        // empty list?
        if (getChildCount() == 0) {
            return;
        }

        // a negative delta moves the content to the left, revealing items on the right
        boolean scrollWayRight = delta < 0;

        int limitedScrollAmount = getLimitedMotionScrollAmount(scrollWayRight, delta);
        // A clamped amount means an end of the list was reached.
        if (limitedScrollAmount != delta) {
            // we have reached the end of the horizontal list, so stop the fling
            mFlingRunnable.endFling(false);
        }

        // move the children and refill the side that was revealed
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // offsetLeftAndRight shifts children in place without a new layout pass.
            getChildAt(i).offsetLeftAndRight(limitedScrollAmount);
        }

        // The side scrolled away is trimmed first so its views can be reused when the revealed
        // side is filled.
        detachOffScreenChildren(scrollWayRight);

        if (scrollWayRight) {
            fillToRight();
        } else {
            fillToLeft();
        }

        invalidate();

        View child = getChildAt(0);
        // Saved so the next onLayout places the first child at the same offset and the scroll
        // survives relayout.
        mSpecificLeft = (child != null) ? child.getLeft() : 0;

        // inform the listener that the list is scrolling
        invokeOnItemScrollListener();
    }

    /**
     * Maps a point to a position in the list.
     *
     * @param x X in local coordinate
     * @param y Y in local coordinate
     * @return The position of the item which contains the specified point, or
     * {@link #INVALID_POSITION} if the point does not intersect an item.
     */
    public int pointToPosition(int x, int y) {
        Rect frame = mTouchFrame;
        if (frame == null) {
            mTouchFrame = new Rect();
            frame = mTouchFrame;
        }

        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    // Children are checked last to first; the result is an adapter position, not a
                    // child index.
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    private void invokeOnItemScrollListener() {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this,
                    mFirstPosition,
                    getChildCount(),
                    mAdapter != null ? mAdapter.getCount() : 0
            );
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        // A new listener is told the current state at once.
        invokeOnItemScrollListener();
    }

    public interface OnScrollListener {

        /**
         * Callback method to be invoked while the list view is being scrolled.
         *
         * @param listView         The view whose scroll state is being reported
         * @param firstVisibleItem the index of the first visible cell (ignore if
         *                         visibleItemCount == 0)
         * @param visibleItemCount the number of visible cells
         * @param totalItemCount   the number of items in the list adaptor
         */
        void onScroll(HorizontalListView listView, int firstVisibleItem, int visibleItemCount,
                      int totalItemCount);
    }

    /**
     * Runnable that drives fling and distance scrolling of the list.
     */
    private class FlingRunnable implements Runnable {
        private Scroller mScroller;
        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) {
                return;
            }

            startCommon();

            // A negative velocity starts at Integer.MAX_VALUE so x can fall a long way without
            // reaching the 0 minimum.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;
            mScroller.fling(initialX, 0, initialVelocity,
                    0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            post(this);
        }

        public void startUsingDistance(int distance) {
            if (distance == 0) {
                return;
            }

            startCommon();

            mLastFlingX = 0;
            // Scrolls x from 0 to -distance, so run() produces deltas that add up to +distance
            // over mAnimationDuration.
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);

            post(this);
        }

        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        private void endFling(boolean scrollIntoSlots) {
            // After forceFinished, computeScrollOffset returns false, so run() stops reposting.
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (mAdapter.getCount() == 0) {
                endFling(true);
                return;
            }

            // Cleared before scrolling; fillToRight or fillToLeft set it again when they find no
            // children, which ends the fling after this frame.
            mShouldStopFling = false;

            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();

            // Flip sign to convert finger direction to list items direction
            int delta = mLastFlingX - x;

            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
                mDownTouchPosition = mFirstPosition;

                // Don't fling more than 1 screen
                delta = Math.min(getWidth() - mPaddingLeft - mPaddingRight - 1, delta);
            } else {
                int offsetToLast = getChildCount() - 1;
                mDownTouchPosition = mFirstPosition + offsetToLast;

                // Don't fling more than 1 screen
                delta = Math.max(-(getWidth() - mPaddingRight - mPaddingLeft - 1), delta);
            }

            trackMotionScroll(delta);

            // Reposts for the next frame while the scroller still has motion.
            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                post(this);
            } else {
                endFling(true);
            }
        }
    }
}
