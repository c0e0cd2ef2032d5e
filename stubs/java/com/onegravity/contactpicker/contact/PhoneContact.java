/*
 * Stand-in for 1gravity Android-ContactPicker's contact model and contact loading (the library is not
 * served here): a device contact with its phone numbers, read from ContactsContract, whose accounts
 * the tree's AccountLoader fills in.
 */
package com.onegravity.contactpicker.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.onegravity.contactpicker.BaseFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PhoneContact implements Contact {
    private final long mId;
    private final String mLookupKey;
    private final String mDisplayName;
    private final HashSet<String> mPhones = new HashSet<>();
    private volatile String mAccount = "";

    private PhoneContact(long id, String lookupKey, String displayName) {
        mId = id;
        mLookupKey = lookupKey;
        mDisplayName = displayName;
    }

    /**
     * Reads the contacts that have a phone number, sorted by name, then has AccountLoader fill in
     * their accounts; the listener gets the list on the UI thread.
     */
    public static void load(ContentResolver resolver, BaseFragment.ContactListReadyListener listener) {
        Map<Long, PhoneContact> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(Phone.CONTENT_URI,
                new String[] {Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER},
                null, null, Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                PhoneContact contact = contacts.get(id);
                if (contact == null) {
                    contact = new PhoneContact(id, cursor.getString(1), cursor.getString(2));
                    contacts.put(id, contact);
                }
                contact.mPhones.add(cursor.getString(3));
            }
            cursor.close();
        }
        new AccountLoader(new ArrayList<>(contacts.values()), resolver, null, listener).execute();
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getFirstName() {
        // Names are split at spaces of the display name ("Ana Maria Lopez" gives "Ana" and
        // "Lopez") instead of being read from the contact's structured name as the library does.
        int space = mDisplayName.indexOf(' ');
        return space < 0 ? mDisplayName : mDisplayName.substring(0, space);
    }

    @Override
    public String getLastName() {
        int space = mDisplayName.lastIndexOf(' ');
        return space < 0 ? "" : mDisplayName.substring(space + 1);
    }

    @Override
    public char getContactLetter(ContactSortOrder sortOrder) {
        String name = sortOrder == ContactSortOrder.FIRST_NAME ? getFirstName()
                : sortOrder == ContactSortOrder.LAST_NAME ? getLastName() : mDisplayName;
        return name.isEmpty() ? '?' : Character.toUpperCase(name.charAt(0));
    }

    @Override
    public char getContactLetter() {
        return getContactLetter(ContactSortOrder.AUTOMATIC);
    }

    @Override
    public Uri getPhotoUri() {
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /** Group memberships are not read: this picker has no groups to show them with. */
    @Override
    public Set<Long> getGroupIds() {
        return new HashSet<>();
    }

    @Override
    public HashSet<String> getPhones() {
        return mPhones;
    }

    @Override
    public String getLookupKey() {
        return mLookupKey;
    }

    @Override
    public int getContactColor() {
        return Color.HSVToColor(new float[] {(mId * 47) % 360, 0.6f, 0.7f});
    }

    @Override
    public String getAccount() {
        return mAccount;
    }

    @Override
    public void setAccount(String accountName) {
        mAccount = accountName;
    }
}
