/*
 * Runs a one-shot watch search for the host activity, reached through PairListener. onViewCreated
 * connects to the first stored watch or scans; the scan keeps the strongest matching watch and
 * scanEnd connects to it. The GATT callback then finds the services, stores the alert-level
 * characteristic in GattHolder and enables tap notifications; once that write completes the LED
 * blinks and the tap dialog appears, and a tap ends the search. Bluetooth results are posted to
 * the handler, and stopScanAndDisconnect releases GattHolder only while this search still owns it.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvivel.android.clove.ui.bluetoothpair.BluetoothPairActivity;
import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Finds the user's watch: the strongest of the watches the pairing service already found, else of
 * a new 15 s scan. It connects to it, subscribes to its taps, blinks its LED green and asks for a
 * tap in TapNotDetectedDialog. The tapped watch goes to the activity as the selected device.
 */
public class BluetoothPairFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the search.
     */
    public interface PairListener {
        /**
         * Called after a tap on the watch while the tap dialog shows, with the watch this search
         * connected to.
         */
        void onDeviceSelected(BluetoothDevice device);

        /**
         * Called when the device has no Bluetooth adapter or it is off; nothing has been started
         * then.
         */
        void onBluetoothDisabled();

        /**
         * Called when the scan found no matching watch, or the connection or its service setup
         * failed.
         */
        void onNoDeviceFound();
    }

    private static final UUID UUID_CLOVE_SERVICE = UUID.fromString("000056ef-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLOVE_NOTIF_CHAR = UUID.fromString("000034e2-0000-1000-8000-00805f9b34fb");
    /**
     * Immediate Alert service and its Alert Level characteristic from the Bluetooth standard; the
     * LED bytes are written to that characteristic.
     */
    private static final UUID UUID_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_ALERT_LEVEL_CHAR = UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB");
    /**
     * Client Characteristic Configuration descriptor, written to make the watch send tap
     * notifications.
     */
    private static final UUID UUID_CHAR_CONFIG_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** LED bytes as SignupBluetoothHelperService writes them: green blink and green off. */
    private static final byte LED_GREEN_BLINK = 0x22;
    private static final byte LED_GREEN_OFF = 0x20;

    /**
     * In milliseconds: scanEnd runs 15 s after the scan starts, whatever it has found.
     */
    private static final long SCAN_PERIOD = 15000L;

    private PairListener listener;
    private BluetoothAdapter bluetoothAdapter;
    /** Posts GATT and scan results to the main thread. */
    private final Handler handler = new Handler();
    private boolean scanning;
    private BluetoothDevice device;
    /**
     * Starts below any real signal value, so the first matching result always wins; with results
     * of -70, -55 and -80 dBm the -55 watch is kept.
     */
    private int strongestRssi = -1000;
    /** This search's connection; GattHolder holds it, with the LED's characteristic, while it is open. */
    private BluetoothGatt gatt;

    public static BluetoothPairFragment newInstance() {
        return new BluetoothPairFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement PairListener.
        listener = (PairListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_pair, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            listener.onBluetoothDisabled();
            return;
        }
        ((BluetoothPairActivity) getActivity()).setProgressVisible(true);
        // The first stored watch is taken as the best; this fragment's scan keeps its strongest
        // result first with putFirst.
        ArrayList<BluetoothDevice> found = DeviceStore.getInstance().getDevices();
        if (!found.isEmpty()) {
            connect(found.get(0));
        } else {
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
            handler.postDelayed(scanEnd, SCAN_PERIOD);
        }
    }

    @Override
    public void onDestroy() {
        // No LED write on destroy; the teardown also drops posted work so no callback touches a
        // detached fragment.
        stopScanAndDisconnect(false);
        super.onDestroy();
    }

    /**
     * Ends the search: stops the scan and drops the connection to the watch. With ledOff the
     * watch's blinking LED is switched off first.
     */
    public void stopScanAndDisconnect(boolean ledOff) {
        // Drops a pending scanEnd and every posted scan or GATT result, so none runs after the
        // search ended.
        handler.removeCallbacksAndMessages(null);
        if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        if (ledOff) {
            // Written while gatt is still set: writeLed needs this connection in GattHolder and
            // does nothing once it is cleared below.
            writeLed(LED_GREEN_OFF);
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // A newer search may already hold its own connection there.
            if (GattHolder.getGatt() == gatt) {
                GattHolder.setGatt(null);
                GattHolder.setCharacteristic(null);
            }
            gatt = null;
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice found, final int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The same rule as the pairing service: "clove_1" in the name, but not "clove_1_t".
                    String name = found.getName();
                    // Watches without an advertised name are skipped; matching ignores case, so
                    // "CLOVE_1A" passes and "Clove_1_T2" does not.
                    if (AppUtils.isNullOrEmpty(name) || !name.toLowerCase().contains("clove_1")
                            || name.toLowerCase().contains("clove_1_t")) {
                        return;
                    }
                    if (!DeviceStore.getInstance().getDevices().contains(found)) {
                        DeviceStore.getInstance().addDevice(found);
                    }
                    // Strictly greater, so on equal signal the watch seen first is kept.
                    if (rssi > strongestRssi) {
                        strongestRssi = rssi;
                        device = found;
                        DeviceStore.getInstance().putFirst(found);
                    }
                }
            });
        }
    };

    private final Runnable scanEnd = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            // Null when no advertisement passed the name rule during the scan.
            if (device == null) {
                notFound();
            } else {
                connect(device);
            }
        }
    };

    private void connect(BluetoothDevice watch) {
        device = watch;
        // autoConnect false asks for a direct connection now; results arrive on gattCallback.
        gatt = watch.connectGatt(getActivity(), false, gattCallback);
        GattHolder.setGatt(gatt);
        // A null characteristic marks the connection as not set up: writeLed does nothing and a
        // loss counts as a failed search until services are found.
        GattHolder.setCharacteristic(null);
    }

    private void notFound() {
        if (isAdded()) {
            ((BluetoothPairActivity) getActivity()).setProgressVisible(false);
            listener.onNoDeviceFound();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Any other change for this search's current connection before setup is a failure;
            // changes of an older connection, or any after setup, are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (gatt == BluetoothPairFragment.this.gatt && GattHolder.getCharacteristic() == null) {
                // Lost before the watch was set up for the tap.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAndDisconnect(false);
                        notFound();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            BluetoothGattService clove = gatt.getService(UUID_CLOVE_SERVICE);
            BluetoothGattService alert = gatt.getService(UUID_ALERT_SERVICE);
            BluetoothGattCharacteristic taps = clove == null ? null : clove.getCharacteristic(UUID_CLOVE_NOTIF_CHAR);
            BluetoothGattCharacteristic alertLevel = alert == null ? null : alert.getCharacteristic(UUID_ALERT_LEVEL_CHAR);
            // All four are needed: a successful discovery, the tap characteristic with its
            // configuration descriptor, and the alert-level characteristic; any missing ends the
            // search as not found.
            if (status != BluetoothGatt.GATT_SUCCESS || taps == null || alertLevel == null
                    || taps.getDescriptor(UUID_CHAR_CONFIG_DESC) == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAndDisconnect(false);
                        notFound();
                    }
                });
                return;
            }
            // Stored before the descriptor write, so from here writeLed can reach the LED and a
            // connection loss is no longer treated as a failed search.
            GattHolder.setCharacteristic(alertLevel);
            // This only turns on local delivery in Android; the descriptor write below makes the
            // watch send the notifications.
            gatt.setCharacteristicNotification(taps, true);
            BluetoothGattDescriptor descriptor = taps.getDescriptor(UUID_CHAR_CONFIG_DESC);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Taps are reported from now on: blink the LED and ask for the tap.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    writeLed(LED_GREEN_BLINK);
                    ((BluetoothPairActivity) getActivity()).setProgressVisible(false);
                    TapNotDetectedDialog dialog = TapNotDetectedDialog.getInstance();
                    // The dialog is a shared instance, so it is shown only when not already added,
                    // to avoid adding the same fragment twice.
                    if (!dialog.isAdded()) {
                        dialog.show(getFragmentManager(), TapNotDetectedDialog.class.getSimpleName());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!UUID_CLOVE_NOTIF_CHAR.equals(characteristic.getUuid())) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A tap counts only while the tap dialog shows, that is after the LED began to
                    // blink.
                    if (!isAdded() || !TapNotDetectedDialog.getInstance().isAdded()) {
                        return;
                    }
                    writeLed(LED_GREEN_OFF);
                    // Set before the dismissal so the activity does not take it as a failed pairing.
                    ((BluetoothPairActivity) getActivity()).pairingComplete = true;
                    TapNotDetectedDialog.getInstance().dismiss();
                    listener.onDeviceSelected(device);
                }
            });
        }
    };

    private void writeLed(byte value) {
        BluetoothGattCharacteristic alertLevel = GattHolder.getCharacteristic();
        // Does nothing when no connection is open, when a newer search owns GattHolder, or before
        // services were found; the value goes as one byte.
        if (gatt != null && GattHolder.getGatt() == gatt && alertLevel != null) {
            alertLevel.setValue(new byte[]{value});
            gatt.writeCharacteristic(alertLevel);
        }
    }
}
