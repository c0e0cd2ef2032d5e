/*
 * Stand-in for 1gravity Android-ContactPicker's com.onegravity.contactpicker.ContactElement (the
 * library is not served here): the members the tree's Contact and this picker use.
 */
package com.onegravity.contactpicker;

public interface ContactElement {
    long getId();

    String getDisplayName();
}
