/*
 * Reacts only to the boot-completed broadcast. It reads the last-active flag that SmsService.start
 * sets to true, and when that flag is true it starts SmsService in the foreground with an explicit
 * action.
 */
package com.caltatix.android.textassured.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.settings.LogUtils;

/**
 * After a reboot, restarts the foreground service if it was last active. Enabled only while the
 * start-on-boot setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(TAG, "BootReceiver onReceive: ");
        // Any other action that reaches this receiver is logged and then ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref.getBoolean(context.getString(R.string.preference_service_last_active), false)) {
                Intent serviceIntent = new Intent(context, SmsService.class);
                // The intent is not null and its action is not STOPFOREGROUND_ACTION, so
                // SmsService.onStartCommand takes its start path. That path calls startForeground
                // first, as a service started this way must do.
                serviceIntent.setAction("com.nkdroid.alertdialog.action.startforeground");
                ContextCompat.startForegroundService(context, serviceIntent);
            }
        }
    }

}
