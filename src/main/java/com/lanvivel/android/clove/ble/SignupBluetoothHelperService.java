/*
 * Runs a one-off Bluetooth LE scan for trackers during signup. It keeps the matches with the
 * strongest signal first and opens a GATT connection to each new strongest one to receive its tap
 * notifications. A start request checks Bluetooth and, on API 23 and later, GPS; it then scans for
 * 15 seconds, or waits for a provider-change broadcast first. When the scan ends, the found
 * devices go to the shared device store and the service stops itself. Bound clients switch the tap
 * indicator, which writes an LED byte and decides whether taps are posted on the event bus.
 */
package com.lanvivel.android.clove.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import lanvivel.commons.analytics.CloveAnalyticsClient;
import lanvivel.commons.analytics.CloveAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.Analytics;
import unnamed.DeviceStore;
import unnamed.EventBus;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.TapEvent;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 * <p>
 * Specific to the Clove Service and Characteristic UUIDs.
 */
public class SignupBluetoothHelperService extends Service
{

    private final static String TAG = SignupBluetoothHelperService.class.getSimpleName();

    //UUIDs for discovering services and characteristics.
    /**
     * This is is the UUID for the Clove Service which runs on the Clove Tracker
     */
    private final static UUID UUID_CLOVE_SERVICE = UUID.fromString("000056ef-0000-1000-8000-00805f9b34fb");

    /**
     * This is the UUID for the Clove Notify Characteristic, which is notified when a Tap event is generated
     * on the Clove Tracker
     */
    private final static UUID UUID_CLOVE_NOTIF_CHAR = UUID.fromString("000034e2-0000-1000-8000-00805f9b34fb");

    /**
     * This is the UUID for the alert service
     */
    private final static UUID UUID_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");

    /**
     * This is the UUID for the Clove Write Characteristic, which is written to flash the LED on the tracker
     */
    private final static UUID UUID_ALERT_LEVEL_CHAR = UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB");

    /**
     * Standard UUID for a Client Characteristic configuration descriptor
     */
    private static final UUID UUID_CHAR_CONFIG_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set in onCreate; scanning and cleanup use it, so onCreate must have run before them.
     */
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning = false;
    /**
     * True once notifications were requested on the current connection. It is cleared when a new
     * connection starts or a connection change fails.
     */
    private boolean servicesDiscovered = false;
    private final IBinder binder = new LocalBinder();

    /**
     * Built in onCreate, which runs on the main thread, so work posted through these handlers runs
     * there.
     */
    private Handler connectHandler;
    private Handler scanCallbackHandler;
    private Handler deviceHandler;
    private Handler tapHandler;
    private Handler notifyHandler;
    private Handler characteristicHandler;
    private Handler stopScanHandler;
    /**
     * Registered only when a start finds GPS off on API 23 and later; its broadcast starts the
     * scan.
     */
    private GpsLocationReceiver gpsReceiver;
    /**
     * The connection in use. It is replaced for each new strongest device and closed in connect
     * and cleanup.
     */
    private BluetoothGatt gatt;
    /**
     * Filled from the alert service during discovery; until then setLedState sends nothing.
     */
    private BluetoothGattCharacteristic alertLevelCharacteristic;

    /**
     * While false, taps from the tracker are dropped; startTapIndicator and stopTapIndicator
     * switch it.
     */
    private boolean tapIndicatorOn = false;
    /**
     * Signal strength of the device at the head of the list. It starts far below real RSSI
     * readings, so in practice the first match is taken as the strongest.
     */
    int strongestRssi = -1000;

    private Handler analyticsHandler;
    /**
     * Matching trackers in the order found, except that each new strongest one is placed at index
     * 0. Only the main thread changes it, through the scan callback.
     */
    public ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public Handler mainHandler = new Handler();


    //------------------------------------------------------------------------------
    // Local Binder Subclass
    //------------------------------------------------------------------------------

