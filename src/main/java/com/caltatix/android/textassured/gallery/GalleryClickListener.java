/*
 * Callbacks a gallery grid uses to report thumbnail taps and long presses.
 */
package com.caltatix.android.textassured.gallery;

public interface GalleryClickListener {

    void onThumbnailClicked(GalleryViewHolder item, int position);
    void onThumbnailLongClicked(GalleryViewHolder item, int position);

}
