/*
 * Watches the SMS content provider and, on each change, inspects the first row of a query to spot
 * a newly sent message. A type 2 (sent) row whose id differs from the last sent id seen and whose
 * date is within fifteen seconds is reported to the listener or, without one, in a local
 * SMS_OBSERVER_ACTION broadcast. Type 1 (inbox) rows are only logged. onChange fires only after
 * registerObserver, and the last-seen ids live in this instance, so duplicate filtering lasts only
 * as long as the instance.
 */
package com.caltatix.android.textassured.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;

class SmsObserver extends ContentObserver {

    private final String TAG = "SmsObserver";

    private ContentResolver mContentResolver;
    /**
     * This is the window for isDateValid, compared against the date column in milliseconds since
     * the epoch.
     */
    private static long FIFTEEN_SECONDS = 15000;

    private OnSmsSentObserverListener mListener;

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_DATE = "date";

    /**
     * Sent and received ids are tracked separately, so a received row never resets the duplicate
     * tracking for sent rows.
     */
    private String mLastSentSmsId = "";
    private String mLastIncomingSmsId = "";

    private Context mContext;

    public interface OnSmsSentObserverListener {
        void onSmsSentObserved(String sender);
    }

    SmsObserver(ContentResolver contentResolver, Handler handler, OnSmsSentObserverListener listener, Context context) {
        super(handler);
        mContentResolver = contentResolver;
        mListener = listener;
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            String[] cols = new String[]{COLUMN_ID, COLUMN_ADDRESS, COLUMN_TYPE, COLUMN_DATE};

            // No sort order is given, so which row comes first depends on the provider's default
            // ordering, and only that row is checked.
            cursor = mContentResolver.query(SMS_URI, cols, null, null, null);

            if (cursor != null) {
                // An empty table ends the method here, and the finally block still closes the
                // cursor.
                if (cursor.getCount() < 1) {
                    return;
                }
                if (cursor.moveToNext()) {
                    int idIndex = cursor.getColumnIndex(COLUMN_ID);
                    int addressIndex = cursor.getColumnIndex(COLUMN_ADDRESS);
                    int typeIndex = cursor.getColumnIndex(COLUMN_TYPE);

                    // All three columns must be present, while the date column is optional and is
                    // handled in isDateValid.
                    if (idIndex != -1 && addressIndex != -1 && typeIndex != -1) {
                        String sender = cursor.getString(addressIndex);
                        String smsId = cursor.getString(idIndex);
                        String type = cursor.getString(typeIndex);

                        // isDuplicate runs before isDateValid and stores the id even when the date
                        // check then fails, so a stale row is not reconsidered on the next change.
                        if (type.equals("1") && !isDuplicate(smsId, true) && isDateValid(cursor)) {
                            handleSmsReceived(sender);
                        } else if (type.equals("2") && !isDuplicate(smsId, false) && isDateValid(cursor)) {
                            handleSmsSent(sender);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isDateValid(Cursor cursor) {
        int dateIndex = cursor.getColumnIndex(COLUMN_DATE);
        if (dateIndex != -1) {
            // With now at 100000 ms, a date of 84000 is older than 85000 and is rejected, while
            // 90000 passes. A missing date column counts as valid.
            long timestamp = Long.parseLong(cursor.getString(dateIndex));
            if (timestamp < System.currentTimeMillis() - FIFTEEN_SECONDS) {
                return false;
            }
        }
        return true;
    }

    private void handleSmsSent(String sender) {
        LogUtils.log(TAG, "querySMS: " + Utils.getLastFourSender(sender));

        if (mListener != null) {
            mListener.onSmsSentObserved(sender);
        } else {
            Intent i = new Intent("SMS_OBSERVER_ACTION");
            i.putExtra("SMS_OBSERVER_SENDER", sender);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
    }

    public void handleSmsReceived(String sender) {
        LogUtils.log(TAG, "SMS observer RECEIVED: " + Utils.getLastFourSender(sender));
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    public void registerObserver() {
        mContentResolver.registerContentObserver(SMS_URI, true, this);
    }

    public void unregisterObserver() {
        mContentResolver.unregisterContentObserver(this);
    }

    /**
     * Returns true only when the id equals the last one stored for the same direction, and
     * otherwise stores it as the new last id. A null id is never a duplicate and is not stored.
     * For example, sent ids 10, 10, 11 give false, true, false.
     */
    public boolean isDuplicate(String id, boolean received) {
        boolean duplicate = false;
        if (id != null) {
            if ((received && id.equals(mLastIncomingSmsId)) || !received && id.equals(mLastSentSmsId)) {
                duplicate = true;
            } else if (received) {
                mLastIncomingSmsId = id;
            } else {
                mLastSentSmsId = id;
            }
        }
        return duplicate;
    }

}
