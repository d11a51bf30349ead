package com.lanvivel.android.clove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;

/**
 * Starts the Bluetooth handler service on every broadcast received, without checking whether it is
 * already running.
 */
public class OnBootReceiverCloveOnly extends BroadcastReceiver {

    public OnBootReceiverCloveOnly() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BluetoothHandlerService.class));
    }
}
