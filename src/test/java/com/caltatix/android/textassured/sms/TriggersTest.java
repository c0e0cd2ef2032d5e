/*
 * Drives SmsService through its triggers under Robolectric. Each test saves a profile at position
 * 3 with addProfile and starts the service. It then feeds in the event that trigger waits for: an
 * alarm, a location fix, an activity transition, a Bluetooth broadcast, a sent text, a posted
 * notification or a boot broadcast. Finally it reads the active position from shared preferences
 * through active(), where the tests expect -1 while no profile is on. Preferences, the default
 * time zone and the clock are shared across steps, so setUp and tearDown put the zone back and
 * stop any running service.
 */
package com.caltatix.android.textassured.sms;

import static com.caltatix.android.textassured.sms.ServiceTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.preference.PreferenceManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.Utils;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Time, place, driving, freeze, app replies, restart on boot. */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
    private static final String ANN = "+15550001111";
    private static final String BOB = "+15550002222";
    /**
     * The default preference store; the tests write it with commit() so each value is on disk
     * before the service is started or the next event is delivered.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    /**
     * The JVM's zone from before the test, kept so tearDown can undo both setUp's UTC and the
     * fixed-offset zones fireNextAlarm installs.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The current service controller; restartWith and the boot test replace it, and tearDown stops
     * whichever one is current.
     */
    private ServiceController<SmsService> service;

    @Before
    public void setUp() {
        setUpTelephony();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // UTC is pinned so the profile's Calendar times and the alarms' trigger times do not
        // depend on the machine's zone; fireNextAlarm starts its offset arithmetic from this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // Skips tests that never started a service (the boot test's first half) and services that
        // already stopped themselves, which deliver has destroyed.
        if (service != null && !shadowOf(service.get()).isStoppedBySelf()) {
            deliver(service, stopIntent());
        }
        TimeZone.setDefault(zone);
    }

    @Test
    public void timeProfileTurnsOnAtItsStartAlarmAndOffAtItsEnd() {
        // From two minutes ahead to four minutes ahead, so the profile is off when the service
        // starts and two alarms are queued: start, then end.
        HomeGroupData profile = profile("Meeting", "In a meeting");
        profile.setTimeTrigger(true);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        profile.setFromTime(at);
        at.add(Calendar.MINUTE, 2);
        profile.setToTime(at);
        addProfile(profile, 3);
        service = startService();
        assertEquals(-1, active());

        // The first alarm queued is the start time; once the clock is moved past it, position 3
        // turns on, and the second alarm, the end time, turns it off again.
        fireNextAlarm();
        assertEquals(3, active());
        fireNextAlarm();
        assertEquals(-1, active());
    }

    @Test
    public void placeProfileTurnsOnInsideItsRadius() {
        // Place, driving, freeze and app-reply tests all write the trial first.
        premium();
        HomeGroupData profile = profile("Office", "At work");
        profile.setPlaceTrigger(true);
        profile.setPlaceLat(51.5);
        profile.setPlaceLong(-0.12);
        // The two fixes below show that radius index 0 lies between about 22 m and about 1.1 km.
        profile.setPlaceRadiusIndex(0);
        addProfile(profile, 3);
        service = startService();

        fix(LocationManager.NETWORK_PROVIDER, 51.51, -0.12, 0); // about 1 km away
        assertEquals(-1, active());
        // A difference of 0.0002 degrees of latitude is about 22 m from the centre, which is
        // inside the radius.
        fix(LocationManager.NETWORK_PROVIDER, 51.5002, -0.12, 0);
        assertEquals(3, active());
        // The service keeps the last fix's latitude in preferences, read back through
        // Utils.getDouble with -1 as the fallback.
        assertEquals(51.5002, Utils.getDouble(prefs, app().getString(R.string.preference_loc_lat), -1), 1e-9);
    }

    @Test
    public void drivingProfileTurnsOnByActivityBluetoothDeviceAndSpeed() {
        premium();
        HomeGroupData profile = profile("Driving", "Driving now");
        profile.setDrivingTrigger(true);
        addProfile(profile, 3);

        service = startService(); // method 0: activity transitions
        // Broadcast to the service's receiver for activity updates; idle then runs its worker
        // thread and AsyncTasks before active() is read.
        app().sendBroadcast(vehicle(ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        idle(service.get());
        assertEquals(3, active());
        app().sendBroadcast(vehicle(ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        idle(service.get());
        assertEquals(-1, active());

        String car = "00:11:22:33:44:55";
        // Stops the service, saves method 1 (Bluetooth) with the car's address, and starts a fresh
        // service.
        restartWith(prefs.edit().putInt(key(R.string.preference_driving_method), 1)
                .putString(key(R.string.preference_selected_bluetooth_addr), car));
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // A device whose address differs from the chosen one must leave the profile off.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle(service.get());
        assertEquals(-1, active());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(car);
        // Connecting the chosen address turns the profile on, and disconnecting it turns it off.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(service.get());
        assertEquals(3, active());
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(service.get());
        assertEquals(-1, active());

        // GPS speed over "10 mph", stored as the driving dialog stores it
        restartWith(prefs.edit().putInt(key(R.string.preference_driving_method), 2)
                .putBoolean(key(R.string.preference_metric), false)
                .putString(key(R.string.preference_driving_speed_limit),
                        app().getResources().getStringArray(R.array.driving_speed_values_imperial)[1]));
        fix(LocationManager.GPS_PROVIDER, 51.5, -0.12, 6); // 6 m/s, 13 mph
        // The first fast fix alone leaves the profile off; only a second fix a minute later, still
        // at 6 m/s, turns it on.
        assertEquals(-1, active());
        fix(LocationManager.GPS_PROVIDER, 51.5005, -0.12, 6);
        assertEquals(3, active());
    }

    @Test
    public void textTheUserSendsFreezesRepliesToThatNumber() {
        premium();
        // The freeze length is stored as a string, the way the preference holds it, and it must
        // outlast the test so that ANN stays frozen.
        prefs.edit().putString(key(R.string.preference_freeze_rule), "900000").commit();
        SentTexts sms = Robolectric.setupContentProvider(SentTexts.class, "sms");
        addProfile(profile("Busy", "Busy now"), 3);
        service = startService();

        // Writes a sent text to ANN and notifies observers; idle lets the service react before any
        // text arrives.
        sms.userSends(ANN);
        idle(service.get());
        receive(smsReceived(ANN, "Hi"), service.get());
        // ANN gets no reply because of the freeze, while BOB gets one, and history holds only
        // BOB's row.
        assertNull(lastReply());
        receive(smsReceived(BOB, "Hi"), service.get());
        assertEquals(BOB, lastReply()[0]);
        assertEquals(1, history().size());
    }

    @Test
    public void whatsAppNotificationGetsAReplyThroughItsAction() {
        premium();
        // The apps-contract flag is set together with the trial before an app reply is expected.
        prefs.edit().putBoolean(key(R.string.preference_has_signed_apps_contract), true).commit();
        HomeGroupData profile = profile("Busy", "Busy now");
        // Reply apps are kept as a comma-terminated list of package names.
        profile.setReplyAppsString(Constants.REPLY_APP_PACKAGES.WHATSAPP + ",");
        addProfile(profile, 3);
        service = startService();

        // The reply action broadcasts "whatsapp.REPLY", and the RemoteInput key "text" is where
        // the reply must appear.
        PendingIntent replyIntent = PendingIntent.getBroadcast(app(), 0, new Intent("whatsapp.REPLY"), 0);
        Notification message = new NotificationCompat.Builder(app(), "chats")
                .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("Ann").setContentText("Hi")
                .setWhen(System.currentTimeMillis())
                .addAction(new NotificationCompat.Action.Builder(0, "Reply", replyIntent)
                        .addRemoteInput(new RemoteInput.Builder("text").build()).build())
                .build();
        // Posts straight to a new NotifierService as the system's listener would, using package
        // com.whatsapp; idling SmsService afterwards lets the reply be sent and logged.
        Robolectric.buildService(NotifierService.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.whatsapp", "com.whatsapp", 1, null, 10001, 0, message, Process.myUserHandle(), null, System.currentTimeMillis()));
        idle(service.get());

        // Finds the recorded broadcast by its action and reads the RemoteInput results back out of
        // it.
        Intent sent = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "whatsapp.REPLY".equals(i.getAction())).findFirst().get();
        // The expected reply is the profile's message, a newline, then the default signature.
        String reply = "Busy now\n" + app().getString(R.string.default_signature);
        assertEquals(reply, android.app.RemoteInput.getResultsFromIntent(sent).getCharSequence("text").toString());
        // History stores the notification title in the phones column and "WhatsApp" as the app
        // replied to.
        assertArrayEquals(new String[]{"Ann", "WhatsApp", reply}, new String[]{history().get(0).getAsString("db_history_phones"),
                history().get(0).getAsString("db_history_replied_to"), history().get(0).getAsString("db_history_message")});
    }

    @Test
    public void bootRestartsTheServiceWhenItWasLastOn() {
        addProfile(profile("Busy", "Busy now"), 3);
        // Settings' "start on boot" enables the receiver
        app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With preference_service_last_active unset, boot starts nothing even though the receiver
        // is enabled.
        assertNull(shadowOf(app()).getNextStartedService());

        prefs.edit().putBoolean(key(R.string.preference_service_last_active), true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, start.getAction());
        // The start intent goes to a new controller, and the saved profile turns on at once.
        service = deliver(null, start);
        assertEquals(3, active());
    }

    /** The SMS provider's sent and received texts, newest first; the user's messaging app writes a sent one. */
    public static class SentTexts extends ContentProvider {
        /**
         * Newest first: insert puts each row at index 0 with id size+1, so after two inserts the
         * list reads [id 2, id 1].
         */
        private final List<Object[]> rows = new ArrayList<>();

        void userSends(String to) {
            ContentValues row = new ContentValues();
            row.put("address", to);
            // Type 2 is Telephony's sent-message type.
            row.put("type", 2);
            row.put("date", System.currentTimeMillis());
            // Goes through the resolver so that the insert, and the notifyChange it fires, reach
            // this provider and the service's observers.
            getContext().getContentResolver().insert(Uri.parse("content://sms/sent"), row);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each value is stored as a string, so type is "2" and date is its millisecond count
            // as text.
            rows.add(0, new Object[]{rows.size() + 1, values.getAsString("address"), values.getAsString("type"), values.getAsString("date")});
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned id matches the new row's id, because size already counts that row.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order are all ignored: every query gets all
            // four columns and every row, newest first.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "type", "date"});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private int active() {
        // The fallback -9 tells a position that was never written apart from the -1 the tests
        // expect when no profile is on.
        return prefs.getInt(key(R.string.preference_active_position), -9);
    }

    private String key(int id) {
        return app().getString(id);
    }

    /** The one-day trial as the Premium dialog's "Start Free Trial" writes it. */
    private void premium() {
        // 86400000 ms is 24 hours, so the trial ends a day from now.
        prefs.edit().putLong(key(R.string.preference_day_trial), System.currentTimeMillis() + 86400000L).commit();
    }

    /**
     * The time rules read the wall clock through Calendar: move it to just past the next alarm (by the
     * default time zone's offset), then fire that alarm and hand the service the intent it starts.
     */
    private void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm returns the earliest alarm without removing it; fireAlarm below
        // then fires it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long at = alarm.getTriggerAtMs();
        // Shifts the wall clock through the zone offset, since System time does not move. In UTC,
        // with the alarm 120000 ms ahead, the offset is 0 + 120000 + 1000 = 121000, so Calendar
        // reads 1 s past the alarm. On the second call the end alarm is about 240000 ms ahead,
        // giving 121000 + 240000 + 1000 = 362000.
        int offset = TimeZone.getDefault().getOffset(at) + (int) (at - System.currentTimeMillis()) + 1000;
        TimeZone.setDefault(new SimpleTimeZone(offset, "later"));
        alarms.fireAlarm(alarm);
        // The fired alarm starts the service, and that start intent goes to the existing
        // controller.
        deliver(service, shadowOf(app()).getNextStartedService());
    }

    /** A location fix from this provider, as the phone reports it, a minute (the service's interval) after the last. */
    private void fix(String provider, double lat, double lng, float speed) {
        // Moves the shadow clock 61 s, more than the one-minute interval, so each fix counts as a
        // new update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Both timestamps come from the clock that was just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to listeners registered for this provider.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(service.get());
    }

    /** What the device's activity recognition fires at the service's PendingIntent. */
    private Intent vehicle(int transition) {
        // setPackage aims the broadcast at this app; the result carries one IN_VEHICLE event with
        // the given enter or exit transition.
        return new Intent(SmsService.ACTIVITY_TRANSITION_UPDATE).setPackage(app().getPackageName())
                .putExtra(ActivityTransitionResult.EXTRA_RESULT, new ActivityTransitionResult(Collections.singletonList(
                        new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, transition, SystemClock.elapsedRealtimeNanos()))));
    }

    /** A changed driving method restarts the service (HomeActivity.restartService). */
    private void restartWith(SharedPreferences.Editor change) {
        // The order matters: stop first, then commit, then start, so the new service reads the
        // changed setting when it starts.
        deliver(service, stopIntent());
        change.commit();
        service = startService();
    }
}
