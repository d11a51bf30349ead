/*
 * Runs a foreground service that scans nearby Wi-Fi access points and Bluetooth devices and posts
 * each batch to the server, together with the last GPS fix and a panic code taken from the start
 * intent or from preferences. Wi-Fi results arrive through a scan-results broadcast receiver.
 * Bluetooth results come from classic-discovery broadcasts and from LE scan callbacks, which all
 * write to the synchronized deviceList. A runnable posted on mHandler ends each Bluetooth scan
 * after SCAN_PERIOD and starts the upload. Uploads run on a shared executor, and an OK reply
 * schedules the next scan of the same kind after SCAN_INTERVAL. scanBluetooth(false) nulls the
 * handler, so nothing can be rescheduled after it until onStartCommand creates a new one.
 */
package lanvivel.commons.nearbydevices;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.AppUtils;

public class ScanNearByDeviceService extends Service {
    /**
     * Delay, in milliseconds, before the stop runnable ends an LE scan and hands the collected
     * devices to uploadBluetoothDevices.
     */
    private final long SCAN_PERIOD = 10000; //10 seconds
    /**
     * Wait, in milliseconds, before the next scan after an OK reply from the server, and also
     * before the retry when no GPS fix is available.
     */
    private final static long SCAN_INTERVAL = 300000; //Every 5 minutes
    private final static long SCAN_INTERVAL_WHEN_NO_LOCATION = 60000; //Every 1 minutes


    private static String TAG = "ScanNearByDeviceService";
    private BluetoothAdapter mBluetoothAdapter;
    private boolean scanning;
    /**
     * Handler() binds to the looper of the thread that constructs the service, so every stop
     * runnable and delayed rescan runs on that thread. Posters check it for null, because teardown
     * sets it to null to stop further scheduling.
     */
    private Handler mHandler;
    private BluetoothLeScanner scanner;
    /**
     * Filled by the classic-discovery receiver and the LE callback, and read by the upload
     * runnable on an executor thread, so each access synchronizes on the list itself.
     * scanBluetooth clears it on every call, so each scan starts empty.
     */
    private ArrayList<CloveBluetoothDevice> deviceList = new ArrayList<CloveBluetoothDevice>();
    private int mMaxRssiTillNow = Integer.MIN_VALUE;
    /**
     * The LE callback and the stop runnable of the most recent scan; each scanBluetooth(true) call
     * replaces both, and the stop paths refer to whichever was set last.
     */
    private ScanCallback mScanCallback;
    private Runnable mScanRunnable;
    WifiBroadcastReciever mWifiBroadcastReciever = new WifiBroadcastReciever();

