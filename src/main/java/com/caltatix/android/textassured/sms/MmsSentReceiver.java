/*
 * Reports the outcome of an MMS send, from the messaging library's sent-status callback, to one
 * optional listener as a thread id and a success flag. Without a listener the status is only
 * logged.
 */
package com.caltatix.android.textassured.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caltatix.android.textassured.settings.LogUtils;

public class MmsSentReceiver extends com.klinker.android.send_message.MmsSentReceiver {

    private static final String TAG = "MmsSentReceiver";

    private OnMmsSentListener mListener;

    public interface OnMmsSentListener {
        void onMmsSent(Long threadId, boolean success);
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        // This is -1 when the intent has no thread_id extra, and it is boxed to Long for the
        // listener.
        long threadId = intent.getLongExtra("thread_id", -1);
        LogUtils.log(TAG, "onMessageStatusUpdated " + threadId);
        if (mListener != null) {
            // Only RESULT_OK counts as success, and every other code is reported as a failure.
            mListener.onMmsSent(threadId, resultCode == Activity.RESULT_OK);
        }
    }

    public void setMmsSentListener(OnMmsSentListener listener) {
        mListener = listener;
    }

}
