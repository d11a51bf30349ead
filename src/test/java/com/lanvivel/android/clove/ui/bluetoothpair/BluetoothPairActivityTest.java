/*
 * Tests the watch pairing screen with simulated CloveWatch devices advertising at given signal
 * strengths, plus a server rule for the swap case. A test opens the screen, lets watches
 * advertise, and then idles past the 15 s scan. The screen connects the strongest accepted watch,
 * sets its alert level to 0x22 and shows TapNotDetectedDialog; a tap clears both, and the success
 * button returns the watch's address. DeviceStore (a singleton of found watches), the
 * robolectric.bindRealServices property and the list of started controllers are shared state,
 * reset in setUp and tearDown. The tests cover sign-up from the splash, a tap timeout, no watch
 * found, GPS and Bluetooth prompts, resuming from the background pairing service, and a swap that
 * fails and is retried.
 */
package com.lanvivel.android.clove.ui.bluetoothpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.lanvivel.android.clove.ble.SignupBluetoothHelperService;
import com.renvaria.android.titanwe.R;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.server.UserDataModel;
import stubs.server.Store;
import stubs.watch.CloveWatch;
import unnamed.AppPreferences;
import unnamed.DeviceStore;
import unnamed.Navigator;
import unnamed.RequestManager;
import unnamed.TapNotDetectedDialog;

