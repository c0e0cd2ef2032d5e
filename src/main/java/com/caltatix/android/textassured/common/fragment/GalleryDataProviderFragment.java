/*
 * Wraps a GalleryDataProvider in a fragment that stays retained across activity recreation,
 * letting the provider survive configuration changes.
 */
package com.caltatix.android.textassured.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.caltatix.android.textassured.common.data.GalleryDataProvider;

public class GalleryDataProviderFragment extends Fragment{

    private GalleryDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Set directly on the instance, not through arguments, so a fragment rebuilt by the system
     * starts without a provider.
     */
    public static GalleryDataProviderFragment newInstance(GalleryDataProvider data){
        GalleryDataProviderFragment dataProviderFragment = new GalleryDataProviderFragment();
        dataProviderFragment.setDataProvider(data);
        return dataProviderFragment;
    }

    public void setDataProvider(GalleryDataProvider dataProvider){
        mDataProvider = dataProvider;
    }
}
