/*
 * Item decoration that gives each RecyclerView cell the same pixel inset on every side, with the
 * size read from a dimension resource.
 */
package com.caltatix.android.textassured.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same spacing on all four sides of every grid cell.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int mItemOffset;

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        mItemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each cell gets its own inset, so two neighbouring cells are two offsets apart while the
        // grid edge is one offset in.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
