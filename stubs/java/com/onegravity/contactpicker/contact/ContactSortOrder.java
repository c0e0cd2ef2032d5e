/*
 * Stand-in for 1gravity Android-ContactPicker's com.onegravity.contactpicker.contact.ContactSortOrder
 * (the library is not served here).
 */
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    FIRST_NAME, LAST_NAME, AUTOMATIC
}
