/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into app events, either by handing the raw
 * intent to a listener set through setListener or, when none is set, by sending a local broadcast
 * with a connected flag, the device address and the device name. Other actions are only logged. A
 * listener belongs to one receiver instance, so an instance nobody has given a listener falls back
 * to the local broadcast.
 */
package com.caltatix.android.textassured.sms;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.caltatix.android.textassured.settings.LogUtils;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothConnectionReceiver";

    /**
     * Optional sink for connection changes; when it is null, onReceive falls back to
     * LocalBroadcastManager.
     */
    private OnBluetoothChangedListener mListener;

    public BluetoothConnectionReceiver() {
    }

    public interface OnBluetoothChangedListener {
        void onBluetoothChanged(Intent intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Empty strings are used when the intent carries no device, so a missing device does not
        // throw here.
        String addr = device == null ? "" : device.getAddress();
        String name = device == null ? "" : device.getName();
        LogUtils.log(TAG, "onReceive device addr: " + addr + " name: " + name);
        // Computed before the branch so the fallback broadcast can report true for a connect and
        // false for a disconnect.
        boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (mListener != null) {
                mListener.onBluetoothChanged(intent);
            } else {
                Intent broadcastIntent = new Intent("BLUETOOTH_DEVICE_CONNECTED_CHANGED");
                broadcastIntent.putExtra("BLUETOOTH_DEVICE_CONNECT_BOOL", connected);
                broadcastIntent.putExtra("BLUETOOTH_DEVICE_ADDR_EXTRA", addr);
                broadcastIntent.putExtra("BLUETOOTH_DEVICE_NAME_EXTRA", name);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }
    }

    public void setListener(OnBluetoothChangedListener listener) {
        mListener = listener;
    }
}
