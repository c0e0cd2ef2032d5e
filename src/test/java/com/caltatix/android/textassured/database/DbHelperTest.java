/*
 * Checks DbHelper under Robolectric. The first test writes a fully set home profile, waits for the
 * background insert, and reads it back through populateHomeList. The second test queries the reply
 * history straight after 101 async adds. The third builds a database file at schema version 25 and
 * expects DbHelper to add the missing columns when it opens the file.
 */
package com.caltatix.android.textassured.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.caltatix.android.textassured.common.data.HistoryGroupData;
import com.caltatix.android.textassured.common.data.HomeGroupData;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void storesAProfileAndReadsItBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HomeGroupData profile = new HomeGroupData();
        profile.setProfileName("Commute");
        profile.setTextMessage("Driving, will reply later");
        profile.setReplyCall(true);
        profile.setSwitchEnabled(true);
        profile.setTimeTrigger(true);
        profile.setFromTimeHour(7);
        profile.setFromTimeMin(30);
        profile.setToTimeHour(9);
        profile.setToTimeMin(5);
        profile.setTimeSunday(false);
        profile.setTimeSaturday(false);
        profile.setPlaceTrigger(true);
        profile.setPlaceName("Office");
        profile.setPlaceAddress("1 Main St, Springfield");
        profile.setPlaceLat(51.5074);
        profile.setPlaceLong(-0.1278);
        profile.setPlaceRadiusIndex(2);
        profile.setContactTrigger(true);
        profile.setContactGroupId(7);
        profile.setContactWhitelist(false);
        profile.setContactGroupName("Work");

        // The third argument is the list position, which is read back below as
        // getUnstablePosition.
        new DbHelper(context).addHomeGroupItemHelper(profile, 3, LocalBroadcastManager.getInstance(context));
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker); // runs after the insert
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so once the marker
        // completes, the work queued ahead of it is done. The 10-second timeout fails the test
        // instead of letting it hang.
        marker.get(10, TimeUnit.SECONDS);
        // Runs whatever the background work posted to the main thread before the read happens.
        shadowOf(Looper.getMainLooper()).idle();

        List<HomeGroupData> rows = new DbHelper(context).populateHomeList();
        assertEquals(1, rows.size());
        HomeGroupData read = rows.get(0);
        // The id of the row read back is expected to equal the id the insert gave to profile.
        assertEquals(profile.getDatabaseId(), read.getDatabaseId());
        assertEquals(3, read.getUnstablePosition());
        assertEquals("Commute", read.getProfileName());
        assertEquals("Driving, will reply later", read.getTextMessage());
        // Reply-to-text was never set, so this also expects it to default to true.
        assertTrue(read.getReplyToText() && read.getReplyToCalls() && read.getSwitchEnabled());
        // The minutes print as two digits, so 9:05 keeps its zero. With Sunday and Saturday off,
        // only MO to FR remain, so the other days are expected to default on.
        assertEquals("7:30 am - 9:05 am   MO TU WE TH FR", read.getTimeString());
        assertEquals("Office", read.getPlaceName());
        // A delta of 0 demands that the coordinates come back exactly.
        assertEquals(51.5074, read.getPlaceLat(), 0);
        assertEquals(-0.1278, read.getPlaceLong(), 0);
        assertEquals(2, read.getPlaceRadiusIndex());
        assertFalse(read.getDrivingTrigger());
        assertEquals(7, read.getContactGroupId());
        // setContactWhitelist(false) is what gives the "Don't Reply to" prefix.
        assertEquals("Don't Reply to: Work", read.getContactString(false));
        assertTrue(read.compareToGroup(profile, false, false));
    }

    @Test
    public void historyKeepsItsNewest100Replies() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 101; i++) db.addHistoryItemAsync(new HistoryGroupData());
        // In a fresh table the ids run from 1 to 101. A minimum of 2 and a count of 100 therefore
        // mean that only the oldest row was dropped.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT MIN(db_history_id), COUNT(*) FROM db_history_table_name", null)) {
            c.moveToFirst();
            assertEquals(2, c.getLong(0));
            assertEquals(100, c.getLong(1));
        }
    }

    @Test
    public void databaseOfAnOlderVersionGetsTheColumnsOfVersion27() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("HomeGroups.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The helper's own CREATE statements, read by reflection, are cut down to the older
        // schema. If a fragment here stops matching the constant's text, replace changes nothing
        // and the upgrade is no longer tested.
        old.execSQL(ReflectionHelpers.<String>getStaticField(DbHelper.class, "SQL_CREATE_HOME_ENTRIES")
                .replace("db_home_reply_apps TEXT,", ""));
        old.execSQL(ReflectionHelpers.<String>getStaticField(DbHelper.class, "SQL_CREATE_HISTORY_ENTRIES")
                .replace(",db_history_replied_to TEXT", ""));
        old.execSQL(ReflectionHelpers.<String>getStaticField(DbHelper.class, "SQL_CREATE_CONTACT_ENTRIES"));
        // The file is closed at version 25, so the next DbHelper open sees an older version.
        old.setVersion(25);
        old.close();

        DbHelper db = new DbHelper(context);
        assertTrue(db.populateHomeList().isEmpty()); // reads every column, db_home_reply_apps too
        // Compiling this query fails if the column is missing, so no assertion is needed.
        db.getReadableDatabase().rawQuery("SELECT db_history_replied_to FROM db_history_table_name", null).close();
    }
}
