package stubs.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Clove watch, the Bluetooth LE wearable the app pairs with; the device itself
 * can't be had here. It plays the watch through Robolectric's Bluetooth shadows: it advertises its
 * name to the scans the app runs, takes the app's GATT connections and offers the services the
 * app uses (the Clove service with the tap and step characteristics, Immediate Alert whose level
 * drives the LED and vibration, Battery, Device Information), and sends taps and battery levels to
 * the connections that subscribed to them. Each tap notification carries one byte per tap; the
 * step characteristic holds the step counts of the recent days, today first, 4 bytes
 * little-endian each. A watch that fails to connect answers each connection with an error.
 */
public class CloveWatch {

    public static final UUID CLOVE_SERVICE = uuid16(0x56ef);
    public static final UUID TAP = uuid16(0x34e2);
    public static final UUID STEPS = uuid16(0x34e3);
    public static final UUID ALERT_SERVICE = uuid16(0x1802);
    public static final UUID ALERT_LEVEL = uuid16(0x2a06);
    public static final UUID BATTERY_SERVICE = uuid16(0x180f);
    public static final UUID BATTERY_LEVEL = uuid16(0x2a19);
    public static final UUID DEVICE_INFO = uuid16(0x180a);
    public static final UUID SYSTEM_ID = uuid16(0x2a23);
    public static final UUID MODEL_NUMBER = uuid16(0x2a24);
    public static final UUID SERIAL_NUMBER = uuid16(0x2a25);
    public static final UUID FIRMWARE_REVISION = uuid16(0x2a26);
    public static final UUID HARDWARE_REVISION = uuid16(0x2a27);
    public static final UUID CLIENT_CONFIG = uuid16(0x2902);

    public final String model = "CLV-100";
    public final String serial = "SN-0042";
    public final String firmware = "1.6.0";
    public final String hardware = "B2";

    private final BluetoothDevice device;
    private final String name;
    private final List<BluetoothGatt> connections = new ArrayList<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private int battery = 80;
    private int[] steps = {};
    /** Set by a run: each connection from the app then fails (GATT error 133). */
    public boolean failsToConnect;

    public CloveWatch(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public String address() {
        return device.getAddress();
    }

    /** One advertisement, heard by every LE scan the app has running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, scanRecord());
        }
    }

    /** Flags, the Clove service's 16-bit UUID and the complete local name. */
    public byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        record.write(3);
        record.write(0x03);
        record.write(0xef);
        record.write(0x56);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    /** A new connection from the app: offer the services and report the link as up. */
    private void accept(final BluetoothGatt gatt) {
        if (failsToConnect) {
            // The attempt gives up after 30 s, as the platform's does.
            radio.postDelayed(() -> callback(gatt).onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 30000);
            return;
        }
        shadowOf(gatt).addDiscoverableService(service(CLOVE_SERVICE,
                characteristic(TAP, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null, true),
                characteristic(STEPS, BluetoothGattCharacteristic.PROPERTY_READ, stepBytes(), false)));
        shadowOf(gatt).addDiscoverableService(service(ALERT_SERVICE,
                characteristic(ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE, null, false)));
        shadowOf(gatt).addDiscoverableService(service(BATTERY_SERVICE,
                characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) battery}, true)));
        shadowOf(gatt).addDiscoverableService(service(DEVICE_INFO,
                text(SYSTEM_ID, "0042CLV"), text(MODEL_NUMBER, model), text(SERIAL_NUMBER, serial),
                text(FIRMWARE_REVISION, firmware), text(HARDWARE_REVISION, hardware)));
        connections.add(gatt);
        // The radio answers later, as the platform does, not inside connectGatt.
        radio.post(() -> callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value, boolean notifies) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            c.setValue(value);
        }
        if (notifies) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private static BluetoothGattCharacteristic text(UUID uuid, String value) {
        return characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, value.getBytes(StandardCharsets.UTF_8), false);
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return shadowOf(gatt).getGattCallback();
    }

    private List<BluetoothGatt> open() {
        List<BluetoothGatt> open = new ArrayList<>();
        for (BluetoothGatt gatt : connections) {
            if (!shadowOf(gatt).isClosed()) {
                open.add(gatt);
            }
        }
        return open;
    }

    /** Whether some connection from the app is open. */
    public boolean isConnected() {
        return !open().isEmpty();
    }

    /** Taps on the watch: one notification with one byte per tap, to each subscribed connection. */
    public void tap(int taps) {
        notifyValue(CLOVE_SERVICE, TAP, new byte[taps]);
    }

    public void setBattery(int level) {
        battery = level;
        notifyValue(BATTERY_SERVICE, BATTERY_LEVEL, new byte[]{(byte) level});
    }

    /** The step counts the watch has counted, today first, as the app reads them next. */
    public void setSteps(int... days) {
        steps = days;
        for (BluetoothGatt gatt : open()) {
            gatt.getService(CLOVE_SERVICE).getCharacteristic(STEPS).setValue(stepBytes());
        }
    }

    private byte[] stepBytes() {
        ByteBuffer bytes = ByteBuffer.allocate(4 * steps.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int count : steps) {
            bytes.putInt(count);
        }
        return bytes.array();
    }

    private void notifyValue(UUID serviceId, UUID characteristicId, byte[] value) {
        for (BluetoothGatt gatt : open()) {
            BluetoothGattService service = gatt.getService(serviceId);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(characteristicId);
            if (c == null) {
                continue;
            }
            c.setValue(value);
            if (Arrays.equals(c.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                callback(gatt).onCharacteristicChanged(gatt, c, value);
            }
        }
    }

    /** The last alert level (LED or vibration byte) the app wrote on its newest connection, or null. */
    public Byte alertLevel() {
        if (connections.isEmpty()) {
            return null;
        }
        BluetoothGattService service = connections.get(connections.size() - 1).getService(ALERT_SERVICE);
        byte[] value = service == null ? null : service.getCharacteristic(ALERT_LEVEL).getValue();
        return value == null || value.length == 0 ? null : value[0];
    }

    /** The watch goes out of range: each open connection reports the link as down. */
    public void goOutOfRange() {
        for (BluetoothGatt gatt : open()) {
            callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
