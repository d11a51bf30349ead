package com.lanvivel.android.clove.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import unnamed.BtConnectionEvent;

/**
 * The app's link to the paired watch.
 */
public class BluetoothHandlerService extends Service {

    /** Colours of the watch LED (red 3, green 2, blue 1 in the LED byte). */
    public enum LedColor {
        RED, GREEN, BLUE
    }

    /** LED modes (0 off, 1 on, 2 blink in the LED byte). */
    public enum LedMode {
        OFF, ON, BLINK
    }

    /** Hands the screens that bind to it this service. */
    public class LocalBinder extends Binder {
        public BluetoothHandlerService getService() {
            return BluetoothHandlerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /** The watch's last reported battery level in percent; -1 while none was reported. */
    private int batteryLevel = -1;
    private BtConnectionEvent.ConnectionState connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;
    /** When the watch's panic button was pressed (System.currentTimeMillis); -1 while no panic is on. */
    private long panicStartTime = -1;

    public int readBattery() {
        return batteryLevel;
    }

    public BtConnectionEvent.ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isPanicActive() {
        return panicStartTime >= 0;
    }

    public long getPanicStartTime() {
        return panicStartTime;
    }

    /** Ends the panic the watch started. */
    public void stopPanic() {
        panicStartTime = -1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
