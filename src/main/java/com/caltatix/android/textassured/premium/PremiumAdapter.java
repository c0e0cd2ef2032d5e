/*
 * Supplies a RecyclerView with one card per entry in the premium_titles string array, which is
 * read once in the constructor so that getItemCount and onBindViewHolder work from the same list.
 * onCreateViewHolder inflates list_premium_item, and ItemViewHolder looks up its four child views
 * once. onBindViewHolder then sets the title, icon, padding and card colour by position on every
 * bind, replacing whatever a recycled holder showed. Icons are chosen by position, not by title
 * text, so the array order and the switch must stay in step.
 */
package com.caltatix.android.textassured.premium;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.Utils;
import com.rey.material.widget.TextView;

public class PremiumAdapter extends RecyclerView.Adapter<PremiumAdapter.ItemViewHolder> {

    private Context mContext;
    private String[] mPremiumTitles;

    /**
     * The tablet flag is neither stored nor read. The titles array loaded here fixes the item
     * count for the adapter's whole lifetime.
     */
    public PremiumAdapter(Context context, boolean tablet) {
        mContext = context;
        mPremiumTitles = mContext.getResources().getStringArray(R.array.premium_titles);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false keeps the item layout's own layout
        // params and leaves attaching the view to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_premium_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.mTitle.setText(mPremiumTitles[position]);
        // Only the first item gets top padding and only the last gets bottom padding, both 16dp,
        // with 24dp at the sides. With a single title only the first-item branch runs, so that
        // item gets no bottom padding. The rest get the layout's 8dp sides back from a recycled holder.
        if (position == 0) {
            int paddingTopBottom = (int) Utils.convertDpToPixel(16f, mContext);
            int paddingLeftRight = (int) Utils.convertDpToPixel(24f, mContext);
            holder.mContainer.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, 0);
        } else if (position == mPremiumTitles.length - 1) {
            int paddingTopBottom = (int) Utils.convertDpToPixel(16f, mContext);
            int paddingLeftRight = (int) Utils.convertDpToPixel(24f, mContext);
            holder.mContainer.setPadding(paddingLeftRight, 0, paddingLeftRight, paddingTopBottom);
        } else {
            int paddingLeftRight = (int) Utils.convertDpToPixel(8f, mContext);
            holder.mContainer.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        }
        // Starting from the first icon means a position past 6, such as an eighth title, still
        // gets a place icon instead of keeping the image a recycled holder last showed.
        int itemImage = R.drawable.ic_place_black_36dp;
        switch (position) {
            case 0:
                itemImage = R.drawable.ic_place_black_36dp;
                break;
            case 1:
                itemImage = R.drawable.ic_directions_car_black_36dp;
                break;
            case 2:
                itemImage = R.drawable.baseline_strikethrough_s_black_36;
                break;
            case 3:
                itemImage = R.drawable.outline_forum_black_24;
                break;
            case 4:
                itemImage = R.drawable.baseline_notifications_off_black_36;
                break;
            case 5:
                itemImage = R.drawable.baseline_settings_applications_black_36;
                break;
            case 6:
                itemImage = R.drawable.baseline_update_black_36;
                break;
        }
        holder.mImage.setImageResource(itemImage);

        //noinspection deprecation
        int color = mContext.getResources().getColor(R.color.md_indigo_600);
        holder.mCardView.setCardBackgroundColor(color);
    }


    @Override
    public int getItemCount() {
        // With zero titles the list is empty and onBindViewHolder is never called.
        return mPremiumTitles.length;
    }


    /**
     * Caches the child views so that binding does no id lookups. The casts assume
     * list_premium_item declares these ids with these widget types; a type mismatch throws
     * ClassCastException, and a missing id leaves the field null.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout mContainer;
        public ImageView mImage;
        public TextView mTitle;
        public CardView mCardView;

        public ItemViewHolder(View view) {
            super(view);
            mContainer = (RelativeLayout) view.findViewById(R.id.premium_container);
            mImage = (ImageView) view.findViewById(R.id.premium_icon);
            mTitle = (TextView) view.findViewById(R.id.premium_title);
            mCardView = (CardView) view.findViewById(R.id.premium_card);
        }

        @Override
        public void onClick(View view) {
        }
    }

}
