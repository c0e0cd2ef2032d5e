/*
 * Handles the incoming SMS broadcast while the active-position preference is 0 or greater. Each
 * PDU in the "pdus" extra is parsed into an SmsMessage to get the sender, and each produces one
 * listener call or one local SMS_RECEIVED_MANIFEST_ACTION broadcast carrying the sender and a SIM
 * slot. A message split into several PDUs therefore produces several notifications for the same
 * sender. abortBroadcast runs after the loop.
 */
package com.caltatix.android.textassured.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.SmsMessage;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;

public class SmsReceiver extends BroadcastReceiver {

    private final String TAG = "SmsReceiver";

    private OnSmsReceivedListener mListener;

    /**
     * Held in fields, but these are only read within a single onReceive call.
     */
    private Bundle mBundle;
    private SmsMessage mCurrentSMS;

    public interface OnSmsReceivedListener {
        void onSmsReceived(String sender, int simSlot);
    }

    public SmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int activePos = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.preference_active_position), -1);
        LogUtils.log(TAG, "onReceiveSMS: activePos: " + activePos + " listener: " + mListener);
        if (intent.getAction() != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") && activePos > -1) {
            mBundle = intent.getExtras();
            LogUtils.log(TAG, "onReceiveSMS: " + mBundle);
            if (mBundle != null) {
                Object[] pdus = (Object[]) mBundle.get("pdus");
                if (pdus != null) {
                    for (Object pdu : pdus) {
                        // From API 23 the "format" extra tells createFromPdu which encoding to
                        // decode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mCurrentSMS = SmsMessage.createFromPdu((byte[]) pdu, mBundle.getString("format"));
                        } else {
                            mCurrentSMS = SmsMessage.createFromPdu((byte[]) pdu);
                        }
                        String sender = mCurrentSMS.getDisplayOriginatingAddress();
                        LogUtils.log(TAG, "onReceive first try " + Utils.getLastFourSender(sender));
                        // When the display address is empty, all PDUs are re-parsed through the
                        // platform helper. The address of the last non-null message before any
                        // null entry is kept.
                        if ((sender == null || sender.length() == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                            for (SmsMessage message : messages) {
                                if (message == null) {
                                    break;
                                }
                                sender = message.getDisplayOriginatingAddress();
                                LogUtils.log(TAG, "onReceive second try " + Utils.getLastFourSender(sender));
                            }
                        }
                        // Computed from the same bundle for every PDU of this broadcast.
                        int simSlot = Utils.captureSimSlot(mBundle, context);
                        if (mListener != null) {
                            mListener.onSmsReceived(sender, simSlot);
                        } else {
                            Intent broadcastIntent = new Intent("SMS_RECEIVED_MANIFEST_ACTION");
                            broadcastIntent.putExtra("MSG_RECEIVED_SENDER", sender);
                            broadcastIntent.putExtra("MSG_RECEIVED_SIM", simSlot);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        }
                    }
                    // On an ordered broadcast this stops lower-priority receivers from getting the
                    // SMS. It is reached only when the pdus array was present.
                    abortBroadcast();
                }
            }
        }
    }

    public void setSmsListener(OnSmsReceivedListener listener) {
        mListener = listener;
    }

}
