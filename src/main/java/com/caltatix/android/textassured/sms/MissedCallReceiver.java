/*
 * Relays phone call state changes, but only while the stored active-position preference is 0 or
 * greater. Each accepted broadcast yields the state string and a SIM slot from
 * Utils.captureSimSlot. These go either to the listener set with setListener or, without one, into
 * a local CALL_RECEIVED_MANIFEST_ACTION broadcast that also carries the system intent.
 */
package com.caltatix.android.textassured.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;

public class MissedCallReceiver extends BroadcastReceiver {

    private static final String TAG = "MissedCallReceiver";

    OnPhoneStateChangeListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of -1 applies when the preference was never written, and any value below 0
        // blocks all further processing.
        int activePos = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.preference_active_position), -1);
        LogUtils.log(TAG, "onPhoneStateChange: activePos: " + activePos + " listener: " + mListener);
        // getAction is checked for null first because the string comparison is made on it.
        if (intent.getAction() != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) && activePos > -1) {
            // Holds TelephonyManager's state strings such as EXTRA_STATE_RINGING, passed on
            // unparsed, so deciding that a call was missed is left to the consumer.
            String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            LogUtils.log(TAG, "onReceive " + extra);
            int simSlot = Utils.captureSimSlot(intent.getExtras(), context);
            if (mListener != null) {
                mListener.onPhoneStateChange(intent, extra, simSlot);
            } else {
                LogUtils.log(TAG, "onPhoneStateChange: broadcastIntent: " + activePos);
                Intent broadcastIntent = new Intent("CALL_RECEIVED_MANIFEST_ACTION");
                broadcastIntent.putExtra("CALL_RECEIVED_INTENT", intent);
                broadcastIntent.putExtra("CALL_RECEIVED_STATE", extra);
                broadcastIntent.putExtra("CALL_RECEIVED_SIM", simSlot);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }
    }

    public interface OnPhoneStateChangeListener {
        void onPhoneStateChange(Intent intent, String extra, int simSlot);
    }

    public void setListener(OnPhoneStateChangeListener listener) {
        mListener = listener;
    }
}
