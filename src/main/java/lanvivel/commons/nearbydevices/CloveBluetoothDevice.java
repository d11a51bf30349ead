/*
 * Pairs a discovered BluetoothDevice with the raw scan record it advertised. Equality and hash
 * code depend only on the device, so two instances with different scan records count as equal, and
 * a set keeps one entry per device.
 */
package lanvivel.commons.nearbydevices;

import android.bluetooth.BluetoothDevice;

public class CloveBluetoothDevice {
    private BluetoothDevice mBluetoothDevice;
    /**
     * Kept as the caller's array, so later changes to that array show through getScanRecord.
     */
    private byte[] mScanRecord;

    public CloveBluetoothDevice(BluetoothDevice bluetoothDevice, byte[] scanRecord) {
        mBluetoothDevice = bluetoothDevice;
        mScanRecord = scanRecord;
    }

    public BluetoothDevice getBluetoothDevice(){
        return mBluetoothDevice;
    }

    public byte[] getScanRecord(){
        return mScanRecord;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloveBluetoothDevice that = (CloveBluetoothDevice) o;

        if (mBluetoothDevice != null ? !mBluetoothDevice.equals(that.mBluetoothDevice) : that.mBluetoothDevice != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mBluetoothDevice != null ? mBluetoothDevice.hashCode() : 0;
    }
}