    /**
     * Binder giving clients access to this service
     */
    public class LocalBinder extends Binder
    {
        /**
         * Get the service object this binder is attached to
         *
         * @return the service object the binder is attached to
         */
        public SignupBluetoothHelperService getService()
        {
            // Returns the outer instance, so a client bound in the same process calls its public
            // methods directly.
            return SignupBluetoothHelperService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // On hardware without Bluetooth this can be null; onStartCommand then stops the service
        // before any scan starts.
        bluetoothAdapter = bluetoothManager.getAdapter();
        gpsReceiver = new GpsLocationReceiver();
        connectHandler = new Handler();
        deviceHandler = new Handler();
        notifyHandler = new Handler();
        scanCallbackHandler = new Handler();
        tapHandler = new Handler();
        characteristicHandler = new Handler();
        stopScanHandler = new Handler();
        analyticsHandler = new Handler();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
        // A null intent is treated as no request: the service stops and asks not to be restarted.
        if (startIntent == null)
        {
            this.stopSelf();
            return START_NOT_STICKY;
        }

        // Without an enabled adapter, the failure is logged to analytics and the service stops.
        // The analytics call is wrapped so that its failure cannot prevent the stop.
        if (!isBluetoothEnabled())
        {
            try
            {
                CloveAnalyticsClient.getInstance().logEvent(CloveAnalyticsEvent.WATCH_ACTION, "background_bt_connect_failure_bt_not_enabled", "background_bt_init_service", "service");
            } catch (Exception e)
            {
                Logger.log(TAG, "Analytics log error" + e.getMessage());
            }
            this.stopSelf();
            return START_NOT_STICKY;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Below API 23 the scan starts even with GPS off. Every path here returns
        // START_NOT_STICKY, so a killed service is not recreated.
        if (!gps_enabled && Build.VERSION.SDK_INT >= 23)
        {
            // Wait for location services to be turned on before scanning.
            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            // Any provider change starts the scan, not only GPS turning on; see
            // GpsLocationReceiver.
            registerReceiver(gpsReceiver, intentFilter);
        }
        else
        {
            scanForDevices(true);
        }
        return START_NOT_STICKY;
    }

    private boolean isBluetoothEnabled()
    {
        // Looks the adapter up again instead of using the field, and returns false when the device
        // has none.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * With true, starts an LE scan and schedules a stop followed by finishScan 15000 ms later.
     * With false, stops the scan at once but does not cancel a stop that is already scheduled.
     */
    private void scanForDevices(boolean enable)
    {
        // Stops scanning after a pre-defined scan period.
        if (enable)
        {
            // The delayed stop is posted before the scan begins, so each scan started here has an
            // end; onDestroy removes it if the service ends first.
            stopScanHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    // Scanning has stopped; store the devices found and stop the service.
                    finishScan();
                }
            }, 15000L);

            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else
        {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Adds each found device that the store lacks, moves the strongest to the front, then stops
     * the service. With no devices it only stops.
     */
    private void finishScan()
    {
        if (devices.size() > 0)
        {
            for (BluetoothDevice device : devices)
            {
                // contains relies on BluetoothDevice equality, which compares hardware addresses,
                // so a device already stored is not added twice.
                if (!DeviceStore.getInstance().getDevices().contains(device))
                {
                    DeviceStore.getInstance().addDevice(device);
                }
            }
            // The strongest tracker of this scan is listed first, so a later search picks it.
            DeviceStore.getInstance().putFirst(devices.get(0));
        }
        // Once no client is bound, stopping leads to onDestroy, which closes the GATT connection
        // made during the scan.
        SignupBluetoothHelperService.this.stopSelf();
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback()
            {
                // Called by the system for each advertisement it reports. Work moves to the main
                // thread, so the device list and strongestRssi are changed only there.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord)
                {
                    scanCallbackHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            device.getName();
                            Logger.log(TAG, "Found Device : "
                                    + "\nName: " + device.getName()
                                    + ", Address: " + device.getAddress()
                                    + ", Type: " + device.getType()
                                    + ", Bond State: " + device.getBondState()
                                    + ", UUIDS: " + device.getUuids()
                                    + " , Rssi is " + rssi);
                            // Only named trackers count. A device already in the list is skipped
                            // even if its signal later gets stronger.
                            if (isCloveDevice(device))
                            {
                                if (!devices.contains(device))
                                {
                                    // The strongest device found so far goes to the front of the list.
                                    if (rssi > strongestRssi)
                                    {
                                        // Example: matches at -70, -80, then -60 give the list
                                        // [-60, -70, -80]. The service connects first to the -70
                                        // device and then to the -60 one; the -80 device is
                                        // appended without a connection.
                                        devices.add(0, device);
                                        strongestRssi = rssi;
                                        connect(device);
                                    }
                                    else
                                    {
                                        devices.add(device);
                                    }
                                }
                            }

                        }
                    });
                }
            };

