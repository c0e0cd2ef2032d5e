/*
 * Passes on only the notifications that shouldAppBeAnnounced accepts, reading their EXTRA_TEXT and
 * handing it with the notification to the two-argument onNotificationPosted that subclasses
 * implement.
 */
package com.caltatix.android.textassured.notificationlibrary.services;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

/**
 * Notification listener that hands each posted notification the subclass wants announced on to
 * the subclass, together with the notification's text.
 */
public abstract class BaseNotificationListener extends NotificationListenerService {

    protected final String TAG = getClass().getSimpleName();

    public abstract boolean shouldAppBeAnnounced(StatusBarNotification sbn);

    public abstract void onNotificationPosted(StatusBarNotification sbn, String text);

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (shouldAppBeAnnounced(sbn)) {
            // A notification with no extras, or with extras but no EXTRA_TEXT entry, still reaches
            // the subclass, with null as its text.
            Bundle extras = NotificationCompat.getExtras(sbn.getNotification());
            CharSequence text = extras == null ? null : extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            onNotificationPosted(sbn, text == null ? null : text.toString());
        }
    }
}
