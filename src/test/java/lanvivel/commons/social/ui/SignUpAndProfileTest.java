/*
 * Exercises SignUpActivity in two settings: as the splash opens it after verification and pairing,
 * and as the home screen opens it to edit a profile. Each test then checks what the rule's store
 * and AppPreferences hold. setUp grants permissions, turns location on, signs the package and
 * saves the phone number plus an auth token built from an OTP the store issues. That is the state
 * phone verification leaves behind. Helpers build the sign-up intent through Navigator, fill
 * fields, drive the gallery-and-crop photo path and submit, waiting until the screen finishes with
 * RESULT_OK. The last test calls the photo upload service directly.
 */
package lanvivel.commons.social.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;
import lanvivel.commons.social.server.UpdateProfilePicService;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.Navigator;
import unnamed.ProfilePhotoDialogFragment;
import unnamed.R;

/**
 * Jobs 4 and 6: the profile made on the sign-up screen (typed, Facebook, Google, returning account)
 * as Splash opens it, its edit and the photo change from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndProfileTest {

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
        // Token and store agree on the code issued here. The refused sign-up test swaps in a token
        // for the code "000000" instead.
        AppPreferences.saveAuthToken(app, token(PHONE, store.issueOtp(PHONE, 6)));
    }

    /**
     * Joins phone and code with a colon and encodes the UTF-8 bytes as Base64. For example, phone
     * "+919876543210" with code "123456" gives the Base64 of "+919876543210:123456".
     */
    private static String token(String phone, String otp) {
        return Base64.getEncoder().encodeToString((phone + ":" + otp).getBytes(StandardCharsets.UTF_8));
    }

    /** Splash after verification and pairing: it opens the sign-up screen for request code 2. */
    private SplashActivity splashUpToSignUp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Moves the main looper 3100 ms ahead so that the splash's delayed start of phone
        // verification has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        ShadowActivity shadow = shadowOf(splash);
        // The splash expects two results in turn: phone verification, carrying the OTP under its
        // key, and then pairing, carrying the device address. Each answer goes to the request the
        // splash most recently started.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("phone-verification-code-key", store.otp(PHONE)));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("ble-device-address", "AA:BB:CC:DD:EE:FF"));
        return splash;
    }

    /** Waits for the server's answer, letting the screen's short delays (500 ms posts) pass too. */
    private static boolean await(BooleanSupplier condition) {
        // Each poll first advances the main looper by 100 ms, so delays the screen posted while
        // waiting still run.
        return StandInServerRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static SignUpActivity open(Intent intent) {
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    /** The sign-up screen as Splash opens it for a verified number (Navigator.openSignUp). */
    private Intent signUpIntent(boolean existingUser) {
        // A bare Activity is enough as host. The intent Navigator starts for result is taken back
        // from the host's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.openSignUp(host, SignUpType.NEW_PROFILE, store.otp(PHONE), existingUser, "AA:BB:CC:DD:EE:FF", 2);
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** A user of the server whose model the app holds, as phone verification or sign-up stores it. */
    private Store.User knownUser(boolean signedUp) {
        // Registers the user in the store with an email, photo bytes, type and picture name. It
        // then saves a matching model in the app, with dpUrl pointing at the server's route for
        // this user.
        Store.User user = store.addUser(PHONE, "Asha");
        user.email = "asha@example.org";
        user.photo = new byte[]{1, 2, 3};
        user.photoType = "image/png";
        user.profilePictureName = "dp_" + user.id + ".png";
        // Map.of is immutable, so it is copied into a HashMap that the session code can be added
        // to.
        Map<String, String> model = new HashMap<>(Map.of("id", String.valueOf(user.id), "name", user.name,
                "emailId", user.email, "mobileNumber", PHONE, "isCloveUser", "1",
                "dpUrl", server.server.baseUrl() + "user/" + user.id, "profilePictureName", user.profilePictureName));
        if (signedUp) {
            // Only a signed-up user gets a store session, and its code is saved as part of the
            // model.
            model.put("code", store.newSession(user));
        }
        // Round-tripping through Gson turns the map into a UserDataModel whose fields carry the
        // same names.
        AppPreferences.saveUserModel(app, new Gson().fromJson(new Gson().toJson(model), UserDataModel.class));
        AppPreferences.setSignupDone(app, signedUp);
        return user;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The text of the app's latest toast (its own toast layout). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void submit(SignUpActivity signUp) {
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertTrue(await(signUp::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
    }

    private static File jpeg(File file) throws IOException {
        // Writes a blank 640x480 RGB image as a JPEG, so the crop step is given a file it can
        // decode.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Picks a photo from the gallery through the photo dialog, then lets the crop answer. */
    private void pickPhoto(SignUpActivity activity) throws IOException {
        activity.findViewById(R.id.sign_in_camera_option_rl).performClick();
        // Item 1 of the photo dialog's list is the gallery choice, which the ACTION_PICK assertion
        // below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop activity really runs on the intent the screen built, and its result is passed
        // back unchanged.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get());
        shadow.receiveResult(crop.intent, cropper.getResultCode(), cropper.getResultIntent());
    }

    @Test
    public void typedSignUpFromSplashCreatesTheUserAndGoesOn() throws IOException {
        SplashActivity splash = splashUpToSignUp();
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2, next.requestCode);

        SignUpActivity signUp = open(next.intent);
        // Choosing manual sign-up shows the typed form before its fields are filled.
        signUp.findViewById(R.id.btn_manual_signup).performClick();
        type(signUp, R.id.sign_up_name, "Asha Rao");
        type(signUp, R.id.sign_up_email, "asha@example.org");
        pickPhoto(signUp);
        submit(signUp);

        // The created user must carry the paired BLE address and a session, and the app must have
        // saved that session as its user code along with the user's id.
        Store.User user = store.userByPhone(PHONE);
        assertEquals("Asha Rao", user.name);
        assertEquals("asha@example.org", user.email);
        assertEquals("AA:BB:CC:DD:EE:FF", user.cloveDeviceBleId);
        assertNotNull(user.photo);
        assertEquals(user.session, AppPreferences.getUserCode(app));
        assertEquals(String.valueOf(user.id), AppPreferences.getUserId(app));

        // When the splash receives OK with no data, it marks sign-up as done and moves on to
        // onboarding.
        shadowOf(splash).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(AppPreferences.isSignupDone(app));
        assertEquals("com.lanvivel.android.clove.apponboarding.AppOnBoardingActivity",
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingNameOrPhotoShowsTheAppsMessage() {
        SignUpActivity signUp = open(signUpIntent(false));
        signUp.findViewById(R.id.btn_manual_signup).performClick();
        // The name is checked first and the photo second. Each failure leaves the progress view
        // hidden, keeps the screen open and creates no user.
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertEquals("Please Enter Name", toast());

        type(signUp, R.id.sign_up_name, "Asha");
        signUp.findViewById(R.id.sign_up_button).performClick();
        assertEquals("Please Upload Image", toast());
        assertEquals(View.GONE, signUp.findViewById(R.id.sign_in_progressContainer).getVisibility());
        assertFalse(signUp.isFinishing());
        assertNull(store.userByPhone(PHONE));
    }

    @Test
    public void facebookSignUpFillsTheFormFromTheAccount() throws IOException {
        // Fills LoginManager's preferences with a user id and profile fields. The form must then
        // show the first and last names joined with a space, and the email.
        app.getSharedPreferences(LoginManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(LoginManager.KEY_USER_ID, "4711").putString("first_name", "Asha")
                .putString("last_name", "Rao").putString("email", "asha@facebook.example")
                .putString("link", "https://facebook.example/asha").commit();
        SignUpActivity signUp = open(signUpIntent(false));
        signUp.findViewById(R.id.sign_in_fb_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asha Rao", text(signUp, R.id.sign_up_name));
        assertEquals("asha@facebook.example", text(signUp, R.id.sign_up_email));

        // Facebook's picture is not served here, so a photo is added.
        pickPhoto(signUp);
        submit(signUp);
        Store.User user = store.userByPhone(PHONE);
        assertEquals("Asha Rao", user.name);
        // For Facebook the profile link becomes the social media id, while the Google test expects
        // the account id there.
        assertEquals("https://facebook.example/asha", user.socialMediaId);
    }

    @Test
    public void googleSignUpTakesNameAndPhotoFromTheAccount() {
        // This second store user exists only to serve a picture at its user URL, which is given as
        // the Google account's photo URL.
        Store.User pictureHost = store.addUser("+919800000001", "Picture host");
        app.getSharedPreferences(GoogleSignIn.PREFS, Context.MODE_PRIVATE).edit()
                .putString(GoogleSignIn.KEY_ACCOUNT_ID, "g-42").putString(GoogleSignIn.KEY_EMAIL, "asha@gmail.example")
                .putString(GoogleSignIn.KEY_DISPLAY_NAME, "Asha Rao")
                .putString(GoogleSignIn.KEY_PHOTO_URL, server.server.baseUrl() + "user/" + pictureHost.id).commit();
        SignUpActivity signUp = open(signUpIntent(false));
        signUp.findViewById(R.id.sign_in_google_option).performClick();
        ShadowActivity.IntentForResult request = shadowOf(signUp).getNextStartedActivityForResult();
        // The sign-in hub runs on the requested intent, and its result is handed back to the
        // sign-up screen.
        ShadowActivity hub = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get());
        shadowOf(signUp).receiveResult(request.intent, hub.getResultCode(), hub.getResultIntent());
        assertEquals("Asha Rao", text(signUp, R.id.sign_up_name));
        // The photo arrives asynchronously. Waiting for mPhotoLoaded stops submit from running
        // before it is there, since a photo is required.
        assertTrue(await(() -> signUp.signUpFragment.mPhotoLoaded));

        submit(signUp);
        Store.User user = store.userByPhone(PHONE);
        assertEquals("Asha Rao", user.name);
        assertEquals("asha@gmail.example", user.email);
        assertEquals("g-42", user.socialMediaId);
        assertNotNull(user.photo);
    }

    @Test
    public void returningAccountIsRegisteredAgain() {
        // The account exists but sign-up is not done. Submitting must reuse it, leaving the store
        // with one user, and give it a session and the paired device.
        Store.User user = knownUser(false);
        SignUpActivity signUp = open(signUpIntent(true));
        assertEquals("Asha", text(signUp, R.id.sign_up_name));
        assertTrue(await(() -> signUp.signUpFragment.mPhotoLoaded));

        submit(signUp);
        assertEquals(1, store.users.size());
        assertNotNull(user.session);
        assertEquals(user.session, AppPreferences.getUserCode(app));
        assertEquals("AA:BB:CC:DD:EE:FF", user.cloveDeviceBleId);
    }

    @Test
    public void profileEditFromHomeUpdatesTheProfile() {
        Store.User user = knownUser(true);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.openUserProfile(home);
        // The intent Navigator.openUserProfile started opens the profile editor prefilled from the
        // stored model.
        SignUpActivity edit = open(shadowOf(home).getNextStartedActivity());
        assertEquals("Asha", text(edit, R.id.sign_up_name));
        assertTrue(await(() -> edit.signUpFragment.mPhotoLoaded));

        type(edit, R.id.sign_up_name, "Asha Rao");
        type(edit, R.id.sign_up_email, "rao@example.org");
        submit(edit);
        assertEquals("Asha Rao", user.name);
        assertEquals("rao@example.org", user.email);
        assertEquals("1", user.isCloveUser);
        assertEquals("Asha Rao", AppPreferences.getUserModel(app).getName());
        assertEquals(user.session, AppPreferences.getUserCode(app));
    }

    @Test
    public void signUpRefusedByTheServerKeepsTheForm() throws IOException {
        // A token for a different code makes the server refuse sign-up. The screen shows the
        // session-expired text, hides progress and stays open, and no user is created.
        AppPreferences.saveAuthToken(app, token(PHONE, "000000"));
        SignUpActivity signUp = open(signUpIntent(false));
        signUp.findViewById(R.id.btn_manual_signup).performClick();
        type(signUp, R.id.sign_up_name, "Asha");
        pickPhoto(signUp);
        signUp.findViewById(R.id.sign_up_button).performClick();
        String expired = app.getString(R.string.session_expired);
        assertTrue(await(() -> expired.equals(toast())));
        assertEquals(View.GONE, signUp.findViewById(R.id.sign_in_progressContainer).getVisibility());
        assertFalse(signUp.isFinishing());
        assertNull(store.userByPhone(PHONE));
    }

    @Test
    public void cancelledFacebookLoginShowsTheGenericError() {
        SignUpActivity signUp = open(signUpIntent(false));
        // No Facebook account is stored, so the login fails. The generic social error is shown and
        // the social options stay visible.
        signUp.findViewById(R.id.sign_in_fb_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.social_generic_error), toast());
        assertEquals(View.GONE, signUp.findViewById(R.id.sign_in_progressContainer).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.social_signup_container).getVisibility());
    }

    @Test
    public void photoChangeFromHomeIsServedByTheServer() throws IOException {
        Store.User user = knownUser(true);
        String oldPictureName = user.profilePictureName;
        // Declares a camera on the device before the dialog opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfilePhotoDialogFragment dialog = ProfilePhotoDialogFragment.newInstance();
        dialog.show(home.getSupportFragmentManager(), ProfilePhotoDialogFragment.class.getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getView().findViewById(R.id.select_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture is requested under code 1 with an output location, so the camera app is
        // expected to write the photo there.
        assertEquals(1, capture.requestCode);
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The camera writes the temp file; the home screen crops it and uploads the JPEG.
        File photo = jpeg(SocialUtils.getImageTempFile(app));
        // A one-element array lets the anonymous callback store the response. A failure becomes an
        // AssertionError in the thread that reports it.
        SignUpResponse[] answer = new SignUpResponse[1];
        new UpdateProfilePicService(home, SignUpType.EDIT_PROFILE, "", photo, new SignUpValidationCallBacks() {
            @Override
            public void onSignUpSuccess(SignUpType signUpType, SignUpResponse signUpResponse) {
                answer[0] = signUpResponse;
            }

            @Override
            public void onSignUpFailure(SignUpType signUpType, String errorMessage) {
                throw new AssertionError(errorMessage);
            }

            @Override
            public void showProgress(boolean show) {
            }
        }).startUpload();
        // The store must hold exactly the bytes that were sent. The picture name must differ from
        // before, and the returned dpUrl must serve those same bytes.
        assertTrue(await(() -> answer[0] != null));
        byte[] sent = Files.readAllBytes(photo.toPath());
        assertArrayEquals(sent, user.photo);
        assertNotEquals(oldPictureName, answer[0].getUserData().getProfilePictureName());
        try (InputStream served = new URL(answer[0].getUserData().getDpUrl()).openStream()) {
            assertArrayEquals(sent, served.readAllBytes());
        }
    }
}
