/*
 * Groups the app's shared keys, action names, request codes and numeric settings into nested
 * interfaces, one per feature. Senders and receivers of intents, saved-state bundles and result
 * callbacks refer to the same field, so both sides match. Each string's exact text is what matters
 * at runtime, not the field name.
 */
package com.caltatix.android.textassured.home;

/**
 * Interface and abstract classes containing static (final) vars to be used throughout the
 * application.
 * Put variables somewhere based on the feature/ fragment the variables are used in.
 */
public class Constants {
    /**
     * Interface fields are implicitly public static final, and these are compile-time constants
     * that Java inlines into every class that reads them. After a value changes, every user must
     * be recompiled.
     */
    public interface ACTION {
        String BLUETOOTH_DEVICE_CONNECT_BOOL = "BLUETOOTH_DEVICE_CONNECT_BOOL";
        String BLUETOOTH_DEVICE_NAME_EXTRA = "BLUETOOTH_DEVICE_NAME_EXTRA";
        String BLUETOOTH_DEVICE_ADDR_EXTRA = "BLUETOOTH_DEVICE_ADDR_EXTRA";
        String BLUETOOTH_DEVICE_CONNECTED_CHANGED = "BLUETOOTH_DEVICE_CONNECTED_CHANGED";
        String BLUETOOTH_STATE_CHANGED_EXTRA = "BLUETOOTH_STATE_CHANGED_EXTRA";
        String BLUETOOTH_STATE_CHANGED = "BLUETOOTH_STATE_CHANGED";
        String IS_DRIVING_CHANGED_ACTION = "IS_DRIVING_CHANGED_ACTION";
        String ACTIVITY_TRANSITION_EXTRA = "ACTIVITY_TRANSITION_EXTRA";
        String ACTIVITY_TRANSITION_ACTION = "ACTIVITY_TRANSITION_ACTION";
        String STARTFOREGROUND_ACTION = "com.nkdroid.alertdialog.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.nkdroid.alertdialog.action.stopforeground";
        String ACTION_STOP = "textassured.notification.stop";
        String ACTION_PASSENGER = "textassured.notification.passenger";
        String ACTION_PAUSE = "textassured.notification.pause";
        /**
         * Intervals are in milliseconds: 60000 is one minute, 20000 is twenty seconds and 5000 is
         * five seconds.
         */
        int LOCATION_REQUEST_INTERVAL_MILLIS = 60000;
        int LOCATION_REQUEST_INTERVAL_MILLIS_DRIVING = 20000;
        int LOCATION_REQUEST_INTERVAL_MILLIS_MIN_DRIVING = 5000;
        /**
         * Evaluates to 5000 * 4 = 20000, the same value as the driving interval.
         */
        int LOCATION_REQUEST_INTERVAL_MILLIS_MIN = LOCATION_REQUEST_INTERVAL_MILLIS_MIN_DRIVING * 4;
        String TIME_ALARM_ACTION = "textassured.timealarmaction";
        String OPEN_HISTORY_ACTION = "textassured.openhistoryaction";
        String OPEN_HISTORY_FROM_NOTIFICATION = "OPEN_HISTORY_FROM_NOTIFICATION";
        String MSG_RECEIVED_SENDER = "MSG_RECEIVED_SENDER";
        String MSG_RECEIVED_SIM = "MSG_RECEIVED_SIM";
        String HISTORY_UPDATED_THREAD_ID = "history updated thread id";
        String HISTORY_UPDATED_ERROR = "history updated error";
        String HISTORY_ITEM_ADDED_ACTION = "history item added action";
        String HISTORY_CONTACTS_UPDATED = "history contacts updated";
        String SERVICE_ACTIVE_CHANGED_ACTION = "service active changed action";
        String HISTORY_ITEM_UPDATED_ACTION = "history item updated action";
        String HISTORY_ITEM_ADDED_ID_EXTRA = "history item added id extra";
        String HOME_GROUP_ADDED_ACTION = "home group added action";
        String HOME_GROUP_EDITED_ACTION = "home group edited action";
        String HOME_GROUP_MOVED_ACTION = "home group moved action";
        String HOME_GROUP_REMOVED_ACTION = "home group removed action";
        String HOME_GROUP_SWITCHED_ACTION = "home group switched action";
        String NOTIFIER_ACTION = "NOTIFIER_ACTION";
        String NOTIFIER_NOTIFICATION = "NOTIFIER_NOTIFICATION";
        String SERVICE_ACTIVATED_POSITION = "service activated position";
        String NOTIFY_SERVICE_GROUP = "notify service group";
        String NOTIFY_SERVICE_POSITION = "notify service position";
        String HANDLE_HISTORY_ITEM_ADDED = "handle history item added";
        String SMS_OBSERVER_ACTION = "SMS_OBSERVER_ACTION";
        String SMS_OBSERVER_SENDER = "SMS_OBSERVER_SENDER";
        String SERVICE_INITIALIZED = "service initialized";
        String SERVICE_LOCATING = "service locating";
        String SERVICE_STOPPED = "service stopped";
        String CONTACT_DB_INITIALIZED = "contact db initialized";
        String HOME_ACTIVITY_RESUMED = "home activity resumed";
        String IMAGE_CHOSEN_ACTION = "image chosen action";
        String SMS_RECEIVED_MANIFEST_ACTION = "SMS_RECEIVED_MANIFEST_ACTION";
        String MMS_RECEIVED_MANIFEST_ACTION = "MMS_RECEIVED_MANIFEST_ACTION";
        String LOCATION_BROADCAST_ACTION = "location broadcast action";
        String ALARM_BROADCAST_ACTION = "alarm broadcast action";
        String ALARM_BROADCAST_GROUP_POSITION = "alarm broadcast group position";
        String CALL_RECEIVED_STATE = "CALL_RECEIVED_STATE";
        String CALL_RECEIVED_INTENT = "CALL_RECEIVED_INTENT";
        String CALL_RECEIVED_MANIFEST_ACTION = "CALL_RECEIVED_MANIFEST_ACTION";
        String CALL_RECEIVED_SIM = "CALL_RECEIVED_SIM";
    }

