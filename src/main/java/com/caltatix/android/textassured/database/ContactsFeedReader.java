/*
 * Holds the string names of the contact-group table and its columns as constants, in a class that
 * cannot be instantiated.
 */
package com.caltatix.android.textassured.database;

import android.provider.BaseColumns;

public final class ContactsFeedReader {

    private ContactsFeedReader() {
    }

    /* Inner class that defines the table contents */
    public static class FeedEntry implements BaseColumns {
        /**
         * FeedEntry also inherits _ID and _COUNT from BaseColumns. The group-id constant maps to
         * the string db_contact_id, which is the name that SQL must use.
         */
        public static final String DB_CONTACT_TABLE_NAME = "db_contact_table_name";

        public static final String DB_CONTACT_GROUP_ID = "db_contact_id";
        public static final String DB_CONTACT_CONTACTS = "db_contact_contacts";
        public static final String DB_CONTACT_GROUPS = "db_contact_groups";
        public static final String DB_CONTACT_PHONES = "db_contact_phones";
        public static final String DB_CONTACT_GROUP_NAME = "db_contact_group_name";
    }
}
