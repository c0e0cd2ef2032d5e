/*
 * Describes a contact in the picker by its name parts, sort letter, photo, group ids, phone
 * numbers, lookup key and color, plus an account name that AccountLoader can set later.
 */
package com.onegravity.contactpicker.contact;

import android.net.Uri;

import com.onegravity.contactpicker.ContactElement;

import java.util.HashSet;
import java.util.Set;

public interface Contact extends ContactElement
{
    String getFirstName();

    String getLastName();

    char getContactLetter(ContactSortOrder sortOrder);

    char getContactLetter();

    Uri getPhotoUri();

    Set<Long> getGroupIds();

    HashSet<String> getPhones();

    String getLookupKey();

    int getContactColor();

    String getAccount();

    void setAccount(String accountName);
}
