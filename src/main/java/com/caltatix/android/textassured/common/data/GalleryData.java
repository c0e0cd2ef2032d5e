/*
 * Pairs an image Uri with two flags. The in-use flag is given at construction, and the selection
 * flag starts false.
 */
package com.caltatix.android.textassured.common.data;

import android.net.Uri;

public class GalleryData {
    private Uri mUri;
    private boolean mBeingUsed;
    private boolean mSelected = false;

    public GalleryData(Uri uri, boolean beingUsed) {
        mUri = uri;
        mBeingUsed = beingUsed;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getUriString() {
        // Returns null instead of throwing when no Uri is set.
        return (mUri == null) ? null : mUri.toString();
    }

    public boolean getSelected() {
        return mSelected;
    }

    public boolean getBeingUsed() {
        return mBeingUsed;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setBeingUsed(boolean beingUsed) {
        mBeingUsed = beingUsed;
    }
}
