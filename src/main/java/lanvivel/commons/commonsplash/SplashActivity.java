/*
 * Decides which screen the app opens first and starts its background work. onCreate resolves the
 * app variant and checks for Play Services. It warns when the sibling package is installed and
 * otherwise runs checkPermissionsAndProceed. That method asks for missing permissions before
 * sign-up, starts background services and posts a delayed message. DelayHandler turns that message
 * into initAnalytics, which calls checkLocationAndProceed to require GPS before routing to phone
 * verification, pairing, sign-up, setup or home. Each routed screen reports back through
 * onActivityResult, which records the step in AppPreferences and re-enters
 * checkLocationAndProceed, so the state fields and preferences advance the flow one step per
 * round.
 */
package lanvivel.commons.commonsplash;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkBelongsToModel;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.social.server.SignUpType;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import unnamed.AnalyticsSdk;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PermissionDialogFragment;
import unnamed.PermissionHelper;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;

/**
 * Splash
 */

public class SplashActivity extends CloveBaseActivity implements
        PermissionDialogFragment.PermissionDialogListener {

    /* Default time for which splash is shown */
    private final int SPLASH_DELAY_MS = 3000;
    /**
     * The only message DelayHandler treats as the end of the splash delay. onDestroy removes any
     * pending copy.
     */
    private final int MSG_DELAY_DONE = 111;

    /**
     * Asked for only while sign-up is not done, and only the ones still missing are requested.
     */
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String TAG = "SplashActivity";
    /**
     * phoneVerificationCode is set by request 1 and its emptiness decides whether routing starts
     * phone verification again. bleDeviceAddress comes from request 3 and is passed on to Clove
     * sign-up.
     */
    private String phoneVerificationCode, bleDeviceAddress;
    /**
     * Set to this in onCreate and used as the Context for dialogs and preference reads.
     */
    private Context activity;
    /**
     * otherAppInstalled stops the permission flow in both onCreate and onConfirmed when the
     * sibling package is present.
     */
    private boolean isExistingUser, otherAppInstalled;
    /* True while the DND setup opened by routeClovenet has not returned yet */
    private boolean dndSetupOpened;
    /**
     * Created during field setup on the thread that builds the activity, so its messages run on
     * that thread's looper.
     */
    private final DelayHandler delayHandler = new DelayHandler();
    /**
     * Cached once in onCreate and read by routing, service start and analytics.
     */
    CloveCommonApplication.ApplicationType appType;
    /**
     * Static, so once a cancel or a settings return sets it, later location checks in this process
     * skip the GPS test, including in new SplashActivity instances.
     */
    public static boolean skipLocationCheck;
    private final int LOCATION_SETTINGS_REQUEST = 11091;

    @Override
    public String getScreenName() {
        return Screen.main_splash.toString();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(AppResources.layout.activity_splash);
        this.activity = this;

        // Resolved before the Play Services check so that appType is set even when that check ends
        // onCreate early.
        appType = getAppType(getApplication());

        // When the check fails, none of the steps below run: no package check, permission flow,
        // crash reporting or angel network service.
        if (!AppUtils.checkGooglePlayServices(this)) {

            return;
        }
        if (appType == CloveCommonApplication.ApplicationType.UNSUPPORTED) {

            Logger.log(TAG, "UNSUPPORTED APP TYPE");
            finish();
        }

        // Each variant looks for the other variant's package. On a match it shows an information
        // dialog and sets the flag that skips the permission flow just below.
        if (getAppType(getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE && isPackageInstalled("com.renvaria.android.covenet")) {
            otherAppInstalled = true;
            AppUtils.showOkDialog(activity,getString(AppResources.string.clove_clovenet_same_phone_title),getString(AppResources.string.clove_clovenet_same_phone_msg));
        }
        if (getAppType(getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET && isPackageInstalled("com.renvaria.android.titanwe")) {
            otherAppInstalled = true;
            AppUtils.showOkDialog(activity,getString(AppResources.string.clove_clovenet_same_phone_title),getString(AppResources.string.clove_clovenet_same_phone_msg));
        }

        if (!otherAppInstalled) {
            this.checkPermissionsAndProceed();
        }

        // A failure to start crash reporting is logged so it does not stop start-up.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts even when the sibling package was found.
        AppPreferences.startAngelNetworkService(this);
    }

    /**
     * setPackage limits the action to this app, since startService rejects implicit service
     * intents on newer Android.
     */
    private void startBluetoothPairing() {
        // Start services
        final Intent intent = new Intent("CloveBackgroundBTPairing");
        intent.setPackage(getPackageName());
        SplashActivity.this.startService(intent);
    }


    /**
     * With showDialog true, the dialog cannot be cancelled, so the only way out is OK. With false,
     * back or an outside tap cancels it, sets skipLocationCheck and routes without GPS. OK opens
     * system location settings under LOCATION_SETTINGS_REQUEST.
     */
    private void showGpsDialog( final boolean showDialog) {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(AppResources.string.enable_gps));
        if (showDialog) {

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
        }
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                SplashActivity.skipLocationCheck = true;
                checkLocationAndProceed();
            }
        });
        alertDialog.setMessage(getString(AppResources.string.enablle_gps_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(AppResources.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, LOCATION_SETTINGS_REQUEST);
                    }
                });
        // Showing a dialog on a finishing activity would throw, so it is shown only while the
        // activity is alive.
        if (!isFinishing()) alertDialog.show();
    }

    @Override
    public void onConfirmed() {

        if (!otherAppInstalled) {
            this.checkPermissionsAndProceed();
        }

        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppPreferences.startAngelNetworkService(this);
    }


    /**
     * The auto-start check runs at most once, because the flag is saved before the test. If that
     * test returns false, this method stops, and nothing moves on until it is called again from a
     * permission result, a settings return or onConfirmed.
     */
    private void checkPermissionsAndProceed() {

        if (!AppPreferences.isXiaomiCheckDone(this)) {

            AppPreferences.setXiaomiCheckDone(this, true);
            if (!AppUtils.checkAutoStartPermission(this)) {
                return;
            }
        }

        // Signed-up users skip the permission requests and Bluetooth pairing and go straight to
        // the services and the delay.
        if (!AppPreferences.isSignupDone(SplashActivity.this)) {

            final String[] requiredPermissions = PermissionHelper.getMissingPermissions(
                    this,
                    this.requiredPermissions
            );
            // With any permission missing, the method stops after asking. The answer comes back
            // through onRequestPermissionsResult or request 201, and both call this method again.
            if (requiredPermissions.length > 0) {

                boolean shouldShowPermissionDialog = false;
                // A rationale flag on any single missing permission is enough to show the settings
                // dialog instead of the system request.
                for (int i = 0; i < requiredPermissions.length; i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, requiredPermissions[i])) {
                        shouldShowPermissionDialog = true;
                    }
                }

                if (shouldShowPermissionDialog) {

                    showPermissionSettingsDialog();

                } else {

                    // Request code 101 is the one onRequestPermissionsResult inspects for
                    // permanent denials.
                    ActivityCompat.requestPermissions(
                            this,
                            requiredPermissions,
                            101
                    );
                }
                return;
            }
            // Reached only before sign-up with every required permission granted.
            startBluetoothPairing();
        }

        // startBackgroundServices does nothing until sign-up is done. The delayed message that
        // follows is what leads on to analytics and the location check.
        startBackgroundServices();
        delayHandler.sendEmptyMessageDelayed(MSG_DELAY_DONE, SPLASH_DELAY_MS);
    }

    /**
     * Blocks routing until location is usable, unless skipLocationCheck is set. Example on M or
     * later: GPS on but the mode is battery saving, so the mode is not high accuracy and a
     * non-cancellable dialog is shown.
     */
    private void checkLocationAndProceed() {

        if (!skipLocationCheck) {
            final LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // Below M the dialog is cancellable, and cancelling it sets skipLocationCheck.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showGpsDialog(true);
                } else {
                    showGpsDialog(false);
                }
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int locationMode = getLocationMode(this);
                // getLocationMode returns 0 when the setting cannot be read, which equals
                // LOCATION_MODE_OFF, so the dialog is shown.
                if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    showGpsDialog(true);
                    return;
                }
            }
        }

        if (appType == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            routeClove();
        } else if (appType == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            routeClovenet();
        } else {

            Logger.log(TAG, "Unsupported APP type");
            finish();
        }
    }

    /**
     * Reads the secure location mode setting of this activity and falls back to 0 if the read
     * throws.
     */
    public int getLocationMode(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(
                    SplashActivity.this.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationMode;
    }

    /**
     * Stores app type 0. Before sign-up it steps through phone verification (1), then Bluetooth
     * pairing (3), then sign-up (2), going by what is already recorded. After sign-up it opens SOS
     * setup (5) only for a user in a stored angel network whose SOS wizard is not done. Otherwise
     * it opens onboarding or home.
     */
    private void routeClove() {

        AppPreferences.setAppType(
                this.getApplicationContext(),
                0
        );

        if (!AppPreferences.isSignupDone(this.getApplicationContext())) {

            if (AppUtils.isNullOrEmpty(this.phoneVerificationCode)) {

                Navigator.startPhoneVerification(this, 1);
                // Clearing the pairing flag means a fresh phone verification is always followed by
                // pairing again.
                AppPreferences.setBtPairingDone(this.getApplicationContext(), false);

            } else {

                if (!AppPreferences.isBtPairingDone(this.getApplicationContext())) {

                    Navigator.openBluetoothPairing(this, 3, this.isExistingUser);

                } else {

                    Navigator.openSignUp(
                            this,
                            SignUpType.NEW_PROFILE,
                            this.phoneVerificationCode,
                            this.isExistingUser,
                            this.bleDeviceAddress,
                            2);
                }
            }

        } else {

            boolean isUserBelongsToAngelNetwork = false;

            new ArrayList<>();
            new ArrayList<>();
            ArrayList<AngelNetworkBelongsToModel> belongsToModels = AppPreferences.getUserModel(this).getOrganizationBelongsTo();
            ArrayList<AngelNetwork> angelNetworks = AppPreferences.getAngelNetworks(this);
            if (belongsToModels != null) {
                for (int i = 0; i < belongsToModels.size(); i++) {
                    for (int j = 0; j < angelNetworks.size(); j++) {
                        // Example: the user belongs to network id 7 and the stored networks
                        // include id 7, so the flag becomes true.
                        if (belongsToModels.get(i).getAngelNetworkId() == angelNetworks.get(j).getId()) {
                            isUserBelongsToAngelNetwork = true;
                        }
                    }
                }
            }

            // Example: a user in no stored network goes to onboarding or home even when the SOS
            // wizard was never finished.
            if (AppPreferences.isSosWizardDone(this.getApplicationContext())
                    || !isUserBelongsToAngelNetwork) {

                if (!PreferenceHelper.getBoolean(
                        activity,
                        PrefKey.IS_APP_ONBOARDING_DONE,
                        false)) {
                    Navigator.openAppOnboarding(this,true);
                } else {
                    Navigator.openHome(this);
                }
                // Only this branch finishes the splash. The others keep it alive to receive the
                // next activity result.
                this.finish();

            } else {
                Navigator.openSosSetup(this, 5);
            }
        }
    }

    /**
     * Stores app type 1. Before sign-up it uses the help walkthrough (4) in place of Bluetooth
     * pairing and signs up without a device address. After sign-up it shows DND setup, then SOS
     * setup, then home.
     */
    private void routeClovenet() {

        AppPreferences.setAppType(
                this.getApplicationContext(),
                1
        );

        if (!AppPreferences.isSignupDone(this.getApplicationContext())) {

            if (AppUtils.isNullOrEmpty(this.phoneVerificationCode)) {

                Navigator.startPhoneVerification(this, 1);

            } else {

                if (!AppPreferences.isHelpWalkthroughDone(this.getApplicationContext())) {

                    Navigator.openHelpWalkthrough(this, 4);

                } else {
                    Navigator.openSignUp(
                            this,
                            SignUpType.NEW_PROFILE,
                            this.phoneVerificationCode,
                            this.isExistingUser,
                            2);
                }
            }

        } else {

            if (!AppPreferences.isDndShown(this.getApplicationContext())) {
                // DND setup and SOS setup share request code 5, and this flag tells
                // onActivityResult which of the two returned.
                dndSetupOpened = true;
                Navigator.openDndSetup(this, 5);
            }

            else if (!AppPreferences.isSosWizardDone(this.getApplicationContext()))
                Navigator.openSosSetup(this, 5);

            else {
                Navigator.openHome((Context) this);
                this.finish();
            }
        }
    }


    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        // Each success case records its step and re-enters checkLocationAndProceed so routing
        // picks the next screen. A cancel or failure mostly shows a toast and finishes.
        switch (requestCode) {

            case 1:

                if (resultCode == RESULT_OK) {

                    this.phoneVerificationCode = data.getStringExtra(
                            "phone-verification-code-key");
                    this.isExistingUser = data.getBooleanExtra(
                            "is-existing-user-key",
                            false
                    );

                    // With the code now set, routing moves past phone verification to pairing, the
                    // walkthrough or sign-up.
                    this.checkLocationAndProceed();

                } else if (resultCode == RESULT_CANCELED) {

                    makeToastFromResource(
                            this,
                            AppResources.string.phone_verification_cancelled,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                } else {
                    this.finish();
                }
                break;

            case 2:

                if (resultCode == RESULT_OK) {

                    AppPreferences.setSignupDone(
                            this.getApplicationContext(),
                            true
                    );
                    // Runs after the sign-up flag is saved, because startBackgroundServices does
                    // nothing until then.
                    startBackgroundServices();
                    this.checkLocationAndProceed();

                } else if (resultCode == RESULT_CANCELED) {

                    makeToastFromResource(
                            this,
                            AppResources.string.signup_cancelled,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                } else {

                    makeToastFromResource(
                            this,
                            AppResources.string.signup_failed,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                }
                break;

            case 3:
                if (resultCode == RESULT_OK) {

                    AppPreferences.setBtPairingDone(
                            this.getApplicationContext(),
                            true
                    );

                    // Without data the previous address, or null, is kept for sign-up.
                    if (data != null) bleDeviceAddress = data.getStringExtra("ble-device-address");
                    this.checkLocationAndProceed();

                } else if (resultCode == RESULT_CANCELED) {

                    makeToastFromResource(
                            this,
                            AppResources.string.bt_pairing_cancelled,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                } else {

                    makeToastFromResource(
                            this,
                            AppResources.string.bt_pairing_failed,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();
                }
                break;

            case 5:
                if (resultCode == RESULT_OK) {

                    if (dndSetupOpened) {
                        AppPreferences.setDndShown(this.getApplicationContext(), true);
                    } else {
                        AppPreferences.setSosWizardDone(
                                this.getApplicationContext(),
                                true
                        );
                    }
                    // Reset so that a later code 5 result counts as SOS setup unless DND setup is
                    // opened again.
                    dndSetupOpened = false;
                    checkLocationAndProceed();
                } else if (resultCode == RESULT_CANCELED) {

                    makeToastFromResource(
                            this,
                            AppResources.string.sos_setup_cancelled,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                } else {

                    makeToastFromResource(
                            this,
                            AppResources.string.sos_setup_failed,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                }
                break;

            case 6:
                if (resultCode == RESULT_OK) {

                    AppPreferences.setConversationWizardDone(
                            this.getApplicationContext(),
                            true
                    );
                    this.checkLocationAndProceed();

                } else if (resultCode == RESULT_CANCELED) {

                    makeToastFromResource(
                            this,
                            AppResources.string.sos_setup_cancelled,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                } else {

                    makeToastFromResource(
                            this,
                            AppResources.string.sos_setup_failed,
                            Toast.LENGTH_SHORT
                    ).show();
                    this.finish();

                }
                break;
            // Every result code marks the walkthrough done, so it is shown at most once and
            // routing goes on to sign-up.
            case 4:
                if (resultCode == RESULT_OK) {

                    AppPreferences.setHelpWalkthroughDone(
                            this.getApplicationContext(),
                            true
                    );
                    this.checkLocationAndProceed();

                } else if (resultCode == RESULT_CANCELED) {

                    AppPreferences.setHelpWalkthroughDone(
                            this.getApplicationContext(),
                            true
                    );
                    this.checkLocationAndProceed();

                } else {

                    AppPreferences.setHelpWalkthroughDone(
                            this.getApplicationContext(),
                            true
                    );
                    this.checkLocationAndProceed();
                }
                break;
            case 201:
                // Returning from app settings re-runs the permission check, which may ask again or
                // move on.
                this.checkPermissionsAndProceed();
                break;
            // Sets skipLocationCheck when GPS is on and, on M or later, the mode is high accuracy.
            // It is also set whenever Bluetooth pairing is done or the device is below M. Example:
            // M or later, GPS on, battery saving, no pairing, so the flag stays false and the
            // dialog returns.
            case LOCATION_SETTINGS_REQUEST:

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (getLocationMode(this) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                            skipLocationCheck = true;
                        }
                    }
                } else {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        skipLocationCheck = true;
                    }
                }

                if (AppPreferences.isBtPairingDone(this)) {
                    skipLocationCheck = true;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    skipLocationCheck = true;
                }

                checkLocationAndProceed();
                break;
            default:

                // Any other request code ends the splash with the sign-up failure message.
                super.onActivityResult(requestCode, resultCode, data);

                makeToastFromResource(
                        this,
                        AppResources.string.signup_failed,
                        Toast.LENGTH_LONG
                ).show();
                this.finish();
                break;
        }
    }


    /**
     * Does nothing before sign-up. On Oreo and later the services are started as foreground
     * services. Only the Clove variant also starts the Bluetooth service, through its action
     * limited to this package.
     */
    private void startBackgroundServices() {

        if (AppPreferences.isSignupDone(activity)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                if (appType == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
                    final Intent bluetoothServiceIntent = new Intent(
                            "StartBluetoothServiceIf"
                    );
                    bluetoothServiceIntent.setPackage(
                            getPackageName()
                    );
                    this.startForegroundService(bluetoothServiceIntent);
                }

                final Intent cloveNetServiceIntent = new Intent(this, CloveNetService.class);
                this.startForegroundService(cloveNetServiceIntent);

                return;
            }

            if (appType == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
                final Intent bluetoothServiceIntent = new Intent(
                        "StartBluetoothServiceIf"
                );
                bluetoothServiceIntent.setPackage(
                        getPackageName()
                );
                this.startService(bluetoothServiceIntent);
            }

            final Intent cloveNetServiceIntent = new Intent(this, CloveNetService.class);
            this.startService(cloveNetServiceIntent);

        }
    }

    class DelayHandler extends Handler {

        @Override
        public void handleMessage(@NonNull Message msg) {

            // Any message other than the delay marker closes the splash.
            if (msg.what != MSG_DELAY_DONE) {
                super.handleMessage(msg);
                SplashActivity.this.finish();
            } else {

                SplashActivity.this.initAnalytics();

            }
        }
    }


    /**
     * Looks the package up in PackageManager and reports false when it is not found.
     */
    public boolean isPackageInstalled(String packagename) {

        PackageManager pm = getPackageManager();
        boolean isInstalled;
        try {

            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {

            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Falls back to UNSUPPORTED when the Application is not a CloveCommonApplication, since the
     * cast throws, or when its type is neither variant.
     */
    public static CloveCommonApplication.ApplicationType getAppType(Application application) {
        CloveCommonApplication.ApplicationType appType = CloveCommonApplication.ApplicationType.UNSUPPORTED;
        try {

            if (((CloveCommonApplication) application).getApplicationType()
                    == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {

                appType = CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE;

            } else if (((CloveCommonApplication) application).getApplicationType()
                    == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {

                appType = CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET;
            } else {

                Logger.log(
                        TAG,
                        "Type : " + ((CloveCommonApplication) application).getApplicationType() +
                                " not supported yet"
                );
            }
        } catch (ClassCastException ex) {

            Logger.log(TAG, "Application class using CloveCommon module must extend " +
                    "CloveCommonApplication");
        }
        return appType;
    }

    /**
     * Sets up analytics with the id for this variant and then starts the location check. An
     * unsupported type ends the splash instead.
     */
    private void initAnalytics() {

        if (this.appType == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {

            AnalyticsSdk.init(this.getApplication(), "YOUR_CLOVE_ANALYTICS_APP_ID");
            AnalyticsSdk.setBuildType("Release");


        } else if (this.appType == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            AnalyticsSdk.init(this.getApplication(), "YOUR_CLOVENET_ANALYTICS_APP_ID");
            AnalyticsSdk.setBuildType("Release");

        } else {

            Logger.log(TAG, "Unsupported APP type");
            this.finish();
            return;
        }
        this.checkLocationAndProceed();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission denied without a rationale cannot be asked for again, so the user is sent
        // to app settings.
        if (requestCode == 101) {
            // The loop is bounded by both arrays, so an interrupted request with empty results
            // skips it and goes straight to the recheck.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    showPermissionSettingsDialog();
                    return;
                }
            }
        }
        // Otherwise runs again after the permission result. Missing permissions trigger another
        // request or the settings dialog.
        this.checkPermissionsAndProceed();
    }

    /**
     * Uses the platform AlertDialog. Its OK opens app settings under request 201. Dismissing it
     * any other way leaves the flow where it is.
     */
    private void showPermissionSettingsDialog() {
        new android.app.AlertDialog.Builder(activity).
                setTitle(AppResources.string.need_permissions_text).
                setMessage(AppResources.string.need_all_permissions_message).
                setPositiveButton(AppResources.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openAppSettingsForResult(SplashActivity.this, 201);
                    }
                }).create().show();
    }

    @Override
    public void onDestroy() {
        // Removes the pending delay so that initAnalytics and routing do not run on a destroyed
        // activity.
        delayHandler.removeMessages(MSG_DELAY_DONE);
        super.onDestroy();
    }
}
