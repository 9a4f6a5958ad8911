/*
 * Shows the active effects of one type as a vertical list of film frames in reverse order, with a
 * "more" frame near the top and blank rows at both ends so that any effect can sit at the vertical
 * centre. The chosen effect is the frame under that centre. Plain taps select through onItemClick,
 * drags and taps that stop a fling select on ACTION_UP, and flings select once scrolling goes
 * idle. Each selection slides the frame to the centre with ScrollRunnable. Type changes are posted
 * through UpdateRunnable, and VerticalAdapter converts between list positions and effect indexes.
 */
package calridor.OMatic;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.calridor.Effects.Effects;
import com.calridor.Framework.EffectsManager;
import com.calridor.Utilities.LogUtil;

import calridor.UI.FilmstripDimensions;
import calridor.UI.ViewHolder;

public class FilmStripVertical extends ListView implements FilmStrip, GestureDetector.OnGestureListener,
        AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * The list has three extra rows: a blank at the top, the "more" frame at position 1 and a
     * blank at the end. The two header rows come before the first effect.
     */
    private static final int sPlaceHolderCount = 3;
    private static final int sHeaderPlaceHolderCount = sPlaceHolderCount - 1;
    private static final int sMoreButtonIndex = 1;
    private final VerticalAdapter mFilmstripAdapter;
    private int mType = 0;
    private SelectionChangedListener mSelectionChangedListener;
    private GestureDetector mGestureDetector;
    private boolean mIsFling;
    private boolean mStartScroll;
    private boolean mDownDuringFling;
    private ScrollRunnable mScrollRunnable = new ScrollRunnable();
    private UpdateRunnable mRunnable = new UpdateRunnable();
    public FilmStripVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFilmstripAdapter = new VerticalAdapter(context, EffectsManager.getInstance().getActiveEffects(mType));
        setAdapter(mFilmstripAdapter);
        mGestureDetector = new GestureDetector(context, this);
        setOnScrollListener(this);
        setOnItemSelectedListener(this);
        setOnItemClickListener(this);
    }

    public void setSelectionChangedListener(SelectionChangedListener listener) {
        mSelectionChangedListener = listener;
    }

    @Override
    public void init() {
        BitmapDrawable background= ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.filmstrip_bg));
        // Sizes the list to the width of the strip background bitmap. getLayoutParams() must
        // already be non-null here.
        getLayoutParams().width = background.getBitmap().getWidth();

    }

    @Override
    public void changeEffectType(int type, int selection) {
        // The update is posted rather than run at once. Because one runnable instance is shared, a
        // second call before it runs overwrites the values of the first.
        mRunnable.setSelection(selection, type);
        post(mRunnable);
    }

    @Override
    public void select(int index) {
        int position = mFilmstripAdapter.effectIndexToPosition(index);
        // Any running slide is stopped first; otherwise it would keep offsetting children after
        // the list is repositioned with the frame centred.
        mScrollRunnable.stopScroll();
        setSelectionFromTop(position, getClipTop());
    }

    @Override
    public void onDataSetChanged(int selection) {
        changeEffectType(mType, selection);
    }

    @Override
    public void onThumbsLoaded() {
        // Only rows on screen are invalidated. Blank rows and the "more" frame carry no ViewHolder
        // and are skipped.
        for (int i = 0 ; i < getChildCount(); i++) {
            ViewHolder holder = (ViewHolder) getChildAt(i).getTag();
            if (holder != null) {
                if (holder.imageView != null) {
                    holder.imageView.invalidate();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs before the ACTION_UP check, so onSingleTapUp and onFling have already
        // set mStartScroll for this gesture when onUp reads it. super still gets every event so
        // the list scrolls and clicks.
        mGestureDetector.onTouchEvent(event);
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            onUp();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            onCancel();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Callback for ACTION_UP events
     */
    void onUp() {
        LogUtil.d("ON UP");
        // mStartScroll is true after a plain tap, which onItemClick handles, or after a fling,
        // which onScrollStateChanged handles once idle.
        if (mStartScroll) {
            LogUtil.d("SKIP ON UP");
            return;
        }

        selectEffect();
    }

    /**
     * Call back for ACTION_CANCEL events.
     */
    void onCancel() {
        LogUtil.d("ON CANCEL");
        // A cancelled gesture settles like a release, so the frame nearest the centre is still
        // picked.
        onUp();
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        LogUtil.d("ON DOWN");
        // Each gesture starts with both flags clear. A touch that lands while the list is still
        // flinging is marked, so its tap picks the centre frame on ACTION_UP instead of waiting
        // for an item click.
        mStartScroll = false;
        mDownDuringFling = false;
        if (mIsFling) {
            mDownDuringFling = true;
            mIsFling = false;
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogUtil.d("ON SINGLE TAP UP");
        if (!mDownDuringFling) {
            mStartScroll = true;
        }
        else {
            mDownDuringFling = false;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        LogUtil.d("ON FLING");
        mStartScroll = true;
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            LogUtil.d("SCROLL_STATE_FLING");
            // This is the only place mIsFling is set true, which lets onDown tell that the finger
            // stopped a running fling.
            mIsFling = true;
        } 
        else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            LogUtil.d("SCROLL_STATE_TOUCH_SCROLL");
            mIsFling = false;
        }
        else if (scrollState == SCROLL_STATE_IDLE) {
            LogUtil.d("SCROLL_STATE_IDLE");
            mIsFling = false;
            // After a drag onUp has already selected; only a fling leaves it to this callback.
            if (mStartScroll) {
                selectEffect();
            }
            mStartScroll = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.d("ON ITEM CLICK");
        onEffectSelect(view, position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.d("ON ITEM SELECTED");

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private int getNearestPosition() {
        // Looks up the row under x 0 at the vertical middle of the view, and gets INVALID_POSITION
        // when no row covers that point.
        return pointToPosition(0, getClipCenter());
    }

    private int positionToVisiblePosition(int index) {
        // getChildAt counts only rows on screen, starting from the first visible one.
        return index - getFirstVisiblePosition();
    }

    private void selectEffect() {
        int position = getNearestPosition();
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        View child = getChildAt(positionToVisiblePosition(position));
        if (child == null) {
            return;
        }
        onEffectSelect(child, position);
    }

    private void onEffectSelect(final View view, final int position) {
        // The blank rows at both ends are never selectable.
        if (isPlaceHolder(position)) {
            return;
        }

        // Position 1 is the "more" frame. It asks for more effects of the current type and is not
        // slid to the centre.
        if (position == sMoreButtonIndex) {
            if (mSelectionChangedListener != null) {
                mSelectionChangedListener.onSelectMore(mType);
            }
            return;
        }

        if (mSelectionChangedListener != null) {
            // The old effect is deselected before the new one is selected, and only when a
            // listener is set. The frame is slid to the centre either way.
            mSelectionChangedListener.onDeselect();
            final int index = mFilmstripAdapter.positionToEffectIndex(position);
            mSelectionChangedListener.onSelect(index);
        }

        scrollIntoSlots(view);
    }

    private void scrollIntoSlots(final View child) {
        // Gives the distance from the row's centre to the view's centre. For a view 800 high, a
        // row spanning 300 to 500 gives 0 and nothing moves, while a row spanning 200 to 400 gives
        // 100 and is slid down over 200 ms.
        int deltaY = getClipCenter() - getChildCenter(child);
        if (deltaY != 0 ) {
            mScrollRunnable.startScroll(deltaY, 200);
        }
    }

    private int getChildCenter(final View child) {
        return (child.getTop() + child.getBottom()) / 2;
    }

    private int getClipCenter() {
        return getHeight() / 2;
    }

    private int getClipTop() {
        // Gives the top offset that centres one frame. With height 800 and FilmHeight 200 it is
        // 400 - 100 = 300.
        return getClipCenter() - mFilmstripAdapter.getDimensions().FilmHeight / 2;
    }

    boolean isPlaceHolder(int position) {
        // Covers only the blank rows at both ends; the "more" frame at position 1 is handled
        // apart.
        return position == 0 || position == getCount() - 1;
    }

    /**
     * Carries the selection and type of the latest changeEffectType call into the posted update.
     * Its mType shadows the outer field, and run copies it there.
     */
    private class UpdateRunnable implements Runnable {
        private int mSelection;
        private int mType;

        public void setSelection(int selection, int type) {
            mSelection = selection;
            mType = type;

        }

        public void run() {
            FilmStripVertical.this.mType = mType;
            mFilmstripAdapter.updateEffects(EffectsManager.getInstance().getActiveEffects(mType));
            mFilmstripAdapter.notifyDataSetChanged();

            // Once the adapter holds the new effects, the effect index is converted to a list
            // position and that frame is placed in the centre.
            setSelectionFromTop(mFilmstripAdapter.effectIndexToPosition(mSelection), getClipTop());
        }
    }

    private class ScrollRunnable implements Runnable {
        private Scroller mScroller = new Scroller(getContext());
        private int mLastY;

        void startScroll(int deltay, int duration) {
            // Only the change between successive Scroller values is used, so the start value
            // cancels out. Starting at Integer.MAX_VALUE and moving by a negative delta keeps
            // every value within int range.
            mLastY = deltay < 0 ? Integer.MAX_VALUE : 0;
            mScroller.startScroll(0, mLastY, 0, deltay, duration);
            post(this);
        }

        void stopScroll() {
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {
            final Scroller scroller = mScroller;
            // Ends the repost loop once the Scroller has finished, either after its duration or
            // after stopScroll.
            if (!scroller.computeScrollOffset()) {
                return;
            }

            int y = scroller.getCurrY();
            // For example, a delta of 100 read as values 0, 30, 70, 100 gives steps of 30, 40 and
            // 30, which add up to 100.
            int delta = y - mLastY;
            mLastY = y;

            for (int i = 0 ; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Rows are moved directly rather than by scrolling the list, so list positions
                // stay the same.
                child.offsetTopAndBottom(delta);
            }

            invalidateViews();
            // Reposts itself for the next frame until computeScrollOffset returns false.
            post(this);
        }
    }

    private class VerticalAdapter extends FilmstripAdapter {

        public VerticalAdapter(Context context, Effects effects) {
            super(context, effects);
        }

        protected FilmstripDimensions getDimensions() {
            return mDimensions;
        }

        protected void initDimensions(Context context) {
            mDimensions = new FilmstripDimensionsVertical(context);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Counts the effects plus the top blank, the "more" frame and the bottom blank. Five
            // effects give 8 rows, positions 0 to 7.
            return getEffectsCount() + sPlaceHolderCount;
        }

        private boolean isLastPosition(int position) {
            return position == getCount() - 1;
        }

        @Override
        public int getItemViewType(int position) {

            // There are four distinct view types: 0 for the top blank, 1 for "more", 2 for the
            // bottom blank and 3 for effects.
            if (isFirstPosition(position)) {
                return 0;
            }

            if (isMore(position)) {
                return 1;
            }

            if (isLastPosition(position)) {
                return 2;
            }

            return 3;
        }

        int effectIndexToPosition(int index) {
            // Effects appear in reverse order below the two header rows. With 5 effects, index 0
            // is at position 5 + 2 - 1 - 0 = 6 and index 4 at position 2. The formula is its own
            // inverse, which is why positionToEffectIndex matches it.
            return getEffectsCount() + sHeaderPlaceHolderCount - 1 - index;
        }

        int positionToEffectIndex(int position) {
            return getEffectsCount() + sHeaderPlaceHolderCount - 1 - position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (isFirstPosition(position)) {
                // A row made before the list had a height has a non-positive height, so it is
                // rebuilt once the list is measured.
                if (convertView == null || (convertView.getLayoutParams().height <= 0 && getHeight() > 0)) {
                    convertView = new FrameLayout(mContext);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            mDimensions.FilmWidth, (getHeight() - mDimensions.FilmHeight)/2 - mDimensions.FilmHeight);
                    convertView.setLayoutParams(params);
                }
                return convertView;
            }

            if (isMore(position)) {
                if (convertView == null || (convertView.getLayoutParams().height <= 0 && getHeight() > 0)) {
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            mDimensions.FilmWidth, mDimensions.FilmHeight);
                    convertView = getFilm(params, true);
                }
                return convertView;
            }


            if (isLastPosition(position)) {
                // A tagged view is an effect frame and is replaced by a blank. Rows sized before
                // layout are rebuilt too.
                if (convertView == null || convertView.getTag() != null || (convertView.getLayoutParams().height <= 0 && getHeight() > 0)) {
                    convertView = new FrameLayout(mContext);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            mDimensions.FilmWidth, (getHeight() - mDimensions.FilmHeight) / 2);
                    convertView.setLayoutParams(params);
                }
                return convertView;
            }

            if (convertView == null || convertView.getTag() == null) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        mDimensions.FilmWidth, mDimensions.FilmHeight);
                convertView = getFilm(params, false);
            }

            // List positions are turned into effect indexes before the effect is looked up.
            populateView(convertView, positionToEffectIndex(position));
            return convertView;
        }

        private boolean isFirstPosition(int position) {
            return position == 0;
        }

        private boolean isMore(int position) {
            return position == sMoreButtonIndex;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        class FilmstripDimensionsVertical extends FilmstripDimensions {
            public FilmstripDimensionsVertical(Context context) {
                super(context);
            }

            @Override
            protected void initValues(Context context) {
                THUMB_MARGIN_TOP = 0.08F;
                THUMB_MARGIN_LEFT = 0.19F;

                HEIGHT_PERCENTAGE_NAME = 0.3F;
                SPACING = 0F;
                BitmapDrawable background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.film_thumb_bg1));
                // Unlike the horizontal strip, the frame size comes from the pixel size of the
                // background bitmap.
                FilmWidth = background.getBitmap().getWidth();
                FilmHeight = background.getBitmap().getHeight();
            }
        }
    }
}
