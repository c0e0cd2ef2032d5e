/*
 * Stand-in for 1gravity Android-ContactPicker's com.onegravity.contactpicker.BaseFragment as modified
 * by the tree's fork (the library is not served here): the listeners the tree's AccountLoader calls.
 */
package com.onegravity.contactpicker;

import android.support.v4.app.Fragment;

import com.onegravity.contactpicker.contact.Contact;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    public interface OnPostExecuteListener {
        void onPostExecuted();
    }

    public interface ContactListReadyListener {
        void onListReady(List<? extends Contact> contacts);
    }
}
