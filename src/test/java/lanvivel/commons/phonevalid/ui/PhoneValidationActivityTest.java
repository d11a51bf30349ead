/*
 * Drives PhoneValidationActivity under Robolectric and checks its effects against the rule's
 * server store: issued OTPs, DND status, existing accounts, number changes and referral records.
 * Most tests begin with startFromSplash, which launches the splash, opens the verification screen
 * it requests and ticks the terms. Each test then types a number and confirms the dialog, waits
 * for the code field, enters or receives the OTP, and hands the result back to the splash through
 * returnToSplash. setUp grants a fixed set of permissions and enables high-accuracy location
 * before each test. Each controller built here is kept in started so that tearDown can destroy it.
 */
package lanvivel.commons.phonevalid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvaria.android.titanwe.OtherPhone;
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
import unnamed.AppPreferences;
import unnamed.Navigator;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

/**
 * Phone-number registration as the splash starts it (request 1) and the number change of a
 * signed-up user, against the stand-in server: OTP, DND status, account lookup, removal, update,
 * install referral.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneValidationActivityTest {

    /**
     * This is the E.164 form the screen should build from ISD "91" and the ten typed digits, with
     * or without a space. It is also the key under which the store holds this number's OTP and
     * user.
     */
    private static final String NUMBER = "+919812345678";

    /**
     * rule.server exposes the store that tests seed before acting and inspect afterwards.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private Application app;
    private Store store;
    private SplashActivity splash;
    private PhoneValidationActivity activity;
    /**
     * Holds the controller of each activity this class builds, so that tearDown can take every one
     * of them down in the order they were launched.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = rule.server.store();
        // With these granted on the shadow application, permission checks for them report granted
        // in every test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Location is reported as on in two ways: the GPS provider is enabled, and the secure
        // setting is set to high accuracy.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Ends the screens, so that their fragments leave the app-wide event bus. */
    @After
    public void tearDown() {
        // Each controller is driven through the lifecycle in order, pause then stop then destroy,
        // as the activity would be.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Its controller is then
     * recorded so tearDown can destroy it.
     */
    private PhoneValidationActivity open(Intent intent) {
        ActivityController<PhoneValidationActivity> controller =
                Robolectric.buildActivity(PhoneValidationActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Launches the splash, opens the phone verification it starts for result 1 and agrees to the terms. */
    private void startFromSplash() {
        // The package's launch intent starts the splash the same way a tap on its launcher icon
        // would.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        started.add(controller);
        splash = controller.get();
        // Moves the main looper's clock 3100 ms ahead so that work the splash posted with a delay
        // up to then has run. Without it, no activity would yet be started for result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        // The splash must ask for phone verification under request code 1, and the intent it used
        // opens the screen under test.
        assertEquals(1, next.requestCode);
        activity = open(next.intent);
        ((CheckBox) activity.findViewById(R.id.checkbox_terms)).setChecked(true);
    }

    /** Types the number on phone entry and submits it. */
    private void submitNumber(String isd, String number) {
        ((EditText) activity.findViewById(R.id.phone_valid_isdcode)).setText(isd);
        ((EditText) activity.findViewById(R.id.phone_valid_editText)).setText(number);
        // Validation is synchronous. Bad input shows a toast at once, and good input opens a
        // confirmation dialog showing the formatted number.
        activity.findViewById(R.id.phone_valid_submit).performClick();
    }

    private void confirmAndAwaitOtpScreen() {
        // Confirming sends the OTP request, and the code-entry view appears only after the answer
        // comes back. That is why the code field is polled for rather than read straight away.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_button).performClick();
        assertTrue(StandInServerRule.await(() -> activity.findViewById(R.id.phone_verify_code) != null));
    }

    private void enterOtp(String otp) {
        ((EditText) activity.findViewById(R.id.phone_verify_code)).setText(otp);
        activity.findViewById(R.id.phone_verification_submit).performClick();
    }

    /**
     * Reads the code the store issued for the number, or null if it issued none. The read is
     * synchronized on the store, like every direct store access in this class.
     */
    private String issuedOtp(String number) {
        synchronized (store) {
            return store.otp(number);
        }
    }

    /** The text of the latest (custom-view) toast. */
    private static String latestToast() {
        // The app's toasts use a custom view, so the message is read from its toast_text view. The
        // result is null when no toast has been shown.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Hands the phone verification's result to the splash, which moves on to the next setup step. */
    private ShadowActivity.IntentForResult returnToSplash() {
        // The activity finishes by itself once verification succeeds, and it must do so with
        // RESULT_OK before its result is passed on.
        assertTrue(StandInServerRule.await(activity::isFinishing));
        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Delivers the verification result to the splash as the answer to the request started with
        // a matching intent. Here that intent names only the component.
        shadowOf(splash).receiveResult(new Intent(app, PhoneValidationActivity.class),
                result.getResultCode(), result.getResultIntent());
        // Returns the next activity the splash started for result, which is null if it started
        // none.
        return shadowOf(splash).getNextStartedActivityForResult();
    }


    @Test
    public void newNumberIsVerifiedByTheOtpSmsAndSplashGoesOnToPairing() throws Exception {
        // The flag starts as true. The later assertion can then only pass if the app cleared it
        // for a number the store does not list as DND.
        PreferenceHelper.putValue(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, true);
        startFromSplash();
        // The typed number contains a space, yet the dialog must show NUMBER without it, so the
        // space is expected to be dropped.
        submitNumber("91", "98123 45678");
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_tv);
        assertTrue(message.getText().toString().contains(NUMBER));
        confirmAndAwaitOtpScreen();
        assertFalse(PreferenceHelper.getBoolean(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, true));

        // The OTP reaches the app as an incoming SMS broadcast, with a PDU built from a sender and
        // a message containing the code. enterOtp is never called, so the app must take the code
        // from the SMS.
        String otp = issuedOtp(NUMBER);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{OtherPhone.smsPdu("+918000000000",
                        "Use One Time Password (OTP) " + otp + " for registration with Clove")})
                .putExtra("format", "3gpp"));

        ShadowActivity.IntentForResult next = returnToSplash();
        // The code taken from the SMS travels back to the splash under this extra key.
        assertEquals(otp, shadowOf(activity).getResultIntent().getStringExtra("phone-verification-code-key"));
        assertEquals("com.lanvivel.android.clove.ui.bluetoothpair.BluetoothPairActivity",
                next.intent.getComponent().getClassName());
        // After verification the splash asks for pairing under request code 3. isExistingUser is
        // false because the store holds no user for this number.
        assertEquals(3, next.requestCode);
        assertFalse(next.intent.getBooleanExtra("isExistingUser", true));
        assertEquals(NUMBER, AppPreferences.getPhoneNumber(app));
    }

    @Test
    public void numberOnTheDndRegisterKeepsTheDndFlag() {
        // The store marks the number as DND. The preset flag must therefore still be true after
        // the status check; it is read with a default of false so that a missing value would fail.
        synchronized (store) {
            store.setDnd(NUMBER, "DND");
        }
        PreferenceHelper.putValue(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, true);
        startFromSplash();
        submitNumber("91", "9812345678");
        confirmAndAwaitOtpScreen();
        assertTrue(PreferenceHelper.getBoolean(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, false));
    }

    @Test
    public void existingAccountIsKeptOrRemovedAsTheUserAnswers() {
        synchronized (store) {
            store.addUser(NUMBER, "Asha");
        }
        // Runs the whole flow twice against one stored account, keeping it on the first pass and
        // declining it on the second. Keeping does not remove the account, so the second pass
        // still finds it.
        for (boolean keep : new boolean[]{true, false}) {
            startFromSplash();
            submitNumber("91", "9812345678");
            confirmAndAwaitOtpScreen();
            enterOtp(issuedOtp(NUMBER));

            // The existing-user dialog is told apart from the earlier confirmation dialog by its
            // picture view, which the confirmation dialog lacks.
            assertTrue(StandInServerRule.await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.existing_user_dialog_user_pic_iv) != null));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.dialog_message_tv)).getText().toString().contains("Asha"));
            if (keep) {
                dialog.findViewById(R.id.dialog_yes_button).performClick();
                ShadowActivity.IntentForResult next = returnToSplash();
                assertTrue(next.intent.getBooleanExtra("isExistingUser", false));
                // Keeping the account saves the stored user's model in preferences, so its name is
                // read back from there.
                assertEquals("Asha", AppPreferences.getUserModel(app).getName());
            } else {
                // Declining opens a further AlertDialog. Its positive button deletes the account
                // from the store, and the splash is then told the user is new.
                dialog.findViewById(R.id.dialog_no_button).performClick();
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowActivity.IntentForResult next = returnToSplash();
                assertFalse(next.intent.getBooleanExtra("isExistingUser", true));
                synchronized (store) {
                    assertNull(store.userByPhone(NUMBER));
                }
            }
            // Clears the remembered dialogs, so the next pass's poll cannot match the dialog from
            // this pass.
            ShadowDialog.reset();
        }
    }

    @Test
    public void wrongOtpShowsInvalidOtpAndStaysOnTheOtpScreen() {
        startFromSplash();
        submitNumber("91", "9812345678");
        confirmAndAwaitOtpScreen();
        String otp = issuedOtp(NUMBER);
        // Picks a code that differs from the issued one: "222222" if the issued code is "111111",
        // and "111111" otherwise.
        enterOtp(otp.equals("111111") ? "222222" : "111111");

        // The rejection arrives after a server round trip, so the toast is polled for. The screen
        // must still be open with the code field present.
        assertTrue(StandInServerRule.await(() -> "Invalid OTP. Please check the code and try again.".equals(latestToast())));
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.phone_verify_code));
    }

    @Test
    public void emptyOrInvalidNumberOrUnagreedTermsAreRefusedBeforeAnyOtp() {
        startFromSplash();
        // Each submission must be refused with its own toast: an empty number, nine digits after
        // 91, a short number after 44, and an empty ISD code (its slot in the message stays
        // blank).
        submitNumber("91", "");
        assertEquals("Please enter your mobile number", latestToast());
        submitNumber("91", "981234567");
        assertEquals("+91981234567 is not a valid mobile number", latestToast());
        submitNumber("44", "12345");
        assertEquals("+4412345 is not a valid mobile number", latestToast());
        submitNumber("", "9812345678");
        assertEquals("Country code  is not recognised", latestToast());
        ((CheckBox) activity.findViewById(R.id.checkbox_terms)).setChecked(false);
        submitNumber("91", "9812345678");
        assertEquals("Please agree to the Terms and Conditions to continue", latestToast());

        // None of the refused submissions may reach the confirmation dialog or the server. No
        // dialog was ever shown, and the store issued no OTP for NUMBER.
        assertNull(ShadowDialog.getLatestDialog());
        synchronized (store) {
            assertNull(store.otp(NUMBER));
        }
    }

    @Test
    public void phoneEntryPicksTheCountryFromTheListAndShowsTheTerms() {
        startFromSplash();
        activity.findViewById(R.id.country_layout).performClick();
        // Tapping the country row starts the picker for result. The picker is then built from that
        // same intent.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<CountrySelectionActivity> picker =
                Robolectric.buildActivity(CountrySelectionActivity.class, pick.intent).setup();
        started.add(picker);
        ((SearchView) picker.get().findViewById(R.id.search_countries)).setQuery("united st", false);
        RecyclerView list = picker.get().findViewById(R.id.recyclerview_countries);
        // RecyclerView creates child views only after measure and layout, so a fixed 480x800 pass
        // runs before getChildAt(0) is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("United States", ((TextView) list.getChildAt(0).findViewById(R.id.country_name)).getText().toString());
        list.getChildAt(0).performClick();

        // Tapping the row finishes the picker with a result, which the test hands back to the
        // phone entry screen itself.
        assertTrue(picker.get().isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        // The ISD field receives only the digits, while the country_flag view shows them with a
        // plus sign.
        assertEquals("1", ((EditText) activity.findViewById(R.id.phone_valid_isdcode)).getText().toString());
        assertEquals("+1", ((TextView) activity.findViewById(R.id.country_flag)).getText().toString());

        TextView terms = activity.findViewById(R.id.terms_textview);
        Spanned text = (Spanned) terms.getText();
        // The terms text carries a ClickableSpan, and calling onClick on the first one has the
        // same effect as tapping the link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        Intent termsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), termsIntent.getComponent().getClassName());
        ActivityController<TermsAndConditionsActivity> termsScreen =
                Robolectric.buildActivity(TermsAndConditionsActivity.class, termsIntent).setup();
        started.add(termsScreen);
        assertEquals("Terms and Conditions",
                ((TextView) termsScreen.get().findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void signedUpUserMovesTheAccountToANewNumber() {
        // This is the E.164 number expected from ISD "1" and "415 555 0123" once the spaces are
        // dropped.
        String newNumber = "+14155550123";
        Store.User user;
        synchronized (store) {
            user = store.addUser(NUMBER, "Asha");
        }
        // The app is seeded as a signed-up user whose model id matches the store's user, so the
        // number change is applied to that account.
        AppPreferences.saveUserModel(app, new Gson().fromJson(
                "{\"id\":\"" + user.id + "\",\"name\":\"Asha\",\"mobileNumber\":\"" + NUMBER + "\"}", UserDataModel.class));
        AppPreferences.savePhoneNumber(app, NUMBER);
        AppPreferences.setSignupDone(app, true);

        // Opened this way after sign-up, the screen is in its change-number form and hides the
        // terms checkbox.
        Navigator.openPhoneVerification(app);
        activity = open(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.checkbox_terms).getVisibility());

        submitNumber("91", "9812345678");
        // Entering the current number is refused on the device with a toast, and the server is not
        // asked.
        assertEquals("Entered phone number is same as existing one. No Change required", latestToast());

        submitNumber("1", "415 555 0123");
        confirmAndAwaitOtpScreen();
        enterOtp(issuedOtp(newNumber));

        // After the OTP the screen finishes by itself. The new number must then appear in both
        // preference entries and on the store's user record.
        assertTrue(StandInServerRule.await(activity::isFinishing));
        assertEquals("Phone number updated to " + newNumber, latestToast());
        assertEquals(newNumber, AppPreferences.getPhoneNumber(app));
        assertEquals(newNumber, AppPreferences.getUserModel(app).getMobileNumber());
        synchronized (store) {
            assertEquals(newNumber, user.mobileNumber);
        }
    }

    @Test
    public void installReferrerIsReportedAndTiedToTheVerifiedNumber() {
        // The install referrer is reported before any phone number exists. The response saved in
        // preferences shows that the report has finished.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friend&utm_content=42"));
        assertTrue(StandInServerRule.await(() -> !AppPreferences.getAppReferrerDataResponse(app).isEmpty()));
        Store.Event referral;
        synchronized (store) {
            // Takes the first referral event recorded in the store; next() throws if the store has
            // none.
            referral = store.referrals.values().iterator().next();
        }
        assertEquals("utm_source=friend&utm_content=42", referral.text);

        startFromSplash();
        submitNumber("91", "9812345678");
        confirmAndAwaitOtpScreen();
        enterOtp(issuedOtp(NUMBER));
        returnToSplash();
        // The referral is tied to the number only after verification completes, so ref is polled
        // under the store's lock.
        assertTrue(StandInServerRule.await(() -> {
            synchronized (store) {
                return NUMBER.equals(referral.ref);
            }
        }));
    }
}
