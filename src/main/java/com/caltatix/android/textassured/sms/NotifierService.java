/*
 * Filters notifications passed in by the base notification listener and re-broadcasts them
 * locally. shouldAppBeAnnounced accepts a notification only when its timestamp is within the last
 * ten seconds and its package name contains one of two fixed substrings. onNotificationPosted
 * sends the whole StatusBarNotification in a NOTIFIER_ACTION local broadcast.
 */
package com.caltatix.android.textassured.sms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.android.textassured.notificationlibrary.services.BaseNotificationListener;
import com.caltatix.android.textassured.settings.LogUtils;

@SuppressLint("NewApi")
public class NotifierService extends BaseNotificationListener {

    @Override
    public boolean shouldAppBeAnnounced(StatusBarNotification sbn) {
        // A notification stamped 12 seconds ago fails this check, while one stamped 3 seconds ago
        // goes on to the package check.
        boolean ok = sbn.getNotification().when > System.currentTimeMillis() - 10000;
        String pkg = sbn.getPackageName();
        if (ok) {
            ok = pkg.contains("com.whatsapp") || pkg.contains("com.facebook");
        }
        LogUtils.log(TAG, "onNotificationPosted " + sbn.getNotification().when + " " + sbn.getPackageName());
        return ok;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, String text) {
        LogUtils.log(TAG, "onNotificationPosted");
        // Below API 18 nothing is broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent i = new Intent("NOTIFIER_ACTION");
            i.putExtra("NOTIFIER_NOTIFICATION", sbn);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

}
