/*
 * Reacts to any broadcast it receives by making sure two background services are running. It lists
 * the running services to look for the network service by exact class name and starts it if it is
 * absent. It then lists them again to look for the Bluetooth handler service with a
 * case-insensitive substring match, and starts that one if it is absent. On Android O and later
 * each start goes through startForegroundService.
 */
package com.lanvivel.android.clove;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lanvivel.commons.service.CloveNetService;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;

import unnamed.Logger;

public class NotificationReciever extends BroadcastReceiver
{
    private static String TAG = "NotificationReciever";

    public NotificationReciever()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkAndRestartServices(context);
    }

    private void checkAndRestartServices(Context context) {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report, so a
        // small limit cannot hide a match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        if (!isServiceRunning) {
            Intent serviceIntent = new Intent(context, CloveNetService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Logger.log(TAG, "Service was not running .....started");
        }
        // The flag is reset here so the first check's result cannot hide a missing Bluetooth
        // service.
        isServiceRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Logger.log("App Services", service.service.getClassName());
            // This is a lowercased contains test, so any running class whose name includes the
            // handler's full name counts, for example a nested class of it.
            if (service.service.getClassName().toLowerCase().contains(BluetoothHandlerService.class.getName().toLowerCase()))
            {
                isServiceRunning = true;
            }
        }
        if (!isServiceRunning)
        {
            Intent serviceIntent = new Intent(context, BluetoothHandlerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(serviceIntent);
            } else
            {
                context.startService(serviceIntent);
            }
        }
    }
}
