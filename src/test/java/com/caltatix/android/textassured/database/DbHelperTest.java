package com.caltatix.android.textassured.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.caltatix.android.textassured.common.data.HomeGroupData;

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

        new DbHelper(context).addHomeGroupItemHelper(profile, 3, LocalBroadcastManager.getInstance(context));
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker); // runs after the insert
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        List<HomeGroupData> rows = new DbHelper(context).populateHomeList();
        assertEquals(1, rows.size());
        HomeGroupData read = rows.get(0);
        assertEquals(profile.getDatabaseId(), read.getDatabaseId());
        assertEquals(3, read.getUnstablePosition());
        assertEquals("Commute", read.getProfileName());
        assertEquals("Driving, will reply later", read.getTextMessage());
        assertTrue(read.getReplyToText() && read.getReplyToCalls() && read.getSwitchEnabled());
        assertEquals("7:30 am - 9:05 am   MO TU WE TH FR", read.getTimeString());
        assertEquals("Office", read.getPlaceName());
        assertEquals(51.5074, read.getPlaceLat(), 0);
        assertEquals(-0.1278, read.getPlaceLong(), 0);
        assertEquals(2, read.getPlaceRadiusIndex());
        assertFalse(read.getDrivingTrigger());
        assertEquals(7, read.getContactGroupId());
        assertEquals("Don't Reply to: Work", read.getContactString(false));
        assertTrue(read.compareToGroup(profile, false, false));
    }
}
