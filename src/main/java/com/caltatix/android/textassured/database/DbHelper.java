/*
 * Keeps home groups, contact groups and message history in a three-table SQLite database and
 * converts rows to and from the app's data objects. Each public method ending in Helper wraps one
 * read or write in an AsyncTask: doInBackground calls a worker method, and on the main thread some
 * tasks then notify the passed provider or send a local broadcast carrying the group and a
 * position. Home rows are ordered by db_home_group_position, which the add, remove and move
 * workers shift in place. Contact and history rows are matched by id. Contact lists are stored as
 * Gson JSON text, and history is trimmed to its 100 newest rows after each insert. A DbHelper must
 * be constructed before any worker runs, because the constructor assigns the static write handle
 * that every worker uses.
 */
package com.caltatix.android.textassured.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.ContactsDataProvider;
import com.caltatix.android.textassured.common.data.HistoryDataProvider;
import com.caltatix.android.textassured.common.data.HistoryGroupData;
import com.caltatix.android.textassured.common.data.HomeDataProvider;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DbHelper";

    /**
     * Schema of the home table, one row per home group. Flag columns hold 1 or 0, since
     * ContentValues binds Java booleans that way and populateHomeGroup counts only 1 as true. The
     * place coordinates are written as doubles; under SQLite's INTEGER affinity a value with a
     * fraction stays REAL, so getDouble reads it back intact. db_home_enabled is written by the
     * save paths and filtered on only by findNextEnabledGroupAsync. db_home_reply_apps is also
     * added by onUpgrade for older files, so both places must stay in step.
     */
    private static final String SQL_CREATE_HOME_ENTRIES =
            "CREATE TABLE db_home_table_name (" +
                    "db_home_id INTEGER PRIMARY KEY," +
                    "db_home_group_position INTEGER," +
                    "db_home_profile_name TEXT," +
                    "db_home_text_message TEXT," +
                    "db_home_attached_uri TEXT," +
                    "db_home_reply_text INTEGER," +
                    "db_home_reply_call INTEGER," +
                    "db_home_reply_apps TEXT," +
                    "db_home_switch_enabled INTEGER," +
                    "db_home_enabled INTEGER," +
                    "db_home_time_enabled INTEGER," +
                    "db_home_place_enabled INTEGER," +
                    "db_home_driving_enabled INTEGER," +
                    "db_home_time_trigger INTEGER," +
                    "db_home_from_time_hour INTEGER," +
                    "db_home_from_time_min INTEGER," +
                    "db_home_to_time_hour INTEGER," +
                    "db_home_to_time_min INTEGER," +
                    "db_home_time_sunday INTEGER," +
                    "db_home_time_monday INTEGER," +
                    "db_home_time_tuesday INTEGER," +
                    "db_home_time_wednesday INTEGER," +
                    "db_home_time_thursday INTEGER," +
                    "db_home_time_friday INTEGER," +
                    "db_home_time_saturday INTEGER," +
                    "db_home_place_trigger INTEGER," +
                    "db_home_place_name TEXT," +
                    "db_home_place_address TEXT," +
                    "db_home_place_lat INTEGER," +
                    "db_home_place_long INTEGER," +
                    "db_home_place_radius INTEGER," +
                    "db_home_driving_trigger INTEGER," +
                    "db_home_speed INTEGER," +
                    "db_home_currently_driving INTEGER," +
                    "db_home_contact_trigger INTEGER," +
                    "db_home_contact_group_id INTEGER," +
                    "db_home_contact_whitelist INTEGER," +
                    "db_home_contact_group_name TEXT," +
                    "db_home_quick_profile INTEGER" +
                    ")";

    private static final String SQL_DELETE_HOME_ENTRIES =
            "DROP TABLE IF EXISTS db_home_table_name";

    /**
     * Schema of the contact table. The contacts, groups and phones columns each hold a Gson JSON
     * array: numeric ids in the first two and phone strings in the last. getValuesForContactGroup
     * writes them, using "[]" when a list is empty, and populateContactGroup and getContactIds
     * decode them.
     */
    private static final String SQL_CREATE_CONTACT_ENTRIES =
            "CREATE TABLE db_contact_table_name (" +
                    "db_contact_id INTEGER PRIMARY KEY," +
                    "db_contact_contacts TEXT," +
                    "db_contact_groups TEXT," +
                    "db_contact_phones TEXT," +
                    "db_contact_group_name TEXT" +
                    ")";

    private static final String SQL_DELETE_CONTACT_ENTRIES =
            "DROP TABLE IF EXISTS db_contact_table_name";

    /**
     * Schema of the history table, one row per logged message. db_history_time_sent starts as
     * whatever the data object carried at insert; historyMessageSentAsync later sets it to the
     * current epoch milliseconds, or to -2 for a failed send. Rows are matched by db_history_id
     * for edits and removal, and by db_history_thread_id for sent status.
     */
    private static final String SQL_CREATE_HISTORY_ENTRIES =
            "CREATE TABLE db_history_table_name (" +
                    "db_history_id INTEGER PRIMARY KEY," +
                    "db_history_thread_id INTEGER," +
                    "db_history_time_sent INTEGER," +
                    "db_history_message TEXT," +
                    "db_history_picture_sent TEXT," +
                    "db_history_phones TEXT," +
                    "db_history_contact_image TEXT," +
                    "db_history_lookup_key TEXT," +
                    "db_history_home_group_id TEXT," +
                    "db_history_name TEXT," +
                    "db_history_replied_to TEXT" +
                    ")";

    private static final String SQL_DELETE_HISTORY_ENTRIES =
            "DROP TABLE IF EXISTS db_history_table_name";


    /**
     * Query handle opened in the constructor. The cursor builders and the synchronous lookups read
     * through it, so it belongs to this instance.
     */
    private SQLiteDatabase mReadableDatabase;


    /**
     * Static so that the static worker methods run by the AsyncTasks can write without a DbHelper
     * reference. Each constructor call reassigns it, so every worker uses the handle of the most
     * recently built helper, and no worker can run before the first DbHelper exists.
     */
    private static SQLiteDatabase mWritableDatabase;



    private static final String DATABASE_NAME = "HomeGroups.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an older file,
     * and lowering it routes to onDowngrade. Only the step into 27 has a branch.
     */
    private static final int DATABASE_VERSION = 27;

    /**
     * Both handles are opened here, on the caller's thread. Any onCreate or onUpgrade work
     * therefore also runs during construction, not inside the first background task.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mReadableDatabase = getReadableDatabase();
        mWritableDatabase = getWritableDatabase();
    }

    /**
     * Called when the database file is first created. It builds all three tables at the current
     * schema, so a fresh install never needs the version 27 ALTER statements.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_HOME_ENTRIES);
        db.execSQL(SQL_CREATE_CONTACT_ENTRIES);
        db.execSQL(SQL_CREATE_HISTORY_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version before 27 gets the columns that 27 added. Any other pair of versions,
        // including the downgrades routed here, leaves the schema as it is. Adding a version means
        // adding a branch here and raising DATABASE_VERSION.
        if(newVersion == 27 && oldVersion < 27) {
            // ADD COLUMN leaves the new column NULL in every existing row. The UPDATE statements
            // below name these columns, so both ALTERs must run first. Setting the values to empty
            // text means reads of reply_apps and replied_to in upgraded rows do not return NULL.
            db.execSQL("ALTER TABLE db_home_table_name" +
                    " ADD COLUMN db_home_reply_apps TEXT;");

            db.execSQL("ALTER TABLE db_history_table_name" +
                    " ADD COLUMN db_history_replied_to TEXT;");

            // Initialise the new columns for all existing records
            db.execSQL("UPDATE db_home_table_name"
                    + " SET db_home_reply_apps=''");

            db.execSQL("UPDATE db_history_table_name"
                    + " SET db_history_replied_to=''");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onDowngrade reuses the upgrade path. Because onUpgrade only acts on an oldVersion below
        // 27 with newVersion 27, a downgrade changes nothing.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Builds a cursor over every home row, ordered by position, that lists exactly the columns
     * populateHomeGroup reads; a column missing here makes getColumnIndexOrThrow throw there. The
     * caller owns the cursor. populateHomeList closes it itself, and readHomeGroupItemsHelper
     * hands it to a task that closes it after iterating.
     */
    private Cursor createHomeCursor() {
        String[] projection = {
                "db_home_id",
                "db_home_group_position",
                "db_home_profile_name",
                "db_home_text_message",
                "db_home_attached_uri",
                "db_home_reply_text",
                "db_home_reply_call",
                "db_home_reply_apps",
                "db_home_switch_enabled",
                "db_home_enabled",
                "db_home_time_enabled",
                "db_home_place_enabled",
                "db_home_driving_enabled",
                "db_home_time_trigger",
                "db_home_from_time_hour",
                "db_home_from_time_min",
                "db_home_to_time_hour",
                "db_home_to_time_min",
                "db_home_time_sunday",
                "db_home_time_monday",
                "db_home_time_tuesday",
                "db_home_time_wednesday",
                "db_home_time_thursday",
                "db_home_time_friday",
                "db_home_time_saturday",
                "db_home_place_trigger",
                "db_home_place_name",
                "db_home_place_address",
                "db_home_place_lat",
                "db_home_place_long",
                "db_home_place_radius",
                "db_home_driving_trigger",
                "db_home_speed",
                "db_home_currently_driving",
                "db_home_contact_trigger",
                "db_home_contact_group_id",
                "db_home_contact_whitelist",
                "db_home_contact_group_name",
                "db_home_quick_profile"
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                "db_home_group_position ASC";
        Cursor cursor = mReadableDatabase.query(
                "db_home_table_name",               // The table to query
                projection,                         // The array of columns to return (pass null to get all)
                null,                               // The columns for the WHERE clause
                null,                               // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                sortOrder                                  // The sort order
        );

        return cursor;

    }

    /**
     * Cursor over every contact group with all five columns, in ascending id order. It is passed
     * to readContactGroupItemsAsync, which closes it.
     */
    private Cursor createContactCursor() {
        String[] projection = {
                "db_contact_id",
                "db_contact_contacts",
                "db_contact_groups",
                "db_contact_phones",
                "db_contact_group_name"
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =
                "db_contact_id ASC";
        Cursor cursor = mReadableDatabase.query(
                "db_contact_table_name",             // The table to query
                projection,                               // The array of columns to return (pass null to get all)
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        return cursor;
    }

    /**
     * Unlike the other builders, this one takes the database as a parameter;
     * readHistoryItemsHelper passes mReadableDatabase. Ascending id order puts the oldest insert
     * first, and readHistoryGroupItemsAsync reverses that for a refresh.
     */
    private Cursor createHistoryCursor(SQLiteDatabase db) {

        String[] projection = {
                "db_history_id",
                "db_history_thread_id",
                "db_history_time_sent",
                "db_history_name",
                "db_history_message",
                "db_history_phones",
                "db_history_picture_sent",
                "db_history_contact_image",
                "db_history_lookup_key",
                "db_history_home_group_id",
                "db_history_replied_to"
        };

        String sortOrder =
                "db_history_id ASC";

        Cursor cursor = db.query(
                "db_history_table_name",             // The table to query
                projection,                               // The array of columns to return (pass null to get all)
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        return cursor;
    }

    /**
     * Selects every column of the row whose primary key equals id, so the cursor holds zero or one
     * row and the sort order changes nothing. An id that has been removed or trimmed by the
     * 100-row cap gives an empty cursor.
     */
    private Cursor createHistoryIdCursor(long id) {
        String selection = "db_history_id=?";
        String[] selectionArgs = { String.valueOf(id) };

        String sortOrder =
                "db_history_id ASC";

        Cursor cursor = mReadableDatabase.query(
                "db_history_table_name",             // The table to query
                null,                               // The array of columns to return (pass null to get all)
                selection,                          // The columns for the WHERE clause
                selectionArgs,                      // The values for the WHERE clause
                null,                               // don't group the rows
                null,                               // don't filter by row groups
                sortOrder                           // The sort order
        );

        return cursor;
    }

    /**
     * Reads all home rows synchronously on the caller's thread into a list in position order.
     * Unlike readHomeGroupItemsAsync it adds no seed rows, so an empty table yields an empty list.
     */
    public List<HomeGroupData> populateHomeList() {
        List<HomeGroupData> groupDataList = new LinkedList<HomeGroupData>();
        Cursor cursor = createHomeCursor();
        while(cursor.moveToNext()) {

            HomeGroupData homeGroupData = new HomeGroupData();
            populateHomeGroup(cursor, homeGroupData);
            LogUtils.log(TAG, "populateHomeList: " + homeGroupData.getUnstablePosition());
            groupDataList.add(homeGroupData);
        }
        cursor.close();

        return groupDataList;
    }

    /**
     * Copies one cursor row into homeGroupData. The cursor must already be on a row and must
     * expose every column named below, as the full projection and the null-projection queries do.
     * A flag is true only when the stored value is exactly 1. The detail columns of the time,
     * place and contact triggers are read only when their trigger flag is set; otherwise the
     * object keeps its own defaults.
     */
    private static void populateHomeGroup(Cursor cursor, HomeGroupData homeGroupData) {
        homeGroupData.setDatabaseId(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_id")));
        homeGroupData.setProfileName(cursor.getString(cursor
                .getColumnIndexOrThrow("db_home_profile_name")));
        homeGroupData.setTextMessage(cursor.getString(cursor
                .getColumnIndexOrThrow("db_home_text_message")));
        homeGroupData.setAttachedUriString(cursor.getString(cursor
                .getColumnIndexOrThrow("db_home_attached_uri")));
        homeGroupData.setUnstableGroupPosition(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_group_position")));
        LogUtils.log(TAG, "populateHomeGroup: " + homeGroupData.getUnstablePosition());
        // Called only after this row's position has been stored on the object just above.
        homeGroupData.setViewTypeFromPosition();
        homeGroupData.setReplyText(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_reply_text")) == 1);
        homeGroupData.setReplyCall(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_reply_call")) == 1);
        homeGroupData.setReplyAppsString(cursor.getString(cursor
                .getColumnIndexOrThrow("db_home_reply_apps")));
        homeGroupData.setSwitchEnabled(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_switch_enabled")) == 1);
        homeGroupData.setTimeEnabled(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_time_enabled")) == 1);
        homeGroupData.setPlaceEnabled(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_place_enabled")) == 1);

        homeGroupData.setDrivingEnabled(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_driving_enabled")) == 1);

        // Kept in a local because it both sets the flag and decides whether the eleven time
        // columns below are read.
        boolean timeTrigger = cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_time_trigger")) == 1;

        homeGroupData.setTimeTrigger(timeTrigger);

        if(timeTrigger) {
            homeGroupData.setFromTimeHour(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_from_time_hour")));
            homeGroupData.setFromTimeMin(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_from_time_min")));
            homeGroupData.setToTimeHour(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_to_time_hour")));
            homeGroupData.setToTimeMin(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_to_time_min")));
            homeGroupData.setTimeSunday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_sunday")) == 1);
            homeGroupData.setTimeMonday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_monday")) == 1);
            homeGroupData.setTimeTuesday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_tuesday")) == 1);
            homeGroupData.setTimeWednesday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_wednesday")) == 1);
            homeGroupData.setTimeThursday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_thursday")) == 1);
            homeGroupData.setTimeFriday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_friday")) == 1);
            homeGroupData.setTimeSaturday(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_time_saturday")) == 1);
        }

        boolean placeTrigger = cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_place_trigger")) == 1;

        homeGroupData.setPlaceTrigger(placeTrigger);
        if(placeTrigger) {
            homeGroupData.setPlaceName(cursor.getString(cursor
                    .getColumnIndexOrThrow("db_home_place_name")));
            homeGroupData.setPlaceAddress(cursor.getString(cursor
                    .getColumnIndexOrThrow("db_home_place_address")));
            homeGroupData.setPlaceLat(cursor.getDouble(cursor
                    .getColumnIndexOrThrow("db_home_place_lat")));
            homeGroupData.setPlaceLong(cursor.getDouble(cursor
                    .getColumnIndexOrThrow("db_home_place_long")));
            homeGroupData.setPlaceRadiusIndex(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_place_radius")));
        }


        homeGroupData.setDrivingTrigger(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_driving_trigger")) == 1);

        boolean contactTrigger = cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_contact_trigger")) == 1;

        homeGroupData.setContactTrigger(contactTrigger);
        if(contactTrigger) {
            homeGroupData.setContactGroupId(cursor.getLong(cursor
                    .getColumnIndexOrThrow("db_home_contact_group_id")));
            homeGroupData.setContactWhitelist(cursor.getInt(cursor
                    .getColumnIndexOrThrow("db_home_contact_whitelist")) == 1);
            homeGroupData.setContactGroupName(cursor.getString(cursor
                    .getColumnIndexOrThrow("db_home_contact_group_name")));
        }

        homeGroupData.setQuickProfile(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_home_quick_profile")) == 1);

    }

    /**
     * Builds the values for an insert or a full-row update of one home group. db_home_id is never
     * put, so an insert gets a fresh id and an update keeps the matched row's id. The position
     * comes from the parameter, not from the object. Trigger detail columns are put only when
     * their trigger is on: an insert then leaves them NULL, and an update leaves whatever the row
     * held before.
     */
    private static ContentValues getValuesForHomeGroup(HomeGroupData homeGroupData, int position) {
        ContentValues values = new ContentValues();
        LogUtils.log(TAG, "getValuesForHomeGroup: " + position);
        values.put("db_home_profile_name", homeGroupData.getProfileName());
        values.put("db_home_text_message", homeGroupData.getTextMessage());
        values.put("db_home_attached_uri", homeGroupData.getAttachedUriString());
        values.put("db_home_group_position", position);
        values.put("db_home_reply_text", homeGroupData.getReplyToText());
        values.put("db_home_reply_call", homeGroupData.getReplyToCalls());
        values.put("db_home_reply_apps", homeGroupData.getReplyToAppsString());
        values.put("db_home_switch_enabled", homeGroupData.getSwitchEnabled());
        values.put("db_home_time_enabled", homeGroupData.getTimeEnabled());
        values.put("db_home_place_enabled", homeGroupData.getPlaceEnabled());
        values.put("db_home_driving_enabled", homeGroupData.getDrivingEnabled());
        values.put("db_home_enabled", homeGroupData.getAllTriggersEnabled());

        boolean timeTrigger = homeGroupData.getTimeTrigger();
        values.put("db_home_time_trigger", timeTrigger);

        // With the time trigger off, none of the eleven time columns is put, which matches
        // populateHomeGroup skipping them on read.
        if(timeTrigger) {
            values.put("db_home_from_time_hour", homeGroupData.getFromTimeHour());
            values.put("db_home_from_time_min", homeGroupData.getFromTimeMinute());
            values.put("db_home_to_time_hour", homeGroupData.getToTimeHour());
            values.put("db_home_to_time_min", homeGroupData.getToTimeMinute());
            values.put("db_home_time_sunday", homeGroupData.getTimeSunday());
            values.put("db_home_time_monday", homeGroupData.getTimeMonday());
            values.put("db_home_time_tuesday", homeGroupData.getTimeTuesday());
            values.put("db_home_time_wednesday", homeGroupData.getTimeWednesday());
            values.put("db_home_time_thursday", homeGroupData.getTimeThursday());
            values.put("db_home_time_friday", homeGroupData.getTimeFriday());
            values.put("db_home_time_saturday", homeGroupData.getTimeSaturday());
        }

        boolean placeTrigger = homeGroupData.getPlaceTrigger();
        values.put("db_home_place_trigger", placeTrigger);
        if(placeTrigger) {
            values.put("db_home_place_name", homeGroupData.getPlaceName());
            values.put("db_home_place_address", homeGroupData.getPlaceAddress());
            values.put("db_home_place_lat", homeGroupData.getPlaceLat());
            values.put("db_home_place_long", homeGroupData.getPlaceLong());
            values.put("db_home_place_radius", homeGroupData.getPlaceRadiusIndex());
        }

        values.put("db_home_driving_trigger", homeGroupData.getDrivingTrigger());

        boolean contactTrigger = homeGroupData.getContactTrigger();
        values.put("db_home_contact_trigger", contactTrigger);
        if(contactTrigger) {
            values.put("db_home_contact_group_id", homeGroupData.getContactGroupId());
            values.put("db_home_contact_whitelist", homeGroupData.getContactWhitelist());
            values.put("db_home_contact_group_name", homeGroupData.getContactGroupName());
        }

        values.put("db_home_quick_profile", homeGroupData.getQuickProfile());


        return values;
    }

    /**
     * Fills contactGroupData from one contact row, decoding each JSON column with Gson. A column
     * that is NULL, empty or exactly "[]" leaves that list setter uncalled, so the object keeps
     * its own default instead of receiving an empty list. Malformed JSON makes Gson throw a
     * JsonSyntaxException out of this method.
     */
    private static void populateContactGroup(Cursor cursor, ContactGroupData contactGroupData) {

        // The TypeTokens pass the generic element types to Gson, so numbers decode as Long and
        // phones as String, not as the Double that Gson uses for untyped numbers.
        Type longListType = new TypeToken<ArrayList<Long>>(){}.getType();
        Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();

        contactGroupData.setDatabaseId(cursor.getInt(cursor
                .getColumnIndexOrThrow("db_contact_id")));
        contactGroupData.setName(cursor.getString(cursor
                .getColumnIndexOrThrow("db_contact_group_name")));

        Gson gson = new Gson();
        String jsonContacts = cursor.getString(cursor
                .getColumnIndexOrThrow("db_contact_contacts"));
        if(jsonContacts != null
                && jsonContacts.length() > 0
                && !jsonContacts.equals("[]")) {
            contactGroupData.setContactIds((ArrayList<Long>)gson.fromJson(jsonContacts, longListType));
        }

        String jsonGroups = cursor.getString(cursor
                .getColumnIndexOrThrow("db_contact_groups"));
        if(jsonGroups != null
                && jsonGroups.length() > 0
                && !jsonGroups.equals("[]")) {
            contactGroupData.setGroupIds((ArrayList<Long>)gson.fromJson(jsonGroups, longListType));
        }

        String jsonPhones = cursor.getString(cursor
                .getColumnIndexOrThrow("db_contact_phones"));
        if(jsonPhones != null
                && jsonPhones.length() > 0
                && !jsonPhones.equals("[]")) {
            contactGroupData.setPhoneList((ArrayList<String>)gson.fromJson(jsonPhones, stringListType));
        }
    }

    /**
     * Builds the values for an insert or full update of a contact group, without db_contact_id. A
     * null or empty list is written as "[]", the same text populateContactGroup treats as nothing
     * stored. Example: contact ids 4 and 9 become [4,9], and no phones become [].
     */
    private static ContentValues getValuesForContactGroup(ContactGroupData groupData) {
        ContentValues values = new ContentValues();

        values.put("db_contact_group_name", groupData.getName());

        String jsonContacts;

        if(groupData.getContactIds() != null && groupData.getContactIds().size() > 0) {
            Gson gson = new GsonBuilder().create();
            jsonContacts = gson.toJson(groupData.getContactIds());
        } else {
            jsonContacts = "[]";
        }
        values.put("db_contact_contacts", jsonContacts);

        String jsonGroups;

        if(groupData.getGroupIds() != null && groupData.getGroupIds().size() > 0) {
            Gson gson = new GsonBuilder().create();
            jsonGroups = gson.toJson(groupData.getGroupIds());
        } else {
            jsonGroups = "[]";
        }
        values.put("db_contact_groups", jsonGroups);

        String jsonPhones;

        if(groupData.getPhoneList() != null && groupData.getPhoneList().size() > 0) {
            Gson gson = new GsonBuilder().create();
            jsonPhones = gson.toJson(groupData.getPhoneList());
        } else {
            jsonPhones = "[]";
        }
        values.put("db_contact_phones", jsonPhones);

        return values;
    }

    /**
     * Maps every history column except db_history_id. The same values therefore serve both the
     * insert in addHistoryItemAsync and the by-id rewrite in updateContactInfoAsync.
     */
    private static ContentValues getValuesForHistoryGroup(HistoryGroupData groupData) {
        ContentValues values = new ContentValues();

        values.put("db_history_name", groupData.getSenderName());
        values.put("db_history_message", groupData.getMessageSent());
        values.put("db_history_time_sent", groupData.getSentTime());
        values.put("db_history_thread_id", groupData.getThreadId());
        values.put("db_history_contact_image", groupData.getContactImageString());
        values.put("db_history_phones", groupData.getSenderNumber());
        values.put("db_history_picture_sent", groupData.getImageSent());
        values.put("db_history_lookup_key", groupData.getLookupKey());
        values.put("db_history_home_group_id", groupData.getHomeGroupId());
        values.put("db_history_replied_to", groupData.getRepliedTo());

        return values;
    }

    /**
     * Reads back the row id and each column that getValuesForHistoryGroup writes.
     * db_history_picture_sent counts as true only when it holds 1, and db_history_home_group_id is
     * read as an int.
     */
    private static void populateHistoryGroup(Cursor cursor, HistoryGroupData groupData) {
        groupData.setDatabaseId(cursor.getInt(cursor.getColumnIndexOrThrow("db_history_id")));
        groupData.setSenderName(cursor.getString(cursor.getColumnIndexOrThrow("db_history_name")));
        groupData.setMessageSent(cursor.getString(cursor.getColumnIndexOrThrow("db_history_message")));
        groupData.setSentTime(cursor.getLong(cursor.getColumnIndexOrThrow("db_history_time_sent")));
        groupData.setThreadId(cursor.getInt(cursor.getColumnIndexOrThrow("db_history_thread_id")));
        groupData.setContactImageUri(cursor.getString(cursor.getColumnIndexOrThrow("db_history_contact_image")));
        groupData.setSenderNumber(cursor.getString(cursor.getColumnIndexOrThrow("db_history_phones")));
        groupData.setImageSent(cursor.getInt(cursor.getColumnIndexOrThrow("db_history_picture_sent")) == 1);
        groupData.setLookupKey(cursor.getString(cursor.getColumnIndexOrThrow("db_history_lookup_key")));
        groupData.setHomeGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("db_history_home_group_id")));
        groupData.setRepliedTo(cursor.getString(cursor.getColumnIndexOrThrow("db_history_replied_to")));
    }

    /**
     * Background read of the home table into a provider. The caller builds the cursor before
     * execute, and doInBackground consumes and closes it. onPostExecute runs on the main thread
     * after all rows and any seed rows have been added.
     */
    private static class ReadHomeGroupItems extends AsyncTask<Void, Void, Void> {

        private HomeDataProvider mProvider;
        private Cursor mHomeCursor;

        private ReadHomeGroupItems(HomeDataProvider provider, Cursor cursor) {
            mProvider = provider;
            mHomeCursor = cursor;
        }

        @Override
        protected Void doInBackground(Void... params) {
            readHomeGroupItemsAsync(mProvider, mHomeCursor);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mProvider != null) {
                mProvider.notifyDoneReading();
            }
        }
    }

    /**
     * Starts the task that loads every home row into provider. execute puts it on AsyncTask's
     * default serial executor, so it runs after tasks already started the same way, including the
     * add, edit, move and remove tasks in this class.
     */
    public void readHomeGroupItemsHelper(HomeDataProvider provider) {
        ReadHomeGroupItems readAction = new ReadHomeGroupItems(provider, createHomeCursor());
        readAction.execute();
    }

    /**
     * Adds each home row to the provider in position order. If the provider then holds no groups,
     * it seeds rows at positions 0, 1 and 2 in turn. No row sits at or above each new spot, so the
     * shifting UPDATE in addHomeGroupItemAsync moves nothing and the three rows end up at exactly
     * those positions.
     */
    private static void readHomeGroupItemsAsync(HomeDataProvider provider, Cursor homeCursor) {
        LogUtils.log(TAG, "readHomeGroupItemsAsync: " + provider);
        while(homeCursor.moveToNext()) {
            HomeGroupData homeGroupData = new HomeGroupData();
            populateHomeGroup(homeCursor, homeGroupData);
            provider.addGroupRaw(homeGroupData);
        }
        homeCursor.close();

        // Seed an empty table with the header, explanation and footer rows
        if(provider.getDataListSize() == 0) {
            HomeGroupData quickSectionData = new HomeGroupData();
            quickSectionData.setViewType(Constants.HOME_GROUPS.QUICK_SECTION);
            quickSectionData.setGroupID(0);

            provider.addGroupRaw(quickSectionData);
            // The object goes to the provider before the insert, and the insert then sets the new
            // row id on that same object.
            addHomeGroupItemAsync(quickSectionData, 0);

            HomeGroupData headerGroupData = new HomeGroupData();
            headerGroupData.setGroupID(1);
            headerGroupData.setSwitchEnabled(false);
            headerGroupData.setViewType(Constants.HOME_GROUPS.QUICK_ITEM);

            provider.addGroupRaw(headerGroupData);
            addHomeGroupItemAsync(headerGroupData, 1);

            HomeGroupData homeSectionData = new HomeGroupData();
            homeSectionData.setViewType(Constants.HOME_GROUPS.HOME_SECTION);
            homeSectionData.setGroupID(2);

            provider.addGroupRaw(homeSectionData);
            addHomeGroupItemAsync(homeSectionData, 2);
        }
    }

    /**
     * Queues an insert of homeGroupData at finalSpot. When the insert completes, a "home group
     * added action" broadcast carries the group and finalSpot.
     */
    public void addHomeGroupItemHelper(HomeGroupData homeGroupData,
                                       int finalSpot, LocalBroadcastManager localBroadcastManager) {
        AddHomeGroupItem addAction = new AddHomeGroupItem(homeGroupData, finalSpot, localBroadcastManager);
        addAction.execute();
    }

    /**
     * Opens a gap at finalSpot by raising every position at or above it by one, then inserts the
     * new row there. Example: with rows at 0, 1, 2, 3 and finalSpot 2, the old rows 2 and 3 move
     * to 3 and 4 and the new row takes 2. A finalSpot equal to the row count shifts nothing and
     * appends. The new row id, or -1 if the insert failed, is stored on homeGroupData.
     */
    private static void addHomeGroupItemAsync(HomeGroupData homeGroupData, int finalSpot) {
        LogUtils.log(TAG, "addHomeGroupItemAsync: " + finalSpot);
        String query = "UPDATE db_home_table_name" +
                " SET db_home_group_position = " +
                "db_home_group_position + 1" +
                " WHERE db_home_group_position >= " + finalSpot;
        mWritableDatabase.execSQL(query);
        // The values carry finalSpot as the position; the object's own stored position is not
        // used.
        ContentValues values = getValuesForHomeGroup(homeGroupData, finalSpot);
        long newRowId;
        newRowId = mWritableDatabase.insert(
                "db_home_table_name",
                null,
                values);

        homeGroupData.setDatabaseId(newRowId);

    }

    /**
     * Runs addHomeGroupItemAsync off the main thread, then broadcasts. The broadcast comes after
     * the insert, so the group it carries already has its new row id.
     */
    private static class AddHomeGroupItem extends AsyncTask<Void, Void, Void> {
        private HomeGroupData mGroupData;
        private int mFinalSpot;
        private LocalBroadcastManager mBroadcastManager;

        private AddHomeGroupItem(HomeGroupData groupData, int finalSpot,
                                 LocalBroadcastManager localBroadcastManager) {
            mGroupData = groupData;
            mFinalSpot = finalSpot;
            mBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            addHomeGroupItemAsync(mGroupData, mFinalSpot);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            localBroadcast("home group added action",
                    mGroupData, mFinalSpot, mBroadcastManager);
        }
    }

    /**
     * Queues a write of only the switch flag and the overall enabled flag for the group's row.
     * position is not written; it only travels in the "home group switched action" broadcast.
     */
    public void switchHomeGroupItemHelper(HomeGroupData homeGroupData, int position
            , LocalBroadcastManager localBroadcastManager) {
        SwitchHomeGroupItem switchAction = new SwitchHomeGroupItem(homeGroupData, position,
                localBroadcastManager);
        switchAction.execute();
    }

    /**
     * Stores the switch flag and the combined enabled flag for the row matched by the group's
     * database id. Triggers and position are left untouched.
     */
    private static void switchHomeGroupItemAsync(HomeGroupData data) {
        LogUtils.log(TAG, "switchHomeGroupItemAsync: " + data.getUnstablePosition());
        ContentValues values = new ContentValues();
        values.put("db_home_switch_enabled", data.getSwitchEnabled());
        values.put("db_home_enabled", data.getAllTriggersEnabled());
        editHomeGroupValueAsync(data, values);
    }

    /**
     * Despite the name, this runs synchronously on the caller's thread; it is the only public home
     * write here with no task around it. It stores the four enable flags, the combined enabled
     * value and the quick-profile flag for the row with data's id, leaving trigger details and
     * position as they were. An id with no row changes nothing.
     */
    public void persistTriggersAsync(HomeGroupData data) {
        LogUtils.log(TAG, "persistTriggersAsync: " + data);
        ContentValues values = new ContentValues();
        values.put("db_home_switch_enabled", data.getSwitchEnabled());
        values.put("db_home_time_enabled", data.getTimeEnabled());
        values.put("db_home_place_enabled", data.getPlaceEnabled());
        values.put("db_home_driving_enabled", data.getDrivingEnabled());
        values.put("db_home_enabled", data.getAllTriggersEnabled());

        values.put("db_home_quick_profile", data.getQuickProfile());

        String selection = "db_home_id=?";
        String[] selectionArgs = { String.valueOf(data.getDatabaseId() ) };

        mWritableDatabase.update(
                "db_home_table_name",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Shared by-id update that applies whatever columns values holds to the row whose db_home_id
     * matches data. It changes nothing if no row has that id.
     */
    private static void editHomeGroupValueAsync(HomeGroupData data, ContentValues values) {
        LogUtils.log(TAG, "editHomeGroupValueAsync: " + data);
        String selection = "db_home_id=?";
        String[] selectionArgs = { String.valueOf(data.getDatabaseId() ) };

        mWritableDatabase.update(
                "db_home_table_name",
                values,
                selection,
                selectionArgs);
    }

    private static class SwitchHomeGroupItem extends AsyncTask<Void, Void, Void> {
        private HomeGroupData mGroupData;
        private int mPosition;
        private LocalBroadcastManager mBroadcastManager;

        private SwitchHomeGroupItem(HomeGroupData groupData, int position,
                                    LocalBroadcastManager localBroadcastManager) {
            mGroupData = groupData;
            mPosition = position;
            mBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            switchHomeGroupItemAsync(mGroupData);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            localBroadcast("home group switched action",
                    mGroupData, mPosition, mBroadcastManager);
        }
    }

    /**
     * Queues a full rewrite of the group's row, with position written as given, then broadcasts
     * "home group edited action" with the group and position.
     */
    public void editHomeGroupItemHelper(HomeGroupData homeGroupData, int position,
                                        LocalBroadcastManager localBroadcastManager) {
        EditHomeGroupItem editAction = new EditHomeGroupItem(homeGroupData, position, localBroadcastManager);
        editAction.execute();
    }

    /**
     * Rewrites the whole row through getValuesForHomeGroup, matched by db_home_id. rowsUpdated
     * holds the number of rows changed, which is 0 when the id is not found.
     */
    private static void editHomeGroupItemAsync(HomeGroupData homeGroupData, int position) {
        LogUtils.log(TAG, "editHomeGroupItemAsync: " + position);
        ContentValues values = getValuesForHomeGroup(homeGroupData, position);

        String selection = "db_home_id=?";
        String[] selectionArgs = { String.valueOf(homeGroupData.getDatabaseId() ) };

        int rowsUpdated = mWritableDatabase.update(
                "db_home_table_name",
                values,
                selection,
                selectionArgs);

        LogUtils.log(TAG, "editHomeGroupItemAsync: " + rowsUpdated);

    }

    private static class EditHomeGroupItem extends AsyncTask<Void, Void, Void> {
        private HomeGroupData mGroupData;
        private int mPosition;
        private LocalBroadcastManager mBroadcastManager;

        private EditHomeGroupItem(HomeGroupData groupData, int position,
                                  LocalBroadcastManager localBroadcastManager) {
            mGroupData = groupData;
            mPosition = position;
            mBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            editHomeGroupItemAsync(mGroupData, mPosition);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            localBroadcast("home group edited action",
                    mGroupData, mPosition, mBroadcastManager);
        }
    }

    /**
     * Queues a move of the row now at currentPosition to expectedPosition, done as a delete plus a
     * fresh insert, then broadcasts "home group moved action".
     */
    public void moveHomeGroupItemHelper(HomeGroupData homeGroupData, int currentPosition,
                                        int expectedPosition, LocalBroadcastManager localBroadcastManager) {
        MoveHomeGroupItem moveAction = new MoveHomeGroupItem(homeGroupData, currentPosition,
                expectedPosition, localBroadcastManager);
        moveAction.execute();
    }

    /**
     * Moves a row by deleting the row at the old position, closing the gap, then inserting
     * mGroupData at the new position. Example with A0 B1 C2 D3, moving D from 3 to 0: D's row is
     * deleted, leaving A0 B1 C2; the add shifts these to A1 B2 C3 and inserts D at 0. Because the
     * row is re-inserted, the group gets a new db_home_id, which addHomeGroupItemAsync writes back
     * onto mGroupData.
     */
    private static class MoveHomeGroupItem extends AsyncTask<Void, Void, Void> {
        private int mFromPosition;
        private int mToPosition;
        private HomeGroupData mGroupData;
        private LocalBroadcastManager mBroadcastManager;

        private MoveHomeGroupItem(HomeGroupData groupData, int fromPosition,
                                  int toPosition,
                                  LocalBroadcastManager localBroadcastManager) {
            mFromPosition = fromPosition;
            mToPosition = toPosition;
            mGroupData = groupData;
            mBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Removing first means toPosition counts positions after the gap has closed. Example:
            // moving B from 1 to 3 in A0 B1 C2 D3 gives A0 C1 D2, then B at 3.
            removeHomeGroupItemAsync(mFromPosition); //fromPosition
            addHomeGroupItemAsync(mGroupData, mToPosition); //toPosition
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The broadcast reports the starting position, not the destination.
            localBroadcast("home group moved action",
                    mGroupData, mFromPosition, mBroadcastManager);
        }
    }

    /**
     * Queues deletion of whatever row holds currentPosition. homeGroupData is not used to find the
     * row; it only travels in the "home group removed action" broadcast.
     */
    public void removeHomeGroupItemHelper(HomeGroupData homeGroupData, int currentPosition, LocalBroadcastManager localBroadcastManager) {
        RemoveHomeGroupItem removeAction = new RemoveHomeGroupItem(homeGroupData, currentPosition, localBroadcastManager);
        removeAction.execute();
    }

    /**
     * Deletes by position, then lowers every higher position by one to close the gap. Example:
     * with rows at 0 to 4, removing 2 deletes that row and renumbers the old 3 and 4 to 2 and 3.
     * If no row holds currentPosition, nothing is deleted, but the higher rows still move down by
     * one.
     */
    private static void removeHomeGroupItemAsync(int currentPosition) {
        LogUtils.log(TAG, "removeHomeGroupItemAsync: " + currentPosition);
        String selection = "db_home_group_position=?";
        String[] selectionArgs = { String.valueOf(currentPosition) };
        mWritableDatabase.delete("db_home_table_name", selection, selectionArgs);
        String query = "UPDATE db_home_table_name" +
                " SET db_home_group_position = " +
                "db_home_group_position - 1" +
                " WHERE db_home_group_position > " + currentPosition;
        mWritableDatabase.execSQL(query);
    }

    private static class RemoveHomeGroupItem extends AsyncTask<Void, Void, Void> {
        private HomeGroupData mData;
        private int mPosition;
        private LocalBroadcastManager mBroadcastManager;

        private RemoveHomeGroupItem(HomeGroupData data, int currentPosition, LocalBroadcastManager localBroadcastManager) {
            mData = data;
            mPosition = currentPosition;
            mBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            removeHomeGroupItemAsync(mPosition);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            localBroadcast("home group removed action", mData,
                    mPosition, mBroadcastManager);
        }
    }

    /**
     * Queues the insert without a completion callback. The new id reaches groupData only once the
     * background task has run, so a getDatabaseId call straight after this one can still see the
     * earlier value.
     */
    public void addContactGroupItemHelper(ContactGroupData groupData) {
        AddContactGroupItem addAction = new AddContactGroupItem(groupData);
        addAction.execute();
    }

    /**
     * The new row id is stored on groupData so that later edits and renames can match it by
     * db_contact_id. A group that has a row id already (an undone removal) gets that id back.
     */
    private static void addContactGroupItemAsync(ContactGroupData groupData) {
        ContentValues values = getValuesForContactGroup(groupData);
        // When the id is -1 the column is left out and SQLite assigns an id. If a row with the
        // given id still exists, the insert fails on the primary key, insert returns -1, and that
        // -1 is then stored on groupData.
        if (groupData.getDatabaseId() != -1) values.put("db_contact_id", groupData.getDatabaseId());
        long newRowId;
        newRowId = mWritableDatabase.insert(
                "db_contact_table_name",
                null,
                values);

        LogUtils.log(TAG, "addGroupItemAsync: " + newRowId);

        groupData.setDatabaseId(newRowId);
    }

    /**
     * Runs addContactGroupItemAsync off the main thread. There is no onPostExecute, so nothing is
     * notified when the insert finishes.
     */
    private static class AddContactGroupItem extends AsyncTask<Void, Void, Void> {
        private ContactGroupData mGroupData;

        private AddContactGroupItem(ContactGroupData groupData) {
            mGroupData = groupData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            addContactGroupItemAsync(mGroupData);
            return null;
        }
    }

    /**
     * Queues a full rewrite of the group's name and its three JSON lists, matched by database id,
     * with no completion signal.
     */
    public void editContactGroupItemHelper(ContactGroupData contactGroupData) {
        EditContactGroupItem editAction =
                new EditContactGroupItem(contactGroupData);
        editAction.execute();
    }

    /**
     * Rewrites all four data columns from the object. addContactGroupItemAsync never writes -1 as
     * an id, so a group whose id is still -1 matches no row and the update changes nothing.
     */
    private static void editContactGroupItemAsync(ContactGroupData contactGroupData) {
        ContentValues values = getValuesForContactGroup(contactGroupData);

        String selection = "db_contact_id=?";
        String[] selectionArgs = { String.valueOf(contactGroupData.getDatabaseId()) };

        mWritableDatabase.update(
                "db_contact_table_name",
                values,
                selection,
                selectionArgs);
    }

    private static class EditContactGroupItem extends AsyncTask<Void, Void, Void> {

        private ContactGroupData mGroupData;

        private EditContactGroupItem(ContactGroupData groupData) {
            mGroupData = groupData;
        }


        @Override
        protected Void doInBackground(Void... params) {
            editContactGroupItemAsync(mGroupData);
            return null;
        }
    }

    /**
     * Queues an update of only the group name; the JSON lists stay as stored, and there is no
     * completion signal.
     */
    public void renameContactGroupItemHelper(ContactGroupData contactGroupData) {
        RenameContactGroupItem renameAction =
                new RenameContactGroupItem(contactGroupData);
        renameAction.execute();
    }

    private static void renameContactGroupItemAsync(ContactGroupData contactGroupData) {
        ContentValues values = new ContentValues();
        values.put("db_contact_group_name", contactGroupData.getName());

        String selection = "db_contact_id=?";
        String[] selectionArgs = { String.valueOf(contactGroupData.getDatabaseId() ) };

        mWritableDatabase.update(
                "db_contact_table_name",
                values,
                selection,
                selectionArgs);

    }

    private static class RenameContactGroupItem extends AsyncTask<Void, Void, Void> {

        private ContactGroupData mGroupData;

        private RenameContactGroupItem(ContactGroupData groupData) {
            mGroupData = groupData;
        }


        @Override
        protected Void doInBackground(Void... params) {
            renameContactGroupItemAsync(mGroupData);
            return null;
        }
    }

    /**
     * Starts the background read of every contact group into provider. provider.notifyDoneReading
     * runs on the main thread once all rows are added.
     */
    public void readContactGroupItemsHelper(ContactsDataProvider provider) {
        ReadContactGroupItems readAction = new ReadContactGroupItems(provider,
                createContactCursor());
        readAction.execute();
    }

    /**
     * Adds one ContactGroupData per row in ascending id order, then closes the cursor. Unlike the
     * home read, an empty table stays empty.
     */
    private static void readContactGroupItemsAsync(ContactsDataProvider provider, Cursor cursor) {
        while(cursor.moveToNext()) {
            ContactGroupData contactGroupData = new ContactGroupData();
            populateContactGroup(cursor, contactGroupData);
            provider.addItemRaw(contactGroupData);
        }
        cursor.close();
    }

    private static class ReadContactGroupItems extends AsyncTask<Void, Void, Void> {

        private ContactsDataProvider mProvider;
        private Cursor mCursor;

        private ReadContactGroupItems(ContactsDataProvider provider, Cursor cursor) {
            mProvider = provider;
            mCursor = cursor;
        }

        @Override
        protected Void doInBackground(Void... params) {
            readContactGroupItemsAsync(mProvider, mCursor);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mProvider != null) {
                mProvider.notifyDoneReading();
            }
        }
    }

    /**
     * Queues deletion of the contact group with this row id. A missing id deletes nothing, and no
     * completion is signalled.
     */
    public void removeContactGroupItemHelper(long id) {
        RemoveContactGroupItem removeAction = new RemoveContactGroupItem(id);
        removeAction.execute();
    }

    private static void removeContactGroupItemAsync(long id) {
        String selection = "db_contact_id=?";
        String[] selectionArgs = { String.valueOf(id) };

        mWritableDatabase.delete("db_contact_table_name", selection, selectionArgs);
    }

    private static class RemoveContactGroupItem extends AsyncTask<Void, Void, Void> {

        private long mId;

        private RemoveContactGroupItem(long id) {
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            removeContactGroupItemAsync(mId);
            return null;
        }

    }

    /**
     * Reads the ascending-id cursor in one of two modes. Without refresh, each row goes straight
     * to provider.addItemRaw, oldest first, and the returned list stays empty. With refresh, each
     * row gets a new id from provider.generateNewGroupId and is put at the front of the list, so
     * the list ends up newest first: ids 5, 6, 7 come out as 7, 6, 5. The list is returned, not
     * applied, and ReadHistoryItems swaps it in during onPostExecute.
     */
    private static ArrayList<HistoryGroupData> readHistoryGroupItemsAsync(HistoryDataProvider provider, Cursor historyCursor,
                                                   boolean refresh) {
        ArrayList<HistoryGroupData> refreshList = new ArrayList<HistoryGroupData>();
        while(historyCursor.moveToNext()) {
            HistoryGroupData groupData = new HistoryGroupData();
            populateHistoryGroup(historyCursor, groupData);
            if(refresh) {
                groupData.setId(provider.generateNewGroupId());
                refreshList.add(0, groupData);
            } else {
                provider.addItemRaw(groupData);
            }
        }
        historyCursor.close();
        return refreshList;
    }

    /**
     * Queues a pass over historyData that saves contact details for entries still lacking a lookup
     * key. Nothing is signalled when the pass ends.
     */
    public void historyUpdateContactsHelper(List<HistoryGroupData> historyData, ContentResolver resolver) {
        HistoryUpdateContacts historyUpdateContactsAction = new HistoryUpdateContacts(historyData, resolver);
        historyUpdateContactsAction.execute();
    }

    /**
     * Runs on the background thread. Only entries whose lookup key is null or the text "-1" are
     * handled: each is passed with the resolver to Utils.getContactInfoAsync, and then its whole
     * row except the id is rewritten by db_history_id. Entries that already have a key cost no
     * lookup and no write.
     */
    private static void updateContactInfoAsync(List<HistoryGroupData> historyData, ContentResolver resolver) {
        for(int i = 0; i < historyData.size(); i++) {
            HistoryGroupData historyGroupData = historyData.get(i);
            if(historyGroupData.getLookupKey() == null
                    || historyGroupData.getLookupKey().equals("-1")) {
                Utils.getContactInfoAsync(resolver, historyGroupData);

                ContentValues values = getValuesForHistoryGroup(historyGroupData);

                String selection = "db_history_id=?";
                String[] selectionArgs = { String.valueOf(historyGroupData.getDatabaseId()) };

                mWritableDatabase.update(
                        "db_history_table_name",
                        values,
                        selection,
                        selectionArgs);
            }
        }
    }

    private static class HistoryUpdateContacts extends AsyncTask<Void, Void, Void> {

        List<HistoryGroupData> mHistoryData;
        ContentResolver mResolver;

        private HistoryUpdateContacts(List<HistoryGroupData> historyData, ContentResolver resolver) {
            mHistoryData = historyData;
            mResolver = resolver;
        }

        @Override
        protected Void doInBackground(Void... params) {
            updateContactInfoAsync(mHistoryData, mResolver);
            return null;
        }
    }

    /**
     * Starts a read of the whole history table. With refresh false, rows are appended to provider
     * in the background; with refresh true, the provider's list is replaced on the main thread
     * when the read finishes.
     */
    public void readHistoryItemsHelper(HistoryDataProvider provider, boolean refresh) {
        ReadHistoryItems readAction = new ReadHistoryItems(provider,
                createHistoryCursor(mReadableDatabase), refresh);
        readAction.execute();
    }

    /**
     * mRefreshList is set in doInBackground and read in onPostExecute; AsyncTask makes that
     * hand-off between the two threads visible.
     */
    private static class ReadHistoryItems extends AsyncTask<Void, Void, Void> {

        private HistoryDataProvider mProvider;
        private Cursor mCursor;
        private ArrayList<HistoryGroupData> mRefreshList;
        private boolean mRefresh;

        private ReadHistoryItems(HistoryDataProvider provider, Cursor cursor, boolean refresh) {
            mProvider = provider;
            mCursor = cursor;
            mRefresh = refresh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mRefreshList = readHistoryGroupItemsAsync(mProvider, mCursor, mRefresh);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread. For a refresh, the list built in the background replaces
            // the provider's data before notifyDoneReading is called.
            if(mProvider != null) {
                if(mRefresh) {
                    mProvider.replaceDataList(mRefreshList);
                }
                mProvider.notifyDoneReading();
            }
        }
    }

    /**
     * Adds the single row of a by-id cursor to provider. An empty cursor, as when the row was
     * already trimmed or removed, adds nothing. The finally block closes the cursor on both paths,
     * including when populateHistoryGroup throws.
     */
    private static void handleHistoryItemAddedAsync(HistoryDataProvider provider, Cursor cursor) {
        // add the newly inserted row to the provider
        try {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                HistoryGroupData groupData = new HistoryGroupData();
                populateHistoryGroup(cursor, groupData);
                LogUtils.log(TAG, "handleHistoryItemAddedAsync " + groupData.getDatabaseId()
                        + " thread: " + groupData.getThreadId());
                provider.addItemRaw(groupData);
            }

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads one newly inserted history row in the background, then sends the "handle history item
     * added" broadcast whether or not a row was found.
     */
    private static class HandleHistoryItemAdded extends AsyncTask<Void, Void, Void> {

        private HistoryDataProvider mProvider;
        private Cursor mHistoryIdCursor;
        private LocalBroadcastManager mLocalBroadcastManager;

        private HandleHistoryItemAdded(HistoryDataProvider provider, Cursor historyIdCursor,
                                       LocalBroadcastManager localBroadcastManager) {
            mProvider = provider;
            mHistoryIdCursor = historyIdCursor;
            mLocalBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            handleHistoryItemAddedAsync(mProvider, mHistoryIdCursor);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent finishedIntent = new Intent("handle history item added");
            mLocalBroadcastManager.sendBroadcast(finishedIntent);
        }
    }

    /**
     * rowId is a history row id, such as the one AddHistoryItem puts in its "history item added id
     * extra". The by-id cursor is built here, before the task starts.
     */
    public void handleHistoryItemAddedHelper(HistoryDataProvider provider,
                                             long rowId, LocalBroadcastManager localBroadcastManager) {
        HandleHistoryItemAdded handleAction = new HandleHistoryItemAdded(provider,
                createHistoryIdCursor(rowId), localBroadcastManager);
        handleAction.execute();
    }

    /**
     * Queues an insert of data into the history table, followed by the 100-row trim and a "history
     * item added action" broadcast carrying the new id.
     */
    public void addHistoryItemHelper(HistoryGroupData data,
                                     LocalBroadcastManager localBroadcastManager) {
        AddHistoryItem addAction = new AddHistoryItem(data, localBroadcastManager);
        addAction.execute();
    }

    /**
     * Public and synchronous on the caller's thread; AddHistoryItem calls it from its background
     * thread.
     */
    public void addHistoryItemAsync(HistoryGroupData data) {
        ContentValues values = getValuesForHistoryGroup(data);

        long newRowId;
        newRowId = mWritableDatabase.insert(
                "db_history_table_name",
                null,
                values);

        LogUtils.log(TAG, "addHistoryItemAsync: " + newRowId);

        // The id is kept on data because AddHistoryItem's onPostExecute reads it back for the
        // broadcast. A failed insert stores -1 there.
        data.setDatabaseId(newRowId);

        // Keeps the 100 rows with the highest db_history_id, so the oldest entries go first, and
        // it runs right after the insert above. With 250 rows, ids 1 to 150 are deleted; with 40
        // rows, none is.
        String loggingQuery = "DELETE FROM db_history_table_name" +
                " WHERE db_history_id NOT IN " +
                "(SELECT db_history_id FROM "
                + "db_history_table_name" +
                " ORDER BY db_history_id" +
                " DESC" +
                " LIMIT 100)";

        mWritableDatabase.execSQL(loggingQuery);
    }

    /**
     * Not static, unlike the other tasks, because addHistoryItemAsync is an instance method and
     * needs the enclosing DbHelper.
     */
    private class AddHistoryItem extends AsyncTask<Void, Void, Void> {

        private HistoryGroupData mGroupData;
        private LocalBroadcastManager mLocalBroadcastManager;

        private AddHistoryItem(HistoryGroupData groupData,
                               LocalBroadcastManager localBroadcastManager) {
            mGroupData = groupData;
            mLocalBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            addHistoryItemAsync(mGroupData);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null manager only skips the broadcast; the insert and trim have already happened.
            if(mLocalBroadcastManager != null) {
                long id = mGroupData.getDatabaseId();
                LogUtils.log(TAG, "AddHistoryItem onPostExecute " + id);
                Intent intent = new Intent("history item added action");
                intent.putExtra("history item added id extra", id);
                mLocalBroadcastManager.sendBroadcast(intent);
            }

        }
    }

    /**
     * Queues deletion of one history row by id, with no completion signal.
     */
    public void removeHistoryItemHelper(long id) {
        RemoveHistoryItem removeAction = new RemoveHistoryItem(id);
        removeAction.execute();
    }

    private static void removeHistoryItemAsync(long id) {
        String selection = "db_history_id=?";
        String[] selectionArgs = { String.valueOf(id) };

        mWritableDatabase.delete("db_history_table_name", selection, selectionArgs);
    }

    private static class RemoveHistoryItem extends AsyncTask<Void, Void, Void> {

        private long mId;

        private RemoveHistoryItem(long id) {
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            removeHistoryItemAsync(mId);
            return null;
        }

    }

    /**
     * Queues an update of the sent time for every history row in threadId: the current time on
     * success, or -2 when failed is true.
     */
    public void historyMessageSentHelper(long threadId, boolean failed) {
        HistoryMessageSent messageSentAction = new HistoryMessageSent(threadId, failed);
        messageSentAction.execute();
    }

    private static void historyMessageSentAsync(long threadId, boolean failed) {
        String selection = "db_history_thread_id=?";
        String[] selectionArgs = { String.valueOf(threadId) };
        ContentValues values = new ContentValues();
        // Every row that shares the thread id gets the same value, so all messages logged under
        // one thread are marked together.
        values.put("db_history_time_sent",
                failed ? -2L : System.currentTimeMillis());

        mWritableDatabase.update(
                "db_history_table_name",
                values,
                selection,
                selectionArgs);
    }

    /**
     * The thread id is held as a boxed Long. The long from historyMessageSentHelper is autoboxed
     * into it and unboxed again when passed to historyMessageSentAsync.
     */
    private static class HistoryMessageSent extends AsyncTask<Void, Void, Void> {

        private Long mThreadId;
        private boolean mError;

        private HistoryMessageSent(Long threadId, boolean failed) {
            mThreadId = threadId;
            mError = failed;
        }

        @Override
        protected Void doInBackground(Void... params) {
            historyMessageSentAsync(mThreadId, mError);
            return null;
        }
    }

    /**
     * Sends a local broadcast with the given action, the group under "notify service group" and
     * the position under "notify service position". The add, switch, edit, move and remove home
     * tasks all report through here. sendBroadcast is called on the manager directly, so it must
     * be non-null.
     */
    private static void localBroadcast(String action, HomeGroupData data,
                                       int finalSpot, LocalBroadcastManager localBroadcastManager) {
        Intent actionIntent = new Intent(action);
        actionIntent.putExtra("notify service position", finalSpot);
        actionIntent.putExtra("notify service group", data);
        localBroadcastManager.sendBroadcast(actionIntent);
    }

    /**
     * Runs synchronously and returns groups that are switched on, have a place trigger, and pass
     * the time condition: either no time trigger at all, or time currently enabled. The bound
     * values 1, 1, 0, 1 fill the four flag placeholders in that order. An expectedPosition of -1
     * applies no position limit; otherwise only rows at or before it count, so 3 keeps positions 0
     * through 3.
     */
    public ArrayList<HomeGroupData> getLocationWatchlistAsync(int expectedPosition) {

        String selectionString =
                "(db_home_switch_enabled = ? AND db_home_place_trigger = ?) AND " +
                "(db_home_time_trigger = ? OR db_home_time_enabled = ?)";

        String[] selectionArgs;

        // The position bound is the fifth placeholder, so it goes at index 4 in a longer array;
        // the four flag values fill indices 0 to 3 in both cases.
        if(expectedPosition != -1) {
            selectionString += " AND db_home_group_position <= ?";
            selectionArgs = new String[5];
            selectionArgs[4] = String.valueOf(expectedPosition);
        } else {
            selectionArgs = new String[4];
        }

        selectionArgs[0] = String.valueOf(1);
        selectionArgs[1] = String.valueOf(1);
        selectionArgs[2] = String.valueOf(0);
        selectionArgs[3] = String.valueOf(1);

        return getHomeGroupListAsync(selectionString, selectionArgs);
    }

    /**
     * Same filter as getLocationWatchlistAsync, with the driving trigger in place of the place
     * trigger and the same meaning of -1 as no position limit.
     */
    public ArrayList<HomeGroupData> getDrivingWatchlistAsync(int expectedPosition) {

        String selectionString =
                "(db_home_switch_enabled = ? AND db_home_driving_trigger = ?) AND " +
                "(db_home_time_trigger = ? OR db_home_time_enabled = ?)";

        String[] selectionArgs;

        if(expectedPosition != -1) {
            selectionString += " AND db_home_group_position <= ?";
            selectionArgs = new String[5];
            selectionArgs[4] = String.valueOf(expectedPosition);
        } else {
            selectionArgs = new String[4];
        }

        selectionArgs[0] = String.valueOf(1);
        selectionArgs[1] = String.valueOf(1);
        selectionArgs[2] = String.valueOf(0);
        selectionArgs[3] = String.valueOf(1);

        return getHomeGroupListAsync(selectionString, selectionArgs);
    }

    /**
     * Returns the group stored at this position, or null if no row holds it.
     */
    public HomeGroupData getHomeGroupFromPositionAsync(int position) {

        String selectionString = "db_home_group_position=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(position);

        return getHomeGroupAsync(selectionString, selectionArgs);
    }

    /**
     * Returns the group with this row id, or null if none has it.
     */
    public HomeGroupData getHomeGroupFromIdAsync(long id) {

        String selectionString = "db_home_id=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(id);

        return getHomeGroupAsync(selectionString, selectionArgs);
    }

    /**
     * Returns the first group, in position order, whose attached uri equals imageUri, or null. A
     * null imageUri becomes the text "null" through String.valueOf, so it does not match rows
     * whose uri is NULL.
     */
    public HomeGroupData getHomeGroupFromImageUriAsync(String imageUri) {

        String selectionString = "db_home_attached_uri=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(imageUri);

        return getHomeGroupAsync(selectionString, selectionArgs);
    }


    /**
     * Shared single-row lookup. It queries all columns with the given filter in position order,
     * fills a HomeGroupData from the first row, and returns null when nothing matches. The cursor
     * is closed in finally even if populateHomeGroup throws.
     */
    private HomeGroupData getHomeGroupAsync(String selectionString, String[] selectionArgs) {
        Cursor cursor = null;
        String sortOrder =
                "db_home_group_position ASC";

        HomeGroupData homeGroupData = null;

        try {
            cursor = mReadableDatabase.query(
                    "db_home_table_name",
                    null,
                    selectionString,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    homeGroupData = new HomeGroupData();
                    populateHomeGroup(cursor, homeGroupData);
                }
            }

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return homeGroupData;
    }

    /**
     * Shared list lookup that returns every matching row, in position order, as a new
     * HomeGroupData each. The result is an empty list, not null, when nothing matches.
     */
    private ArrayList<HomeGroupData> getHomeGroupListAsync(String selectionString, String[] selectionArgs) {
        ArrayList<HomeGroupData> groupDataList = new ArrayList<>();
        Cursor cursor = null;
        String sortOrder =
                "db_home_group_position ASC";

        try {
            cursor = mReadableDatabase.query(
                    "db_home_table_name",
                    null,
                    selectionString,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );

            while(cursor.moveToNext()) {
                HomeGroupData groupData = new HomeGroupData();
                populateHomeGroup(cursor, groupData);

                groupDataList.add(groupData);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return groupDataList;
    }

    /**
     * Synchronously returns the contact ids stored for one contact group by decoding its JSON
     * column. A missing row, or a NULL or empty column, gives an empty list. Here "[]" decodes to
     * an empty list, whereas populateContactGroup skips it.
     */
    public ArrayList<Long> getContactIds(long id) {
        ArrayList<Long> ids = new ArrayList<>();

        Cursor cursor = null;

        String selection = "db_contact_id=?";
        String[] selectionArgs = { String.valueOf(id) };

        String[] projection = {
                "db_contact_id",
                "db_contact_contacts"
        };

        try {
            cursor = mReadableDatabase.query(
                    "db_contact_table_name",             // The table to query
                    projection,                               // The columns to return
                    selection,                                // The columns for the WHERE clause
                    selectionArgs,                            // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                 // The sort order
            );

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                Type longListType = new TypeToken<ArrayList<Long>>(){}.getType();
                String jsonContacts = cursor.getString(cursor
                        .getColumnIndexOrThrow("db_contact_contacts"));
                if(jsonContacts != null
                        && jsonContacts.length() > 0) {
                    Gson gson = new Gson();
                    ids = gson.fromJson(jsonContacts, longListType);

                    LogUtils.log(TAG, "getContactIds size: " + ids.size());
                } else {
                    LogUtils.log(TAG, "getContactIds empty: " + jsonContacts);
                }
            } else {
                LogUtils.log(TAG, "getContactIds cursor empty: ");
            }



        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Synchronously searches, from position onward in position order, for a group whose stored
     * db_home_enabled is 1 and whose getAllTriggersEnabled is true after updateTimeEnabled. It
     * returns the first such group. If the query matches rows but none passes, the last row
     * examined is returned anyway; the result is null only when the query matches nothing.
     * Example: with enabled rows at 4 and 6 and position 3, row 6 is returned whether it passes or
     * not, so callers can check getAllTriggersEnabled on the result.
     */
    public HomeGroupData findNextEnabledGroupAsync(int position) {

        LogUtils.log(TAG, "findNextEnabledGroupAsync: " + position);

        String selectionString =
                "db_home_enabled = ? AND db_home_group_position >= ?";

        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(1);
        selectionArgs[1] = String.valueOf(position);

        HomeGroupData data = null;
        Cursor cursor = null;
        String sortOrder =
                "db_home_group_position ASC";
        boolean enabled = false;
        try {
            cursor = mReadableDatabase.query(
                    "db_home_table_name",               // The table to query
                    null,                         // The array of columns to return (pass null to get all)
                    selectionString,                                // The columns for the WHERE clause
                    selectionArgs,                            // The values for the WHERE clause
                    null,                                      // don't group the rows
                    null,                                      // don't filter by row groups
                    sortOrder                                  // The sort order
            );

            if(cursor != null && cursor.getCount() > 0) {

                // The loop stops as soon as a group passes, so rows after it are never read.
                while(!enabled && cursor.moveToNext()) {

                    data = new HomeGroupData();
                    populateHomeGroup(cursor, data);
                    data.updateTimeEnabled();
                    if(data.getAllTriggersEnabled()) {
                        enabled = true;
                    }
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

}