    /**
     * Connects to the strongest tracker so far, dropping the connection to an earlier one. The GATT
     * callback then subscribes to its taps, so pairing can resume with it.
     */
    private void connect(BluetoothDevice device)
    {
        // Closing first keeps one GATT client open. Later callbacks from the old object are then
        // dropped by the check in onConnectionStateChange.
        if (gatt != null)
        {
            gatt.close();
        }
        // Cleared so that isServicesDiscovered reports false until the new device's notify
        // characteristic is set up.
        servicesDiscovered = false;
        // With autoConnect false this is a direct connection attempt; results arrive in
        // gattCallback.
        gatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * Checks whether the device name identifies a Clove tracker.
     */
    private boolean isCloveDevice(BluetoothDevice dev)
    {
        // A null name ends in false, through the emptiness check or through the catch below.
        final String devName = dev.getName();
        try
        {
            // Every name that contains the longer marker also contains the shorter one, so the
            // second test is what excludes those. Lowercasing makes both tests ignore case.
            return !AppUtils.isNullOrEmpty(devName) && devName.toLowerCase().contains("clove_1") &&
                    !devName.toLowerCase().contains("clove_1_t");
        } catch (Exception e)
        {
        }
        return false;

    }


    // GATT callback receives and processes GATT events from BLE service.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback()
            {

                // Created while the service object is built on the main thread, so tap handling
                // posted through it runs there and not on the Bluetooth callback thread.
                Handler callbackHandler = new Handler();

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    // Ignores state changes from an earlier, replaced connection. Otherwise keeps
                    // the gatt from the latest state change, even a failed one, so cleanup and
                    // setLedState act on it.
                    if (SignupBluetoothHelperService.this.gatt != null && SignupBluetoothHelperService.this.gatt != gatt)
                    {
                        return;
                    }
                    SignupBluetoothHelperService.this.gatt = gatt;
                    Logger.log(TAG, "Inside on Connection state change with newState " + newState + " , Status is " + status);
                    // Any status other than success clears the discovery flag and logs a failure
                    // to analytics 100 ms later, whatever newState is.
                    if (status != BluetoothGatt.GATT_SUCCESS)
                    {
                        servicesDiscovered = false;
                        analyticsHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    CloveAnalyticsClient.getInstance().logEvent(CloveAnalyticsEvent.WATCH_ACTION, "background_bt_connect_failure_could_not_connect", "background_bt_init_service", "service");
                                } catch (Exception e)
                                {
                                    Logger.log(TAG, "Analytics log error" + e.getMessage());
                                }
                            }
                        }, 100);
                    }
                    // Discovery starts only on a successful change to connected; a successful
                    // disconnect does nothing here.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        Logger.d(TAG, "onConnectionStateChange received Connected to GATT server. Gatt is " + gatt + " Attempting to start service discovery.");
                        // Attempts to discover services after successful connection.
                        gatt.discoverServices();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        Logger.info(TAG, "Services Discovered. Initiating services for events...");
                        // Analytics logs success even when no notify characteristic is found, in
                        // which case servicesDiscovered stays false.
                        enableServices(gatt);
                        analyticsHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    CloveAnalyticsClient.getInstance().logEvent(CloveAnalyticsEvent.WATCH_ACTION, "background_bt_connect_success", "background_bt_init_service", "service");
                                } catch (Exception e)
                                {
                                    Logger.log(TAG, "Analytics log error" + e.getMessage());
                                }
                            }
                        }, 100);
                    } else
                    {
                        Logger.log(TAG, "Connection Error");
                    }
                }

                // Walks the discovered services. In the tracker's own service it subscribes to the
                // notify characteristic; in the alert service it keeps the alert level
                // characteristic. Any exception ends the walk, skipping the remaining services,
                // and is logged to analytics as a failure instead of being thrown.
                private void enableServices(BluetoothGatt gatt)
                {
                    List<BluetoothGattService> gattServices;
                    try
                    {
                        gattServices = gatt.getServices();
                        for (BluetoothGattService gattService : gattServices)
                        {
                            // UUIDs are compared as strings ignoring case, so upper- and lowercase
                            // forms of the constants match.
                            if (gattService != null && gattService.getUuid() != null && UUID_CLOVE_SERVICE.toString().equalsIgnoreCase(gattService.getUuid().toString()))
                            {
                                List<BluetoothGattCharacteristic> gattCharacteristics =
                                        gattService.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics)
                                {
                                    if (UUID_CLOVE_NOTIF_CHAR.toString().equalsIgnoreCase(characteristic.getUuid().toString()))
                                    {
                                        // Both steps are needed: the local flag routes changes to
                                        // onCharacteristicChanged, and the descriptor write asks
                                        // the tracker to send them.
                                        gatt.setCharacteristicNotification(characteristic, true);
                                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CHAR_CONFIG_DESC);
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                        // Set as soon as the descriptor write is queued, not when
                                        // it completes; onDescriptorWrite does nothing.
                                        servicesDiscovered = true;
                                    }
                                }
                            } else if (gattService != null && UUID_ALERT_SERVICE.toString().equalsIgnoreCase(gattService.getUuid().toString()))
                            {
                                storeAlertCharacteristic(gattService);
                            }
                        }
                    } catch (Exception e)
                    {
                        analyticsHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    CloveAnalyticsClient.getInstance().logEvent(CloveAnalyticsEvent.WATCH_ACTION, "background_bt_connect_failure_no_devices_found", "background_bt_init_service", "service");
                                } catch (Exception e)
                                {
                                    Logger.log(TAG, "Analytics log error" + e.getMessage());
                                }
                            }
                        }, 100);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    Logger.log(TAG, "Characteristic Written " + characteristic + " Status = " + status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    final BluetoothGattCharacteristic characteristic)
                {
                    Logger.log(TAG, "Characteristic change received. " + characteristic.getUuid().toString());
                    if (characteristic == null)
                    {
                        Logger.log(TAG, "Failed reading characteristic " + characteristic);
                        return;
                    }
                    // Handling moves to the main thread through callbackHandler.
                    callbackHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleCharacteristic(characteristic);
                        }
                    });
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status)
                {

                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
                {
                }
            };

    /**
     * Handles only the notify characteristic. A 3-byte value is logged as a panic press and any
     * other length as taps, but both cases report one tap with state 1.
     */
    private void handleCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        String uuidStr = characteristic.getUuid().toString();
        Analytics.getInstance();
        if (uuidStr.equalsIgnoreCase(UUID_CLOVE_NOTIF_CHAR.toString()))
        {
            byte[] data = characteristic.getValue();
            if (data.length == 3)
            {
                notifyTap(1);
                Logger.log(TAG, "Panic alert pressed");
            } else
            {
                Logger.log(TAG, "Taps detected :" + data);
                notifyTap(1);
            }
        }
    }

    private void storeAlertCharacteristic(BluetoothGattService gattService)
    {
        // getCharacteristic gives null when the service lacks it; setLedState then keeps sending
        // nothing.
        alertLevelCharacteristic = gattService.getCharacteristic(UUID_ALERT_LEVEL_CHAR);
    }

    /**
     * While the tap indicator is on, posts a TapEvent to the event bus and logs the tap to
     * analytics 100 ms later; otherwise the tap is dropped.
     */
    private void notifyTap(final int ledState)
    {

        if (tapIndicatorOn)
        {
            EventBus.getInstance().getBus().post(new TapEvent(ledState));
            analyticsHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        CloveAnalyticsClient.getInstance().logEvent(CloveAnalyticsEvent.WATCH_ACTION, "background_bt_tap_detected", "background_bt_init_service", "service");
                    } catch (Exception e)
                    {
                        Logger.log(TAG, "Analytics log error" + e.getMessage());
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onDestroy()
    {
        // Removing the pending stop keeps finishScan, and its stopSelf, from running after the
        // service is destroyed.
        stopScanHandler.removeCallbacksAndMessages(null);
        cleanup();
        super.onDestroy();
    }

    /**
     * Stops the scan, closes GATT and unregisters the GPS receiver, in that order, inside one try.
     * An exception at any step ends the cleanup and is only logged. For example, a receiver that
     * was never registered throws only after GATT is already closed.
     */
    public void cleanup()
    {
        try
        {

            bluetoothAdapter.stopLeScan(leScanCallback);
            if (gatt != null)
            {
                gatt.close();
            }
            unregisterReceiver(gpsReceiver);
        } catch (Exception e)
        {
            Logger.log(TAG, e.toString());
        }
    }

    /**
     * True only after notifications were requested on the current connection.
     */
    public boolean isServicesDiscovered()
    {
        return servicesDiscovered;
    }

    public void startTapIndicator()
    {
        // The LED write is sent before the flag is set; with no stored alert characteristic only
        // the flag changes.
        setLedState(BluetoothHandlerService.LedColor.GREEN, BluetoothHandlerService.LedMode.BLINK);
        tapIndicatorOn = true;
    }

    public void stopTapIndicator()
    {
        // GREEN with OFF maps to the byte 0x20 in setLedState.
        setLedState(BluetoothHandlerService.LedColor.GREEN, BluetoothHandlerService.LedMode.OFF);
        tapIndicatorOn = false;
    }

    /**
     * Returns the strongest device found so far, or null before any match.
     */
    public BluetoothDevice getFirstDevice()
    {
        if (devices.size() > 0)
        {
            return devices.get(0);
        } else
        {
            return null;
        }
    }

    /**
     * Maps a color and a mode to one byte and writes it to the alert level characteristic.
     * Example: GREEN with BLINK sets blink, so the GREEN case gives 0x22. A mode other than ON or
     * BLINK falls to the off value of its color.
     */
    public void setLedState(BluetoothHandlerService.LedColor color, BluetoothHandlerService.LedMode state)
    {
        byte[] value = null;
        boolean on = false, blink = false;
        if (state == BluetoothHandlerService.LedMode.ON)
        {
            on = true;
        } else if (state == BluetoothHandlerService.LedMode.BLINK)
        {
            blink = true;
        }
        // Starting value, kept if no case matches; it equals the BLUE off value.
        long decimal = 0x10;
        switch (color)
        {
            case RED:
                if (on)
                {
                    decimal = 0x31;
                } else if (blink)
                {
                    decimal = 0x32;
                } else
                {
                    decimal = 0x30;
                }
                break;
            case GREEN:
                if (on)
                {
                    decimal = 0x21;
                } else if (blink)
                {
                    decimal = 0x22;
                } else
                {
                    decimal = 0x20;
                }
                break;
            case BLUE:
                if (on)
                {
                    decimal = 0x11;
                } else if (blink)
                {
                    decimal = 0x12;
                } else
                {
                    decimal = 0x10;
                }
                break;
        }
        // Nothing is sent until discovery has stored the alert characteristic and a connection
        // exists. The result of the write is not checked.
        if (alertLevelCharacteristic != null && gatt != null)
        {
            value = new byte[]{(byte) decimal};
            alertLevelCharacteristic.setValue(value);
            gatt.writeCharacteristic(alertLevelCharacteristic);
        }
    }

    /**
     * Registered in onStartCommand when GPS is off. Each providers-changed broadcast starts a new
     * 15-second scan, whether or not GPS came on, and the receiver stays registered until cleanup.
     */
    public class GpsLocationReceiver extends BroadcastReceiver
    {
        public GpsLocationReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
            {
                scanForDevices(true);
            }
        }
    }


}