/** Pairing the watch at sign-up and swapping it from home, with the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private Application app;
    /**
     * Every controller a test builds is added here so that tearDown can pause, stop and destroy
     * it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The pairing screen joins the pairing service only if the app's start runs it; here it
        // does not run unless a test starts it.
        System.setProperty("robolectric.bindRealServices", "true");
        // Found watches persist in this singleton across searches (the sign-up test relies on
        // that), so it is emptied before each test.
        DeviceStore.getInstance().clear();
        // GPS and Bluetooth are on, so the search starts without prompts; the prompt test turns
        // both off again.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The property is a JVM-wide system property, so it is cleared to keep it from reaching
        // other tests.
        System.clearProperty("robolectric.bindRealServices");
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private BluetoothPairActivity open(Intent intent) {
        // setup() runs create, start, resume and makes the screen visible before idle(0) drains
        // its posted work.
        ActivityController<BluetoothPairActivity> controller = Robolectric.buildActivity(BluetoothPairActivity.class, intent).setup();
        started.add(controller);
        idle(0);
        return controller.get();
    }

    private Intent pairingIntent() {
        return new Intent(app, BluetoothPairActivity.class);
    }

    /** Lets the search's 15 s scan end and the chosen watch connect and ask for the tap. */
    private void endScan() {
        // idle(15000) reaches the scan's end. idle(0) then runs what that end posted at the same
        // instant, such as the connection and the tap request.
        idle(15000);
        idle(0);
    }

    private static boolean tapPromptShowing() {
        // isAdded is checked first because an unadded DialogFragment has no dialog to query.
        return TapNotDetectedDialog.getInstance().isAdded() && TapNotDetectedDialog.getInstance().getDialog().isShowing();
    }

    private static void clickPairSuccess(BluetoothPairActivity activity, String expectedText) {
        Button button = (Button) activity.findViewById(R.id.pair_success_button);
        assertEquals(expectedText, button.getText().toString());
        button.performClick();
    }

    private static void assertWatchNotFoundShown(BluetoothPairActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetoothpair_enable_bt_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_fragment_container).getVisibility());
    }

    @Test
    public void signUpPairsTheStrongestTappedWatchAndGoesOnToTheProfile() {
        // The splash runs with every listed permission granted and location mode set to high
        // accuracy.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        started.add(splashController);
        SplashActivity splash = splashController.get();
        // After 3100 ms the splash has started verification for a result. Answering it with code
        // "4711" makes it start pairing with request code 3.
        idle(3100);
        ShadowActivity shadowSplash = shadowOf(splash);
        Intent verification = shadowSplash.getNextStartedActivityForResult().intent;
        shadowSplash.receiveResult(verification, Activity.RESULT_OK,
                new Intent().putExtra("phone-verification-code-key", "4711"));
        ShadowActivity.IntentForResult pairing = shadowSplash.getNextStartedActivityForResult();
        assertEquals(3, pairing.requestCode);

        // The splash's background pairing start reaches the app's own pairing service.
        boolean pairingServiceStarted = false;
        // All started services are drained; only the one with action "CloveBackgroundBTPairing" is
        // checked, by resolving that action to its service class.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            if ("CloveBackgroundBTPairing".equals(service.getAction())) {
                assertEquals(SignupBluetoothHelperService.class.getName(),
                        app.getPackageManager().resolveService(service, 0).serviceInfo.name);
                pairingServiceStarted = true;
            }
        }
        assertTrue(pairingServiceStarted);

        // The tester has the strongest signal (-30) but is not accepted, and the uppercase
        // "CLOVE_1_B7" is accepted. So near, at -50, beats far at -80 and is the watch connected.
        CloveWatch far = new CloveWatch("A4:C1:38:00:00:02", "CLOVE_1_B7");
        CloveWatch near = new CloveWatch("A4:C1:38:00:00:01", "Clove_1_A1");
        CloveWatch tester = new CloveWatch("A4:C1:38:00:00:03", "Clove_1_T4");
        BluetoothPairActivity activity = open(pairing.intent);
        far.advertise(-80);
        near.advertise(-50);
        tester.advertise(-30);
        endScan();

        assertTrue(tapPromptShowing());
        assertTrue(near.isConnected());
        assertFalse(far.isConnected());
        assertEquals(Byte.valueOf((byte) 0x22), near.alertLevel());   // green blink: "tap me"
        // Only near and far are stored; the tester is left out.
        assertEquals(2, DeviceStore.getInstance().getDevices().size());

        near.tap(1);
        idle(0);
        assertFalse(TapNotDetectedDialog.getInstance().isAdded());
        // 0x20 is written once the tap is detected.
        assertEquals(Byte.valueOf((byte) 0x20), near.alertLevel());   // LED off again
        clickPairSuccess(activity, "Set up your profile");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The chosen address comes back under the "ble-device-address" extra, and the splash
        // passes it on to sign-up.
        assertEquals(near.address(), result.getStringExtra("ble-device-address"));

        shadowSplash.receiveResult(pairing.intent, Activity.RESULT_OK, result);
        assertTrue(AppPreferences.isBtPairingDone(app));
        Intent signUp = shadowSplash.getNextStartedActivityForResult().intent;
        assertEquals("lanvivel.commons.social.ui.SignUpActivity", signUp.getComponent().getClassName());
        assertEquals(near.address(), signUp.getStringExtra("ble-device-address"));

        // A later search starts from the watches found so far, and goes to the strongest of them.
        open(pairingIntent());
        assertTrue(tapPromptShowing());
        assertFalse(far.isConnected());
        assertEquals(Byte.valueOf((byte) 0x22), near.alertLevel());
    }

    @Test
    public void watchNotTappedGoesBackToTheRetryScreen() {
        CloveWatch watch = new CloveWatch("A4:C1:38:00:00:01", "Clove_1_A1");
        BluetoothPairActivity activity = open(pairingIntent());
        watch.advertise(-50);
        endScan();
        assertTrue(tapPromptShowing());
        View notDetected = TapNotDetectedDialog.getInstance().getDialog().findViewById(R.id.tap_not_detected_ll);
        // The not-detected view is hidden at first and becomes visible 10000 ms into the prompt.
        assertEquals(View.GONE, notDetected.getVisibility());

        idle(10000);
        assertEquals(View.VISIBLE, notDetected.getVisibility());
        // Going back from the prompt disconnects the watch, resets its LED to 0x20 and shows the
        // not-found screen.
        TapNotDetectedDialog.getInstance().getDialog().findViewById(R.id.tap_not_detected_back_btn).performClick();
        idle(0);
        assertFalse(tapPromptShowing());
        assertEquals(Byte.valueOf((byte) 0x20), watch.alertLevel());
        assertFalse(watch.isConnected());
        assertWatchNotFoundShown(activity);

        // Back needs a second press to leave the setup.
        activity.onBackPressed();
        // The first back press only shows this toast and leaves the activity open.
        assertEquals("Press back again to quit the setup", ((android.widget.TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_text)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noWatchInRangeOffersRetryAndFromTheSecondTimeHelp() {
        // Neither the tester nor a device named "Pixel 7" is accepted, so the search ends on the
        // not-found screen. No snackbar appears after this first miss.
        CloveWatch tester = new CloveWatch("A4:C1:38:00:00:03", "Clove_1_T4");
        CloveWatch phone = new CloveWatch("A4:C1:38:00:00:04", "Pixel 7");
        BluetoothPairActivity activity = open(pairingIntent());
        tester.advertise(-40);
        phone.advertise(-30);
        endScan();
        assertWatchNotFoundShown(activity);
        assertFalse(tester.isConnected());
        assertEquals(null, activity.findViewById(android.support.design.R.id.snackbar_action));

        // Retry shows the search container again; the second miss then adds a help snackbar.
        activity.findViewById(R.id.bluetooth_pair_fragment_retry_button).performClick();
        idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_fragment_container).getVisibility());
        endScan();
        assertWatchNotFoundShown(activity);
        View help = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(help);
        help.performClick();
        Intent helpPage = shadowOf(activity).getNextStartedActivity();
        assertEquals("lanvivel.commons.SupportScreenActivity", helpPage.getComponent().getClassName());
        // The help action opens the support screen with tag "DVC_DISCOVERY".
        assertEquals("DVC_DISCOVERY", helpPage.getStringExtra("support_screen_tag"));
    }

    @Test
    public void locationAndBluetoothAreAskedForBeforeTheSearch() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothPairActivity activity = open(pairingIntent());

        android.support.v7.app.AlertDialog gps = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gps.isShowing());
        // The positive button opens location settings for a result. The result is returned only
        // after GPS is switched on.
        gps.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Bluetooth is asked for only after location, with request code 3933.
        assertEquals(3933, enable.requestCode);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle(0);
        // Once both are on, exactly one LE scan is running.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void pairingResumesWithTheWatchTheBackgroundServiceHolds() {
        // With the property cleared, bindService uses the instance registered below rather than a
        // real service.
        System.clearProperty("robolectric.bindRealServices");
        // Before sign-up the app's start switches Bluetooth on and starts the pairing service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((com.renvaria.android.titanwe.CloveApplication) app).enableBluetoothService();
        idle(100);
        // After 100 ms Bluetooth is on and the pairing service's start intent has been recorded.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SignupBluetoothHelperService.class.getName(), start.getComponent().getClassName());
        SignupBluetoothHelperService service = Robolectric.buildService(SignupBluetoothHelperService.class, start)
                .create().startCommand(0, 1).get();
        CloveWatch watch = new CloveWatch("A4:C1:38:00:00:01", "Clove_1_A1");
        watch.advertise(-50);
        idle(0);
        // The service connected the advertising watch by itself, before any screen opened.
        assertTrue(service.isServicesDiscovered());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignupBluetoothHelperService.class), service.onBind(start));

        BluetoothPairActivity activity = open(pairingIntent());
        // There is no scan wait here: the prompt shows as soon as the screen binds to the service
        // that already holds the watch.
        assertTrue(tapPromptShowing());
        assertEquals(Byte.valueOf((byte) 0x22), watch.alertLevel());

        watch.tap(1);
        idle(0);
        assertFalse(TapNotDetectedDialog.getInstance().isAdded());
        // After the tap the watch is disconnected, yet the screen still returns its address.
        assertFalse(watch.isConnected());
        clickPairSuccess(activity, "Set up your profile");
        assertEquals(watch.address(), shadowOf(activity).getResultIntent().getStringExtra("ble-device-address"));
    }

    @Test
    public void swapRegistersTheNewWatchAndCanBeRetriedAfterAFailure() {
        Store.User user = server.server.store().addUser("+919812345678", "Asha");
        // The saved model names another watch (…:09), so a successful swap must replace it with
        // the new address both on the server and locally.
        AppPreferences.saveUserModel(app, new Gson().fromJson(
                "{\"id\":\"" + user.id + "\",\"name\":\"Asha\",\"cloveDeviceBleId\":\"A4:C1:38:00:00:09\"}", UserDataModel.class));
        CloveWatch watch = new CloveWatch("A4:C1:38:00:00:01", "Clove_1_A1");
        // The home drawer's "Swap watch" entry.
        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        started.add(home);
        // The drawer's navigation call is captured as the intent it starts for a result, and that
        // intent opens the screen.
        Navigator.openScanDevice(home.get(), 3, true, true);
        Intent swap = shadowOf(home.get()).getNextStartedActivityForResult().intent;

        // First without a connection to the server.
        app.getSharedPreferences(RequestManager.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(RequestManager.BASE_URL_SETTING, "http://127.0.0.1:1/").commit();
        RequestManager.reset();
        BluetoothPairActivity activity = open(swap);
        watch.advertise(-50);
        endScan();
        watch.tap(1);
        idle(0);
        clickPairSuccess(activity, "Continue");
        // The request runs off the main looper, so the failure dialog is polled.
        assertTrue(StandInServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("Swap watch failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming the failure returns to the not-found screen, where retry is offered, and the
        // activity stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertWatchNotFoundShown(activity);
        assertFalse(activity.isFinishing());

        app.getSharedPreferences(RequestManager.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(RequestManager.BASE_URL_SETTING, server.server.baseUrl()).commit();
        // The base URL is set back to the test server before the retry.
        RequestManager.reset();
        activity.findViewById(R.id.bluetooth_pair_fragment_retry_button).performClick();
        idle(0);
        watch.advertise(-50);
        endScan();
        watch.tap(1);
        idle(0);
        clickPairSuccess(activity, "Continue");
        // On success the activity finishes, and the new address is in the result, on the server's
        // user and in the saved user model.
        assertTrue(StandInServerRule.await(activity::isFinishing));
        assertEquals(watch.address(), shadowOf(activity).getResultIntent().getStringExtra("ble-device-address"));
        assertEquals(watch.address(), user.cloveDeviceBleId);
        assertEquals(watch.address(), AppPreferences.getUserModel(app).getCloveDeviceBleId());
    }
}
