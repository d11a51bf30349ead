/*
 * Runs the watch pairing flow. The GPS location provider must be on first, then Bluetooth, and
 * only then is the search fragment shown. Selecting a device or a tap on the watch swaps in the
 * success fragment. From there the BLE address is either returned to the caller or, for a watch
 * swap, PUT to the user service and saved locally before returning. During onStart to onStop it
 * binds to an already running SignupBluetoothHelperService without creating it, and listens on the
 * event bus for TapEvent. If that service already holds a discovered watch, pairing resumes with
 * it behind a tap prompt. Request codes 3933 (enable Bluetooth) and 10101 (location settings) come
 * back through onActivityResult.
 */
package com.lanvivel.android.clove.ui.bluetoothpair;

import com.squareup.otto.Subscribe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.server.UserDataModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.ble.SignupBluetoothHelperService;
import com.lanvivel.android.clove.model.CloveUserDataApiResponse;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.BluetoothPairFragment;
import unnamed.DeviceStore;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PairSuccessFragment;
import unnamed.RequestManager;
import unnamed.TapEvent;
import unnamed.TapNotDetectedDialog;

/**
 * Searches for the user's watch and pairs with it.
 * Along with the main fragment, it has a busy spinner and a dialog to prompt the user to tap.
 */
public class BluetoothPairActivity extends CloveBaseActivity implements TapNotDetectedDialog.TapDialogDismissListener, BluetoothPairFragment.PairListener, PairSuccessFragment.SuccessListener {
    private static final String TAG = "BluetoothPairActivity";

    FragmentManager fragmentManager;

    Snackbar snackbar;

    BluetoothPairFragment pairingFragment;

    private ProgressBar progressBar;
    private View fragmentContainer;
    private LinearLayout enableBtLayout;
    private Button retryButton;
    private BluetoothDevice device;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Tap prompt dialog. Code that closes it on success sets pairingComplete first, so
     * onTapDialogDismissed can tell a completed pairing from a user dismissal.
     */
    private TapNotDetectedDialog pairingDialog;
    /**
     * Set to true in onDeviceSelected and onTapDetected before the prompt is dismissed. While it
     * is true, a dismissal does not show the not-found state.
     */
    public boolean pairingComplete;
    public boolean isFromSwapWatch;
    public boolean isExistingUser;
    private boolean returnedFromGpsSettings;
    /**
     * Time of the back press that showed the quit toast. A second press within 3000 ms exits.
     */
    private long lastBackPressTime;

    private SignupBluetoothHelperService bluetoothHelperService;

    /**
     * True while the not-found screen is shown and cleared whenever a fragment is loaded. It
     * decides whether back exits or first switches to the not-found screen.
     */
    private boolean watchNotFound = false;

    /**
     * Counts not-found screens over the activity's life. The help snackbar appears from the second
     * one on.
     */
    int notFoundCount = 0;

    @Override
    public String getScreenName() {
        return Screen.onboarding_watch_pairing_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_pair);
        setToolbarTitle(R.string.configure);
        hideToolbarBackButton();
        showToolbarDivider();

