package com.lanvivel.android.clove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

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
        // From O a receiver may not start a background service; the service goes to the
        // foreground as it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, BluetoothHandlerService.class));
        } else {
            context.startService(new Intent(context, BluetoothHandlerService.class));
        }
    }
}
