package com.lanvivel.android.clove.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
