package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * The watches found by the pairing scan, in the order they were found.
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

    public synchronized void clear() {
        devices.clear();
    }
}
