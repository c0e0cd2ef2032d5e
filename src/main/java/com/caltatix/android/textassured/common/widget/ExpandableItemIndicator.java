package com.caltatix.android.textassured.common.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltatix.android.textassured.R;

/**
 * The expand arrow of a list row: points down when collapsed and up when expanded, turning
 * between the two when the state has just changed.
 */
public class ExpandableItemIndicator extends FrameLayout {

    private AppCompatImageView mImageView;

    public ExpandableItemIndicator(Context context) {
        super(context);
        init(context);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mImageView = new AppCompatImageView(context);
        mImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_indicator_expand_more));
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * @param isExpanded         the row is expanded
     * @param animate            the expanded state has just changed
     * @param allTriggersEnabled every trigger of the row is on (otherwise the arrow shows red)
     * @param isActive           the row is the active one, drawn with white text
     */
    public void setExpandedState(boolean isExpanded, boolean animate, boolean allTriggersEnabled, boolean isActive) {
        int color = isActive ? R.color.colorWhite : (allTriggersEnabled ? R.color.md_grey_600 : R.color.md_red_600);
        mImageView.setColorFilter(ContextCompat.getColor(getContext(), color));

        float rotation = isExpanded ? 180f : 0f;
        mImageView.animate().cancel();
        if (animate) {
            mImageView.setRotation(isExpanded ? 0f : 180f);
            mImageView.animate().rotation(rotation).setDuration(200);
        } else {
            mImageView.setRotation(rotation);
        }
    }
}
