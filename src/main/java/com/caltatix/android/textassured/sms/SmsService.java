/*
 * Runs the auto-reply engine behind a foreground notification. onStartCommand either stops the
 * service or starts it once. Starting registers the system receivers, the optional sent-SMS
 * observer and a local receiver, then posts a refresh to the worker thread. Every incoming event
 * is posted to that worker. There, refresh recomputes profile triggers from the database, re-arms
 * alarms and the location and activity watchers, and stores the active profile's position in the
 * shared preferences. reply picks a profile, sends an SMS, MMS or app reply and writes a history
 * row, which the sent receivers later update by its thread id. refresh and teardown are
 * synchronized on the service and mStarted is volatile, so a stop on the main thread and work on
 * the worker do not overlap.
 */
package com.caltatix.android.textassured.sms;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HistoryGroupData;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.caltatix.android.textassured.settings.SpecialReplyGroup;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The reply service. While started it keeps the active profile current (time alarms, place and
 * driving watchers) and answers texts, MMS, missed calls and app notifications for it. Lifecycle
 * work runs on the main thread, database and reply work on one worker thread.
 */
public class SmsService extends Service implements SmsReceiver.OnSmsReceivedListener,
        MmsReceiver.OnMmsReceivedListener, MissedCallReceiver.OnPhoneStateChangeListener,
        SmsSentReceiver.OnSmsSentListener, MmsSentReceiver.OnMmsSentListener,
        BluetoothConnectionReceiver.OnBluetoothChangedListener,
        BluetoothStateReceiver.OnBluetoothStateChangedListener,
        SmsObserver.OnSmsSentObserverListener, DetectedActivitiesReceiver.OnActivityTransitionListener {

    private static final String TAG = "SmsService";

    /**
     * Action of the activity-transition PendingIntent, heard by the registered
     * DetectedActivitiesReceiver.
     */
    public static final String ACTIVITY_TRANSITION_UPDATE = "textassured.activitytransitionupdate";
    /**
     * Data scheme of the sent intents; the data keeps each reply's sent PendingIntent distinct.
     */
    public static final String SENT_SCHEME = "textassuredsent";
    // parts of one text, or one event heard twice, within this time get one reply
    private static final long DUPLICATE_MILLIS = 5000;
    // a sent text seen this soon after a reply to the same number is that reply, not the user's
    private static final long OWN_REPLY_MILLIS = 30000;

    private SharedPreferences mPrefs;
    private DbHelper mDbHelper;
    private LocalBroadcastManager mLbm;
    private HandlerThread mWorkerThread;
    /**
     * All database, refresh and reply work is posted here so it runs in order on one thread. The
     * SmsObserver and the location callback are handed this handler or its looper as well.
     */
    private Handler mWorker;
    private FusedLocationProviderClient mLocationClient;
    /**
     * Built once with request code 0, so the same PendingIntent both requests and removes activity
     * transition updates.
     */
    private PendingIntent mActivityIntent;
    /**
     * Written on the main thread by start and teardown, and read on the worker by refresh, reply,
     * onLocation and setDriving.
     */
    private volatile boolean mStarted;
    /**
     * Set by refresh on the worker and read by onStartCommand, so a repeated start command keeps
     * showing the current profile instead of the empty one.
     */
    private volatile Notification mNotification;

    private final SmsReceiver mSmsReceiver = new SmsReceiver();
    private final MmsReceiver mMmsReceiver = new MmsReceiver();
    private final MissedCallReceiver mCallReceiver = new MissedCallReceiver();
    private final SmsSentReceiver mSmsSentReceiver = new SmsSentReceiver();
    private final MmsSentReceiver mMmsSentReceiver = new MmsSentReceiver();
    private final DetectedActivitiesReceiver mActivityReceiver = new DetectedActivitiesReceiver();
    private final BluetoothConnectionReceiver mBluetoothReceiver = new BluetoothConnectionReceiver();
    private final BluetoothStateReceiver mBluetoothStateReceiver = new BluetoothStateReceiver();
    /**
     * Holds exactly the receivers that start registered, including the Bluetooth ones that only
     * driving method 1 adds, so teardown unregisters no more and no less than that.
     */
    private final List<BroadcastReceiver> mRegistered = new ArrayList<>();
    /**
     * Stays null while the freeze setting is off (-1).
     */
    private SmsObserver mSmsObserver;

    /**
     * LocalBroadcastManager delivers on the main thread. Both branches only post to the worker,
     * where refresh and reply run.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION.NOTIFIER_ACTION.equals(intent.getAction())) {
                StatusBarNotification sbn = intent.getParcelableExtra(Constants.ACTION.NOTIFIER_NOTIFICATION);
                mWorker.post(() -> onAppNotification(sbn));
            } else {
                // a profile was added, edited, moved, removed or switched, or the app came back
                mWorker.post(() -> refresh(true));
            }
        }
    };

    /**
     * Called on the worker looper, which watch passes to requestLocationUpdates.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            onLocation(result.getLastLocation());
        }
    };

    // worker state: location mode 0 off, 1 places, 2 places and driving speed
    private int mLocationMode;
    /**
     * True while activity transition updates are requested, so watch only calls the client when
     * the wanted state changes.
     */
    private boolean mWatchingActivity;
    /**
     * Counts consecutive speed fixes that disagree with the stored driving flag. Any fix that
     * agrees resets it to 0.
     */
    private int mSpeedCount;
    /**
     * Read once in start. 0 uses activity recognition, 1 the car's Bluetooth connection and 2 GPS
     * speed, so a change of method only takes effect on the next start.
     */
    private int mDrivingMethod;
    /**
     * The ringer mode from before silent mode was applied. -1 means the ringer was not touched.
     */
    private int mRingerMode = -1;
    /**
     * Ids of the profiles that have an alarm set, so cancelAlarms can rebuild their PendingIntents
     * and cancel them.
     */
    private final Set<Long> mAlarmIds = new HashSet<>();
    // per sender: time of the last reply, and of the user's own last text to it (freeze)
    private final Map<String, Long> mLastReply = new HashMap<>();
    private final Map<String, Long> mFrozen = new HashMap<>();
    /**
     * The last thread id handed out, which keeps ids strictly increasing within one run.
     */
    private long mLastThreadId;

    // missed call detection (main thread)
    private boolean mRinging;
    /**
     * Set by an OFFHOOK state during ringing. If it is set, the following IDLE is not treated as a
     * missed call.
     */
    private boolean mAnswered;
    /**
     * The number of the ringing call, or null when no ringing broadcast carried a number.
     */
    private String mCaller;

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDbHelper = new DbHelper(this);
        mLbm = LocalBroadcastManager.getInstance(this);
        // One worker per service instance. onDestroy quits it, so a new instance makes a new one.
        mWorkerThread = new HandlerThread(TAG);
        mWorkerThread.start();
        mWorker = new Handler(mWorkerThread.getLooper());
        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The broadcast is limited to this package, and only the DetectedActivitiesReceiver
        // registered in start hears it.
        mActivityIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTIVITY_TRANSITION_UPDATE).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        // Channels exist from Android O. Low importance keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(Constants.SERVICE.NOTIFICATION_CHANNEL_ID,
                            getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service after killing it.
        String action = intent == null ? null : intent.getAction();
        LogUtils.log(TAG, "onStartCommand: " + action + " started: " + mStarted);
        // a restart by the system (null intent) only resumes a service the user left on
        if (Constants.ACTION.STOPFOREGROUND_ACTION.equals(action) || (intent == null
                && !mPrefs.getBoolean(getString(R.string.preference_service_last_active), false))) {
            // START_NOT_STICKY keeps the system from bringing a stopped service back.
            stop();
            return START_NOT_STICKY;
        }
        // Called on every start command, ahead of any other work, because a service started with
        // startForegroundService must call startForeground promptly. buildNotification(null) shows
        // the no-active-profile text until the first refresh replaces it.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                mNotification != null ? mNotification : buildNotification(null));
        // Read before start() sets mStarted, so SERVICE_INITIALIZED is sent only for the command
        // that actually started the service.
        boolean first = !mStarted;
        if (first) {
            start();
        }
        // Only the alarm PendingIntents built by alarmIntent carry a database id. Every other
        // command gives -1, and no alarm broadcast is sent for it.
        long alarmId = Constants.ACTION.TIME_ALARM_ACTION.equals(action)
                ? intent.getLongExtra(Constants.RECEIVER.DATABASE_ID, -1) : -1;
        // Posted after start(), so refresh sees mStarted set. The alarmed profile is looked up
        // after the refresh, so the position it reports comes from the freshly updated list.
        mWorker.post(() -> {
            refresh(true);
            if (first) {
                mLbm.sendBroadcast(new Intent(Constants.ACTION.SERVICE_INITIALIZED));
            }
            HomeGroupData alarmed = alarmId == -1 ? null : mDbHelper.getHomeGroupFromIdAsync(alarmId);
            if (alarmed != null) {
                mLbm.sendBroadcast(new Intent(Constants.ACTION.ALARM_BROADCAST_ACTION)
                        .putExtra(Constants.ACTION.ALARM_BROADCAST_GROUP_POSITION, alarmed.getUnstablePosition()));
            }
        });
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above turns into either a resume or a stop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mStarted) {
            // Skipped when the service was stopped first, since stop has already torn down.
            teardown();
        }
        // quitSafely ends the looper once the work already due has run. After that, posts to
        // mWorker are dropped.
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void start() {
        // Set before anything is registered, so events that arrive at once are not dropped by the
        // mStarted checks.
        mStarted = true;
        mDrivingMethod = mPrefs.getInt(getString(R.string.preference_driving_method), 0);
        // a location stored by an earlier run is not trusted until a fresh fix arrives
        mPrefs.edit().putBoolean(getString(R.string.preference_service_last_active), true)
                .putBoolean(getString(R.string.preference_tracking_location), false).commit();
        mSmsReceiver.setSmsListener(this);
        register(mSmsReceiver, new IntentFilter(Constants.RECEIVER.SMS_RECEIVED_PROVIDER));
        mMmsReceiver.setMmsReceivedListener(this);
        // The MIME type restricts this filter to MMS WAP pushes.
        register(mMmsReceiver, IntentFilter.create(Constants.RECEIVER.WAP_PUSH_RECEIVED_ACTION, "application/vnd.wap.mms-message"));
        mCallReceiver.setListener(this);
        register(mCallReceiver, new IntentFilter(Constants.RECEIVER.MISSED_CALL_PROVIDER));
        mSmsSentReceiver.setSmsSentListener(this);
        // Only intents that carry data with SENT_SCHEME match, which is exactly what send builds.
        register(mSmsSentReceiver, sentFilter(Constants.RECEIVER.SMS_SENT_PROVIDER));
        mMmsSentReceiver.setMmsSentListener(this);
        register(mMmsSentReceiver, sentFilter(Constants.RECEIVER.MMS_SENT_PROVIDER));
        mActivityReceiver.setListener(this);
        register(mActivityReceiver, new IntentFilter(ACTIVITY_TRANSITION_UPDATE));
        // Only the Bluetooth method needs connection and adapter events.
        if (mDrivingMethod == 1) {
            mBluetoothReceiver.setListener(this);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            register(mBluetoothReceiver, filter);
            mBluetoothStateReceiver.setListener(this);
            register(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // silent mode (premium): the ringer stays silent, or on vibrate, while the service runs
        if (Utils.isPremiumActive(this, mPrefs) && mPrefs.getBoolean(getString(R.string.preference_silent_mode), false)
                && Utils.checkDoNotDisturbPermissions(this, null, false)) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            mRingerMode = audio.getRingerMode();
            audio.setRingerMode(mPrefs.getBoolean(getString(R.string.preference_vibrate_mode), false)
                    ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
        }
        // Reset because start can run again on the same instance after a stop, and teardown must
        // not unregister an old observer.
        mSmsObserver = null;
        if (Utils.getFreezePreferenceMillis(this, mPrefs) != -1) {
            // The observer gets mWorker, so onSmsSentObserved runs on the worker alongside reply,
            // and the two share mLastReply and mFrozen without locking.
            mSmsObserver = new SmsObserver(getContentResolver(), mWorker, this, this);
            mSmsObserver.registerObserver();
        }
        IntentFilter local = new IntentFilter(Constants.ACTION.NOTIFIER_ACTION);
        for (String action : new String[]{Constants.ACTION.HOME_GROUP_ADDED_ACTION, Constants.ACTION.HOME_GROUP_EDITED_ACTION,
                Constants.ACTION.HOME_GROUP_MOVED_ACTION, Constants.ACTION.HOME_GROUP_REMOVED_ACTION,
                Constants.ACTION.HOME_GROUP_SWITCHED_ACTION, Constants.ACTION.HOME_ACTIVITY_RESUMED}) {
            local.addAction(action);
        }
        mLbm.registerReceiver(mLocalReceiver, local);
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        // ahead of the manifest-declared instances of the same receivers
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        registerReceiver(receiver, filter);
        // Recorded so that teardown can unregister it.
        mRegistered.add(receiver);
    }

    private IntentFilter sentFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(SENT_SCHEME);
        return filter;
    }

    private void stop() {
        // stop can come before any start, for example a STOPFOREGROUND command or a system restart
        // of a service that was left off, so teardown runs only if start did.
        if (mStarted) {
            teardown();
        }
        // Position -1 means no active profile. Committing before SERVICE_STOPPED is sent lets the
        // listeners read the cleared values.
        mPrefs.edit().putInt(getString(R.string.preference_active_position), -1)
                .putBoolean(getString(R.string.preference_tracking_location), false).commit();
        mLbm.sendBroadcast(new Intent(Constants.ACTION.SERVICE_STOPPED));
        stopForeground(true);
        stopSelf();
    }

    /**
     * Synchronized with refresh, so a refresh that is running on the worker finishes before
     * receivers, alarms and watchers are removed. Any later refresh finds mStarted false and
     * returns.
     */
    private synchronized void teardown() {
        mStarted = false;
        for (BroadcastReceiver receiver : mRegistered) {
            unregisterReceiver(receiver);
        }
        mRegistered.clear();
        mLbm.unregisterReceiver(mLocalReceiver);
        // Cleared because an activity broadcast that is already queued could otherwise still call
        // back into a stopped service.
        mActivityReceiver.setListener(null);
        if (mSmsObserver != null) {
            mSmsObserver.unregisterObserver();
        }
        cancelAlarms();
        mLocationClient.removeLocationUpdates(mLocationCallback);
        ActivityRecognition.getClient(this).removeActivityTransitionUpdates(mActivityIntent);
        // Reset so that watch, after a later start, requests location and activity updates again
        // instead of taking them as already active.
        mLocationMode = 0;
        mWatchingActivity = false;
        if (mRingerMode != -1) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(mRingerMode);
            mRingerMode = -1;
        }
    }

    /**
     * Re-evaluates every profile's time, place and driving state, stores it, re-sets the time
     * alarms and watchers, and publishes the active profile.
     */
    private synchronized void refresh(boolean announce) {
        if (!mStarted) {
            return;
        }
        // All alarms are cancelled first, and then only the profiles that still need one get it
        // back, so an edited or removed profile leaves no stale alarm behind.
        cancelAlarms();
        for (HomeGroupData data : mDbHelper.populateHomeList()) {
            // Rows below HEADER_GROUP_NUM are skipped and get no trigger update or alarm.
            if (data.getUnstablePosition() >= Constants.HOME_GROUPS.HEADER_GROUP_NUM) {
                data.updateTimeEnabled();
                data.updatePlaceEnabled(this, mPrefs);
                data.updateDrivingEnabled(this, mPrefs);
                mDbHelper.persistTriggersAsync(data);
                if (data.shouldStartAlarm()) {
                    setAlarm(data);
                }
            }
        }
        watch();
        // The active profile is the first one, from HEADER_GROUP_NUM on, whose triggers are all
        // enabled.
        HomeGroupData active = findEnabled(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
        int position = active == null ? -1 : active.getUnstablePosition();
        String key = getString(R.string.preference_active_position);
        // Compared before the write. This lets a refresh from location or driving, where announce
        // is false, still broadcast when the active profile changes.
        boolean changed = position != mPrefs.getInt(key, -1);
        mPrefs.edit().putInt(key, position).commit();
        LogUtils.log(TAG, "refresh: active " + position);
        mNotification = buildNotification(active);
        // Uses the same id as startForeground, so the ongoing notification is replaced in place.
        NotificationManagerCompat.from(this).notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, mNotification);
        if (announce || changed) {
            mLbm.sendBroadcast(new Intent(Constants.ACTION.SERVICE_ACTIVE_CHANGED_ACTION));
        }
    }

    private HomeGroupData findEnabled(int position) {
        // The search starts at the given position. reply walks on from there by passing the
        // previous position plus one.
        HomeGroupData data = mDbHelper.findNextEnabledGroupAsync(position);
        // the query hands back its last row when none qualifies
        return data != null && data.getAllTriggersEnabled() ? data : null;
    }

    private void setAlarm(HomeGroupData data) {
        // the nearer of the next start and end; the other is set when this one fires
        long at = Math.min(data.getNextAlarmTime(true), data.getNextAlarmTime(false));
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The PendingIntent to HomeActivity is the alarm clock's show intent, which the system
        // opens from its alarm display.
        if (mPrefs.getBoolean(getString(R.string.preference_clock_alarm), false)) {
            // a clock alarm keeps its time in Doze and shows in the status bar
            AlarmManagerCompat.setAlarmClock(alarms, at, PendingIntent.getActivity(this, 0,
                    new Intent(this, HomeActivity.class), 0), alarmIntent(data.getDatabaseId()));
        } else {
            // Exact and allowed while idle, so a profile switch is not pushed back by Doze.
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, at, alarmIntent(data.getDatabaseId()));
        }
        mAlarmIds.add(data.getDatabaseId());
    }

    private void cancelAlarms() {
        for (long id : mAlarmIds) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent(id));
        }
        mAlarmIds.clear();
    }

    private PendingIntent alarmIntent(long id) {
        Intent intent = new Intent(this, SmsService.class).setAction(Constants.ACTION.TIME_ALARM_ACTION)
                .putExtra(Constants.RECEIVER.DATABASE_ID, id);
        // The profile id is the request code, so each profile has its own alarm.
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing intent.
        return PendingIntent.getService(this, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Location updates while a place profile could apply (or, by speed, a driving one), activity
     * transitions while a driving profile could apply.
     */
    private void watch() {
        boolean places = false;
        for (HomeGroupData data : mDbHelper.getLocationWatchlistAsync(-1)) {
            // Any single profile that wants location is enough to set places.
            places |= data.shouldStartLocation(this, mPrefs, -1, 0);
        }
        boolean driving = false;
        for (HomeGroupData data : mDbHelper.getDrivingWatchlistAsync(-1)) {
            driving |= data.shouldWatchDriving(this, mPrefs, -1, 0);
        }
        // Stores the negation, so true means no driving profile currently needs watching.
        mPrefs.edit().putBoolean(getString(R.string.preference_driving_watchlist_empty), !driving).commit();
        // Example: driving with method 2 gives mode 2. Driving with method 0 plus a place profile
        // gives mode 1. With nothing to watch the mode is 0.
        int mode = driving && mDrivingMethod == 2 ? 2 : places ? 1 : 0;
        // Without fine location permission no updates are requested, whatever the profiles want.
        if (!Utils.hasPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            mode = 0;
        }
        // The client is only called when the mode changes, so refreshes on every fix do not
        // request updates again.
        if (mode != mLocationMode) {
            // The old request is removed first, so switching between place and speed tracking
            // never leaves two requests open.
            mLocationClient.removeLocationUpdates(mLocationCallback);
            if (mode == 0) {
                mPrefs.edit().putBoolean(getString(R.string.preference_tracking_location), false).commit();
            } else {
                boolean speed = mode == 2;
                // Speed tracking uses high accuracy and the driving intervals; places alone use
                // balanced power accuracy.
                mLocationClient.requestLocationUpdates(LocationRequest.create()
                        .setInterval(speed ? Constants.ACTION.LOCATION_REQUEST_INTERVAL_MILLIS_DRIVING : Constants.ACTION.LOCATION_REQUEST_INTERVAL_MILLIS)
                        .setFastestInterval(speed ? Constants.ACTION.LOCATION_REQUEST_INTERVAL_MILLIS_MIN_DRIVING : Constants.ACTION.LOCATION_REQUEST_INTERVAL_MILLIS_MIN)
                        .setPriority(speed ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
                        mLocationCallback, mWorkerThread.getLooper());
                mLbm.sendBroadcast(new Intent(Constants.ACTION.SERVICE_LOCATING));
            }
            mLocationMode = mode;
        }
        // Activity recognition serves only driving method 0.
        boolean activity = driving && mDrivingMethod == 0;
        if (activity != mWatchingActivity) {
            if (activity) {
                // Both entering and leaving a vehicle are requested, so onActivityTransition can
                // set driving either way.
                ActivityRecognition.getClient(this).requestActivityTransitionUpdates(new ActivityTransitionRequest(Arrays.asList(
                        vehicle(ActivityTransition.ACTIVITY_TRANSITION_ENTER), vehicle(ActivityTransition.ACTIVITY_TRANSITION_EXIT))),
                        mActivityIntent);
            } else {
                ActivityRecognition.getClient(this).removeActivityTransitionUpdates(mActivityIntent);
            }
            mWatchingActivity = activity;
        }
    }

    private ActivityTransition vehicle(int transition) {
        return new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(transition).build();
    }

    private void onLocation(Location location) {
        // A fix can still arrive just after teardown. It is ignored then, and so is a result
        // without a location.
        if (!mStarted || location == null) {
            return;
        }
        Utils.putDouble(mPrefs, getString(R.string.preference_loc_lat), location.getLatitude());
        Utils.putDouble(mPrefs, getString(R.string.preference_loc_lng), location.getLongitude());
        // This marks the stored coordinates as fresh, in place of the false value that start and
        // stop write.
        mPrefs.edit().putBoolean(getString(R.string.preference_tracking_location), true).commit();
        if (mLocationMode == 2) {
            // the driving state flips after enough fixes in a row on the other side of the limit
            boolean fast = location.getSpeed() >= speedLimit();
            // Example: stored not driving, limit 5.56 m/s and a fix at 15 m/s. fast is true and
            // differs from the stored flag, so the count grows. One slow fix in between resets it
            // to 0.
            mSpeedCount = fast != mPrefs.getBoolean(getString(R.string.preference_is_driving), false) ? mSpeedCount + 1 : 0;
            if (mSpeedCount >= Constants.SPEED_STUFF.SPEED_COUNT_NEEDED) {
                mSpeedCount = 0;
                setDriving(fast);
            }
        }
        // Place profiles are re-evaluated against the new coordinates. With announce false, the
        // active-profile broadcast goes out only if the active profile changed.
        refresh(false);
        mLbm.sendBroadcast(new Intent(Constants.ACTION.LOCATION_BROADCAST_ACTION));
    }

    /**
     * The limit in m/s; the driving dialog stores km/h for both units (driving_speed_values_*).
     */
    private float speedLimit() {
        // Location.getSpeed is in m/s. The default "20" km/h gives 20 / 3.6 ≈ 5.56 m/s.
        return Float.parseFloat(mPrefs.getString(getString(R.string.preference_driving_speed_limit), "20")) / 3.6f;
    }

    private void setDriving(boolean driving) {
        String key = getString(R.string.preference_is_driving);
        // Does nothing when the service is stopped or the state is unchanged, so repeated
        // Bluetooth or activity events cause no extra refresh.
        if (mStarted && driving != mPrefs.getBoolean(key, false)) {
            mPrefs.edit().putBoolean(key, driving).commit();
            mLbm.sendBroadcast(new Intent(Constants.ACTION.IS_DRIVING_CHANGED_ACTION));
            refresh(false);
        }
    }

    @Override
    public void onActivityTransition(Intent intent) {
        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
        Boolean enter = null;
        // The last IN_VEHICLE event in the list wins. An enter followed by an exit in the same
        // result means not driving.
        for (ActivityTransitionEvent event : result.getTransitionEvents()) {
            if (event.getActivityType() == DetectedActivity.IN_VEHICLE) {
                enter = event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER;
            }
        }
        if (enter != null) {
            boolean driving = enter;
            mWorker.post(() -> setDriving(driving));
        }
    }

    @Override
    public void onBluetoothChanged(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Only devices that Utils.checkBluetoothDevice accepts by name and address count. Any
        // other device connecting or disconnecting is ignored.
        if (device != null && Utils.checkBluetoothDevice(this, mPrefs, device.getName(), device.getAddress())) {
            boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
            mWorker.post(() -> setDriving(connected));
        }
    }

    @Override
    public void onBluetoothStateChanged(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        // Turning the adapter off ends driving. Turning it on does not start driving; only a later
        // ACL connection does.
        if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
            mWorker.post(() -> setDriving(false));
        }
    }

    @Override
    public void onSmsSentObserved(String sender) {
        // runs on the worker: the observer was given its handler
        if (sender != null) {
            // Separators are stripped so that the key matches the one reply uses for the same
            // number.
            String key = PhoneNumberUtils.stripSeparators(sender);
            Long replied = mLastReply.get(key);
            long now = System.currentTimeMillis();
            // Example: a reply at time t is seen by the observer at t+2 s and is not frozen. The
            // user's own text at t+60 s freezes replies to that number.
            if (replied == null || now - replied > OWN_REPLY_MILLIS) {
                mFrozen.put(key, now);
            }
        }
    }

    @Override
    public void onSmsReceived(String sender, int simSlot) {
        // Posted so that the contact lookup, the database writes and the sending run on the
        // worker.
        mWorker.post(() -> reply(sender, simSlot, "SMS", null, null));
    }

    @Override
    public void onMmsReceived(String sender, int simSlot) {
        mWorker.post(() -> reply(sender, simSlot, "MMS", null, null));
    }

    @Override
    public void onPhoneStateChange(Intent intent, String extra, int simSlot) {
        // a missed call rings, then goes idle without being picked up
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extra)) {
            // RINGING can be heard more than once for one call, so state is reset only on the
            // first one.
            if (!mRinging) {
                mRinging = true;
                mAnswered = false;
                mCaller = null;
            }
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Whichever RINGING broadcast carries the number supplies it. A number of null keeps
            // the one already stored.
            if (number != null) {
                mCaller = number;
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra)) {
            // An outgoing call also goes OFFHOOK, but mRinging is false then, so its IDLE sends no
            // reply.
            mAnswered = true;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) {
            if (mRinging && !mAnswered) {
                // Copied before posting because the main thread may overwrite mCaller with the
                // next call. A null caller is dropped in reply.
                String caller = mCaller;
                // "a Call" is the label reply checks to pick profiles that reply to calls.
                mWorker.post(() -> reply(caller, simSlot, "a Call", null, null));
            }
            mRinging = false;
        }
    }

    private void onAppNotification(StatusBarNotification sbn) {
        // App replies need premium and the signed apps agreement. Otherwise the notification is
        // ignored.
        if (sbn == null || !Utils.isPremiumActive(this, mPrefs)
                || !mPrefs.getBoolean(getString(R.string.preference_has_signed_apps_contract), false)) {
            return;
        }
        Notification notification = sbn.getNotification();
        Bundle extras = NotificationCompat.getExtras(notification);
        CharSequence title = extras == null ? null : extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
        NotificationCompat.Action replyAction = null;
        // The last action that has remote inputs is the one used to reply.
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
            if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                replyAction = action;
            }
        }
        // The title serves as the sender, and it keys the cooldown together with the package.
        if (title != null && replyAction != null) {
            // A package name containing the WhatsApp marker is labeled WhatsApp. Every other
            // package is labeled and keyed as Facebook.
            boolean whatsApp = sbn.getPackageName().contains(Constants.REPLY_APP_PACKAGES.WHATSAPP);
            // simSlot -1 is passed because an app reply goes through the notification action and
            // never through a SIM.
            reply(title.toString(), -1,
                    whatsApp ? Constants.REPLY_APP_PACKAGES.WHATSAPP_NAME : Constants.REPLY_APP_PACKAGES.FACEBOOK_NAME,
                    whatsApp ? Constants.REPLY_APP_PACKAGES.WHATSAPP : Constants.REPLY_APP_PACKAGES.FACEBOOK, replyAction);
        }
    }

    /**
     * Replies to one sender when the rules allow it. repliedTo is what the history shows ("SMS",
     * "MMS", "a Call" or the app's name); appPackage and appAction are set for app messages only.
     */
    private void reply(String sender, int simSlot, String repliedTo, String appPackage, NotificationCompat.Action appAction) {
        if (!mStarted || sender == null || sender.length() == 0) {
            return;
        }
        boolean app = appPackage != null;
        // App keys carry the package, so the same name in two apps keeps separate cooldowns. Phone
        // keys are stripped as in onSmsSentObserved.
        String key = app ? appPackage + ":" + sender : PhoneNumberUtils.stripSeparators(sender);
        long now = System.currentTimeMillis();
        Long last = mLastReply.get(key);
        Long frozen = mFrozen.get(key);
        int freeze = Utils.getFreezePreferenceMillis(this, mPrefs);
        // Freeze -1 means off. Otherwise a sender the user texted within the freeze time gets no
        // reply.
        if ((last != null && now - last < Math.max(Utils.getCooldownPreferenceMillis(this, mPrefs), DUPLICATE_MILLIS))
                || (freeze != -1 && frozen != null && now - frozen < freeze)) {
            return;
        }
        // App senders have no contact id, so only profiles and special groups without a contact
        // rule can take them.
        long contactId = app ? -1 : getContactId(sender);
        // The known-contacts rule applies only to phone senders. A contact id of -1 never matches
        // the blacklist, because inGroup returns false for it.
        if ((!app && contactId == -1 && mPrefs.getBoolean(getString(R.string.preference_known_contacts_only), false))
                || inGroup(mPrefs.getLong(getString(R.string.preference_rule_blacklist), -1), contactId)) {
            return;
        }
        // the first active profile that replies to this kind and whose contact rule takes the sender
        HomeGroupData profile = findEnabled(Constants.HOME_GROUPS.HEADER_GROUP_NUM);
        // Example: a whitelist profile with a sender outside its group gives whitelist true and
        // inGroup false, so the loop skips it. A blacklist profile with the same sender matches.
        // Profiles without a contact trigger accept anyone.
        while (profile != null && !((app ? profile.replyAppsStringContains(appPackage)
                : repliedTo.equals("a Call") ? profile.getReplyToCalls() : profile.getReplyToText())
                && (!profile.getContactTrigger() || profile.getContactWhitelist() == inGroup(profile.getContactGroupId(), contactId)))) {
            // Continues from the next position, so the search ends with null after the last
            // enabled profile.
            profile = findEnabled(profile.getUnstablePosition() + 1);
        }
        if (profile == null) {
            return;
        }
        // A special group below can replace both the text and the image.
        String text = profile.getTextMessage();
        String image = profile.getAttachedUriString();
        if (Utils.isPremiumActive(this, mPrefs)) {
            // special groups 1-5 by contact group, 6 by low battery
            for (int i = 1; i <= 6; i++) {
                SpecialReplyGroup group = new SpecialReplyGroup(this, mPrefs, i);
                if (group.isEnabled() && (i < 6 ? inGroup(group.getContactGroupId(), contactId)
                        : batteryPercent() <= mPrefs.getFloat(getString(R.string.preference_special_battery), 20))) {
                    text = group.getMessage();
                    image = group.getImageUri();
                    break;
                }
            }
        }
        // The signature is on by default and is also added to a special group's text.
        if (mPrefs.getBoolean(getString(R.string.preference_reply_signature), true)) {
            text += "\n" + mPrefs.getString(getString(R.string.preference_custom_signature), getString(R.string.default_signature));
        }
        // Recorded before sending, so a failed send still starts the cooldown, and the observer's
        // 30 second window recognizes the outgoing text as this reply.
        mLastReply.put(key, now);
        LogUtils.log(TAG, "reply: " + Utils.getLastFourSender(sender) + " " + repliedTo + " profile " + profile.getUnstablePosition());

        // Only phone replies with an image become MMS. App replies send text only.
        boolean mms = !app && image != null && image.length() > 0;
        HistoryGroupData history = new HistoryGroupData();
        history.setSenderNumber(sender);
        history.setMessageSent(text);
        history.setImageSent(mms);
        // one id a reply, within int range because the history reads it back as an int
        mLastThreadId = Math.max(now / 1000, mLastThreadId + 1);
        history.setThreadId(mLastThreadId);
        history.setHomeGroupId(profile.getDatabaseId());
        history.setRepliedTo(repliedTo);
        // Stays SENDING until sentResult reports success or failure for this thread id.
        history.setSentTime(Constants.MESSAGE_RESULT_CODES.SENDING);
        // "-1" lets DbHelper fill the contact in later; the lookup replaces it when it can
        history.setSenderName(sender);
        history.setLookupKey("-1");
        if (!app && Utils.hasPermissions(this, new String[]{Manifest.permission.READ_CONTACTS})) {
            Utils.getContactInfoAsync(getContentResolver(), history);
        }
        // App replies take their result at once in replyToApp. Phone replies wait for the sent
        // broadcast.
        if (app) {
            replyToApp(appAction, text, history);
        } else {
            send(sender, text, mms ? image : null, simSlot, history);
        }
    }

    /**
     * Sends through android-smsmms as Utils.sendTestMessage does; the sent intent carries the
     * history row's thread id back to the sent receivers.
     */
    private void send(String address, String text, String image, int simSlot, HistoryGroupData history) {
        Message message = new Message(text, address);
        if (image != null) {
            // If the image cannot be loaded, the row is stored with IMAGE_ERROR and nothing is
            // sent.
            try {
                message.setImage(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(image)));
            } catch (Exception e) {
                LogUtils.log(TAG, "send: image " + e);
                history.setSentTime(Constants.MESSAGE_RESULT_CODES.IMAGE_ERROR);
                mDbHelper.addHistoryItemHelper(history, mLbm);
                return;
            }
        }
        MmsSettings mmsSettings = MmsSettings.get(this, true);
        Settings settings = new Settings();
        settings.setMmsc(mmsSettings.getMmsc());
        settings.setProxy(mmsSettings.getMmsProxy());
        settings.setPort(mmsSettings.getMmsPort());
        // Sends through the system rather than the library's own path.
        settings.setUseSystemSending(true);
        // With a null subscription the library's default SIM is used.
        Integer subscription = getSubscriptionId(simSlot);
        if (subscription != null) {
            settings.setSubscriptionId(subscription);
        }
        // The action decides whether the SMS or the MMS sent receiver hears the result.
        Intent sent = new Intent(image == null ? Constants.RECEIVER.SMS_SENT_PROVIDER : Constants.RECEIVER.MMS_SENT_PROVIDER)
                .setPackage(getPackageName())
                .setData(Uri.parse(SENT_SCHEME + ":" + history.getThreadId()))
                .putExtra("thread_id", history.getThreadId());
        // The row is added before sending, so it already exists when the sent broadcast comes to
        // update it.
        mDbHelper.addHistoryItemHelper(history, mLbm);
        try {
            new Transaction(this, settings).setExplicitBroadcastForSentSms(sent).setExplicitBroadcastForSentMms(sent)
                    .sendNewMessage(message, history.getThreadId());
        } catch (RuntimeException e) {
            // e.g. a device without SMS: the row shows the error and the worker lives on
            LogUtils.log(TAG, "send: " + e);
            // Goes through the same path as the receivers, so the row and the UI show the failure.
            sentResult(history.getThreadId(), true);
        }
    }

    private void replyToApp(NotificationCompat.Action action, String text, HistoryGroupData history) {
        Bundle results = new Bundle();
        // Every remote input of the action gets the same reply text.
        for (RemoteInput input : action.getRemoteInputs()) {
            results.putCharSequence(input.getResultKey(), text);
        }
        Intent fillIn = new Intent();
        // The results are added to the fill-in intent, and send merges that intent into the app's
        // PendingIntent.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        try {
            action.actionIntent.send(this, 0, fillIn);
            // No sent broadcast follows an app reply, so the time is stamped as soon as the intent
            // is delivered.
            history.setSentTime(System.currentTimeMillis());
        } catch (PendingIntent.CanceledException e) {
            history.setSentTime(Constants.MESSAGE_RESULT_CODES.CONNECTION_ERROR);
        }
        mDbHelper.addHistoryItemHelper(history, mLbm);
    }

    /**
     * The subscription of the SIM the dual-SIM setting picks: "-2" the default one, "-1" the one
     * the message came in on, "0"/"1" the first or second.
     */
    private Integer getSubscriptionId(int simSlot) {
        String choice = mPrefs.getString(getString(R.string.preference_dual_sim_selection), "-2");
        // Example: with choice "-1" and a message that came in on slot 1, slot is 1. With "-2",
        // slot is -2 and the result is null, which means the default SIM.
        int slot = choice.equals("-1") ? simSlot : Integer.parseInt(choice);
        // Slot lookups need API 22. Below that, or for a negative slot, the library's default SIM
        // is used.
        if (slot < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return null;
        }
        // A slot with no active SIM gives null.
        SubscriptionInfo info = SubscriptionManager.from(this).getActiveSubscriptionInfoForSimSlotIndex(slot);
        return info == null ? null : info.getSubscriptionId();
    }

    private long getContactId(String number) {
        long id = -1;
        if (Utils.hasPermissions(this, new String[]{Manifest.permission.READ_CONTACTS})) {
            // PhoneLookup matches the number across formats, and the id of the first match is
            // used.
            Cursor cursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)), new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        // -1 when contacts permission is missing or no contact matches.
        return id;
    }

    private boolean inGroup(long groupId, long contactId) {
        // -1 on either side gives false. A sender who is not a contact therefore never counts as a
        // group member: whitelist profiles skip them and blacklist profiles take them.
        return groupId != -1 && contactId != -1 && mDbHelper.getContactIds(groupId).contains(contactId);
    }

    private float batteryPercent() {
        // A sticky broadcast registered with a null receiver returns the last battery intent
        // without registering anything.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Example: level 45 with scale 50 gives 90. A missing battery intent gives 100, so the
        // low-battery slot does not fire.
        return battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100f
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Override
    public void onSmsSent(long threadId, boolean sent) {
        // The receivers report success, while sentResult expects a failure flag, so the value is
        // inverted.
        sentResult(threadId, !sent);
    }

    @Override
    public void onMmsSent(Long threadId, boolean success) {
        sentResult(threadId, !success);
    }

    private void sentResult(long threadId, boolean failed) {
        // Updates the history row by its thread id, and the broadcast lets the UI update that one
        // item.
        mDbHelper.historyMessageSentHelper(threadId, failed);
        mLbm.sendBroadcast(new Intent(Constants.ACTION.HISTORY_ITEM_UPDATED_ACTION)
                .putExtra(Constants.ACTION.HISTORY_UPDATED_THREAD_ID, threadId)
                .putExtra(Constants.ACTION.HISTORY_UPDATED_ERROR, failed));
    }

    private Notification buildNotification(HomeGroupData active) {
        // CLEAR_TOP brings an existing HomeActivity to the front instead of stacking a new one on
        // top.
        Intent open = new Intent(this, HomeActivity.class).setAction(Constants.ACTION.OPEN_HISTORY_ACTION)
                .putExtra(Constants.ACTION.OPEN_HISTORY_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.SERVICE.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(active == null ? getString(R.string.service_no_active_profile) : active.getProfileName());
        if (active != null) {
            builder.setContentText(getString(R.string.service_replying_to) + " " + active.getNotificationTitleString());
            // The subtext shows the contact rule only for profiles that use one.
            if (active.getContactTrigger()) {
                builder.setSubText(active.getContactString(true));
            }
        }
        return builder.build();
    }
}
