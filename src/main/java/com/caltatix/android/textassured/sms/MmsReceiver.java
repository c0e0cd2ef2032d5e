/*
 * Detects incoming MMS notifications in the WAP push broadcast and pulls the sender's number out
 * of the raw bytes by scanning text rather than by parsing the message. When the active-position
 * preference is at least 0 and the MIME type is the MMS message type, the sender and the SIM slot
 * go to the listener or into a local MMS_RECEIVED_MANIFEST_ACTION broadcast. Any exception in this
 * work is caught and only logged, so that push is dropped.
 */
package com.caltatix.android.textassured.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.orhanobut.logger.Logger;

public class MmsReceiver extends BroadcastReceiver {

    private static final String TAG = "MmsReceiver";

    private OnMmsReceivedListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        int activePos = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.preference_active_position), -1);
        LogUtils.log(TAG, "onReceiveMMS: activePos: " + activePos + " listener: " + mListener);
        if (intent.getAction() != null && intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED") && activePos > -1) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    String type = intent.getType();
                    LogUtils.log(TAG, "onReceiveMMS: type: " + type);
                    // Trimming and a case-insensitive match tolerate variation in how the MIME
                    // type is written.
                    if (type.trim().equalsIgnoreCase("application/vnd.wap.mms-message")) {
                        byte[] buffer = bundle.getByteArray("data");
                        if (buffer != null) {
                            // The bytes are turned into a string only so getPhoneNumberString can
                            // search them for the "/TYPE" marker.
                            String senderNum = getPhoneNumberString(new String(buffer));
                            int simSlot = Utils.captureSimSlot(bundle, context);
                            LogUtils.log(TAG, "onReceiveMms: " + Utils.getLastFourSender(senderNum) + " " + simSlot);
                            if (mListener != null) {
                                mListener.onMmsReceived(senderNum, simSlot);
                            } else {
                                Intent broadcastIntent = new Intent("MMS_RECEIVED_MANIFEST_ACTION");
                                broadcastIntent.putExtra("MSG_RECEIVED_SENDER", senderNum);
                                broadcastIntent.putExtra("MSG_RECEIVED_SIM", simSlot);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.d("MmsReceiver onReceive Exception: ", e.getMessage());
                }
            }
        }
    }

    /**
     * Walks backwards from the character before the first "/TYPE" while characters are digits, '-'
     * or ')', keeping at most 14 characters. The result is an empty string when nothing acceptable
     * is found.
     */
    public String getPhoneNumberString(String phoneNumber) {
        // This is -1 when the marker is absent, which makes tempPosition negative, so the loop is
        // skipped and result stays null.
        int itemPosition = phoneNumber.indexOf("/TYPE");
        int tempPosition = itemPosition - 1;
        String result = null;

        // Index 0 is never examined because the loop requires tempPosition > 0.
        while (tempPosition > 0) {
            // Caps the scan so that at most 14 characters before the marker can end up in the
            // number.
            if (itemPosition - tempPosition < 15) {
                if (isValidCharacter(phoneNumber.charAt(tempPosition)) == false) {
                    break;
                } else {
                    tempPosition--;
                }
            } else
                break;
            // A '+' is not a valid character, so reaching one records the number including the
            // plus and the next pass breaks out. For example, "x+123/TYPE" gives "+123".
            if (phoneNumber.charAt(tempPosition) == '+') {
                result = phoneNumber.substring(tempPosition, itemPosition);
            }
        }

        if (result == null) {
            // Without a plus, tempPosition rests on the first rejected character, so the number
            // starts one after it. For example, "ab123/TYPE" stops on 'b' and yields "123".
            if (tempPosition > 0 && tempPosition < itemPosition) {
                result = phoneNumber.substring(tempPosition + 1, itemPosition);
            }
        }

        // A null result or anything PhoneNumberUtils does not accept as a global number becomes
        // "", so callers get an empty string rather than null.
        if (PhoneNumberUtils.isGlobalPhoneNumber(result) == false) {
            result = "";
        }

        return result;
    }

    public boolean isValidCharacter(final char c) {
        // '+' is absent from this set, which is what ends the backward scan at a plus sign.
        return Character.isDigit(c) || c == '-' || c == ')';
    }

    public void setMmsReceivedListener(OnMmsReceivedListener listener) {
        mListener = listener;
    }

    public interface OnMmsReceivedListener {
        void onMmsReceived(String sender, int simSlot);
    }

}
