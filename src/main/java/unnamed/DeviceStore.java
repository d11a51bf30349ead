package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * The watches found by the pairing scans, in the order they were found, except that the strongest
 * watch of the latest scan comes first.
 */
public class DeviceStore {

    private static final DeviceStore INSTANCE = new DeviceStore();

    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public static DeviceStore getInstance() {
        return INSTANCE;
    }

    public synchronized ArrayList<BluetoothDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized void addDevice(BluetoothDevice device) {
        devices.add(device);
    }

    /** Moves the watch, or adds it, to the front. */
    public synchronized void putFirst(BluetoothDevice device) {
        devices.remove(device);
        devices.add(0, device);
    }

    public synchronized void clear() {
        devices.clear();
    }
}
