package lanvivel.commons.social.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.renvaria.android.titanwe.StandInServerRule;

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
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import lanvivel.commons.commonsplash.SplashActivity;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.R;

/** Job 4: the profile made on the sign-up screen (typed, Facebook, Google), as Splash opens it. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private static final String PHONE = "+919876543210";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private Application app;
    private Store store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = server.server.store();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // An installed app is signed (SignUpActivity logs the signature's hash).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // What phone verification leaves behind: the number and the token of its OTP.
        AppPreferences.savePhoneNumber(app, PHONE);
        AppPreferences.saveAuthToken(app, token(PHONE, store.issueOtp(PHONE, 6)));
    }

    private static String token(String phone, String otp) {
        return Base64.getEncoder().encodeToString((phone + ":" + otp).getBytes(StandardCharsets.UTF_8));
    }

    /** Splash after verification and pairing: it opens the sign-up screen for request code 2. */
    private SplashActivity splashUpToSignUp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        ShadowActivity shadow = shadowOf(splash);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("phone-verification-code-key", store.otp(PHONE)));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("ble-device-address", "AA:BB:CC:DD:EE:FF"));
        return splash;
    }

    /** Waits for the server's answer, letting the screen's short delays (500 ms posts) pass too. */
    static boolean await(BooleanSupplier condition) {
        return StandInServerRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static SignUpActivity open(Intent intent) {
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private static SignUpFragment form(SignUpActivity activity) {
        return activity.signUpFragment;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Picks a photo from the gallery through the photo dialog, then lets the crop answer. */
    private void pickPhoto(SignUpActivity activity) throws IOException {
        activity.findViewById(R.id.sign_in_camera_option_rl).performClick();
        ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        ActivityController<?> c = Robolectric.buildActivity(
                com.theartofdev.edmodo.cropper.CropImageActivity.class, crop.intent).setup();
        ShadowActivity cropShadow = shadowOf(c.get());
        shadow.receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
    }

    @Test
    public void typedSignUpFromSplashCreatesTheUserAndGoesOn() throws IOException {
        SplashActivity splash = splashUpToSignUp();
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2, next.requestCode);

        SignUpActivity signUp = open(next.intent);
        signUp.findViewById(R.id.btn_manual_signup).performClick();
        type(signUp, R.id.sign_up_name, "Asha Rao");
        type(signUp, R.id.sign_up_email, "asha@example.org");
        pickPhoto(signUp);
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertTrue(await(signUp::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        Store.User user = store.userByPhone(PHONE);
        assertEquals("Asha Rao", user.name);
        assertEquals("AA:BB:CC:DD:EE:FF", user.cloveDeviceBleId);
        assertNotNull(user.photo);
        assertEquals(user.session, AppPreferences.getUserCode(app));
        assertEquals(String.valueOf(user.id), AppPreferences.getUserId(app));

        shadowOf(splash).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(AppPreferences.isSignupDone(app));
        assertEquals("com.lanvivel.android.clove.apponboarding.AppOnBoardingActivity",
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
