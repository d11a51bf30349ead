package com.lanvivel.android.clove.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import unnamed.BtConnectionEvent;

/**
 * The app's link to the paired watch. Screens bind to it (LocalBinder) to read the watch's state
 * and to send it commands.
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

    /** Hands the bound screens this service. */
    public class LocalBinder extends Binder {
        public BluetoothHandlerService getService() {
            return BluetoothHandlerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /** Last battery level the watch reported in percent, -1 before any reading. */
    private int batteryLevel = -1;
    private BtConnectionEvent.ConnectionState connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;
    /** Time of the watch button press of the running panic, -1 when no panic runs. */
    private long panicStartTime = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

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

    /** Ends the running panic (the user cancelled it). */
    public void stopPanic() {
        panicStartTime = -1;
    }

    /** Reads the steps the watch counted since the last sync; needs a connected watch. */
    public void startPedometerSync() {
    }

    /** Makes the watch vibrate for the given milliseconds; needs a connected watch. */
    public void vibrateFor(int millis) {
    }

    /** Closes the connection to the watch. */
    public void closeGatt() {
        connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;
    }
}
