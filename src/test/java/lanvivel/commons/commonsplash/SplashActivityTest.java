/*
 * Checks where the launcher's splash screen sends the user in six cases: a new user, a signed-up
 * user, leaving early, missing permissions, GPS off, and a verified number. setUp turns GPS on,
 * sets location mode to high accuracy and clears the static skip flag, so each test starts from
 * the same state. Each test then grants or withholds the permission set and seeds preferences. It
 * then launches the splash and moves the main looper's clock to just before or just after the
 * delay.
 */
package lanvivel.commons.commonsplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import lanvivel.commons.model.server.UserDataModel;
import unnamed.AppPreferences;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;

/** The app's start: the launcher entry, the splash delay and where the splash sends each user. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The full set granted in every test that expects routing. The permission test grants none of
     * them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static, so it is set again before each test to keep the location check on.
        SplashActivity.skipLocationCheck = false;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS-off test switches only the provider back off and leaves this mode at high
        // accuracy.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Starts the app's launcher entry and lets the given time pass on the main looper. */
    private SplashActivity launch(long millis) {
        // Asserts that the manifest's launcher entry is the splash, so every launch goes through
        // the app's real start path.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // idleFor runs only tasks due within the given time. Launching with 2900 stays before the
        // splash delay, while 3100 passes it, so together the tests bound the delay between those
        // values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return controller.get();
    }

    @Test
    public void newUserIsSentToPhoneVerificationAfterTheDelay() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = launch(2900);
        ShadowActivity shadow = shadowOf(splash);
        // peek leaves the started-activity queue untouched, so the read below still sees the first
        // intent.
        assertNull(shadow.peekNextStartedActivity());

        // 2900 + 200 = 3100 ms, past the delay. The verification screen is started for a result
        // with request code 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals("lanvivel.commons.phonevalid.ui.PhoneValidationActivity",
                next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
    }

    @Test
    public void leavingDuringTheDelayOpensNoScreen() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The activity is torn down at 1000 ms and the clock then runs 2500 ms more, to 3500 in
        // all. No screen may open, so the pending routing must be dropped once the activity is
        // gone.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void signedUpUserIsSentHome() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // With a saved user and all four done flags, the splash starts the home screen and
        // finishes itself.
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"7\",\"name\":\"Asha\"}", UserDataModel.class));
        AppPreferences.setSignupDone(app, true);
        AppPreferences.setBtPairingDone(app, true);
        AppPreferences.setSosWizardDone(app, true);
        PreferenceHelper.put(app, PrefKey.IS_APP_ONBOARDING_DONE, true);

        SplashActivity splash = launch(3100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.lanvivel.android.clove.ui.dashboard.HomeScreenActivity",
                next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForAndHoldTheRouting() {
        // With no permissions granted, Robolectric records the permission request as a started
        // intent with the REQUEST_PERMISSIONS action. Even after 5000 ms no routing intent follows
        // it.
        SplashActivity splash = launch(5000);
        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void gpsOffShowsTheGpsDialogInsteadOfRouting() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Only the provider is disabled. With every permission granted, the splash shows a dialog
        // instead of starting a screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashActivity splash = launch(3100);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void verifiedNumberGoesOnToWatchPairing() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = launch(3100);
        // Takes the verification request off the queue, so the next read sees only what the result
        // triggers.
        shadowOf(splash).getNextStartedActivityForResult();
        // The extras carry a verification code and mark the user as existing; receiveResult
        // delivers them as RESULT_OK from the verification screen.
        Intent result = new Intent().putExtra("phone-verification-code-key", "4711")
                .putExtra("is-existing-user-key", true);
        shadowOf(splash).receiveResult(
                new Intent().setClassName(app, "lanvivel.commons.phonevalid.ui.PhoneValidationActivity"),
                Activity.RESULT_OK, result);
        // The pairing screen is started with request code 3, and the existing-user flag arrives
        // under the key isExistingUser.
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("com.lanvivel.android.clove.ui.bluetoothpair.BluetoothPairActivity",
                next.intent.getComponent().getClassName());
        assertEquals(3, next.requestCode);
        assertTrue(next.intent.getBooleanExtra("isExistingUser", false));
    }
}
