package com.caltatix.android.textassured.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Drives sms.SmsService as Android would under Robolectric: the phone, the service's start and stop, incoming events, history. */
public final class ServiceTestSupport {

    private static final List<ServiceController<SmsService>> CREATED = new ArrayList<>();

    private ServiceTestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone: its SMS service binder (SmsManager asks it which SIM sends), telephony features, the service's permissions. */
    public static void setUpTelephony() {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class,
                new Object() {
                    public IBinder asBinder() {
                        return new Binder();
                    }
                }));
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(app()).grantPermissions(Utils.getServicePerms());
        clearReplies(); // SmsManager.getDefault() outlives a test
    }

    /** A switched-on profile replying to texts and calls with this message. */
    public static HomeGroupData profile(String name, String message) {
        HomeGroupData profile = new HomeGroupData();
        profile.setProfileName(name);
        profile.setTextMessage(message);
        profile.setReplyText(true);
        profile.setReplyCall(true);
        profile.setSwitchEnabled(true);
        return profile;
    }

    /**
     * Saves the profile through DbHelper at this position (3 is the first custom one) and waits for it;
     * on an empty table first the three fixed rows the app's first run seeds (header, explanation, footer).
     */
    public static HomeGroupData addProfile(HomeGroupData profile, int position) {
        DbHelper db = new DbHelper(app());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app());
        if (db.populateHomeList().isEmpty()) {
            for (int i = 0; i < 3; i++) {
                HomeGroupData row = new HomeGroupData();
                row.setViewType(i);
                row.setGroupID(i);
                db.addHomeGroupItemHelper(row, i, lbm);
            }
        }
        profile.setGroupID(position);
        profile.setUnstableGroupPosition(position);
        db.addHomeGroupItemHelper(profile, position, lbm);
        settleAsyncTasks();
        return profile;
    }

    /** Saves a contact group of these contact ids through DbHelper; returns its database id. */
    public static long addContactGroup(String name, Long... contactIds) {
        ContactGroupData group = new ContactGroupData();
        group.setName(name);
        group.setContactIds(new ArrayList<>(Arrays.asList(contactIds)));
        new DbHelper(app()).addContactGroupItemHelper(group);
        settleAsyncTasks();
        return group.getDatabaseId();
    }

    /** The phone's contacts as PhoneLookup answers them (number -> contact id; put into the map), READ_CONTACTS granted. */
    public static Map<String, Long> contacts() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).ids;
    }

    public static class Contacts extends ContentProvider {
        final Map<String, Long> ids = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Long id = ids.get(uri.getLastPathSegment());
            if (id != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? (Object) id
                            : projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? "Contact " + id
                            : projection[i].equals(ContactsContract.PhoneLookup.LOOKUP_KEY) ? "lookup" + id : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The intent HomeActivity.startServiceIntent sends. */
    public static Intent startIntent() {
        return new Intent(app(), SmsService.class).setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
    }

    /** The intent HomeActivity.stopSmsService sends. */
    public static Intent stopIntent() {
        return new Intent(app(), SmsService.class).setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
    }

    /** Starts a new service with startIntent(), as the Home switch does. */
    public static ServiceController<SmsService> startService() {
        return deliver(null, startIntent());
    }

    /**
     * Hands a start or stop intent the app sent (e.g. shadowOf(app).getNextStartedService()) to the
     * service as Android would: creates it when service is null, keeps ActivityManager's running
     * services in step (HomeActivity.isServiceRunning asks it), destroys it once it stopped itself.
     */
    public static ServiceController<SmsService> deliver(ServiceController<SmsService> service, Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(SmsService.class, intent).create();
            CREATED.add(service);
        }
        service.withIntent(intent).startCommand(0, 1);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            idle(service.get());
            shadowOf(am).setServices(Collections.emptyList());
            service.destroy();
            CREATED.remove(service);
        } else {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), SmsService.class);
            shadowOf(am).setServices(Collections.singletonList(info));
            idle(service.get());
        }
        return service;
    }

    /**
     * For @After: destroys the services deliver() made and waits for the app's AsyncTasks, so nothing
     * of one test (LocalBroadcastManager is a process-wide singleton) reaches the next.
     */
    public static void destroyServices() {
        for (ServiceController<SmsService> service : CREATED) {
            service.destroy();
        }
        CREATED.clear();
        settleAsyncTasks();
    }

    /** Runs the service's worker thread, the app's AsyncTasks and the main looper until all is done. */
    public static void idle(SmsService service) {
        HandlerThread worker = ReflectionHelpers.getField(service, "mWorkerThread");
        for (int i = 0; i < 3; i++) {
            if (worker.isAlive()) {
                shadowOf(worker.getLooper()).idle();
            }
            settleAsyncTasks();
        }
    }

    /** Waits for the AsyncTasks queued so far (DbHelper's) and runs their results on the main looper. */
    public static void settleAsyncTasks() {
        try {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SMS_RECEIVED as the radio sends it: one 3GPP SMS-DELIVER PDU from this number (UCS-2 body). */
    public static Intent smsReceived(String from, String body) {
        String digits = from.replace("+", "");
        StringBuilder pdu = new StringBuilder("0004").append(String.format("%02X", digits.length()))
                .append(from.startsWith("+") ? "91" : "81");
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.append("0008").append("42105101030000").append(String.format("%02X", text.length));
        for (byte b : text) {
            pdu.append(String.format("%02X", b));
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{hex(pdu.toString())}).putExtra("format", "3gpp");
    }

    /** WAP_PUSH_RECEIVED of an MMS: an m-notification-ind PDU from this number. */
    public static Intent mmsReceived(String from) {
        byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        byte[] location = "http://mmsc.example/m1".getBytes(StandardCharsets.US_ASCII);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        byte[] head = hex("8C82" + "98543100" + "8D92"); // notification-ind, transaction id, version 1.2
        byte[] tail = hex("8A80" + "8E0164" + "880381010A" + "83"); // class, size, expiry, location
        pdu.write(head, 0, head.length);
        pdu.write(0x89);
        pdu.write(address.length + 2);
        pdu.write(0x80);
        pdu.write(address, 0, address.length);
        pdu.write(0);
        pdu.write(tail, 0, tail.length);
        pdu.write(location, 0, location.length);
        pdu.write(0);
        return new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu.toByteArray());
    }

    /** PHONE_STATE as the phone sends it; number only with RINGING. */
    public static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** Sends the broadcast as the system does (ordered), then lets the service finish its work. */
    public static void receive(Intent broadcast, SmsService service) {
        app().sendOrderedBroadcast(broadcast, null);
        idle(service);
    }

    /** The last text SmsManager sent: {address, text}, or null. */
    public static String[] lastReply() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        if (sms.getLastSentMultipartTextMessageParams() != null) {
            ShadowSmsManager.TextMultipartParams p = sms.getLastSentMultipartTextMessageParams();
            return new String[]{p.getDestinationAddress(), String.join("", p.getParts())};
        }
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        return p == null ? null : new String[]{p.getDestinationAddress(), p.getText()};
    }

    public static void clearReplies() {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** Fires the last text's sent PendingIntent with this result code (Activity.RESULT_OK or an error), as the radio would. */
    public static void sendResult(int resultCode, SmsService service) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        PendingIntent sent = sms.getLastSentMultipartTextMessageParams() != null
                ? sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                : sms.getLastSentTextMessageParams().getSentIntent();
        // klinker's SentReceiver reports on a thread of its own; the service then announces the update
        boolean[] updated = {false};
        BroadcastReceiver heard = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app());
        lbm.registerReceiver(heard, new IntentFilter(Constants.ACTION.HISTORY_ITEM_UPDATED_ACTION));
        app().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, resultCode, null, null);
        for (int i = 0; i < 100 && !updated[0]; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        lbm.unregisterReceiver(heard);
        idle(service);
    }

    /** The history table's rows, oldest first. */
    public static List<ContentValues> history() {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = new DbHelper(app()).getReadableDatabase()
                .rawQuery("SELECT * FROM db_history_table_name ORDER BY db_history_id", null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
