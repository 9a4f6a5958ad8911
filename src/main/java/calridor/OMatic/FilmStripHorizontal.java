/*
 * Shows the active effects of one type as a horizontal Gallery of film frames, with an extra
 * "more" frame after the last effect. Touches, flings, item selections and clicks all go through
 * one SlideGestureListener, and its flags decide when fireOnSelect reports the chosen effect to
 * the SelectionChangedListener. A selection that lands on the "more" frame is pushed back one
 * place and not reported, while a click on it calls onSelectMore. HorizontalAdapter maps Gallery
 * positions straight to effect indexes.
 */
package calridor.OMatic;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.calridor.Effects.Effects;
import com.calridor.Framework.EffectsManager;
import com.calridor.Utilities.LogUtil;

import calridor.UI.FilmstripDimensions;

public class FilmStripHorizontal extends Gallery implements FilmStrip {
    private int mType = 0;
    private FilmStrip.SelectionChangedListener mSelectionChangedListener;
    private final HorizontalAdapter mFilmstripAdapter;

    public FilmStripHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFilmstripAdapter = new HorizontalAdapter(context, EffectsManager.getInstance().getActiveEffects(mType));
        setAdapter(mFilmstripAdapter);
        // One listener object is registered for touch, item selection and item click, so the three
        // callbacks share its fling and click flags.
        SlideGestureListener listener = new SlideGestureListener(context);
        // With this off, the Gallery reports a new selected item only after a fling comes to rest,
        // not for each item it passes.
        setCallbackDuringFling(false);
        setOnTouchListener(listener);
        setOnItemSelectedListener(listener);
        setOnItemClickListener(listener);

    }

    @Override
    public void init() {

    }

    public void setSelectionChangedListener(FilmStrip.SelectionChangedListener listener) {
        mSelectionChangedListener = listener;
    }

    @Override
    public void changeEffectType(int type, int selection) {
        if (mFilmstripAdapter != null) {
            mType = type;
            // The adapter gets the new type's effects before the selection is applied, so the
            // index refers to the new list.
            mFilmstripAdapter.updateEffects(EffectsManager.getInstance().getActiveEffects(mType));
            mFilmstripAdapter.notifyDataSetChanged();
        }

        setSelection(selection);
    }

    @Override
    public void select(int index) {
        setSelection(index);
    }

    @Override
    public void onDataSetChanged(int selection) {
        changeEffectType(mType, selection);
    }

    @Override
    public void onThumbsLoaded() {
        if (mFilmstripAdapter != null) {
            mFilmstripAdapter.notifyDataSetChanged();
        }
    }

    private void fireOnSelect(int position) {
        // The last position is the "more" frame, which is never reported as a selection. With 5
        // effects getCount() is 6, so position 5 is moved back to 4 and no listener is called.
        if (position == getCount() - 1) {
            setSelection(position - 1); // reset position to the effect before the 'more' effects
            return;
        }
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.onSelect(position);
        }
    }

    class SlideGestureListener extends GestureDetector.SimpleOnGestureListener
            implements AdapterView.OnItemSelectedListener, OnItemClickListener, View.OnTouchListener {
        private static final int NO_CLICKED_ITEM = -1;
        private boolean mOnFling;
        /**
         * Holds the position the user clicked while another item was selected. While it is set,
         * onItemSelected ignores every other position the Gallery passes on its way there.
         */
        private int mClickedItem = NO_CLICKED_ITEM;
        /**
         * False from ACTION_DOWN to ACTION_UP, so items selected while the finger drags are not
         * reported.
         */
        private boolean mCanApplyEffects = true;
        private GestureDetector mGestures;

        public SlideGestureListener(Context context) {
            mGestures = new GestureDetector(context, this);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mOnFling = true;
            return true;
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (mGestures != null) {
                // The detector sees each event before the action checks below. On an ACTION_UP
                // that ends a fling, onFling has already set mOnFling by the time it is tested.
                mGestures.onTouchEvent(event);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mOnFling = false;
                mClickedItem = NO_CLICKED_ITEM;
                mCanApplyEffects = false;
                if (mSelectionChangedListener != null) {
                    mSelectionChangedListener.onDeselect();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                LogUtil.d(String.format("actionup position %d", getSelectedItemPosition()));
                mCanApplyEffects = true;
                // A fling is reported later, by onItemSelected, once the Gallery settles. Without
                // a fling, the current item is reported at once.
                if (!mOnFling) {
                    fireOnSelect(getSelectedItemPosition());
                }
            }
            // Returning false leaves the event to the Gallery, so it still scrolls and raises the
            // item callbacks.
            return false;
        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Items passed while moving to a clicked item are skipped. The clicked item itself
            // clears the mark and is reported.
            if (mClickedItem != NO_CLICKED_ITEM && mClickedItem != position) {
                return;
            }
            mClickedItem = NO_CLICKED_ITEM;
            if (mCanApplyEffects) {
                fireOnSelect(position);
            }
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A click on the last position, the "more" frame, asks for more effects of the current
            // type instead of selecting.
            if (position == adapterView.getCount() - 1) {
                if (mSelectionChangedListener != null) {
                    mSelectionChangedListener.onSelectMore(mType);
                }
            } else if (position != adapterView.getSelectedItemPosition()) {
                // Only a click on an item other than the selected one is remembered, because the
                // Gallery then moves to it and calls onItemSelected.
                mClickedItem = position;
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private static class HorizontalAdapter extends FilmstripAdapter {
        public HorizontalAdapter(Context context, Effects effects) {
            super(context, effects);
        }

        @Override
        protected void initDimensions(Context context) {
            mDimensions = new FilmstripDimensionsHorizontal(context);
        }

        @Override
        public int getCount() {
            // There is one slot per effect plus the trailing "more" frame. With 3 effects,
            // positions 0 to 2 are effects and 3 is "more".
            return getEffectsCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        private boolean isLastPosition(int position) {
            return position == getCount() - 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (isLastPosition(position)) {
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Gallery.LayoutParams params = new Gallery.LayoutParams(mDimensions.FilmWidth, mDimensions.FilmHeight);

            if (isLastPosition(position)) {
                // A tagged view holds a ViewHolder and is an effect frame, so it is replaced by a
                // fresh "more" frame.
                if (convertView == null || convertView.getTag() != null) {
                    convertView = getFilm(params, true);
                }
                return convertView;
            }

            // populateView reads the ViewHolder tag, so an untagged "more" frame is never reused
            // for an effect.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getFilm(params, false);
            }

            // The Gallery position doubles as the effect index here, because the "more" frame
            // comes after all effects.
            populateView(convertView, position);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        class FilmstripDimensionsHorizontal extends FilmstripDimensions {
            public FilmstripDimensionsHorizontal(Context context) {
                super(context);
            }

            @Override
            protected void initValues(Context context) {
                THUMB_MARGIN_TOP = 0.18F;
                THUMB_MARGIN_LEFT = 0.06F;

                HEIGHT_PERCENTAGE_NAME = 0.3F;
                SPACING = -0.02F; // overlap
                BitmapDrawable background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.film_thumb_bg1));
                FilmWidth = 245;
                FilmHeight = 190;
            }
        }
    }
}