    /**
     * Two different ids, so both notifications can be shown at once without one replacing the
     * other.
     */
    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
        int APP_REPLY_NOTIFICATION = 102;
    }

    public interface SERVICE {
        /**
         * Notifications posted to a channel must use this exact id.
         */
        String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_1";
    }

    /**
     * Four of these are the platform's own broadcast action strings and must match them exactly.
     * The two SENT actions and the two DATABASE_ID keys are app-defined.
     */
    public interface RECEIVER {
        String DATA_SMS_RECEIVED_PROVIDER = "android.intent.action.DATA_SMS_RECEIVED";
        String MMS_SENT_PROVIDER = "com.klinker.android.messaging.MMS_SENT";
        String SMS_SENT_PROVIDER = "com.caltatix.android.textassured.SMS_SENT";
        String MISSED_CALL_PROVIDER = "android.intent.action.PHONE_STATE";
        String SMS_RECEIVED_PROVIDER = "android.provider.Telephony.SMS_RECEIVED";
        String WAP_PUSH_RECEIVED_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
        String DATABASE_ID = "database id";
        String DATABASE_ID_INT = "DATABASE_ID_INT";
    }

    public interface CONTACT_INTERFACE {
        String GROUP_IDS = "GROUP_IDS";
        String CONTACT_IDS = "CONTACT_IDS";
        String EDIT_POSITION = "EDIT_POSITION";
        String CONTACT_INSTANCE = "instance";
    }

    //Permission Requests
    public interface PERMISSION_REQUESTS {
        int PERMISSION_START_SERVICE = 1001;
        int PERMISSION_CHOOSE_CONTACTS = 1002;
        int PERMISSION_CHOOSE_LOCATION = 1003;
        int PERMISSION_CAMERA = 1004;
        int PERMISSION_CONTACT_INFO = 1005;
        int PERMISSION_QUICK_LOCATION = 1006;
        int PERMISSION_BOOT_SETTING = 1007;
        int PERMISSION_KNOWN_CONTACTS = 1008;
        int PERMISSION_ANDROID_GALLERY = 1000;
        int PERMISSION_ACTIVATE_QUICK_PROFILE = 1011;
        int PERMISSION_REPLY_CALLS_ADD = 1012;
        int PERMISSION_REPLY_CALLS_HOME = 1013;
        int PERMISSION_READ_SMS_FREEZE = 1014;
        int PERMISSION_DRIVING_GPS = 1015;
    }

    public interface REQUESTS {
        //ActivityForResult requests
        int PLACE_PICKER_REQUEST = 0;
        int REQUEST_GALLERY_IMAGE = 17;
        int REQUEST_TAKE_IMAGE = 18;
        int REQUEST_CONTACT_PICKER = 19;
        int REQUEST_DO_NOT_DISTURB = 20;
    }

    public interface DISTANCE {
        //Places Filter METERS
        int LOCATION_DISTANCE_NEAR = 10000;
        int LOCATION_DISTANCE_FAR = 200000;
    }

    public interface FRAGMENTS {
        /**
         * Tag strings. Two fragments given the same tag could not be told apart by tag lookups.
         */
        String FRAGMENT_HOME = "home";
        String FRAGMENT_HOME_DATA_PROVIDER = "home data provider";
        String FRAGMENT_CONTACTS = "contacts";
        String FRAGMENT_CONTACTS_DATA_PROVIDER = "contacts data provider";
        String FRAGMENT_TOP_CONTACTS = "top contacts";
        String FRAGMENT_HISTORY = "history";
        String FRAGMENT_HISTORY_DATA_PROVIDER = "history data provider";
        String FRAGMENT_ADD = "add";
        String FRAGMENT_ADD_DATA_PROVIDER = "add data provider";
        String FRAGMENT_SETTINGS = "fragment settings";
        String FRAGMENT_CHANGELOG = "fragment changelog";
        String FRAGMENT_NONE = "fragment none";
        String FRAGMENT_GALLERY = "gallery";
        String FRAGMENT_GALLERY_DATA_PROVIDER = "gallery data provider";
        String FRAGMENT_TOP_GALLERY = "top gallery";
        String FRAGMENT_SLIDESHOW = "slideshow";
    }

    public interface SAVED_STATE {
        /**
         * Bundle keys. Renaming a value means state saved under the old key is no longer found.
         */
        String SAVED_IMAGE = "saved image";
        String CURRENT_FRAGMENT = "current fragment";
        String PREVIOUS_FRAGMENT = "previous fragment";
        String CONTACTS_PARENT = "contacts parent";
        String GALLERY_PARENT = "gallery parent";
        String DATA_PACKAGE_SAVED = "data package saved";
        String DATA_PACKAGE_COMMIT = "data package commit";
        String EMPTY_VISIBLE = "empty visible";
        String CONTACTS_EDIT_GROUP_INTENT = "contacts edit group id";
        String CONTACTS_EDIT_POSITION = "contacts edit position";
        String HOME_DIALOG_SAVE = "home dialog save";
        String HOME_DIALOG_GALLERY_SAVE = "home dialog gallery save";
        String SLIDESHOW_COUNT_SAVED = "slideshow count saved";
        String SLIDESHOW_POSITION_SAVED = "slideshow position saved";
    }

    public interface CHANGE_LOG {
        String CHANGELOG_VERSION = "changelog version";
    }

    public interface TRIAL_DATA {
        /**
         * Together with the trial checks, DAY_MILLIS is 24 * 60 * 60 * 1000 = 86400000
         * milliseconds.
         */
        long TIME_BOMB_MILLIS = 1540969200000L;
        long DAY_MILLIS = 86400000L;
    }

    public interface ADD_TUTORIAL_LEVELS {
        /**
         * The levels rise in step order from 0 to 4, with ADD_TUT_COMPLETE highest. Keep new
         * levels in sequence if code compares them numerically.
         */
        int ADD_NEEDS_WHAT_TUT = 0;
        int ADD_NEEDS_WHO_TUT = 1;
        int ADD_NEEDS_WHEN_TUT = 2;
        int ADD_NEEDS_CREATE_TUT = 3;
        int ADD_TUT_COMPLETE = 4;
    }

    public interface ADD_GROUP_VIEWTYPES {
        int TYPE_TUTORIAL = 0;
        int TYPE_MESSAGE = 1;
        int TYPE_TRIGGER = 2;
    }

    public interface HOME_GROUPS {
        /**
         * Five values from 0 to 4. HEADER_GROUP_NUM reuses 3, the same number as HOME_ITEMS, and
         * because both are plain ints a mix-up between them compiles silently.
         */
        int QUICK_SECTION = 0;
        int QUICK_ITEM = 1;
        int HOME_SECTION = 2;
        int HOME_ITEMS = 3;
        int HOME_EMPTY = 4;
        int HEADER_GROUP_NUM = 3;
    }

    public interface ADD_GROUPS {
        int MESSAGE_GROUP = 0;
        int CONTACT_GROUP = 1;
        int TIME_GROUP = 2;
        int PLACE_GROUP = 3;
        int DRIVE_GROUP = 4;
    }

    public interface HOME_DIALOG_TYPES {
        int DIALOG_TYPE_TIME = 0;
        int DIALOG_TYPE_PLACE = 1;
        int DIALOG_TYPE_DRIVING = 2;
    }

    public interface SPEED_STUFF {
        /**
         * Two speed readings are counted before the condition is met.
         */
        int SPEED_COUNT_NEEDED = 2;
    }

    public interface REPLY_APP_PACKAGES {
        /**
         * Package-name values paired with the display name shown for each.
         */
        String WHATSAPP = "com.whatsapp";
        String WHATSAPP_NAME = "WhatsApp";
        String FACEBOOK = "com.facebook";
        String FACEBOOK_NAME = "Facebook Messenger";
    }

    public interface MESSAGE_RESULT_CODES {
        /**
         * All three are negative and distinct.
         */
        long SENDING = -1;
        long CONNECTION_ERROR = -2;
        long IMAGE_ERROR = -3;
    }

    public interface SHOWCASE_IDS {
        /**
         * Each showcase has its own id string, so none repeats.
         */
        String ADD_WHEN_SHOWCASE = "ADD_WHEN_SHOWCASE";
        String ADD_CREATE_SHOWCASE = "ADD_CREATE_SHOWCASE";
        String ADD_WHAT_SHOWCASE = "ADD_WHAT_SHOWCASE";
        String ADD_WHO_SHOWCASE = "ADD_WHO_SHOWCASE";
        String HOME_SHOWCASE_ONE = "HOME_SHOWCASE_ONE";
        String HOME_SHOWCASE_TWO = "HOME_SHOWCASE_TWO";
        String HOME_SHOWCASE_THREE = "HOME_SHOWCASE_THREE";
        String PRIORITIZE_SHOWCASE = "PRIORITIZE_SHOWCASE";
        String SERVICE_SHOWCASE = "SERVICE_SHOWCASE";
        String NAV_SETTINGS_SHOWCASE = "NAV_SETTINGS_SHOWCASE";
        String NAV_SUPPORT_SHOWCASE = "NAV_SUPPORT_SHOWCASE";
        String CREATE_PROFILE_SHOWCASE = "CREATE_PROFILE_SHOWCASE";
    }

    public interface BILLING {
        /**
         * Identifier of the premium product. Its exact text must stay the same for the app to keep
         * referring to the same product.
         */
        String PREMIUM_SKU_ID = "com.caltatix.android.textassured.premium1";
    }
}
