/*
 * Switches Bluetooth power on through the assigned fragment; set fragment before running.
 */
package com.lanvivel.android.clove.ui.dashboard;

class BluetoothPowerRunnable implements Runnable {
    HomeScreenFragment fragment;
    @Override
    public void run() {
        fragment.setBluetoothPower(true);
    }
}
