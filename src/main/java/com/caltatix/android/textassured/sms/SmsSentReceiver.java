/*
 * Passes the result of an SMS send, from the messaging library's sent callback, to one optional
 * listener as the thread id and whether resultCode was RESULT_OK. Without a listener the status is
 * only logged.
 */
package com.caltatix.android.textassured.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caltatix.android.textassured.settings.LogUtils;
import com.klinker.android.send_message.SentReceiver;

public class SmsSentReceiver extends SentReceiver {

    private static String TAG = "SmsSentReceiver";

    private OnSmsSentListener mListener;

    public interface OnSmsSentListener {
        void onSmsSent(long threadId, boolean sent);
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // -1 marks an intent that carried no thread_id extra.
        long threadId = intent.getLongExtra("thread_id", -1);
        LogUtils.log(TAG, "onMessageStatusUpdated thread: " + threadId + " code: " + resultCode + " listener " + mListener);
        if (mListener != null) {
            // Any code other than RESULT_OK is reported as not sent.
            mListener.onSmsSent(threadId, resultCode == Activity.RESULT_OK);
        }
    }

    public void setSmsSentListener(OnSmsSentListener listener) {
        mListener = listener;
    }

}
