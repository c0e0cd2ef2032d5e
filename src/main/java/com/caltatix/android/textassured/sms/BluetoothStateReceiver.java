/*
 * Forwards Bluetooth adapter state changes to a listener or, when none is set, wraps the whole
 * system intent as an extra in a local BLUETOOTH_STATE_CHANGED broadcast, so in-app receivers read
 * the state from it.
 */
package com.caltatix.android.textassured.sms;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BluetoothStateReceiver extends BroadcastReceiver {

    OnBluetoothStateChangedListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (mListener != null) {
                mListener.onBluetoothStateChanged(intent);
            } else {
                Intent broadcastIntent = new Intent("BLUETOOTH_STATE_CHANGED");
                // The system intent is nested rather than copied extra by extra, so consumers read
                // BluetoothAdapter.EXTRA_STATE from the inner intent.
                broadcastIntent.putExtra("BLUETOOTH_STATE_CHANGED_EXTRA", intent);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }
    }

    public interface OnBluetoothStateChangedListener {
        void onBluetoothStateChanged(Intent intent);
    }

    public void setListener(OnBluetoothStateChangedListener listener) {
        mListener = listener;
    }
}
