/*
 * Keeps one BluetoothGatt and one characteristic in static fields shared by the whole process, so
 * they can be handed between components; getters return null until the matching setter runs, and
 * each set replaces the previous value.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class GattHolder {

    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic characteristic;

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setGatt(BluetoothGatt g) {
        gatt = g;
    }

    public static BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public static void setCharacteristic(BluetoothGattCharacteristic c) {
        characteristic = c;
    }
}
