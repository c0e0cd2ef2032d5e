/*
 * Holds an AddProfileDataProvider in a fragment that is kept across activity recreation, so the
 * provider outlives a configuration change.
 */
package com.caltatix.android.textassured.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.caltatix.android.textassured.common.data.AddProfileDataProvider;

public class AddDataProviderFragment extends Fragment{

    private AddProfileDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes but not process recreation, where the
        // field would be null.
        setRetainInstance(true);
    }

    public static AddDataProviderFragment newInstance(AddProfileDataProvider data){
        AddDataProviderFragment dataProviderFragment = new AddDataProviderFragment();
        dataProviderFragment.setDataProvider(data);
        return dataProviderFragment;
    }

    public void setDataProvider(AddProfileDataProvider dataProvider){
        mDataProvider = dataProvider;
    }
}
