/*
 * Binds gallery entries from a shared data provider into a RecyclerView grid of thumbnails, in one
 * of two modes fixed at construction: a home grid whose cells can show a selection check, or a
 * dialog grid whose first cell is an add-photo tile. The constructor asks the provider to load
 * image URIs when its list looks unloaded, passing this adapter along. Each bound cell forwards
 * clicks and long clicks, with its current adapter position, to the GalleryClickListener, which
 * owns selection and navigation. Images are loaded asynchronously with Glide.
 */
package com.caltatix.android.textassured.gallery;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.GalleryData;
import com.caltatix.android.textassured.common.data.GalleryDataProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

    private static final String TAG = GalleryAdapter.class.getSimpleName();
    private Context mContext;
    private GalleryDataProvider mGalleryDataProvider;
    private int mThumbnail;
    private int mDialogThumbnail;
    /**
     * Chooses the layout and holder type; when true the check overlay is never touched and
     * position 0 becomes the add tile.
     */
    private boolean mDialog = false;
    private GalleryClickListener mGalleryClickListener;

    public GalleryAdapter(Context context, GalleryDataProvider galleryDataProvider, boolean dialog, GalleryClickListener clickListener){
        mContext = context;
        mGalleryDataProvider = galleryDataProvider;
        mThumbnail = R.layout.gallery_thumbnail;
        mDialogThumbnail = R.layout.dialog_thumbnail;
        mDialog = dialog;
        mGalleryClickListener = clickListener;

        // An empty list, or a list whose single entry is null (size 1, index 0 null), counts as
        // not yet loaded and triggers the URI load.
        if(galleryDataProvider.getDataListSize() == 0 || (galleryDataProvider.getDataListSize() == 1 && galleryDataProvider.getGalleryData(0) == null)){
            galleryDataProvider.getImageUrisHelper(this);
        }
    }

    public class HomeGalleryViewHolder extends GalleryViewHolder
    {
        /**
         * Overlay made visible for selected items and hidden otherwise in onBindViewHolder.
         */
        public RelativeLayout check;

        public HomeGalleryViewHolder(View v)
        {
            super(v);
            check = (RelativeLayout) v.findViewById(R.id.thumbnail_check);
        }
    }

    public class DialogGalleryViewHolder extends GalleryViewHolder {
        public DialogGalleryViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The holder type depends only on the mode; viewType is not consulted.
        if(mDialog){
            View view = LayoutInflater.from(parent.getContext()).inflate(mDialogThumbnail, parent, false);
            return new DialogGalleryViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(mThumbnail, parent, false);
        return new HomeGalleryViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, final int position) {

        GalleryData galleryData = mGalleryDataProvider.getGalleryData(position);

        // Only HomeGalleryViewHolder has a check view, so the cast is reached only outside dialog
        // mode; a null entry leaves the recycled view's previous check visibility as it was.
        if(mDialog || galleryData == null){
        } else if(galleryData.getSelected()) {
                (((HomeGalleryViewHolder) holder).check).setVisibility(View.VISIBLE);
        } else {
                (((HomeGalleryViewHolder) holder).check).setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so the listener gets the item's current
                // index even after inserts or removals since binding.
                mGalleryClickListener.onThumbnailClicked(holder, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mGalleryClickListener.onThumbnailLongClicked(holder, holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });

        // In dialog mode position 0 is always the add tile, whatever the provider holds there, and
        // no URI is loaded for it.
        if((mDialog && position == 0)){

            holder.thumbnail.setImageResource(R.drawable.ic_add_to_photos_black_48dp);
            holder.thumbnail.setAlpha(0.54f);
            holder.thumbnail.setBackgroundResource(R.color.md_grey_200);

            holder.thumbnail.setBackgroundResource(R.color.md_grey_300);

            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);

        } else {

            // Alpha and background are reset because a recycled view may previously have shown the
            // add tile.
            holder.thumbnail.setAlpha(1.0f);
            holder.thumbnail.setBackgroundResource(R.color.colorTransparent);

            if(galleryData != null) {
                Uri uri = mGalleryDataProvider.getGalleryData(position).getUri();

                // thumbnail(0.5f) shows a half-size version first; centerCrop fills the cell and
                // dontAnimate skips the fade-in on rebinds.
                Glide.with(mContext)
                        .load(uri)
                        .thumbnail(0.5f)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate())
                           .into(holder.thumbnail);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so RecyclerView reuses a holder only for the
        // same position.
        return position;
    }

    @Override
    public int getItemCount() {
        return mGalleryDataProvider.getDataListSize();
    }


}
