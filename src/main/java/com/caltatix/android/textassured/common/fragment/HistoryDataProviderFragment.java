/*
 * Stores a HistoryDataProvider in a retained fragment so the same provider object outlives
 * configuration changes of its activity.
 */
package com.caltatix.android.textassured.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.caltatix.android.textassured.common.data.HistoryDataProvider;

public class HistoryDataProviderFragment extends Fragment{

    private HistoryDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps this instance, and its provider field, through activity recreation.
        setRetainInstance(true);
    }

    public static HistoryDataProviderFragment newInstance(HistoryDataProvider data){
        HistoryDataProviderFragment dataProviderFragment = new HistoryDataProviderFragment();
        dataProviderFragment.setDataProvider(data);
        return dataProviderFragment;
    }

    public void setDataProvider(HistoryDataProvider dataProvider){
        mDataProvider = dataProvider;
    }
}
