/*
 * Restarts the app's SmsService in the foreground after the app itself is updated, but only when
 * the stored last-active flag is true. ContextCompat.startForegroundService calls
 * startForegroundService from API 26 and startService below it.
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

public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "UpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(TAG, "UpdateReceiver onReceive: ");
        // MY_PACKAGE_REPLACED is delivered only to the app that was replaced, so no package check
        // is needed.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref.getBoolean(context.getString(R.string.preference_service_last_active), false)) {
                Intent serviceIntent = new Intent(context, SmsService.class);
                serviceIntent.setAction("com.nkdroid.alertdialog.action.startforeground");
                ContextCompat.startForegroundService(context, serviceIntent);
            }
        }
    }

}
