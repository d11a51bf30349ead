package com.lanvivel.android.clove.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lanvivel.android.clove.model.CloveAppConstants;
import com.lanvivel.android.clove.model.PhoneLocatorEvent;
import com.lanvivel.android.clove.ui.features.PhoneLocatorActivity;
import com.renvaria.android.titanwe.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import lanvivel.commons.analytics.CloveAnalyticsDescriptionStrings;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.model.ReadFitnessDataEvent;
import lanvivel.commons.model.entities.ShowTroubleShoot;
import lanvivel.commons.model.server.UserDataModel;
import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BatteryLevelEvent;
import unnamed.BleDeviceInfoEvent;
import unnamed.BtConnectionEvent;
import unnamed.EventBus;
import unnamed.PreferenceHelper;
import unnamed.Logger;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.SmsManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvivel.android.clove.ui.paniccancel.PanicButtonPressed;
import com.squareup.otto.Subscribe;
import org.json.JSONObject;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.CreatePanicApiResponseData;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.ServerApiNames;
import lanvivel.commons.smsmodule.SmsEncryptUtils;
import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.LocationHelper;
import unnamed.LocationMode;
import unnamed.PrefKey;
import unnamed.RequestManager;

/**
 * The app's link to the paired watch. It connects to the address saved with the user
 * (cloveDeviceBleId) and keeps reconnecting while it runs, posts the connection state and battery
 * level on the event bus, reads the watch's device information into Analytics and its step counts
 * into the fitness data, and acts on the taps the watch reports: one tap raises the phone locator
 * when find-my-phone is on, three taps are a panic press.
 */
public class BluetoothHandlerService extends Service {

    private static final String TAG = "BluetoothHandlerService";

