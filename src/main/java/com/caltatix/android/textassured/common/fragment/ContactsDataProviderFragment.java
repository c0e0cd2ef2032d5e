/*
 * Keeps a ContactsDataProvider alive inside a retained fragment, so a rotated or recreated
 * activity can reuse the same provider object.
 */
package com.caltatix.android.textassured.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.caltatix.android.textassured.common.data.ContactsDataProvider;

public class ContactsDataProviderFragment extends Fragment{

    private ContactsDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The provider is set through a field rather than the arguments bundle, so it exists only on
     * this instance.
     */
    public static ContactsDataProviderFragment newInstance(ContactsDataProvider data){
        ContactsDataProviderFragment dataProviderFragment = new ContactsDataProviderFragment();
        dataProviderFragment.setDataProvider(data);
        return dataProviderFragment;
    }

    public void setDataProvider(ContactsDataProvider dataProvider){
        mDataProvider = dataProvider;
    }
}
