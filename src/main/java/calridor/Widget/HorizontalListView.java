/*
 * Lays out adapter items side by side in a single row and scrolls them horizontally. Layout places
 * the view of selectedIndex with its left edge at currentOffset, then fills toward the right and
 * left edges. scrollByOffset shifts every child, recycles those that leave the view and refills
 * the side that opened up. firstVisible is kept as the adapter position of child 0, and scrolling
 * writes selectedIndex and currentOffset back, so the next layout rebuilds the same visible row.
 * The row's height is the measured height of a single item.
 */
package calridor.Widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView
{

    private DataSetObserver dataObserver;
    private GestureDetector.OnGestureListener gestureListener;

    private GestureDetector gestureDetector;
    protected ListAdapter adapter;
    private ScrollListener scrollListener;
    private Rect hitRect;

    /**
     * Views detached while scrolling wait here and are handed back to adapter.getView as the
     * convert view, one for each new item.
     */
    private Queue recycler = new LinkedList();

    boolean reachedEnd;
    boolean dataChanged = false;

    int leftPadding = 0;
    int rightPadding = 0;

    /**
     * Adapter position of the child at index 0; child i shows position firstVisible + i.
     */
    int firstVisible;
    /**
     * Together with currentOffset, this is the anchor that onLayout restores: the item at
     * selectedIndex is placed with its left edge at currentOffset.
     */
    private int selectedIndex = 0;
    private int itemSpacing = 0;
    private int flingDistance = 400;
    private int currentOffset = 0;
    int leftLimit;

    ScrollController scroller = new ScrollController(this);
    View selectedChild;

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        dataObserver = new AdapterDataObserver(this);
        gestureListener = new GestureHandler(this);
        initialize();
    }

    private void initialize()
    {
        this.firstVisible = 0;
        this.gestureDetector = new GestureDetector(this.getContext(), gestureListener);
    }

    @Override
    public Adapter getAdapter()
    {
        return this.adapter;
    }

    @Override
    public View getSelectedView()
    {
        // The selected view is found by subtracting firstVisible from the selected position;
        // getChildAt returns null when that item is not currently a child.
        return this.adapter != null && this.adapter.getCount() > 0
                        && this.selectedIndex >= 0 ? this
                        .getChildAt(this.selectedIndex - this.firstVisible)
                        : null;
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        this.attachAdapter((ListAdapter) adapter);
    }

    public final void attachAdapter(ListAdapter adapter)
    {
        // The observer is removed from the old adapter before switching, so its change
        // notifications stop reaching this view; reset then drops all children and requests a new
        // layout.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }
        reset();
    }

    private void reset()
    {
        this.initialize();
        this.removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Positioning goes through selectPosition instead, which also takes a pixel offset.
     */
    @Override
    public void setSelection(int position)
    {
        // Intentionally a no-op
    }

    public final void selectPosition(int position, int offset)
    {
        if (this.adapter == null) {
            return;
        }

        // reset selection if index invalid
        if (position < 0 || position >= this.adapter.getCount()) {
            // An out-of-range position becomes -1, which the check below ignores, so the previous
            // selection and offset stay unchanged.
            position = -1;
        }

        if (position >= 0) {
            this.selectedIndex = position;
            this.currentOffset = offset;

            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                    int bottom)
    {
        Log.d("Calridor", "Horizontal list view Onlayout");
        super.onLayout(changed, left, top, right, bottom);

        if (this.adapter != null) {
            if (this.adapter.getCount() == 0) {
                this.reset();
            }
            else {
                // When dataChanged is set, all children are dropped and firstVisible is reset
                // before rebuilding, and the flag is cleared.
                if (this.dataChanged) {
                    this.initialize();
                    this.removeAllViewsInLayout();
                    this.dataChanged = false;
                }

                detachAllViewsFromParent();

                // A selection past the end of shrunk or replaced data moves to the last item.
                if (this.selectedIndex >= this.adapter.getCount()) {
                    this.selectedIndex = this.adapter.getCount() - 1;
                }

                // Example: with selectedIndex 5 and currentOffset -30, item 5 is placed at x = 0
                // and then shifted to -30. fillRight appends items 6, 7 and so on from its right
                // edge, and fillLeft prepends items 4, 3 and so on from its left edge, while space
                // remains.
                this.firstVisible = this.selectedIndex;
                View child = this.makeAndAddView(this.selectedIndex, 0, 0, true);
                child.offsetLeftAndRight(this.currentOffset);

                this.fillRight();
                this.fillLeft();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentHeight = 0;
        // Children are measured unconstrained. The row's height becomes that of child 0, or of
        // adapter item 0 when no child exists yet, while the width comes from the standard
        // measurement.
        int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        View child = this.getChildAt(0);
        if (child == null && this.adapter != null && this.adapter.getCount() > 0) {
            child = this.adapter.getView(0,
                            (View) this.recycler.poll(), this);
        }

        if (child != null) {
            child.measure(measureSpec, measureSpec);
            parentHeight = child.getMeasuredHeight() < 0 ? 0 : child
                            .getMeasuredHeight();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.setMeasuredDimension(getMeasuredWidth(), parentHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Touch events go only to the gesture detector, and its return value decides whether the
        // event is consumed.
        boolean handled = this.gestureDetector.onTouchEvent(ev);

        ev.getAction();

        return handled;
    }

    private void fillRight()
    {
        int position;
        int right;

        int itemRight = this.itemSpacing;
        int displayOffset = this.getWidth() - this.rightPadding;
        int childCount = this.getChildCount();
        int adapterCount = this.adapter.getCount();

        View child = this.getChildAt(childCount - 1);
        if (child != null) {
            position = this.firstVisible + childCount;
            right = child.getRight() + itemRight;
        }
        else {
            // With no children, the last adapter item is placed at leftPadding and becomes
            // firstVisible, and reachedEnd is set.
            position = adapterCount - 1;
            this.firstVisible = position;
            right = this.leftPadding;
            this.reachedEnd = true;
        }

        // Items are appended while the next left edge (the previous right edge plus itemSpacing)
        // stays short of the width minus rightPadding. Example: width 480, no padding or spacing,
        // items 200 wide, first at 0: items go at 0, 200 and 400, and the loop stops at 600.
        while (right < displayOffset && position < adapterCount) {
            child = this.makeAndAddView(position, position - this.selectedIndex, right,
                            true);
            right = child.getRight() + itemRight;
            ++position;
        }

    }

    private void fillLeft()
    {
        int position;
        int left;

        int itemLeft = this.itemSpacing;
        int displayOffset = this.leftPadding;
        View child = this.getChildAt(0);
        if (child != null) {
            position = this.firstVisible - 1;
            left = child.getLeft() - itemLeft;
        }
        else {
            left = this.getWidth();
            this.reachedEnd = true;
            position = 0;
        }

        // Mirrors fillRight: each prepended item is right-aligned at the previous left edge minus
        // itemSpacing, and firstVisible moves down to it, until the left edge reaches leftPadding
        // or position 0 has been placed.
        while (left > displayOffset && position >= 0) {
            child = this.makeAndAddView(position, position - this.selectedIndex, left,
                            false);
            this.firstVisible = position--;
            left = child.getLeft() - itemLeft;
        }

    }

    // Gets the view for a position, adds it to the layout, then measures and
    // positions it

    private View makeAndAddView(int position, int offset, int x, boolean flag)
    {
        View view = this.adapter.getView(position,
                        (View) this.recycler.poll(), this);

        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // -2 is WRAP_CONTENT in both directions, for views that arrive without layout params.
            params = new LayoutParams(-2, -2);
        }

        // A true flag appends the view at the end with x as its left edge; false inserts it at
        // index 0 with x as its right edge, which is how fillLeft grows toward position 0.
        this.addViewInLayout(view, flag ? -1 : 0, params);

        // offset is the position minus selectedIndex, so only the selected item is marked
        // selected.
        view.setSelected(offset == 0);
        // Integer.MIN_VALUE is the AT_MOST mode bit, so each item may be at most as large as this
        // view in each direction.
        view.measure(MeasureSpec
                        .makeMeasureSpec(this.getWidth(), Integer.MIN_VALUE),
                        MeasureSpec
                                        .makeMeasureSpec(this.getHeight(), Integer.MIN_VALUE));

        // All items are top-aligned at 0.
        int top = 0;
        int bottom = top + view.getMeasuredHeight();
        int viewWidth = view.getMeasuredWidth();
        int left;
        int right;
        if (flag) {
            left = x;
            right = left + viewWidth;
        }
        else {
            right = x;
            left = right - viewWidth;
        }

        view.layout(left, top, right, bottom);

        return view;
    }

    /**
     * Shifts the content by offset pixels; a negative offset moves items left to reveal later
     * positions.
     */
    final void scrollByOffset(int offset)
    {
        if (this.getChildCount() != 0) {
            boolean isLeftScroll = offset < 0;
            // The edge view is the last adapter item for a leftward move, or item 0 otherwise.
            // getChildAt returns null when that item is not a child (a negative or too-large
            // index), and then the full offset is applied.
            View edgeView = this.getChildAt(
                            (isLeftScroll ? this.adapter.getCount() - 1 : 0)
                                            - this.firstVisible);
            int delta;
            if (edgeView == null) {
                delta = offset;
            }
            else {
                int edge;
                int limit;
                if (isLeftScroll) {
                    edge = edgeView.getRight();
                    limit = this.getWidth();
                    if (edge > limit) {
                        delta = limit - edge;
                    }
                    else {
                        delta = 0;
                    }
                }
                else {
                    edge = edgeView.getLeft();
                    if (edge < 0) {
                        delta = 0 - edge;
                    }
                    else {
                        delta = 0;
                    }
                }

                // For a leftward move, the last item's right edge may not pass the view's right
                // edge. Example: width 480, last item's right edge at 500, offset -50 gives delta
                // = max(-20, -50) = -20. If that edge is already at or inside 480, delta is 0;
                // rightward moves are clamped the same way at x = 0.
                if (isLeftScroll) {
                    delta = Math.max(delta, offset);
                }
                else {
                    delta = Math.min(delta, offset);
                }
            }

            // When the move was clamped, the scroll controller is stopped.
            if (delta != offset) {
                this.scroller.stop();
            }

            for (int k = this.getChildCount() - 1; k >= 0; --k) {
                this.getChildAt(k).offsetLeftAndRight(delta);
            }

            int childCount = this.getChildCount();
            int removed = 0;
            int start = 0;
            int bound;
            int i;
            // After a leftward move, leading children whose right edge lies left of leftPadding
            // are recycled, and firstVisible advances once per removed child.
            if (isLeftScroll) {
                bound = this.leftPadding;

                for (i = 0; i < childCount; ++i) {
                    View child = this.getChildAt(i);
                    if (child.getRight() >= bound) {
                        break;
                    }

                    ++this.firstVisible;
                    this.recycler.offer(child);
                    ++removed;
                }
            }
            else {
                // After a rightward move, trailing children whose left edge lies past the width
                // minus rightPadding are recycled from the end. start ends at the lowest removed
                // index, so one detach call covers the contiguous tail.
                bound = this.getWidth() - this.rightPadding;

                for (i = childCount - 1; i >= 0; --i) {
                    View child = this.getChildAt(i);
                    if (child.getLeft() <= bound) {
                        break;
                    }

                    this.recycler.offer(child);
                    ++removed;
                    start = i;
                }
            }

            this.detachViewsFromParent(start, removed);
            if (isLeftScroll) {
                this.fillRight();
            }
            else {
                this.fillLeft();
            }

            this.invalidate();
            // The first visible item becomes the selection, with its current left edge as the
            // offset, so a later onLayout rebuilds the row where scrolling left it.
            this.selectedIndex = this.firstVisible;
            View first = this.getChildAt(0);
            this.currentOffset = first != null ? first.getLeft() : 0;
            this.notifyScrollListener();
        }
    }

    private void notifyScrollListener()
    {
        if (this.scrollListener != null && this.adapter != null) {
            this.getChildCount();
            this.adapter.getCount();
            this.scrollListener.onScroll(this);
        }
    }

    public final int pointToPosition(int x, int y)
    {
        Rect hitRect = this.hitRect;
        if (hitRect == null) {
            this.hitRect = new Rect();
            hitRect = this.hitRect;
        }

        // Children are checked from last to first, and only VISIBLE ones (value 0) count. A hit
        // maps to adapter position firstVisible + i; -1 means no child contains the point.
        for (int i = this.getChildCount() - 1; i >= 0; --i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == 0) {
                child.getHitRect(hitRect);
                if (hitRect.contains(x, y)) {
                    return this.firstVisible + i;
                }
            }
        }

        return -1;
    }

    @Override
    public int getFirstVisiblePosition()
    {
        return this.firstVisible;
    }

    public final void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        // A newly set listener is told about the current scroll state right away, provided an
        // adapter is set.
        notifyScrollListener();
    }

}