    private WifiManager mWifiManager;
    private NotificationManager notificationManager;
    /**
     * This executor is shared by the Wi-Fi and Bluetooth uploads. It is shut down in response to
     * the terminating response code and when the service is destroyed.
     */
    ExecutorService mExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Set on each start command and sent with every upload and location request; an empty value
     * stops the service before any scan starts.
     */
    String panicCode = "";
    /**
     * Assigned in onStartCommand; the upload runnables read the last known GPS fix from it.
     */
    LocationManager mLocationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }

    public ScanNearByDeviceService() {
        mHandler = new Handler();
    }

    public void onCreate(){
        super.onCreate();
        // Going foreground right at creation keeps the service running in the background while
        // scans and uploads are pending.
        startForegroundNotification();

    }

    /**
     * Builds the ongoing notification and promotes the service to foreground. From Android O a
     * notification must name an existing channel, so the channel is created first, with low
     * importance so it makes no sound. Both branches build the same content and use id 1.
     * startForeground rejects an id of 0.
     */
    private void startForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "AcmeNotificationCannel";
            CharSequence name = getString(R.string.titan_notification_fg_msg);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(R.drawable.notificat)
                    .setContentText(getString(R.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);
        } else {
            Notification notification;
            notification = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher_titanwe))
                    .setContentText(getString(R.string.titan_notification_fg_msg))
                    .setSmallIcon(R.drawable.notificat)
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);
        }

    }

    /**
     * Works out the panic code, stops at once if it is empty, then starts a Wi-Fi scan and a
     * Bluetooth scan. Receivers are registered on every start command, before the panic code is
     * checked. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @SuppressLint("WifiManagerLeak")

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        registerReceivers();

        // An explicit extra takes precedence. A null intent or a missing extra falls back to the
        // stored PANIC_CODE, which defaults to "".
        if (intent != null) {
            if (intent.hasExtra("panic_code_extra")) {
                Logger.log(ScanNearByDeviceService.class.getSimpleName(), "Panic code recieved");
                panicCode = intent.getStringExtra("panic_code_extra");

            } else {
                Logger.log(ScanNearByDeviceService.class.getSimpleName(), "Panic code Taken fromPref");
                panicCode = PreferenceHelper.getString(this, PrefKey.PANIC_CODE, "");
            }
        } else {
            Logger.log(ScanNearByDeviceService.class.getSimpleName(), "Panic code Taken fromPref");
            panicCode = PreferenceHelper.getString(this, PrefKey.PANIC_CODE, "");
        }

        // A null or empty code ends the service here; onDestroy then unregisters the receivers
        // registered above.
        if(AppUtils.isNullOrEmpty(panicCode)){
            stopSelf();
            return Service.START_NOT_STICKY;

        }

        //set wifi manager
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The scan is only requested while Wi-Fi is on. Its results come back later as a
        // SCAN_RESULTS_AVAILABLE broadcast to mWifiBroadcastReciever, which starts the Wi-Fi
        // upload.
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.startScan();
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // scanBluetooth returns early when the adapter is off, which is why the other branch asks
        // for the adapter to be enabled before posting a delayed retry.
        if (mBluetoothAdapter.isEnabled()) {
            scanBluetooth(true);
            Logger.log(TAG, "onStartCmd starting scasn");
        }else{
            // enable() only requests the adapter to turn on. The delayed scan is posted 200 ms
            // later on mHandler, which is created first if it is null.
            mBluetoothAdapter.enable();
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanBluetooth(true);
                }
            }, 200);
            Logger.log(TAG, "onStartCmd starting scasn");


        }

        // Scans and uploads continue through callbacks and posted runnables after this method
        // returns.
        return Service.START_NOT_STICKY;
    }

    /**
     * Tears down in order: receivers, then Bluetooth scans (scanBluetooth(false) also unregisters
     * again and nulls mHandler), then any remaining handler callbacks, then the executor. Each
     * step's exceptions are caught, so a receiver that is already unregistered does not stop the
     * steps after it.
     */
    public void onDestroy() {

        super.onDestroy();

        try{
            unregisterReceivers();
            scanBluetooth(false);
            try {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            mHandler = null;
            // shutdown lets uploads that were already submitted finish but refuses new ones; the
            // isShutdown checks in the upload methods skip submission instead of hitting the
            // rejection.
            mExecutorService.shutdown();

        }catch (Exception e){
            e.printStackTrace();
        }



    }


    /**
     * Registers the Wi-Fi scan-results receiver and the classic-discovery ACTION_FOUND receiver;
     * unregisterReceivers and onTaskRemoved undo both.
     */
    public void registerReceivers() {
        //register wifi receiver
        IntentFilter intent = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiBroadcastReciever, intent);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Both calls share one try block. If the first throws, for example because the Wi-Fi receiver
     * is not registered, the Bluetooth receiver is not unregistered by this call.
     */
    public void unregisterReceivers() {
        //unregister Wifi broadcast reciever
        try{
            unregisterReceiver(mWifiBroadcastReciever);

            unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Only the receivers are dropped when the task is removed; pending handler runnables and
     * active scans are left for scanBluetooth(false) or onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try{
            unregisterReceiver(mWifiBroadcastReciever);

            unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * On each scan-results broadcast it reads the latest results from mWifiManager and hands them
     * to the executor-based upload. A broadcast caused by any scan, not only ones started here,
     * triggers an upload while the receiver is registered.
     */
    public class WifiBroadcastReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            List<ScanResult> results = mWifiManager.getScanResults();
            uploadWifiScanResults(results);
            Logger.log("Robin", "wifi");

        }
    }

    /**
     * Builds the Wi-Fi upload on an executor thread: permission check, last GPS fix, one entry per
     * access point, then an entry for this phone, and finally postNearbyDevices with isFromWifi
     * set to true.
     */
    private void uploadWifiScanResults(final List<ScanResult> results) {

        Runnable uploadWifiScanResultsRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    NearByDevicesRequestBean mNearByDevicesRequestBean = new NearByDevicesRequestBean();

                    // Without either location permission the batch is dropped and no rescan is
                    // scheduled; another upload happens only if another scan-results broadcast
                    // arrives.
                    if (ActivityCompat.checkSelfPermission(ScanNearByDeviceService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ScanNearByDeviceService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    // Only the GPS provider's cached fix is used. When there is none, nothing is
                    // sent and a new Wi-Fi scan is requested after SCAN_INTERVAL, whose broadcast
                    // retries the upload.
                    Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null) {
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mWifiManager.startScan();
                                }
                            }, SCAN_INTERVAL);
                        }
                        return;
                    }

                    // Coordinates are sent as strings built by concatenation, e.g. a latitude of
                    // 12.5 becomes "12.5".
                    mNearByDevicesRequestBean.setLatitude("" + location.getLatitude());
                    mNearByDevicesRequestBean.setLongitude("" + location.getLongitude());
                    mNearByDevicesRequestBean.setPanicCode(panicCode);

                    // This local list shadows the Bluetooth deviceList field; the Wi-Fi path never
                    // touches the shared list.
                    ArrayList<NearByDevicesRequestBean.DeviceDetailsBean> deviceList = null;

                    try {
                        deviceList = new ArrayList<NearByDevicesRequestBean.DeviceDetailsBean>();
                        // Each access point becomes one entry, with SSID as its name and BSSID as
                        // its address. An exception partway keeps the entries added so far and
                        // still sends the batch.
                        for (ListIterator<ScanResult> iter = results.listIterator(); iter.hasNext(); ) {
                            ScanResult device = iter.next();


                            NearByDevicesRequestBean.DeviceDetailsBean deviceInfo = new NearByDevicesRequestBean.DeviceDetailsBean();
                            deviceInfo.setName(device.SSID);
                            deviceInfo.setAddress(device.BSSID);
                            deviceInfo.setScanType("WIFI");
                            deviceList.add(deviceInfo);

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    //Adding own device
                    NearByDevicesRequestBean.DeviceDetailsBean deviceInfo = new NearByDevicesRequestBean.DeviceDetailsBean();
                    deviceInfo.setName(mWifiManager.getConnectionInfo().getSSID());
                    deviceInfo.setAddress(mWifiManager.getConnectionInfo().getMacAddress());
                    deviceInfo.setManufacturer(Build.MANUFACTURER);
                    deviceInfo.setScanType("WIFI");
                    deviceInfo.setDeviceType("PHONE");
                    deviceInfo.setOwnDevice(1);
                    deviceList.add(deviceInfo);


                    mNearByDevicesRequestBean.setDevices(deviceList);
                    JSONObject json = mNearByDevicesRequestBean.toJson();
                    Logger.d(ScanNearByDeviceService.class.getSimpleName(), json.toString());
                    // true routes an OK reply to a new Wi-Fi scan rather than a Bluetooth one.
                    postNearbyDevices(json, true);
                }
            }
        };

        // After the executor is shut down (service destroyed or terminating reply), new results
        // are ignored instead of throwing RejectedExecutionException.
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(uploadWifiScanResultsRunnable);
        }

    }

    /**
     * This receiver will handle bluetooth scan
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Adds devices found by classic discovery, on API 18 and above, which is where getType
        // exists. Only classic or dual-mode devices are kept, and they get a null scan record, so
        // the upload labels them "PHONE". This path does not remove duplicates, so a device
        // reported twice is added twice.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.e("ClassicDevice", device.getName() + " " + device.getAddress() + " Type"+ device.getType());

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) ){
                    synchronized (deviceList) {
                        deviceList.add(new CloveBluetoothDevice(device, null));
                    }
                }

            }
        }
    };

    /* Scanning */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Removes any earlier entry for the same device, then inserts the new one, using the RSSI
        // rule below. Example: results at -70, -80 and then -60 dBm give the order [-60, -70,
        // -80], because -70 and -60 each beat the running maximum and go to the front, while -80
        // is appended.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            synchronized (deviceList) {
            Logger.log(TAG, "Found Device : \nName: " + device.getName() + ", Address: " + device.getAddress() + ", Type: " + device.getType() + ", Bond State: " + device.getBondState() + ", UUIDS: " + device.getUuids() + " , Rssi is " + rssi);
            try {
                Iterator<CloveBluetoothDevice> deviceIterator = deviceList.iterator();
                while (deviceIterator.hasNext()) {
                    CloveBluetoothDevice cloveDevice = deviceIterator.next();
                    // BluetoothDevice.equals compares hardware addresses, so an earlier
                    // classic-discovery entry for the same device is also replaced. The loop runs
                    // to the end so that every duplicate is removed.
                    if (cloveDevice.getBluetoothDevice().equals(device)) {
                        deviceIterator.remove();
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The strongest signal so far goes to the front of the list. mMaxRssiTillNow starts at
            // Integer.MIN_VALUE and is only reset when the service is recreated, so each result is compared
            // against every earlier scan, not just this one.
            if (rssi > mMaxRssiTillNow) {
                deviceList.add(0, new CloveBluetoothDevice(device, scanRecord));
                mMaxRssiTillNow = rssi;
            } else {
                deviceList.add(new CloveBluetoothDevice(device, scanRecord));
            }
            }
            // The logging runs outside the lock because it reads only the callback's own
            // arguments.
            Logger.e("Device data", BLEBase.toJsonString(scanRecord, device).toString());
            Logger.e("Device Service UUID", BLEBase.buildServiceUuids(BLEBase.parseRecordFields(scanRecord)));
        }
    };

    /**
     * true clears the list, starts classic discovery and an LE scan, and posts a runnable that
     * stops the LE scan after SCAN_PERIOD and uploads. The LE scan uses one of three paths: the
     * Lollipop scanner, a legacy scan when no scanner is returned, or a legacy scan before
     * Lollipop. false stops the scans, removes all handler callbacks, nulls mHandler and
     * unregisters the receivers. All exceptions are caught and only printed.
     */
    private void scanBluetooth(final boolean enable) {
        try {
            synchronized (deviceList) {
                // This also runs on stop, so devices gathered but not yet uploaded are discarded.
                deviceList.clear();
            }
            // With the adapter off, nothing is posted, so no upload or rescan follows from this
            // call.
            if(!mBluetoothAdapter.isEnabled()){
                return;
            }
            if (enable) {
                // Classic discovery reports devices through ACTION_FOUND to mReceiver;
                // uploadBluetoothDevices cancels it before reading the list.
                mBluetoothAdapter.startDiscovery();

                String btId = Settings.Secure.getString(getContentResolver(), "bluetooth_address");

                Logger.e(TAG,"My Device" + mWifiManager.getConnectionInfo().getMacAddress());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // Each result goes through mLeScanCallback so that the removal of duplicates
                    // and the RSSI ordering apply to it. The scan is then stopped after the first
                    // result it receives, and the stop runnable still runs after SCAN_PERIOD to do
                    // the upload.
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                                Logger.log("Robin", "BT > 5");
                                if (mBluetoothAdapter.isEnabled()) {
                                    scanner.stopScan(mScanCallback);
                                }
                            }
                        }
                    };
                    // The stop runnable for the scanner path: it stops the scan, if the adapter is
                    // still on, and then uploads whatever the list holds.
                    mScanRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (mBluetoothAdapter.isEnabled()) {
                                        scanner.stopScan(mScanCallback);
                                    }

                                    Logger.log(TAG, "Stop Scan");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            scanning = false;
                            uploadBluetoothDevices();


                        }
                    };
                    // With a null handler, for example after teardown, no stop runnable is posted,
                    // so this scan never triggers an upload.
                    if (mHandler != null && scanner != null) {
                        mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
                    }

                    // The return skips the legacy fallback below; it runs only when
                    // getBluetoothLeScanner returned null.
                    if (scanner != null) {
                        scanner.startScan(mScanCallback);
                        return;
                    }

                    // No LE scanner available, fall back to the legacy LE scan
                    mScanRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mBluetoothAdapter.isEnabled()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanner != null) {
                                        scanner.stopScan(mScanCallback);
                                    } else {
                                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                    }
                                }

                                Logger.log(TAG, "Stop Scan");
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            scanning = false;
                            uploadBluetoothDevices();

                        }
                    };
                    if (mHandler != null) {
                        mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
                    }

                    // The legacy scan reports to mLeScanCallback directly, with the same RSSI and
                    // removal of duplicates as the newer path.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    return;
                }

                // Pre-Lollipop path: on these versions the runnable's version check always chooses
                // stopLeScan.
                mScanRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mBluetoothAdapter.isEnabled()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    scanner.stopScan(mScanCallback);
                                } else {
                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        scanning = false;
                        uploadBluetoothDevices();

                    }
                };
                if (mHandler != null) {
                    mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
                }

                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                try{
                    scanning = false;

                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    if(mBluetoothAdapter.isEnabled()) {
                        // The first block stops whichever LE API this scan used: the scanner when
                        // one exists, otherwise the legacy scan.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanner != null) {
                            scanner.stopScan(mScanCallback);

                        } else {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if(mBluetoothAdapter.isEnabled()) {
                            scanner.stopScan(mScanCallback);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{

                    // Removing every callback also drops the pending stop runnable and any queued
                    // rescans. Nulling the handler then stops upload replies and runnables from
                    // posting more, until onStartCommand creates a new one.
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    mHandler = null;
                    mBluetoothAdapter.cancelDiscovery();
                    // onDestroy unregisters again later; the exception from the second attempt is
                    // caught there.
                    unregisterReceivers();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only when the Bluetooth upload found no GPS fix: it posts the panic code and user ID
     * to "getalllocation", and processLocationResponse decides whether to scan again. A Volley
     * error is only logged, so no Bluetooth rescan follows.
     */
    protected void fetchAllLocations() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("panicCode", panicCode);
            obj.put("userID", AppPreferences.getUserId(this));
        } catch (Exception e) {

            Logger.e(TAG, e.getMessage());

        }

        String url = "getalllocation";
        url = RequestManager.getInstance().getUrl(url);

        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    processLocationResponse(response.toString());

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log(TAG, "volley Error : " + error.toString());
            }
        });

        RequestManager.getInstance().addToRequestQueue(apiRequest);
    }

    /**
     * Reads the status field as JSON text, which keeps its quotes, so contains is used rather than
     * equals. Example: {"status":"OK"} gives "\"OK\"", which matches, and a new Bluetooth scan
     * starts. An ERROR status whose message contains "is not active" stops Bluetooth scanning. Any
     * other reply schedules nothing. A missing field throws, which is caught and logged.
     */
    protected void processLocationResponse(String result) {
        JsonParser mJsonParser = new JsonParser();
        Gson mGson;
        mGson = new Gson();
        try {
            if (mJsonParser.parse(result).getAsJsonObject().get("status").toString().contains("OK")) {
                scanBluetooth(true);
            } else if (mJsonParser.parse(result).getAsJsonObject().get("status").toString().contains("ERROR")) {
                if (mJsonParser.parse(result).getAsJsonObject().get("message").toString().contains("is not active")) {
                    Logger.e(TAG, "Error processing locations of users " + mJsonParser.parse(result).getAsJsonObject().get("message"));
                    scanBluetooth(false);

                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception caught while processing location data" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor. It cancels discovery first so no more classic devices are added,
     * checks permission and the GPS fix, turns each scanned device into an entry, adds this phone,
     * and posts with isFromWifi set to false.
     */
    private void uploadBluetoothDevices() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                mBluetoothAdapter.cancelDiscovery();

                NearByDevicesRequestBean mNearByDevicesRequestBean = new NearByDevicesRequestBean();
                // Without location permission the batch is dropped and no Bluetooth rescan is
                // scheduled.
                if (ActivityCompat.checkSelfPermission(ScanNearByDeviceService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ScanNearByDeviceService.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location location =mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Without a fix, after SCAN_INTERVAL the location request runs instead of a direct
                // rescan; its reply restarts scanning.
                if(location == null){
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchAllLocations();
                                Logger.log(TAG, "No Location starting scasn");
                            }
                        }, SCAN_INTERVAL);
                    }
                    return;
                }
                mNearByDevicesRequestBean.setLatitude(""+location.getLatitude());
                mNearByDevicesRequestBean.setLongitude(""+location.getLongitude());
                mNearByDevicesRequestBean.setPanicCode(panicCode);

                // Local list of outgoing entries; the shared field is reached through
                // ScanNearByDeviceService.this.deviceList.
                ArrayList<NearByDevicesRequestBean.DeviceDetailsBean> deviceList = new ArrayList<NearByDevicesRequestBean.DeviceDetailsBean>();

                try {

                    // Holding the lock keeps the receiver and the LE callback from changing the
                    // list while it is iterated, which would throw
                    // ConcurrentModificationException.
                    synchronized (ScanNearByDeviceService.this.deviceList) {
                        ListIterator<CloveBluetoothDevice> iter = ScanNearByDeviceService.this.deviceList.listIterator();
                        while (iter.hasNext()) {
                            CloveBluetoothDevice device = iter.next();


                            NearByDevicesRequestBean.DeviceDetailsBean deviceInfo = new NearByDevicesRequestBean.DeviceDetailsBean();
                            deviceInfo.setName(device.getBluetoothDevice().getName());
                            deviceInfo.setAddress(device.getBluetoothDevice().getAddress());
                            deviceInfo.setScanType("BLUETOOTH");
                            // LE devices carry a scan record: manufacturer, TX power and service
                            // UUID are read from BLEBase's JSON. The type comes from the device
                            // class: a desktop is "LAPTOP", a smartphone is "PHONE", and anything
                            // else gets the remaining label. A JSONException leaves the type
                            // unset. Classic devices without a record are sent as "PHONE".
                            if (device.getScanRecord() != null) {
                                try {
                                    JSONObject parsedJson = new JSONObject(BLEBase.toJsonString(device.getScanRecord(), device.getBluetoothDevice()));
                                    deviceInfo.setManufacturer(parsedJson.optString("manufacturer_info"));
                                    deviceInfo.setTxPower(parsedJson.optString("ble_tx_power"));
                                    deviceInfo.setServiceUuid(parsedJson.optString("service_uuid"));
                                    BluetoothClass bluetoothClass = device.getBluetoothDevice().getBluetoothClass();
                                    if (bluetoothClass != null && bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP) {
                                        deviceInfo.setDeviceType("LAPTOP");

                                    } else if (bluetoothClass != null && bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART) {
                                        deviceInfo.setDeviceType("PHONE");

                                    } else {
                                        deviceInfo.setDeviceType("CLOVE");

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                deviceInfo.setDeviceType("PHONE");
                            }
                            deviceInfo.setScanType("BLUETOOTH");
                            deviceList.add(deviceInfo);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


                //Adding own device
                NearByDevicesRequestBean.DeviceDetailsBean deviceInfo = new NearByDevicesRequestBean.DeviceDetailsBean();
                deviceInfo.setName(mBluetoothAdapter.getName());
                deviceInfo.setAddress(mBluetoothAdapter.getAddress());
                deviceInfo.setManufacturer(Build.MANUFACTURER);
                deviceInfo.setScanType("BLUETOOTH");
                deviceInfo.setDeviceType("PHONE");
                deviceInfo.setOwnDevice(1);
                deviceList.add(deviceInfo);

                mNearByDevicesRequestBean.setDevices(deviceList);
                JSONObject json = mNearByDevicesRequestBean.toJson();
                Logger.d(ScanNearByDeviceService.class.getSimpleName(), json.toString());
                postNearbyDevices(json, false);
            }
        };

        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(runnable);
        }

    }

    /**
     * Posts a batch to "panic/nearByDevice". An OK status schedules the next scan of the same kind
     * after SCAN_INTERVAL. The code ERROR_PANIC_100498, compared ignoring case, shuts everything
     * down. Any other reply, a parse failure or a network error only logs, and no rescan is
     * scheduled here.
     */
    private void postNearbyDevices(final JSONObject json, final boolean isFromWifi) {

        Logger.log("Robin","server call with isWifi"+isFromWifi);
        ApiRequest request = new ApiRequest(Request.Method.POST, RequestManager.getInstance().getUrl("panic/nearByDevice"), json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Logger.log("Robin","server returned isWifi"+isFromWifi);
                    // A missing status or message field throws JSONException, which the catch
                    // below logs without scheduling anything.
                    if (response.getString("status").equals("OK")) {
                        // A null handler means teardown has happened, so no rescan is posted.
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFromWifi) {
                                        mWifiManager.startScan();
                                    }else{
                                        scanBluetooth(true);
                                        Logger.log(TAG, "Panic action starting scasn");
                                    }
                                }
                            }, SCAN_INTERVAL);
                        }

                    } else {
                        // Stop order: receivers, Bluetooth scans (which also null the handler so
                        // no rescan can be posted), executor, then stopSelf. onDestroy repeats
                        // this teardown, and its exceptions are caught.
                        if (response.has("code") && response.getString("code").equalsIgnoreCase("ERROR_PANIC_100498")) {
                            unregisterReceivers();
                            scanBluetooth(false);
                            if(!mExecutorService.isShutdown()){
                                mExecutorService.shutdown();
                            }
                            stopSelf();
                            return;
                        }

                        Logger.log(TAG, "Error msg : " + response.getString("message"));
                    }
                } catch (Exception e) {
                    Logger.log(TAG, "Json exception error parsing response " + e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors, including no connection, are only logged; no retry or rescan is
                // scheduled here.
                Logger.log(TAG, error.toString());
                error.getClass().equals(NoConnectionError.class);
            }
        });

        RequestManager.getInstance().addToRequestQueue(request);

    }
}
