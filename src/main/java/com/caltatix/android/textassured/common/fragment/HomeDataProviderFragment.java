/*
 * Keeps a HomeDataProvider in a retained fragment so a configuration change does not discard the
 * loaded home groups.
 */
package com.caltatix.android.textassured.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.caltatix.android.textassured.common.data.HomeDataProvider;

public class HomeDataProviderFragment extends Fragment{

    private HomeDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The provider lives only in the instance field, not in the arguments bundle.
     */
    public static HomeDataProviderFragment newInstance(HomeDataProvider data){
        HomeDataProviderFragment dataProviderFragment = new HomeDataProviderFragment();
        dataProviderFragment.setDataProvider(data);
        return dataProviderFragment;
    }

    public void setDataProvider(HomeDataProvider dataProvider){
        mDataProvider = dataProvider;
    }
}