        fragmentManager = getSupportFragmentManager();
        progressBar = (ProgressBar) findViewById(R.id.bt_progress_bar);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinate_layout);

        // Both extras default to false. isFromSwapWatch makes onSetupProfileClicked register the
        // device with the server instead of just returning it.
        isExistingUser = getIntent().getBooleanExtra("isExistingUser", false);
        isFromSwapWatch = getIntent().getBooleanExtra("isFromSwapWatch", false);

        fragmentContainer = findViewById(R.id.bt_fragment_container);
        connectionStatusText = (TextView) findViewById(R.id.bluetooth_connection_status);
        enableBtLayout = (LinearLayout) findViewById(R.id.bluetoothpair_enable_bt_ll);
        retryButton = (Button) findViewById(R.id.bluetooth_pair_fragment_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent2(CloveAnalyticsEvent.TAP,
                        CloveAnalyticsModel
                            .create()
                            .setScreenName2(Screen.onboarding_watch_pairing_screen.toString())
                            .setUiElementName2(UiElement.try_again_button.toString())
                            .setDescriptionKey2(Description.search_watch.toString()));
                // Clears the shared DeviceStore before searching again.
                DeviceStore.getInstance().clear();
                if (isBluetoothEnabled()) {
                    showSearchFragment();
                } else {
                    enableBtLayout.setVisibility(View.VISIBLE);
                    onBluetoothDisabled();
                }

            }
        });

        // The first step of the flow. Everything after it is driven by checkPrerequisites and its
        // callbacks.
        checkPrerequisites();
    }

    /**
     * GPS is checked before Bluetooth. The dialog's cancel listener and the 10101 result both call
     * back in here, so the GPS dialog keeps reappearing while GPS stays off. The search starts
     * only once GPS and Bluetooth are both on.
     */
    private void checkPrerequisites() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!statusOfGPS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showGpsDialog(true);
            } else {
                showGpsDialog(false);
            }
        } else if (isBluetoothEnabled()) {
            showSearchFragment();
        } else {
            enableBtLayout.setVisibility(View.VISIBLE);
            onBluetoothDisabled();
        }
    }

    /**
     * Passed true on API 23 and later, which turns off back and outside taps. With false the
     * dialog can be cancelled, and cancelling re-runs checkPrerequisites.
     */
    private void showGpsDialog(boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(getString(R.string.enable_gps));

        // user can exit the dialog only by pressing OK button
        if (cancelable) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
        }

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                returnedFromGpsSettings = true;
                checkPrerequisites();
            }
        });

        alertDialog.setMessage(getString(R.string.enablle_gps_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The result comes back as request code 10101 in onActivityResult, which
                        // checks GPS again.
                        startActivityForResult(intent, 10101);
                    }
                });

        alertDialog.show();
    }

    /**
     * Always builds a new search fragment in place of whatever the container holds.
     * commitAllowingStateLoss lets the swap happen from dialog and result callbacks even after the
     * state is saved, where a plain commit throws IllegalStateException.
     */
    private void showSearchFragment() {
        watchNotFound = false;
        Logger.log("PairingLog", "Loading fragment...");
        fragmentContainer.setVisibility(View.VISIBLE);
        enableBtLayout.setVisibility(View.GONE);
        pairingFragment = BluetoothPairFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.bt_fragment_container, pairingFragment)
                .commitAllowingStateLoss();

        // A new search hides the help snackbar left by an earlier not-found screen.
        if(snackbar != null){
            snackbar.dismiss();
        }
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        // Kept for onSetupProfileClicked, which reads its address and name.
        this.device = device;

        if (pairingDialog != null) {
            // Set before the dismiss, so the dismiss callback does not run the not-found path.
            pairingComplete = true;
            pairingDialog.dismiss();
        }
        showPairingFragment();
    }

    private void showPairingFragment() {
        watchNotFound = false;
        // The success fragment is built with isExistingUser. Its setup button comes back as
        // onSetupProfileClicked.
        PairSuccessFragment fragment = PairSuccessFragment.newInstance(isExistingUser);
        fragmentManager.beginTransaction()
                .replace(R.id.bt_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Shows or hides the busy spinner on the screen
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBluetoothDisabled() {
        enableBtLayout.setVisibility(View.VISIBLE);
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 3933);
    }

    @Override
    public void onNoDeviceFound() {

        watchNotFound = true;

        logActivityOpen("C5_Watch Not Found");

        enableBtLayout.setVisibility(View.VISIBLE);
        fragmentContainer.setVisibility(View.GONE);
        // Hides the status text as well as the fragment, so only the enable layout with Retry
        // remains.
        connectionStatusText.setVisibility(View.GONE);

        notFoundCount = notFoundCount+1;

        // The first not-found screen shows no snackbar, and the second and later ones do. Each
        // time a new snackbar is created.
        if(notFoundCount >= 2) {
            showFacingIssueSnackbar();
        }

        logEvent2(CloveAnalyticsEvent.TAP,
                CloveAnalyticsModel
                    .create()
                    .setScreenName2(Screen.onboarding_watch_pairing_screen.toString())
                    .setUiElementName2(UiElement.back_button.toString())
                    .setDescriptionKey2(Description.open_onboarding_watch_pairing_screen.toString()));
    }

    private void showFacingIssueSnackbar() {

        // LENGTH_INDEFINITE keeps it up until its action or showSearchFragment dismisses it.
        snackbar = Snackbar.make(coordinatorLayout, "Facing issue while connecting?", Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("Get help", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openHelp(BluetoothPairActivity.this, true, "DVC_DISCOVERY");
                snackbar.dismiss();
            }
        });

        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_blue_light));

        snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3933) {
            if (resultCode == RESULT_OK) {
                enableBtLayout.setVisibility(View.GONE);

                // Posting runs the fragment swap on a later pass of the main thread, after
                // onActivityResult has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        showSearchFragment();
                    }
                });
            }
        } else if (requestCode == 10101) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (statusOfGPS) {
                returnedFromGpsSettings = true;
            }
            if (SplashActivity.skipLocationCheck) {
                returnedFromGpsSettings = true;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                returnedFromGpsSettings = true;
            }

            // Re-checks from the start. GPS still off shows the dialog again, and GPS on goes on
            // to the Bluetooth check.
            checkPrerequisites();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * False when the device has no Bluetooth adapter as well as when it is turned off.
     */
    private boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();

        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * While searching, the first back press shows the not-found screen instead of leaving. On that
     * screen a press at t=10000 shows the toast, a press at t=12500 exits (10000+3000 > 12500),
     * and a press at t=13500 would show the toast again and restart the window.
     */
    @Override
    public void onBackPressed() {
        if (watchNotFound) {
            if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                makeToastFromResource(getApplicationContext(), R.string.quit_setup_toast_message, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        } else {
            onNoDeviceFound();
        }
    }

    /**
     * Called from the pairing success fragment.
     * For a watch swap it registers the device with the server, otherwise it returns
     * the selected device to the calling activity.
     */
    @Override
    public void onSetupProfileClicked() {
        // Swap path. The result is sent only after the server accepts the new BLE id.
        if (isFromSwapWatch) {
            registerDevice(device.getAddress());

            if(device != null) {
                logEvent2(CloveAnalyticsEvent.TAP,
                        CloveAnalyticsModel
                                .create()
                                .setScreenName2(Screen.device_swapped_success.toString())
                                .setUiElementName2(UiElement.continue_button.toString())
                                .setDescriptionKey2(Description.open_main_home_dashboard.toString())
                                .addParameter(CloveAnalyticsModel.KEY.kh_new_model_number.toString(), device.getName())
                                .addParameter(CloveAnalyticsModel.KEY.kh_new_serial_number.toString(), device.getAddress()));
            }

        }
        else {
            Intent result = new Intent();
            result.putExtra("ble-device-address", device.getAddress());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    //API call to register device
    private void registerDevice(final String deviceAddress) {

        // The spinner is shown before the request and hidden in the error listener, or in the
        // response handler when a response arrives.
        setProgressVisible(true);

        HashMap<String, String> headerMap = new HashMap<>();
        // The user id is sent as a header, and the body carries only the BLE address.
        headerMap.put("x-clove-user-id",
                AppPreferences.getUserId(getApplicationContext()));

        try {
            JSONObject j = new JSONObject();

            j.put("cloveDeviceBleId", deviceAddress);

            Logger.log(TAG, "json object is: " + j);

            // Uses getServiceUrl rather than getUrl, which RequestManager resolves separately.
            String url = RequestManager.getInstance().getServiceUrl("user");

            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.PUT,
                    url, j, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    JSONObject jObj = (JSONObject) response;
                    handleResponse(jObj);
                }

                public void handleResponse(JSONObject response) {
                    if(response != null) {
                        setProgressVisible(false);

                        CloveUserDataApiResponse cloveUserModelResponse = new Gson().fromJson(response.toString(), CloveUserDataApiResponse.class);

                        String status = cloveUserModelResponse.getStatus();

                        // Needs exactly "OK". Any other status hides the spinner and leaves the
                        // user on the success screen.
                        if (status.equals("OK")) {

                            UserDataModel userDataModel = AppPreferences.getUserModel(getApplicationContext());

                            // Copies the BLE id the server returns into the stored user model, so
                            // the local copy matches the server before the activity returns.
                            userDataModel.setCloveDeviceBleId(cloveUserModelResponse.getData().getCloveDeviceBleId());

                            AppPreferences.saveUserModel(getApplicationContext(), userDataModel);
                            Intent result = new Intent();
                            result.putExtra("ble-device-address", device.getAddress());
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    } else{

                        makeToastFromResource(getApplicationContext(), R.string.unexpected_error,Toast.LENGTH_SHORT).show();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Volley Error: " + error);

                    setProgressVisible(false);

                    // A failed swap shows a dialog whose OK leads back to the not-found screen
                    // with Retry.
                    showSwapFailedDialog();
                }
            },headerMap);

            // Uses the shared default retry policy for this PUT.
            request.setRetryPolicy(RequestManager.defaultRetryPolicy);

            RequestManager.getInstance().addToRequestQueue(request);

        } catch (Exception ex) {

            Logger.log(TAG, "Exception : " + ex.toString());
        }
    }

    /**
     * Cannot be cancelled, so the user must press OK. OK stops the scan and disconnects through
     * the pairing fragment, then shows the not-found screen. The isFinishing check avoids showing
     * a dialog on a closing activity, which would fail to attach its window.
     */
    public void showSwapFailedDialog(){

        android.app.AlertDialog.Builder builder
                = new android.app.AlertDialog.Builder(this);

        builder.setTitle("Swap watch failed");
        builder.setMessage("This action requires proper internet connectivity. " +
                "Please make sure your are connected to internet and try again. ");
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pairingFragment != null) {
                            pairingFragment.stopScanAndDisconnect(false);
                        }
                        onNoDeviceFound();
                    }
                });

        builder.setCancelable(false);

        android.app.AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);

        if(!BluetoothPairActivity.this.isFinishing()){
            alert.show();
        }

    }

    /**
     * Resumes pairing with the device the helper service has already found.
     */
    private void resumePairing() {
        // Takes the first device the running service found.
        BluetoothDevice device = bluetoothHelperService.getFirstDevice();

        // no device found in the scan results, so start the search again
        if (device == null) {
            releaseBluetoothService();
            checkPrerequisites();
        } else {
            onDeviceSelected(device);
            // The watch's tap indicator starts before the prompt. The tap itself arrives as a
            // TapEvent.
            bluetoothHelperService.startTapIndicator();
            showPairingDialog();
        }
    }

    /**
     * Shows the container and hides the enable layout behind the tap prompt. Dismissing the prompt
     * calls onTapDialogDismissed.
     */
    private void showPairingDialog() {
        Logger.log("PairingLog", "Loading fragment...");
        fragmentContainer.setVisibility(View.VISIBLE);
        enableBtLayout.setVisibility(View.GONE);

        logActivityOpen("C6_Pairing Tap on watch");

        pairingDialog = TapNotDetectedDialog.getInstance();
        try {
            // The isAdded check keeps the same dialog fragment from being added twice. Errors from
            // show, such as after the state is saved, are printed and ignored.
            if (!pairingDialog.isAdded())
                pairingDialog.show(fragmentManager, TapNotDetectedDialog.class.getSimpleName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the tap indicator and cleans up before dropping the reference, then unbinds if bound.
     * stopService ends the started service, which Android destroys once no bindings remain.
     */
    private void releaseBluetoothService() {
        if (bluetoothHelperService != null) {
            bluetoothHelperService.stopTapIndicator();
            bluetoothHelperService.cleanup();
            bluetoothHelperService = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        Intent intent = new Intent(this, SignupBluetoothHelperService.class);
        stopService(intent);
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means TapEvents reach this activity only
        // while it is started.
        EventBus.getInstance().getBus().register(this);
        // Joins the pairing service the app's start runs in the background; flag 0 does not
        // create it. If it already holds the watch, pairing resumes with that watch.
        serviceBound = bindService(new Intent(this, SignupBluetoothHelperService.class), serviceConnection, 0);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);

        // The flag guard prevents unbindService from being called on a connection that is not
        // bound, which would throw IllegalArgumentException.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onStop();
    }


    /**
     * Called through the event bus when a tap on the watch is detected.
     * @param event tap detected event
     */
    @Subscribe
    public void onTapDetected(TapEvent event) {
        // Releases the service before changing the UI, so the tap indicator stops and the service
        // ends as soon as the tap is seen.
        releaseBluetoothService();
        pairingComplete = true;
        pairingDialog.dismiss();
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.WATCH_TAP_DETECTED, "" , "C6_Pairing Tap on watch","fragment");
        showPairingFragment();
    }

    /**
     * called when the tap detected dialog dismisses
     */
    @Override
    public void onTapDialogDismissed() {
        // dismissed without a detected tap, so stop the scan and show the not found state
        if (!pairingComplete) {
            if (pairingFragment != null) {
                // The true argument here differs from the false used by the swap-failed dialog;
                // the fragment decides what it changes.
                pairingFragment.stopScanAndDisconnect(true);
            }
            onNoDeviceFound();
        }
    }

    /**
     * Status text over the fragment. onNoDeviceFound hides it.
     */
    private TextView connectionStatusText;

    /**
     * Because bindService uses flags 0, onServiceConnected runs only when the helper service is
     * already running.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SignupBluetoothHelperService.LocalBinder binder = (SignupBluetoothHelperService.LocalBinder) service;
            bluetoothHelperService = binder.getService();
            serviceBound = true;

            // Hides the spinner before deciding between a fresh search and resuming.
            setProgressVisible(false);

            // Both branches are posted so that unbinding and fragment changes run after this
            // callback returns, not inside it.
            if (!bluetoothHelperService.isServicesDiscovered()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        releaseBluetoothService();
                        checkPrerequisites();
                    }
                });

            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        resumePairing();
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The service reference stays until
            // releaseBluetoothService.
            serviceBound = false;
        }
    };

    private final int timeoutMillis = 3000;

    /**
     * Set from the bindService return value and again on connect. It guards each unbindService
     * call.
     */
    private boolean serviceBound = false;
}