    /** The Clove service and its notify characteristic, which reports the taps on the watch. */
    private static final UUID UUID_CLOVE_SERVICE = UUID.fromString("000056ef-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLOVE_NOTIF_CHAR = UUID.fromString("000034e2-0000-1000-8000-00805f9b34fb");
    /** Its step counts of the recent days, today first, each 4 bytes little-endian. */
    private static final UUID UUID_CLOVE_STEPS_CHAR = UUID.fromString("000034e3-0000-1000-8000-00805f9b34fb");
    /** Immediate Alert: its alert level byte drives the LED and the vibration. */
    private static final UUID UUID_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_ALERT_LEVEL_CHAR = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SYSTEM_ID_CHAR = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MODEL_NUMBER_CHAR = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SERIAL_NUMBER_CHAR = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FIRMWARE_REVISION_CHAR = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HARDWARE_REVISION_CHAR = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHAR_CONFIG_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Alert level 1 ("mild alert") makes the watch vibrate; 0 ends it. */
    private static final byte ALERT_MILD = 0x01;
    private static final byte ALERT_NONE = 0x00;

    /** Colours of the watch LED (red 3, green 2, blue 1 in the LED byte). */
    public enum LedColor {
        RED, GREEN, BLUE
    }

    /** LED modes (0 off, 1 on, 2 blink in the LED byte). */
    public enum LedMode {
        OFF, ON, BLINK
    }

    /**
     * True while the phone locator raised by the watch is showing. A tap while it shows closes it;
     * the locator screen clears the flag when it closes by itself.
     */
    public static boolean locatorToggled;

    private final IBinder binder = new LocalBinder();
    /** GATT callbacks arrive on a binder thread; their work is done on the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic alertLevelCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic stepsCharacteristic;
    /** The step counts last read from the watch, until they are saved. */
    private int[] steps;
    private BtConnectionEvent.ConnectionState connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;
    private int batteryLevel = -1;
    private final Map<UUID, String> deviceInfo = new HashMap<>();

    /**
     * GATT serves one request at a time, so requests wait here until the one before has been
     * answered: a descriptor is a notification to enable, a characteristic a value to read, a byte
     * array an alert level to write and a Runnable a step to run between them.
     */
    private final LinkedList<Object> requests = new LinkedList<>();
    private boolean requestPending;

    /**
     * Binder giving clients access to this service
     */
    public class LocalBinder extends Binder {
        public BluetoothHandlerService getService() {
            return BluetoothHandlerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        EventBus.getInstance().getBus().register(this);
        // Callers start it with startForegroundService from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "TitanWeNotificationCannel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.titan_notification_fg_msg), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.titan_notification_fg_msg))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(R.drawable.notificat)
                    .build();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        connect();
        return binder;
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().getBus().unregister(this);
        panicHandler.removeCallbacks(raisePanic);
        stopSendingLocation();
        closeGatt();
        super.onDestroy();
    }

    /**
     * Connects to the paired watch unless a connection exists. Nothing happens before a watch is
     * paired or while Bluetooth is off.
     */
    private void connect() {
        UserDataModel user = AppPreferences.getUserModel(this);
        String address = user == null ? null : user.getCloveDeviceBleId();
        if (gatt != null || AppUtils.isNullOrEmpty(address) || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        Logger.log(TAG, "Connecting to watch " + address);
        // autoConnect: the platform connects whenever the watch is in range, also after a loss.
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, true, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionChanged(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS && g == gatt) {
                        enableServices(g);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onValue(characteristic.getUuid(), value);
                    }
                    nextRequest();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            postNextRequest();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            postNextRequest();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onValue(characteristic.getUuid(), value);
                }
            });
        }
    };

    /**
     * A change of the connection is posted; an attempt to connect that fails (a status other than
     * success while disconnected) offers the troubleshooting help instead.
     */
    private void onConnectionChanged(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            return;
        }
        boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
        BtConnectionEvent.ConnectionState state = connected ? BtConnectionEvent.ConnectionState.CONNECTED
                : BtConnectionEvent.ConnectionState.DISCONNECTED;
        requests.clear();
        requestPending = false;
        if (state != connectionState) {
            connectionState = state;
            EventBus.getInstance().getBus().post(new BtConnectionEvent(connectionState));
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            EventBus.getInstance().getBus().post(new ShowTroubleShoot());
        }
        if (connected) {
            g.discoverServices();
        }
    }

    /**
     * Subscribes to the taps and the battery level, reads the steps, the battery and the device
     * information, and keeps the alert level characteristic for the LED and vibration.
     */
    private void enableServices(final BluetoothGatt g) {
        deviceInfo.clear();
        for (BluetoothGattService service : g.getServices()) {
            UUID uuid = service.getUuid();
            if (UUID_CLOVE_SERVICE.equals(uuid)) {
                BluetoothGattCharacteristic taps = service.getCharacteristic(UUID_CLOVE_NOTIF_CHAR);
                if (taps != null && taps.getDescriptor(UUID_CHAR_CONFIG_DESC) != null) {
                    request(taps.getDescriptor(UUID_CHAR_CONFIG_DESC));
                }
                stepsCharacteristic = service.getCharacteristic(UUID_CLOVE_STEPS_CHAR);
                startPedometerSync();
            } else if (UUID_ALERT_SERVICE.equals(uuid)) {
                alertLevelCharacteristic = service.getCharacteristic(UUID_ALERT_LEVEL_CHAR);
            } else if (UUID_BATTERY_SERVICE.equals(uuid)) {
                batteryCharacteristic = service.getCharacteristic(UUID_BATTERY_LEVEL_CHAR);
                if (batteryCharacteristic != null) {
                    request(batteryCharacteristic);
                    if (batteryCharacteristic.getDescriptor(UUID_CHAR_CONFIG_DESC) != null) {
                        request(batteryCharacteristic.getDescriptor(UUID_CHAR_CONFIG_DESC));
                    }
                }
            } else if (UUID_DEVICE_INFO_SERVICE.equals(uuid)) {
                for (UUID info : new UUID[]{UUID_SYSTEM_ID_CHAR, UUID_MODEL_NUMBER_CHAR, UUID_SERIAL_NUMBER_CHAR,
                        UUID_FIRMWARE_REVISION_CHAR, UUID_HARDWARE_REVISION_CHAR}) {
                    if (service.getCharacteristic(info) != null) {
                        request(service.getCharacteristic(info));
                    }
                }
                // Runs once the reads above have been answered.
                request(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.getInstance().setDeviceInfo(g.getDevice().getAddress(),
                                deviceInfo.get(UUID_SYSTEM_ID_CHAR), deviceInfo.get(UUID_MODEL_NUMBER_CHAR),
                                deviceInfo.get(UUID_SERIAL_NUMBER_CHAR), deviceInfo.get(UUID_FIRMWARE_REVISION_CHAR),
                                deviceInfo.get(UUID_HARDWARE_REVISION_CHAR));
                        EventBus.getInstance().getBus().post(new BleDeviceInfoEvent());
                    }
                });
            }
        }
    }

    /**
     * A value read from or reported by the watch. The tap characteristic carries one byte per tap.
     */
    private void onValue(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        if (UUID_BATTERY_LEVEL_CHAR.equals(uuid) && value.length > 0) {
            batteryLevel = value[0] & 0xFF;
            Analytics.getInstance().setBatteryLevel(batteryLevel);
            EventBus.getInstance().getBus().post(new BatteryLevelEvent(batteryLevel));
        } else if (UUID_CLOVE_NOTIF_CHAR.equals(uuid)) {
            Logger.log(TAG, "Taps detected: " + value.length);
            if (value.length == 1) {
                onLocatorTap();
            } else if (value.length == 3) {
                onPanicButtonPressed();
            }
        } else if (UUID_CLOVE_STEPS_CHAR.equals(uuid)) {
            ByteBuffer counts = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            steps = new int[value.length / 4];
            for (int day = 0; day < steps.length; day++) {
                steps[day] = counts.getInt();
            }
        } else if (value.length > 0) {
            deviceInfo.put(uuid, new String(value).trim());
        }
    }

    /**
     * With find-my-phone on, a tap raises the locator screen, and a tap while it shows closes it.
     */
    private void onLocatorTap() {
        if (!PreferenceHelper.getFlag(this, CloveAppConstants.FEATURE_LOCATOR)) {
            return;
        }
        locatorToggled = !locatorToggled;
        if (locatorToggled) {
            Intent intent = new Intent(this, PhoneLocatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            EventBus.getInstance().getBus().post(new PhoneLocatorEvent());
        }
    }

    private void request(Object request) {
        requests.add(request);
        if (!requestPending) {
            nextRequest();
        }
    }

    private void postNextRequest() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                nextRequest();
            }
        });
    }

    /**
     * Sends the next waiting request. One the watch refuses at once is skipped, since no answer
     * will come for it.
     */
    private void nextRequest() {
        requestPending = false;
        while (!requestPending && gatt != null && !requests.isEmpty()) {
            Object request = requests.poll();
            if (request instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) request;
                // Both are needed: the local subscription and the watch's configuration descriptor.
                gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                requestPending = gatt.writeDescriptor(descriptor);
            } else if (request instanceof BluetoothGattCharacteristic) {
                requestPending = gatt.readCharacteristic((BluetoothGattCharacteristic) request);
            } else if (request instanceof byte[]) {
                if (alertLevelCharacteristic != null) {
                    alertLevelCharacteristic.setValue((byte[]) request);
                    requestPending = gatt.writeCharacteristic(alertLevelCharacteristic);
                }
            } else {
                ((Runnable) request).run();
            }
        }
    }

    /**
     * The last battery level the watch reported (-1 before any); a connected watch is also asked
     * for a fresh one, which arrives as a BatteryLevelEvent.
     */
    public int readBattery() {
        if (connectionState == BtConnectionEvent.ConnectionState.CONNECTED && batteryCharacteristic != null) {
            request(batteryCharacteristic);
        }
        return batteryLevel;
    }

    public BtConnectionEvent.ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Makes the watch vibrate for the given milliseconds.
     */
    public void vibrateFor(int millis) {
        if (connectionState != BtConnectionEvent.ConnectionState.CONNECTED) {
            return;
        }
        request(new byte[]{ALERT_MILD});
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                request(new byte[]{ALERT_NONE});
            }
        }, millis);
    }

    /**
     * Drops the connection, e.g. before the firmware updater or a new watch takes over.
     */
    public void closeGatt() {
        requests.clear();
        requestPending = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (connectionState != BtConnectionEvent.ConnectionState.DISCONNECTED) {
            connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;
            EventBus.getInstance().getBus().post(new BtConnectionEvent(connectionState));
        }
    }

    /**
     * Reads the watch's step counts of the recent days and saves them all; done on each
     * connection and when the home screen binds the link.
     */
    public void startPedometerSync() {
        readSteps(true);
    }

    /** A screen wants fresh steps: today's count is read and added to today's row. */
    @Subscribe
    public void onReadFitnessData(ReadFitnessDataEvent event) {
        readSteps(false);
    }

    private void readSteps(final boolean allDays) {
        if (connectionState != BtConnectionEvent.ConnectionState.CONNECTED || stepsCharacteristic == null) {
            return;
        }
        request(stepsCharacteristic);
        // Runs once the read above has been answered.
        request(new Runnable() {
            @Override
            public void run() {
                int[] counts = steps;
                steps = null;
                if (counts == null || counts.length == 0) {
                    return;
                }
                if (allDays) {
                    FitnessDashboardActivity.saveStepCounts(BluetoothHandlerService.this, counts);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.DEVICE_READ,
                            CloveAnalyticsDescriptionStrings.PEDOMETER_ALL_DATA_RECEIVED, TAG, "watch");
                } else {
                    FitnessDashboardActivity.saveCurrentSteps(BluetoothHandlerService.this, counts[0]);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.DEVICE_READ,
                            CloveAnalyticsDescriptionStrings.PEDOMETER_DATA_RECEIVED, TAG, "watch");
                }
            }
        });
    }

    // ---- Panic: the watch's SOS button --------------------------------------------------------

    /** The time the screens' countdown gives the user to cancel a press. */
    private static final long PANIC_CANCEL_TIMEOUT = 30 * 1000;
    /** First field of the panic SMS, the marker CloveSMSReceiver looks for. */
    private static final String PANIC_SMS_MARKER = "CLOVE_" + "d2hhdbmluZ29mdGhpcw";

    private boolean panicActive;
    private long panicStartTime;
    private final Handler panicHandler = new Handler(Looper.getMainLooper());
    /** Code of the panic raised on the server, null until it is raised. */
    private String raisedPanicCode;
    private boolean sendingLocation;

    private final Runnable raisePanic = new Runnable() {
        @Override
        public void run() {
            // A drill raises no real alert: the drill screen takes the press.
            if (!PreferenceHelper.get(BluetoothHandlerService.this, PrefKey.DRILL_MODE, false)) {
                createPanic();
            }
        }
    };

    private final LocationListener panicLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** Whether a panic press from the watch has not been stopped yet. */
    public boolean isPanicActive() {
        return panicActive;
    }

    /** When the watch's panic press came, in System.currentTimeMillis() time. */
    public long getPanicStartTime() {
        return panicStartTime;
    }

    /**
     * The watch's SOS button was pressed. The screens show the countdown from the press time
     * (PanicButtonPressed); unless stopPanic() comes first, the panic is raised when it runs out.
     */
    public void onPanicButtonPressed() {
        panicActive = true;
        panicStartTime = System.currentTimeMillis();
        panicHandler.removeCallbacks(raisePanic);
        panicHandler.postDelayed(raisePanic, PANIC_CANCEL_TIMEOUT);
        final PanicButtonPressed event = new PanicButtonPressed(panicStartTime);
        panicHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().getBus().post(event);
            }
        });
    }

    /** Ends the running panic (the user cancelled it, or the drill ended). */
    public void stopPanic() {
        panicActive = false;
        panicHandler.removeCallbacks(raisePanic);
        stopSendingLocation();
    }

    /**
     * The panic ended (cancelled with the security answer, or closed by a guardian): its location
     * is no longer sent.
     */
    @Subscribe
    public void onPanicEnd(CloveCMPanicEndMessage message) {
        if (raisedPanicCode != null && raisedPanicCode.equals(message.getPanicCode())) {
            stopPanic();
        }
    }

    /**
     * Raises the panic on the server from the last known position; the server alerts the network.
     * The panic code is kept for the cancel screen, the accepted guardians get the panic SMS and
     * the position is sent while the panic lasts.
     */
    private void createPanic() {
        LocationHelper.requestLocation(this, LocationMode.MODE_VERY_FREQUENT, panicLocationListener);
        sendingLocation = true;
        final Location location = LocationHelper.getLastLocation();
        final String userId = AppPreferences.getUserId(this);
        JSONObject params = new JSONObject();
        try {
            params.put("userID", userId);
            if (location != null) {
                params.put("latitude", String.valueOf(location.getLatitude()));
                params.put("longitude", String.valueOf(location.getLongitude()));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }
        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl(ServerApiNames.API_CREATE_PANIC + userId), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ApiResponse2<CreatePanicApiResponseData> created = new Gson().fromJson(response.toString(),
                                new TypeToken<ApiResponse2<CreatePanicApiResponseData>>() {
                                }.getType());
                        if (!"OK".equals(created.getStatus()) || created.getData() == null) {
                            Logger.error(TAG, "Panic not created: " + created.getMessage());
                            onPanicNotCreated();
                            return;
                        }
                        raisedPanicCode = created.getData().getPanicCode();
                        PreferenceHelper.put(BluetoothHandlerService.this, PrefKey.PANIC_CODE, raisedPanicCode);
                        sendPanicSms(raisedPanicCode, location);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Panic not created: " + error);
                onPanicNotCreated();
            }
        });
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /**
     * The server did not raise the panic: its location is no longer sent, and while the press
     * has not been stopped the panic is raised again after the cancel time.
     */
    private void onPanicNotCreated() {
        stopSendingLocation();
        if (panicActive) {
            panicHandler.removeCallbacks(raisePanic);
            panicHandler.postDelayed(raisePanic, PANIC_CANCEL_TIMEOUT);
        }
    }

    /**
     * Texts "needyId,needyName,latitude,longitude,panicCode", encrypted, behind the panic marker
     * to every accepted guardian.
     */
    private void sendPanicSms(String panicCode, Location location) {
        String payload = String.format("%s,%s,%s,%s,%s", AppPreferences.getUserId(this),
                AppPreferences.getUserModel(this).getName(),
                location != null ? location.getLatitude() : 0.0, location != null ? location.getLongitude() : 0.0,
                panicCode);
        String text;
        try {
            text = PANIC_SMS_MARKER + "," + SmsEncryptUtils.encrypt(payload);
        } catch (Exception e) {
            Logger.error(TAG, "Panic SMS not sent: " + e);
            return;
        }
        for (MyNomineeModel nominee : AppPreferences.getNominees(this)) {
            if (nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                try {
                    SmsManager.getDefault().sendTextMessage(nominee.getNomineeMobileNumber(), null, text, null, null);
                } catch (Exception e) {
                    Logger.error(TAG, "Panic SMS to " + nominee.getNomineeName() + " failed: " + e);
                }
            }
        }
    }

    private void sendLocation(Location location) {
        JSONObject params = new JSONObject();
        try {
            params.put("userID", AppPreferences.getUserId(this));
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }
        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl(ServerApiNames.API_UPDATE_LOCATION), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Location not sent: " + error);
            }
        });
        RequestManager.getInstance().addToRequestQueue(request);
    }

    private void stopSendingLocation() {
        if (sendingLocation) {
            LocationHelper.stopLocationUpdates(this, panicLocationListener);
            sendingLocation = false;
        }
        raisedPanicCode = null;
    }
}
