package com.caltatix.android.textassured.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.caltatix.android.textassured.R;

/**
 * A gallery grid cell; both thumbnail layouts carry the image under R.id.thumbnail.
 */
public class GalleryViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbnail;

    public GalleryViewHolder(View v) {
        super(v);
        thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
    }
}
