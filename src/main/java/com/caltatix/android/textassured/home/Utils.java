/*
 * Static helpers shared by the app's screens, covering Android permission prompts, premium and
 * trial checks, preference-backed time and distance labels, contact lookup, SIM-slot detection,
 * notification-listener checks, Bluetooth device matching and a background test SMS send. Most
 * methods read SharedPreferences through keys taken from string resources, so a key's name lives
 * in resources rather than in this class. Permission requests flow from checkRequestPerms or
 * checkDoNotDisturbPermissions, optionally through permissionDialog, into system requests whose
 * outcome returns later to the caller's result callbacks, where handlePermResult can interpret it.
 * Premium-gated values such as the freeze delay depend on isPremiumActive, which combines a
 * purchase flag with the two trial checks.
 */
package com.caltatix.android.textassured.home;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HistoryGroupData;
import com.caltatix.android.textassured.settings.LogUtils;
import com.caltatix.android.textassured.sms.MmsSettings;
import com.caltatix.android.textassured.sms.NotifierService;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import java.util.Locale;
import java.util.Set;

public class Utils {
    private static final String TAG = "Utils";

    private boolean checkPermissions(Context context, String perm) {
        int permissionCheck = ActivityCompat.checkSelfPermission(context, perm);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Looks up the sender's number in the contacts PhoneLookup table on the calling thread and
     * writes the display name, thumbnail URI and lookup key into data. Only the first matching row
     * is used. With no match, the photo URI and lookup key are set to null and the name falls back
     * to the raw number. A null cursor returns early and leaves data untouched.
     */
    public static void getContactInfoAsync(ContentResolver contentResolver, HistoryGroupData data) {
        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(data.getSenderNumber())),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.LOOKUP_KEY},
                null, null, null);

        if (cursor == null){
            return;
        }
        String name = null;
        String lookup = null;
        String photoUri = null;
        if (cursor.moveToFirst()) {
            lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
        }
        cursor.close();

        // An empty or missing contact name is replaced by the number, so callers always have
        // something to show as the sender name.
        if (name == null || name.length() == 0) {
            name = data.getSenderNumber();
        }

        data.setSenderName(name);
        data.setContactImageUri(photoUri);
        data.setLookupKey(lookup);
    }

    /**
     * The cooldown is stored as a string preference and parsed here. The fallback comes from a
     * string resource, so Integer.parseInt throws NumberFormatException if either the stored value
     * or that resource is not an integer.
     */
    public static int getCooldownPreferenceMillis(Context context, SharedPreferences sharedPreferences) {
        String cooldownFallback = context.getString(R.string.settings_default_cooldown_millis);
        return Integer.parseInt(
                sharedPreferences.getString(context.getString(R.string.preference_reply_cooldown), cooldownFallback));
    }

    /**
     * Returns the freeze delay in milliseconds, or -1 meaning off. -1 is also returned whenever
     * premium is inactive, whatever the stored setting says, and when nothing is stored.
     */
    public static int getFreezePreferenceMillis(Context context, SharedPreferences sharedPreferences) {
        if (!Utils.isPremiumActive(context, sharedPreferences)) {
            return -1;
        }
        String key = context.getString(R.string.preference_freeze_rule);
        String fallback = "-1";
        int result = Integer.parseInt(sharedPreferences.getString(key, fallback));
        return result;
    }

    /**
     * Builds the freeze label from getFreezePreferenceMillis. The -1 sentinel selects the "off"
     * wording, and any other value is formatted by beautifyTime. The short version is just the
     * time or "off", while the long version wraps it in the wait and on-send phrases.
     */
    public static String getFreezeString(Context context, SharedPreferences sharedPreferences, boolean short_version) {
        String on_send = context.getString(R.string.settings_freeze_on_send_summary_short);
        int millis = getFreezePreferenceMillis(context, sharedPreferences);
        String result;
        if (millis == -1) {
            String off = context.getString(R.string.simple_OFF_string);
            String wait = context.getString(R.string.simple_Do_not_wait_string);
            if (short_version) {
                result = off;
            } else {
                result = wait + " " + on_send;
            }
        } else {
            String wait = context.getString(R.string.simple_Wait_string);
            String time = beautifyTime(millis);
            if (short_version) {
                result = time;
            } else {
                result = wait + " " + time + " " + on_send;
            }
        }
        return result;
    }


    /**
     * Unlike the freeze label, the cooldown label has no off state and is not premium-gated, so it
     * always formats a time.
     */
    public static String getCooldownString(Context context, SharedPreferences sharedPreferences, boolean short_version) {
        String time = beautifyTime(getCooldownPreferenceMillis(context, sharedPreferences));
        String wait = context.getString(R.string.simple_Wait_string);
        String on_send = context.getString(R.string.settings_cooldown_summary_short);
        String result;
        if (short_version) {
            result = time;
        } else {
            result = wait + " " + time + " " + on_send;
        }
        return result;
    }

    /**
     * Converts milliseconds to a coarse label using integer division, so remainders are dropped.
     * For example, 3600000 gives "1 hour", 7200000 gives "2 hours", 60000 gives "min", 300000
     * gives 300 seconds and so "5 mins", and 30000 gives "30 secs". Exactly one hour and exactly
     * one minute have their own singular wording.
     */
    private static String beautifyTime(int millis) {
        int seconds = millis / 1000;
        String result;
        if (seconds == 60*60) {
            result = "1 hour";
        } else if (seconds > 60*60) {
            result = seconds / 60 / 60 + " hours";
        } else if (seconds == 60) {
            result = "min";
        } else if (seconds > 60) {
            result = seconds / 60 + " mins";
        } else {
            result = seconds + " secs";
        }
        return result;
    }

    /**
     * Shows a two-button explanation dialog. OK dismisses it and then runs listener.onRequest(),
     * which is where callers launch the real request. Cancel only dismisses and shows a toast, so
     * the listener is never called on that path.
     */
    public static void permissionDialog(Context context, String string, Utils.PermissionDialogListener listener) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_permission, false)
                .build();
        View dialogView = dialog.getCustomView();

        com.rey.material.widget.Button okButton = (com.rey.material.widget.Button) dialogView.findViewById(R.id.permission_ok_button);
        com.rey.material.widget.Button cancelButton = (com.rey.material.widget.Button) dialogView.findViewById(R.id.permission_cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onRequest();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        });

        TextView text = (TextView) dialogView.findViewById(R.id.permission_text);
        text.setText(string);

        dialog.show();

    }

    /**
     * Returns true before API 23, which has no separate Do Not Disturb grant, or when policy
     * access is already granted. Otherwise it returns false. If request_permissions is set, it
     * also shows the explanation dialog, whose OK opens the system settings screen. The outcome
     * then arrives in the activity's onActivityResult under REQUEST_DO_NOT_DISTURB, not through
     * this return value.
     */
    public static boolean checkDoNotDisturbPermissions(Context context, Activity activity, boolean request_permissions) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean result = false;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else if (notificationManager.isNotificationPolicyAccessGranted()) {
            result = true;
        } else if (request_permissions) {
            permissionDialog(context, "In order to use Silent Mode, you will need to grant Do Not Disturb access",
                    () ->
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        activity.startActivityForResult(intent, Constants.REQUESTS.REQUEST_DO_NOT_DISTURB);
                    });
        }

        return result;

    }

    /**
     * Scales by densityDpi relative to the 160-dpi baseline. For example, on a 320-dpi screen the
     * factor is 2, so 200dp becomes 400px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Bases the choice only on the default locale's country code. Any country other than the three
     * imperial ones counts as metric here, including a locale with no country set.
     */
    public static boolean isLocaleEU() {
        return usesMetric(Locale.getDefault());
    }

    private static boolean usesMetric(Locale loc) {
        final String country = loc.getCountry();
        if ("US".equals(country)) {
            return false;
        }
        if ("LR".equals(country)) {
            return false;
        }
        if ("MM".equals(country)) {
            return false;
        }
        return true;
    }

    /**
     * The metric preference defaults to the locale guess when the user never set it.
     * getDistanceValueArray applies the same test, so the displayed entries and their values come
     * from matching eu or us arrays and stay index-aligned.
     */
    public static String[] getDistanceStringArray(Context context, SharedPreferences preferences) {
        int stringArrayResourceId;
        String key = context.getString(R.string.preference_metric);
        if (preferences.getBoolean(key, isLocaleEU())) {
            stringArrayResourceId = R.array.location_radius_entries_eu;
        } else {
            stringArrayResourceId = R.array.location_radius_entries_us;
        }
        return context.getResources().getStringArray(stringArrayResourceId);
    }

    /**
     * Must select its array with the same condition as getDistanceStringArray, or the radius
     * labels and values would pair up wrongly.
     */
    public static int[] getDistanceValueArray(Context context, SharedPreferences preferences) {
        int stringArrayResourceId;
        String key = context.getString(R.string.preference_metric);
        if (preferences.getBoolean(key, isLocaleEU())) {
            stringArrayResourceId = R.array.location_radius_values_eu;
        } else {
            stringArrayResourceId = R.array.location_radius_values_us;
        }
        return context.getResources().getIntArray(stringArrayResourceId);
    }

    /**
     * Milliseconds until a fixed epoch-millisecond deadline. The result turns negative once that
     * moment has passed.
     */
    public static long getTimeBombRemainingMillis() {
        long endMillis = 1540969200000L;
        long currentMillis = System.currentTimeMillis();
        return (endMillis - currentMillis);
    }

    public static String getTimeBombRemainingString() {
        // Whole days by truncating division. For example, 2.9 days left shows 2, and after the
        // deadline the count is zero or negative.
        int days = (int) (getTimeBombRemainingMillis() / 1000 / 60 / 60 / 24);
        return "Trial Ends In " + days + " Days";
    }

    /**
     * Premium counts as active during either kind of trial or once the purchase flag is stored.
     */
    public static boolean isPremiumActive(Context context, SharedPreferences preferences) {
        boolean result = false;
        boolean trial = isTrialOngoing(context, preferences);
        boolean purchased_premium = preferences.getBoolean(context.getString(R.string.preference_premium_purchased), false);
        result = trial || purchased_premium;
        return result;
    }

    /**
     * Two independent trials exist. One is flag-based and ends at the fixed deadline. The other
     * stores its own end time in epoch milliseconds, and its -1 default can never exceed the
     * current time, so it stays false until that end time is written.
     */
    public static boolean isTrialOngoing(Context context, SharedPreferences preferences) {
        boolean timebomb = preferences.getBoolean(context.getString(R.string.preference_trial_started), false) &&
                1540969200000L > System.currentTimeMillis();
        boolean one_day = preferences.getLong(context.getString(R.string.preference_day_trial), -1L) >
                System.currentTimeMillis();

        return timebomb || one_day;
    }

    /**
     * Picks the flag-based trial first and the stored end time second, then formats what remains.
     * For example, 7200000 ms left gives "2 hours of trial remain", and 172800000 ms left gives "2
     * days of trial remain". Zero or negative, including when neither trial applies, gives the
     * ended message.
     */
    public static String getTrialLeftTime(Context context, SharedPreferences preferences) {

        boolean timebomb = preferences.getBoolean(context.getString(R.string.preference_trial_started), false) &&
                1540969200000L > System.currentTimeMillis();
        long one_day = preferences.getLong(context.getString(R.string.preference_day_trial), -1L);
        long time_left = 0L;
        if (timebomb) {
            time_left = 1540969200000L - System.currentTimeMillis();
        } else if (one_day > -1) {
            time_left = one_day - System.currentTimeMillis();
        }

        if (time_left <= 0) {
            return "Your trial has ended";
        } else if (time_left < 86400000L) {
            return time_left/1000/60/60 + " hours of trial remain";
        } else {
            return time_left/1000/60/60/24 + " days of trial remain";
        }
    }

    /**
     * SharedPreferences has no double type, so the value's raw bit pattern is stored as a long.
     * commit() writes synchronously on the calling thread.
     */
    public static void putDouble(SharedPreferences sharedPreferences, String key, double value) {
        sharedPreferences.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
    }

    public static double getDouble(SharedPreferences sharedPreferences, String key, double defaultValue) {
        // Reverses putDouble. The default is encoded the same way so a missing key decodes back to
        // defaultValue exactly.
        return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    //utility to get a simple popup with an edit text view that is easier to understand.
    public static EditTextDialogViewHolder buildEditTextDialog(Context context, int cannedResID) {
        // The caller configures the returned holder, by title, hint and confirm listener, and
        // shows holder.dialog itself. The holder is built before the dialog is shown.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_edit_text, false)
                .build();
        return new EditTextDialogViewHolder( dialog, context, cannedResID);
    }

    /**
     * Returns the last four characters. Strings of four characters or fewer come back whole, and
     * null becomes the literal "NULL" so callers can log or display it safely without a null
     * check.
     */
    public static String getLastFourSender(String sender) {
        String result;
        if (sender == null) {
            result = "NULL";
        } else if (sender.length() > 4) {
            result = sender.substring(sender.length() - 4);
        } else {
            result = sender;
        }
        return result;
    }

    public static String[] getServicePerms() {
        return
                new String[] {
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.RECEIVE_MMS,
                        Manifest.permission.READ_PHONE_STATE
                };
    }

    /**
     * READ_CALL_LOG is added only on API 28 and later. Older versions get by with READ_PHONE_STATE
     * alone.
     */
    public static String[] getCallPerms() {
        return
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        new String[] {
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CALL_LOG }
                        :
                        new String[] {
                                Manifest.permission.READ_PHONE_STATE };
    }


    /**
     * Finds which SIM slot a broadcast came from. It returns -1 when the dual-SIM preference is
     * still at its "-2" default, when the bundle is null, or when no slot is found. It first
     * checks each known extra name from resources for an int from 0 to 2. If none matches, it
     * scans every key containing "slot" or "sim" and accepts the first value whose text is "0",
     * "1" or "2".
     */
    public static int captureSimSlot(Bundle bundle, Context context) {
        String sim_slots_pref = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.preference_dual_sim_selection), "-2");
        int result = -1;

        if (bundle != null && !sim_slots_pref.equals("-2")) {
            String[] possibility_array = context.getResources().getStringArray(R.array.bundle_slot_extras);
            boolean found = false;
            for (String possible_extra : possibility_array) {
                int slot = bundle.getInt(possible_extra, -1);
                // getInt returns the -1 default for a missing key or a non-int value, so only real
                // 0, 1 or 2 values are accepted here.
                if (slot > -1 && slot < 3) {
                    result = slot;
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (String key : bundle.keySet()) {
                    if (key.toLowerCase().contains("slot") | key.toLowerCase().contains("sim")) {
                        // String.valueOf handles values of any type, such as Integer, Long or
                        // String, so the check compares their text.
                        String string = String.valueOf(bundle.get(key));
                        if (string.equals("0") | string.equals("1") | string.equals("2")) {
                            result = Integer.parseInt(string);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns true only if every permission is granted. A null context or null array also yields
     * true, because the loop is skipped.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean result = true;
        if (context != null && permissions != null) {
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * True if the system wants an explanation for at least one of the permissions. This means the
     * user has denied one before without choosing not to be asked again.
     */
    private static boolean shouldShowRationale(Activity activity, String[] permissions) {
        boolean result = false;
        if (activity != null && permissions != null) {
            for (String perm : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when everything is already granted. Otherwise it starts a request, either
     * directly or after the rationale dialog, and returns false. The grant arrives later in
     * onRequestPermissionsResult under reqCode, on the fragment if one was passed, and is usually
     * passed to handlePermResult.
     */
    public static boolean checkRequestPerms(Activity activity, String[] permissions, int rationaleId, int reqCode, Fragment fragment) {
        boolean result = false;
        if (! hasPermissions(activity, permissions)) {
            if (shouldShowRationale(activity, permissions)) {
                permissionDialog(activity, activity.getString(rationaleId),
                        () -> {
                            requestPermissions(activity, fragment, permissions, reqCode);
                        });
            } else {
                requestPermissions(activity, fragment, permissions, reqCode);
            }
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Routing through the fragment makes the result callback land on that fragment instead of the
     * host activity.
     */
    public static void requestPermissions(Activity activity, Fragment fragment, String[] permissions, int reqCode) {
        if (fragment != null) {
            fragment.requestPermissions(permissions, reqCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    /**
     * Treats the request as granted only if the array is non-empty and every entry is granted. An
     * empty array, which the system delivers when the request is interrupted, counts as denied.
     * Each denial shows a single toast.
     */
    public static boolean handlePermResult(Context context, int[] grantResults) {
        boolean result = true;
        if (grantResults.length > 0) {
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    Toast.makeText(context, "Permission Denied.", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        } else {
            result = false;
            Toast.makeText(context, "Permission Denied.", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * A one-button information dialog whose OK only dismisses it.
     */
    public static void showSimpleTextDialog(Context context, String title, String message) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_simple_text, false)
                .build();
        View customView = dialog.getCustomView();
        TextView messageTextView = (TextView) customView.findViewById(R.id.simple_text);
        TextView titleTextView = (TextView) customView.findViewById(R.id.simple_title);
        titleTextView.setText(title);
        messageTextView.setText(message);
        com.rey.material.widget.Button ok_button = (com.rey.material.widget.Button) customView.findViewById(R.id.simple_ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Requires API 18 or later, NotifierService currently running, and this package listed among
     * the enabled notification listeners. Missing either of the last two counts as lacking access.
     */
    public static boolean hasNotificationPerms(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = false;
        } else {
            boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            boolean serviceRunning = service_runn_test(context);
            boolean listenerEnabled = listener_enab_test(context);

            // The sdkSupported check is always true in this branch. The result therefore depends
            // on the running service and the enabled listener.
            result = sdkSupported & serviceRunning & listenerEnabled;
        }
        return result;
    }

    /**
     * Scans running services for NotifierService by class name.
     */
    private static boolean service_runn_test(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotifierService.class.getName().equals(service.service.getClassName())) {
                result = true;
            }
        }
        return result;
    }
    private static boolean listener_enab_test(Context context) {
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        return packageNames.contains(context.getPackageName());
    }

    /**
     * Returns true when notification access is complete. Otherwise it returns false and offers a
     * dialog whose OK opens the listener settings, and no result callback follows that screen.
     */
    public static boolean checkNotificationPerms(HomeActivity activity) {
        boolean result = false;
        if (!hasNotificationPerms(activity)) {
            permissionDialog(activity, "In order to reply to apps, you will need to grant notification access",
                    () -> {
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    });
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Increments a counter preference only while the new value stays below target_num, so the
     * stored count stops at target_num - 1. For example, with a target of 3 the stored value goes
     * 0 to 1 to 2 and then stays at 2.
     */
    public static void trackCountPref(Context context, SharedPreferences sharedPreferences,
                                      int perm_res, int target_num) {
        String key = context.getString(perm_res);
        int count = sharedPreferences.getInt(key, 0) + 1;
        if (count < target_num) {
            sharedPreferences.edit().putInt(key, count).apply();
        }
    }

//////////////////////////////////
//////////////////////////////////
////// Bluetooth utilities ///////
//////////////////////////////////
//////////////////////////////////

    public static Set<BluetoothDevice> getBluetoothDevices() {
        // Returns null when the device has no Bluetooth adapter, so callers must check before
        // iterating the bonded set.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // This device does not support bluetooth.
            return null;
        }

        return mBluetoothAdapter.getBondedDevices();
    }

    /**
     * Shows the tip while its flag is true, which is the default. Only tapping the action clears
     * the flag, so a snackbar that times out shows again on the next call.
     */
    public static void checkTutorialSnackbar(SharedPreferences prefs, Context context, int dialogue_key,
                                             int string_res, View view){
        String key = context.getString(dialogue_key);
        boolean pref = prefs.getBoolean(key, true);
        if (pref) {
            Snackbar snackbar = Snackbar.make(view, string_res, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.snack_bar_got_it, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.edit().putBoolean(key, false).apply();
                }
            });
            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.md_orange_200));
            snackbar.show();
        }
    }

    public static void sendTestMessage(String phone_number, Context context, String message_text) {
        // Sending runs on a new background thread, so this method returns before the message is
        // sent and the sent status arrives only through the broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message test_message = new Message(message_text, phone_number);
                MmsSettings mms_settings = MmsSettings.get(context, true);
                Settings settings = new Settings();
                settings.setMmsc(mms_settings.getMmsc());
                settings.setProxy(mms_settings.getMmsProxy());
                settings.setPort(mms_settings.getMmsPort());
                // System sending is enabled while the MMSC, proxy and port are still copied from
                // the carrier settings.
                settings.setUseSystemSending(true);
                LogUtils.log(TAG, "settings: " + mms_settings.getMmsc() + " : "
                        + mms_settings.getMmsProxy() + " : " + mms_settings.getMmsPort());
                // The sent-status broadcast goes to the SMS_SENT_PROVIDER action and is limited to
                // this app's own package.
                Intent persistent_intent = new Intent(Constants.RECEIVER.SMS_SENT_PROVIDER).setPackage(context.getPackageName());
                Transaction transaction = new Transaction(context, settings).setExplicitBroadcastForSentSms(persistent_intent);
                transaction.sendNewMessage(test_message, Transaction.NO_THREAD_ID);
            }
        }).start();
    }

    /**
     * Matches a device against the saved selection, by name or by address depending on the user's
     * option. The receiver is the stored string, so a null name or address simply never matches.
     */
    public static boolean checkBluetoothDevice(Context context, SharedPreferences sharedPreferences, String name, String address) {
        String bt_name_key = context.getString(R.string.preference_bluetooth_name_option);
        String device_name_key = context.getString(R.string.preference_selected_bluetooth_name);
        String device_addr_key = context.getString(R.string.preference_selected_bluetooth_addr);
        boolean use_name = sharedPreferences.getBoolean(bt_name_key, false);
        boolean result = false;
        if (use_name) {
            String selected_name = sharedPreferences.getString(device_name_key, "");
            result = selected_name.equals(name);
        } else {
            String selected_addr = sharedPreferences.getString(device_addr_key, "");
            result = selected_addr.equals(address);
        }
        return result;
    }


    /**
     * Run by permissionDialog only when the user presses OK.
     */
    public interface PermissionDialogListener {
        void onRequest();
    }



    /**
     * Holds the views of the edit-text dialog layout and wires its internal behavior. The canned
     * button expands a spinner of preset texts. The cancel button dismisses the dialog, and
     * confirm handling is left to the caller through setConfirmButtonListener.
     */
    public static class EditTextDialogViewHolder {
        private com.rey.material.widget.TextView titleText;
        private com.rey.material.widget.EditText dialogEditText;
        private com.rey.material.widget.Button dialogSubmitButton;
        private com.rey.material.widget.Button dialogCancelButton;
        private com.rey.material.widget.Button cannedButton;
        private MaterialSpinner cannedSpinner;
        private LinearLayout buttonContainer;
        public MaterialDialog dialog;

        /**
         * cannedResID must name a string array. Its first entry serves as the spinner's resting
         * selection, and choosing the second entry clears the text field.
         */
        public EditTextDialogViewHolder(MaterialDialog dialog, Context context, int cannedResID) {
            View dialogView = dialog.getCustomView();

            this.titleText = (com.rey.material.widget.TextView) dialogView.findViewById(R.id.dialog_title);
            this.dialogEditText = (EditText) dialogView.findViewById(R.id.dialog_edit_text);
            this.dialogSubmitButton = (com.rey.material.widget.Button) dialogView.findViewById(R.id.dialog_ok_button);
            this.dialogCancelButton = (com.rey.material.widget.Button) dialogView.findViewById(R.id.dialog_cancel_button);
            this.cannedButton = (Button) dialogView.findViewById(R.id.dialog_canned_button);
            this.cannedSpinner = (MaterialSpinner) dialogView.findViewById(R.id.dialog_canned_spinner);
            this.buttonContainer = (LinearLayout) dialogView.findViewById(R.id.dialog_button_container);

            this.dialog = dialog;

            cannedButton.setOnClickListener(v -> {
                // The 200dp top padding pushes the buttons down while the spinner list is open. It
                // is removed again on selection or when nothing is selected.
                int padding = (int) Utils.convertDpToPixel(200f, context);
                buttonContainer.setPadding(0, padding, 0, 0);
                cannedSpinner.expand();
            });

            dialogCancelButton.setOnClickListener(v -> {
                this.dialog.dismiss();
            });

            cannedSpinner.setItems(context.getResources().getStringArray(cannedResID));
            cannedSpinner.setSelectedIndex(0);
            cannedSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                    // The spinner is reset to index 0 on every pick, so it always rests on the
                    // first entry while the chosen text goes into the edit field.
                    cannedSpinner.setSelectedIndex(0);
                    // Position 1 clears the field. Every other position copies that entry's text.
                    if (position == 1) {
                        dialogEditText.setText("");
                    } else {
                        dialogEditText.setText(item);
                    }
                    buttonContainer.setPadding(0,0,0,0);
                }
            });

            // Dismissing the spinner without a choice still has to undo the expansion padding.
            cannedSpinner.setOnNothingSelectedListener(spinner -> {
                buttonContainer.setPadding(0,0,0,0);
            });
        }

        public void setConfirmButtonListener(View.OnClickListener listener) {
            dialogSubmitButton.setOnClickListener(listener);
        }

        public void setDefaultText(String text) {
            dialogEditText.setText(text);
        }

        public void setEditTextHint(String hint) {
            dialogEditText.setHint(hint);
        }

        /**
         * Returns the field's current text, which is empty rather than null when nothing was
         * typed.
         */
        public String getEditTextString() {
            return dialogEditText.getText().toString();
        }

        public void setTitleText(String title) {
            titleText.setText(title);
        }

        public MaterialDialog getDialog() {
            return this.dialog;
        }
    }
}
