/*
 * Stand-in for 1gravity Android-ContactPicker's com.onegravity.contactpicker.contact.ContactDescription
 * (the library is not served here): what a contact row shows under the name.
 */
package com.onegravity.contactpicker.contact;

public enum ContactDescription {
    PHONE
}
