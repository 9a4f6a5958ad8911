/*
 * Base adapter for both film strips. It holds the current effects and builds film frames, each a
 * vertical LinearLayout with a thumbnail above a name. Subclasses set layout sizes in
 * initDimensions, which the constructor calls first, and decide which rows are effects. Frames
 * built for effects carry a ViewHolder tag that populateView fills, while "more" frames carry
 * none.
 */
package calridor.OMatic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calridor.Effects.Effect;
import com.calridor.Effects.Effects;
import com.calridor.Widget.ThumbView;

import calridor.UI.FilmstripDimensions;
import calridor.UI.ViewHolder;

public abstract class FilmstripAdapter extends BaseAdapter {
    protected Context mContext;
    protected FilmstripDimensions mDimensions;
    private Effects mEffects;

    private Drawable mImageBackground;
    protected int mLocation;

    public FilmstripAdapter(Context context, Effects effects) {
        mContext = context;
        // This subclass hook must run before any frame is built, because getFilm reads
        // mDimensions.
        initDimensions(context);
        Resources resources = context.getResources();
        mImageBackground = resources.getDrawable(R.drawable.film_thumb_bg1);
        updateEffects(effects);
    }

    abstract protected void initDimensions(Context context);

    /**
     * Callers follow this with notifyDataSetChanged so the list redraws.
     */
    public void updateEffects(Effects effects) {
        mEffects = effects;
    }

    protected int getEffectsCount() {
        return mEffects.size();
    }    

    protected View getFilm(ViewGroup.LayoutParams params, boolean more) {

        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(params);
        view.setBackgroundDrawable(mImageBackground);

        View thumbView;

        if (more) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.plus);
            thumbView = imageView;
        } else {
            thumbView = new ThumbView(mContext);
        }

        thumbView.setBackgroundResource(R.drawable.film_thumb_border);

        // The thumb slot includes a border on each side, so a 100 by 80 thumb with a border of 2
        // gets 104 by 84.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                mDimensions.FilmThumbWidth + mDimensions.FilmThumbBorderWidth*2,
                mDimensions.FilmThumbHeight + mDimensions.FilmThumbBorderWidth*2);
        lp.leftMargin = mDimensions.FilmThumbMarginLeft;
        lp.topMargin = mDimensions.FilmThumbMarginTop;
        view.addView(thumbView, lp);

        TextView nameView = new TextView(mContext);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDimensions.FilmNameFontSize);
        nameView.setTextColor(mDimensions.FilmNameTextColor);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                mDimensions.FilmThumbWidth,
                mDimensions.FilmNameHeight);
        lp1.topMargin = mDimensions.FilmNameTopMargin;
        lp1.leftMargin = mDimensions.FilmThumbMarginLeft;
        view.addView(nameView, lp1);

        // The tag marks effect frames. The strips check it when reusing views, and populateView
        // casts it.
        if (!more) {
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ThumbView)thumbView;
            holder.nameView = nameView;
            view.setTag(holder);
        }
        else{
            nameView.setText(R.string.more);
        }

        return view;
    }

    protected void populateView(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Here position is an effect index, and the same value is passed to the ThumbView along
        // with mLocation.
        Effect effect = mEffects.getEffect(position);
        holder.imageView.setEffect(effect, mLocation, position);
        holder.nameView.setText(effect.getName());
    }
}
