/*
 * Stand-in for 1gravity Android-ContactPicker's com.onegravity.contactpicker.picture.ContactPictureType
 * (the library is not served here): the badge shape of a contact row.
 */
package com.onegravity.contactpicker.picture;

public enum ContactPictureType {
    ROUND
}
