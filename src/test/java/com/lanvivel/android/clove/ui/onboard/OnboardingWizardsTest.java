/*
 * Robolectric tests that drive the app's first-run screens against the local server held by the
 * rule, then check what each screen left behind: saved preferences, the next activity started,
 * relations in the server's store and the SMS the app sent. Most tests build Asha's signed-in
 * state through signIn, then either run the real launcher path with launchSplash and
 * follow/returnResult, or open a wizard directly with open. State shared across a test is the
 * store, the static SMS list and the opened controllers. setUp resets all three, and closeScreens
 * tears the screens down after each test.
 */
package com.lanvivel.android.clove.ui.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.lanvivel.android.clove.apponboarding.AppOnBoardingActivity;
import com.lanvivel.android.clove.ui.conversationonboarding.ConversationOnBoardingActivity;
import com.lanvivel.android.clove.ui.newfeatures.ConversationOnBoardingActivityNew;
import com.lanvivel.android.clove.ui.setupwizard.FirstTimeSetupWizardActivity;
import com.lanvivel.android.clove.ui.setupwizard.HelpWalkThroughActivity;
import com.renvaria.android.titanwe.R;
import com.renvaria.android.titanwe.PhoneContacts;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.userdata.AngelNetworkRetrieveService;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;

/**
 * The first-run wizards, each from the splash's route that opens it: the app tutorial, the
 * first-time setup wizard of an organisation member, the help walkthrough and the safety
 * onboarding of the phone-only app, and the two conversation wizards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnboardingWizardsTest.RecordingSmsManager.class)
public class OnboardingWizardsTest {

    /** Keeps every SMS the app sends. */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        /**
         * Static, so without the clear in setUp, numbers from one test would carry into the next.
         * Tests compare its size with the invites expected: three guardians give 3 entries, and a
         * later safety contact makes it 4, because the list only grows within a test.
         */
        static final List<String> sentTo = new ArrayList<>();

        /**
         * Calls the parent first so the shadow keeps its own record of the message, then notes
         * only the destination number. The text and the pending intents are not kept here.
         */
        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                       PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            sentTo.add(destinationAddress);
        }
    }

    /** The phone-only app (Covenet), which routes through the help walkthrough and the DND setup. */
    public static class CovenetApplication extends com.renvaria.android.titanwe.CloveApplication {
        @Override
        public ApplicationType getApplicationType() {
            return ApplicationType.APPLICATION_TYPE_CLOVENET;
        }
    }

    /** A phone with only the Covenet app: the splash's look-up of the watch app finds nothing. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class WithoutWatchApp extends ShadowApplicationPackageManager {
        /**
         * Fails only the exact pair of this package name with GET_ACTIVITIES. Any other package or
         * flag value goes to the parent, so other package look-ups, the app's own included, still
         * resolve as usual.
         */
        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            if ("com.renvaria.android.titanwe".equals(packageName) && flags == PackageManager.GET_ACTIVITIES) {
                throw new PackageManager.NameNotFoundException(packageName);
            }
            return super.getPackageInfo(packageName, flags);
        }
    }

    /**
     * Granted to the application in setUp, so each screen's runtime permission checks find them
     * already granted. No test has to answer a permission dialog.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Supplies the server, with its store and base URL, and the polling await that the await
     * helper below wraps.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private Application app;
    private Store store;
    private Store.User asha;
    /**
     * Every controller built by open is added here, so closeScreens can take each screen through
     * pause, stop and destroy after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests change this store directly to set up users, organisations and DND entries. They
        // also read it to check what the app sent to the server.
        store = rule.server.store();
        synchronized (store) {
            // Asha is the only user created here; every test signs her in or acts on her
            // relations.
            asha = store.addUser("+919812345670", "Asha");
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Set to false so the splash runs its location check. The next two statements turn GPS on
        // and set the location mode to high accuracy for that check.
        SplashActivity.skipLocationCheck = false;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Cleared here because the list is static and would otherwise keep numbers from an earlier
        // test.
        RecordingSmsManager.sentTo.clear();
        // Arguments alternate name and number, installing four contacts. These are the rows the
        // guardian invite lists show, and the tests pick them by name.
        PhoneContacts.install("Bala", "+919812345671", "Chitra", "+919812345672", "Devi", "+919812345673", "Esha", "+919812345674");
        // The session holder is a singleton, so contacts cached in an earlier test would otherwise
        // still be there when this one starts.
        AppSessionHolder.getInstance().setContacts(null);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Asha as sign-up leaves her: the user model the server holds for her, session, number. */
    private void signIn(boolean watchApp) {
        // Builds the stored state the app expects after sign-up, taking the user from the server
        // rather than writing a user model by hand.
        String session, json;
        synchronized (store) {
            session = store.newSession(asha);
        }
        // Made outside the store lock: the server answers this request itself, and the answer's
        // "data" object is read as the UserDataModel.
        json = call("GET", "users/" + asha.id);
        UserDataModel user = new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject().get("data"), UserDataModel.class);
        // The session from newSession goes into the model's code, so the app's later requests
        // carry Asha's session.
        user.setCode(session);
        AppPreferences.saveUserModel(app, user);
        AppPreferences.savePhoneNumber(app, asha.mobileNumber);
        AppPreferences.setSignupDone(app, true);
        // Passing true marks Bluetooth pairing done; the watch-app routes use true and the
        // phone-only tests use false.
        AppPreferences.setBtPairingDone(app, watchApp);
    }

    private String call(String method, String path) {
        try {
            // A plain HttpURLConnection to the server's base URL plus the path. The body is read
            // whole and decoded as UTF-8.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(rule.server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // An IOException, including the one getInputStream throws on an error status, becomes
            // an AssertionError, so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher entry, runs the angel-network sync it starts and lets the splash delay pass. */
    private SplashActivity launchSplash() {
        // Uses the same launcher intent the device would send, so the splash's own routing decides
        // which screen comes next.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = open(SplashActivity.class, launcher);
        // Robolectric records started services but does not run them. The queue is drained, and
        // only the AngelNetworkRetrieveService intents are run by hand; the others are taken off
        // the queue and dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && AngelNetworkRetrieveService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(AngelNetworkRetrieveService.class, i).create().startCommand(0, 1);
            }
        }
        // With no organisations in the store the wait ends at once; otherwise it waits until the
        // service has saved the networks to preferences.
        await("networks stored", () -> store.orgs.isEmpty() || AppPreferences.getAngelNetworks(app) != null);
        // Moves the main looper clock 3100 ms so the splash's delayed navigation runs before the
        // caller checks the started activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return splash;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the caller looks them up.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        // Runs the work the new screen posted to the main looper while it started, without moving
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Opens the screen the activity started for a result with the given request code. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity from, Class<T> type, int requestCode) {
        // Takes the next queued start-for-result from the activity's shadow, so a second call sees
        // the start after it. The class name and request code are asserted before the target
        // screen is built from that same intent.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return open(type, next.intent);
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void returnResult(Activity from, Activity finished) {
        // Requires the screen to have finished, since only then are its result code and data
        // final. They are then passed to the caller's onActivityResult through its shadow.
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static String nextScreen(Activity from) {
        // Takes the next plain start from the queue, so each call moves the queue on. It gives
        // null when nothing more was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void await(String what, BooleanSupplier condition) {
        // The rule's await decides how long to poll; what becomes the failure message, such as
        // "guardians invited".
        assertTrue(what, StandInServerRule.await(condition));
    }

    /** Lets the given time pass on the main looper (the chat's typing pauses, the DND check delay). */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of the app's last toast (the app's toasts carry their text in their own view). */
    private static String toastText() {
        // Reads the latest toast's custom view first, where the app's toasts keep their text in
        // R.id.toast_text. It falls back to Robolectric's plain toast text when there is no such
        // view.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        TextView text = view == null ? null : view.findViewById(R.id.toast_text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The shown view under root with the given id whose text is text. */
    private static View shown(View root, int id, String text) {
        // Depth first, parent before children, and the first match wins. isShown skips views
        // hidden by a parent, such as pager pages not on screen. contentEquals compares the
        // characters, so styled text still matches.
        if (root.getId() == id && root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates its rows only during layout. A fixed 1000 by 4000 pixel frame
        // makes room for the short contact lists these tests use, so their rows become children
        // that can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The contact row of the invite list in the container that shows name, or null. */
    private static View contactRow(View container, String name) {
        // Null while the invite fragment is not yet in the container, so the awaits can poll this
        // method until the list appears.
        RecyclerView list = container.findViewById(R.id.guardian_invite_lv_contacts);
        if (list == null) {
            return null;
        }
        // Laid out again on each call, so rows the adapter added since the last call are there.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.contact_name_tv);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks the people in the guardian invite shown in container (toggle: guardian or clover) and sends. */
    private static void invite(View container, int toggle, String... names) {
        // Only the first name is waited for; once one row is listed, the rows for the other names
        // are looked up directly.
        await("contacts listed", () -> contactRow(container, names[0]) != null);
        for (String name : names) {
            View button = contactRow(container, name).findViewById(toggle);
            // The toggle must be visible, so the test fails if the row does not offer the guardian
            // or safety-contact choice it expects.
            assertTrue(name, button.isShown());
            button.performClick();
        }
        // Submit comes after all the toggles; the guardian step's empty-submit test calls it
        // without any toggle.
        container.findViewById(R.id.guardian_invite_submit_button).performClick();
    }

    private List<Store.Relation> relations(int isNominee) {
        List<Store.Relation> out = new ArrayList<>();
        synchronized (store) {
            for (Store.Relation r : store.relations.values()) {
                // Tests read isNominee 1 as Asha's guardians and 0 as her safety contacts. Only
                // relations she owns are counted.
                if (r.ownerId == asha.id && r.isNominee == isNominee) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private static Dialog latestDialog() {
        // Asserts the dialog exists and is still showing, so a stale dialog that was already
        // dismissed fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // ---- the app tutorial and the first-time setup wizard (the watch app's routes) ------------

    @Test
    public void tutorialFromTheSplashEndsOnTheHomeScreen() {
        // Asha belongs to no organisation here, so the splash starts the tutorial with a plain
        // start and not for a result.
        signIn(true);
        SplashActivity splash = launchSplash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppOnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        AppOnBoardingActivity tutorial = open(AppOnBoardingActivity.class, next);
        ViewPager pager = tutorial.findViewById(R.id.onboard_viewpager);
        String[] titles = app.getResources().getStringArray(R.array.onboarding_titles);
        // On each page the pager must be at that index. The button is found next to the page's
        // visible title, and its label must read next on every page but the last, which reads
        // continue. pass(1000) lets the page change finish before the next loop checks the index.
        for (int page = 0; page < titles.length; page++) {
            assertEquals(page, pager.getCurrentItem());
            View button = (View) shown(pager, R.id.onboarding_title_tv, titles[page]).getParent();
            button = button.findViewById(R.id.onboarding_next_btn);
            assertEquals(tutorial.getString(page < titles.length - 1 ? R.string.next : R.string.continue_btn_text),
                    ((TextView) button).getText().toString());
            button.performClick();
            pass(1000);
        }

        // The default false means the check passes only if the tutorial itself wrote the flag.
        assertTrue(PreferenceHelper.getBoolean(app, PrefKey.IS_APP_ONBOARDING_DONE, false));
        assertEquals("com.lanvivel.android.clove.ui.dashboard.HomeScreenActivity", nextScreen(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void organisationMemberGoesThroughTheSetupWizardToTheTutorial() {
        // Adding the new organisation's id to belongsTo is what sends the splash to the setup
        // wizard, with request code 5.
        synchronized (store) {
            asha.belongsTo.add(store.addOrg("Campus Safety", false).id);
        }
        signIn(true);
        SplashActivity splash = launchSplash();
        FirstTimeSetupWizardActivity wizard = follow(splash, FirstTimeSetupWizardActivity.class, 5);

        assertEquals("You are already part of Campus Safety, whose volunteers will look out for you.",
                ((TextView) wizard.findViewById(R.id.message)).getText().toString());
        TextView later = wizard.findViewById(R.id.wizard_later_button);
        // With only an organisation to report, the wizard's later button reads NEXT and closes the
        // wizard.
        assertEquals("NEXT", later.getText().toString());
        later.performClick();

        // Only once the result reaches the splash does it record the SOS wizard as done and start
        // the tutorial.
        returnResult(splash, wizard);
        assertTrue(AppPreferences.isSosWizardDone(app));
        assertEquals(AppOnBoardingActivity.class.getName(), nextScreen(splash));
    }

    // ---- the phone-only app: help walkthrough and safety onboarding with its DND check --------

    @Test
    @Config(application = CovenetApplication.class, shadows = WithoutWatchApp.class)
    public void helpWalkthroughOfThePhoneOnlyAppLeadsToSignUp() {
        // Nobody is signed in, so the splash first starts phone verification for a result; its
        // class is not checked here.
        SplashActivity splash = launchSplash();
        ShadowActivity.IntentForResult verification = shadowOf(splash).getNextStartedActivityForResult();
        // The code returned by verification must reach sign-up unchanged, as the last assertion
        // checks with "4711".
        shadowOf(splash).receiveResult(verification.intent, Activity.RESULT_OK,
                new Intent().putExtra("phone-verification-code-key", "4711"));
        HelpWalkThroughActivity walkthrough = follow(splash, HelpWalkThroughActivity.class, 4);

        ViewPager pager = walkthrough.findViewById(R.id.helpwalkthrough_pager);
        // Five pages, so index 4 is the last one used below.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        pass(1000);
        View callsPage = (View) shown(pager, R.id.helperwalkthrough_title_tv, "Calls").getParent();
        assertEquals(R.drawable.description_image_receive_calls, shadowOf(((ImageView) callsPage
                .findViewById(R.id.helperwalkthrough_description_image_iv)).getDrawable()).getCreatedFromResId());
        // Back on a middle page must not close the walkthrough.
        walkthrough.onBackPressed();
        assertFalse(walkthrough.isFinishing());
        pager.setCurrentItem(4);
        pass(1000);
        View lastPage = (View) shown(pager, R.id.helperwalkthrough_title_tv, "Auto silent").getParent();
        // The button on the last page, "Auto silent", is what finishes the walkthrough.
        lastPage.findViewById(R.id.helperwalkthrough_bt).performClick();

        returnResult(splash, walkthrough);
        assertTrue(AppPreferences.isHelpWalkthroughDone(app));
        ShadowActivity.IntentForResult signUp = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("lanvivel.commons.social.ui.SignUpActivity", signUp.intent.getComponent().getClassName());
        // Sign-up is started for request code 2 right after the walkthrough's result arrives.
        assertEquals(2, signUp.requestCode);
        assertEquals("4711", signUp.intent.getStringExtra("phone-verification-code-key"));
    }

    @Test
    @Config(application = CovenetApplication.class, shadows = WithoutWatchApp.class)
    public void safetyOnboardingInvitesGuardiansAndContactsAndWhitelistsTheNumber() {
        synchronized (store) {
            // Asha is not added to this organisation, so the flow reaches the network list and the
            // DND check, not the organisation step.
            store.addOrg("Campus Safety", false);
        }
        signIn(false);
        SplashActivity splash = launchSplash();
        // Without pairing done, the splash routes to the safety onboarding with request code 5.
        OnBoardActivity onboard = follow(splash, OnBoardActivity.class, 5);
        View wizard = onboard.findViewById(R.id.wizard_fragment_area_rl);

        // Intro, then the guardian step: three of the contacts as guardians, after an empty try.
        wizard.findViewById(R.id.initial_ok_btn).performClick();
        assertEquals("1 of 3 Steps", ((TextView) onboard.findViewById(R.id.steps)).getText().toString());
        onboard.findViewById(R.id.select_guardian).performClick();
        pass(100);
        await("contacts listed", () -> contactRow(wizard, "Bala") != null);
        // Submitting before any contact is picked must only show the minimum-guardians toast and
        // stay on the step.
        wizard.findViewById(R.id.guardian_invite_submit_button).performClick();
        assertEquals(onboard.getString(R.string.minimum_guardian_selection1), toastText());
        invite(wizard, R.id.contact_guardian_selected_iv, "Bala", "Chitra", "Devi");
        // Waits for both the server relations and the SMS, since the app makes both and they need
        // not finish together.
        await("guardians invited", () -> relations(1).size() == 3 && RecordingSmsManager.sentTo.size() == 3);
        assertEquals(3, AppPreferences.getNominees(app).size());
        assertTrue(AppPreferences.isGuardianAdded(app));

        // Safety contacts step: Esha.
        assertEquals("2 of 3 Steps", ((TextView) onboard.findViewById(R.id.steps)).getText().toString());
        onboard.findViewById(R.id.select_guardian).performClick();
        pass(100);
        invite(wizard, R.id.contact_angel_selected_iv, "Esha");
        // The SMS count is cumulative within the test: three guardians plus Esha give 4.
        await("safety contact invited", () -> relations(0).size() == 1 && RecordingSmsManager.sentTo.size() == 4);
        assertEquals("+919812345674", relations(0).get(0).phone);
        assertTrue(AppPreferences.isCloversAdded(app));

        // The "invites sent" summary, the WhatsApp invite, then the networks.
        assertEquals("Invitation sent to Bala and 2 others",
                ((TextView) wizard.findViewById(R.id.invites_sent_guardian_tv)).getText().toString());
        wizard.findViewById(R.id.invite_sent_ok_btn).performClick();
        pass(100);
        wizard.findViewById(R.id.invite_whatsApp).performClick();
        assertTrue(AppPreferences.isWhatsAppOnboardingDone(app));
        onboard.findViewById(R.id.select_guardian).performClick();
        pass(100);
        await("networks listed", () -> wizard.findViewById(R.id.angel_nw_lv) != null
                && ((RecyclerView) wizard.findViewById(R.id.angel_nw_lv)).getAdapter() != null);
        wizard.findViewById(R.id.angel_nw_submit_button).performClick();

        // The DND check: a call to the whitelisting number, then the server's status.
        await("whitelisting call placed", () -> AppPreferences.isConversationWizardDone(app));
        assertTrue(AppPreferences.isCloversNetworkAdded(app));
        ShadowActivity.IntentForResult call = shadowOf(onboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        // Answering the call with RESULT_OK starts the DND check; pass(6000) lets its delay run
        // before the status is awaited.
        shadowOf(onboard).receiveResult(call.intent, Activity.RESULT_OK, null);
        pass(6000);
        await("status answered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The default true means the check passes only if the app wrote false. No DND entry is
        // stored for Asha's number in this test, unlike the one that calls setDnd.
        assertFalse(PreferenceHelper.getBoolean(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, true));
        // The dialog's set-up-profile button ends the onboarding and opens the safety dashboard.
        latestDialog().findViewById(R.id.set_up_profile).performClick();

        assertEquals("com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity", nextScreen(onboard));
        assertTrue(onboard.isFinishing());
    }

    // ---- the conversation wizards (the splash's request 6) -------------------------------------

    @Test
    public void conversationWizardInvitesGuardiansAndFinishes() {
        signIn(true);
        // Opened directly, not from the splash, so only the chat's own result is checked at the
        // end.
        ConversationOnBoardingActivity chat = open(ConversationOnBoardingActivity.class,
                new Intent(app, ConversationOnBoardingActivity.class));
        View proceed = chat.findViewById(R.id.chat_proceed_iv);
        TextView input = chat.findViewById(R.id.chat_input_tv);

        // The greeting needs no answer and moves on by itself.
        pass(3000);
        assertEquals("Sounds good", input.getText().toString());
        proceed.performClick();
        pass(3000);
        assertEquals("Choose my guardians", input.getText().toString());
        proceed.performClick();
        pass(100);

        View invite = chat.findViewById(R.id.chat_activity_guardian_invite_fragment_container);
        assertTrue(invite.isShown());
        invite(invite, R.id.contact_guardian_selected_iv, "Bala", "Chitra", "Devi");
        await("guardians invited", () -> relations(1).size() == 3 && RecordingSmsManager.sentTo.size() == 3);
        // After the invites, a further 3000 ms pass before the chat area shows again with the
        // confirmation message.
        pass(3000);
        assertTrue(chat.findViewById(R.id.chat_activity_fragment_container).isShown());
        RecyclerView messages = laidOut(chat.findViewById(R.id.chat_recycler_view));
        assertNotNull(shown(messages, R.id.chat_message_tv,
                "Great! 3 guardians have been invited. They get an SMS to join your safety network."));

        // Proceed after the confirmation ends the chat with RESULT_OK.
        proceed.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void newConversationWizardEndsOnceGuardiansAreInvited() {
        signIn(true);
        ConversationOnBoardingActivityNew intro = open(ConversationOnBoardingActivityNew.class,
                new Intent(app, ConversationOnBoardingActivityNew.class));
        ViewPager pages = intro.findViewById(R.id.pager_introduction);
        View select = intro.findViewById(R.id.select_guardian);
        // The guardian button is checked on page 3, after the pager moves there.
        pages.setCurrentItem(3);
        assertTrue(select.isShown());
        select.performClick();
        pass(100);

        invite(intro.findViewById(R.id.chat_activity_guardian_invite_fragment_container),
                R.id.contact_guardian_selected_iv, "Bala", "Chitra", "Esha");
        // This wizard finishes by itself once the invites are made, with no final button; three
        // SMS show one per guardian.
        await("guardians invited", () -> relations(1).size() == 3 && intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(3, RecordingSmsManager.sentTo.size());
    }

    // ---- branches of the safety onboarding ---------------------------------------------------

    /** The safety onboarding with every step before the networks done, at the network step's button. */
    private OnBoardActivity onboardingAtNetworks() {
        // These five flags mark every step before the networks as done, so the activity opens at
        // the network step.
        AppPreferences.setInitialSafetyScreen(app, true);
        AppPreferences.setGuardianAdded(app, true);
        AppPreferences.setCloversAdded(app, true);
        AppPreferences.setInviteSentScreen(app, true);
        AppPreferences.setWhatsAppOnboardingDone(app, true);
        OnBoardActivity onboard = open(OnBoardActivity.class,
                new Intent().setClassName(app, OnBoardActivity.class.getName()));
        onboard.findViewById(R.id.select_guardian).performClick();
        pass(100);
        View wizard = onboard.findViewById(R.id.wizard_fragment_area_rl);
        // Either a filled list or the no-data view counts as listed, since the store may hold no
        // organisations.
        await("networks listed", () -> ((RecyclerView) wizard.findViewById(R.id.angel_nw_lv)).getAdapter() != null
                || wizard.findViewById(R.id.no_data).isShown());
        wizard.findViewById(R.id.angel_nw_submit_button).performClick();
        // Returns once the networks are saved. Whatever the activity starts next, a call or the
        // organisation step, is left for the caller to check.
        await("networks saved", () -> AppPreferences.isCloversNetworkAdded(app));
        return onboard;
    }

    @Test
    public void numberOnTheDndListCanBeCalledAgainOrLeftAsItIs() {
        synchronized (store) {
            // Marks Asha's number as on the DND list in the store; the flag read below shows the
            // app recorded that status.
            store.setDnd(asha.mobileNumber, "DND");
        }
        signIn(false);
        OnBoardActivity onboard = onboardingAtNetworks();
        ShadowActivity.IntentForResult call = shadowOf(onboard).getNextStartedActivityForResult();
        shadowOf(onboard).receiveResult(call.intent, Activity.RESULT_OK, null);
        pass(6000);
        await("status answered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PreferenceHelper.getBoolean(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, true));

        // Try again places the call once more, and the phone's report that it ended asks again at
        // once; cancel then leaves for the dashboard.
        latestDialog().findViewById(R.id.try_profile).performClick();
        // Try again must start a second ACTION_CALL and dismiss the dialog.
        assertEquals(Intent.ACTION_CALL, shadowOf(onboard).getNextStartedActivityForResult().intent.getAction());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // pass(0) runs whatever the broadcast queued on the main looper without moving the clock.
        // The telephony shadow then reports the call going off-hook and back to idle, and after
        // that the status dialog must show again.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        pass(0);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        await("status answered again", () -> ShadowDialog.getLatestDialog().isShowing());
        // Cancel leaves the DND number as it is and opens the safety dashboard.
        latestDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals("com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity", nextScreen(onboard));
        assertTrue(onboard.isFinishing());
    }

    @Test
    public void organisationMemberWithAWhitelistedNumberEndsOnTheOrganisationStep() {
        synchronized (store) {
            // Asha both belongs to and has accepted the organisation, which leads to the
            // organisation step.
            Store.Org campus = store.addOrg("Campus Safety", false);
            asha.belongsTo.add(campus.id);
            asha.acceptedOrgs.add(campus.id);
        }
        signIn(false);
        // The flag is set false before the screen opens, and in this test no call is started
        // afterwards.
        PreferenceHelper.put(app, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, false);
        // The splash is not used here, so the network service is run directly to store the
        // networks that onboardingAtNetworks reads.
        Robolectric.buildService(AngelNetworkRetrieveService.class).create().startCommand(0, 1);
        await("networks stored", () -> AppPreferences.getAngelNetworks(app) != null);
        OnBoardActivity onboard = onboardingAtNetworks();

        // No call: the organisation step names Asha's organisation.
        assertEquals(null, shadowOf(onboard).getNextStartedActivityForResult());
        View wizard = onboard.findViewById(R.id.wizard_fragment_area_rl);
        assertEquals("You are already part of Campus Safety, whose volunteers will look out for you.",
                ((TextView) wizard.findViewById(R.id.already_part_org_msg_tv)).getText().toString());
        wizard.findViewById(R.id.already_part_org_continue_btn).performClick();
        // Continue on the organisation step records the second initial screen as done and opens
        // the safety dashboard.
        assertTrue(AppPreferences.isSecondInitialScreenDone(app));
        assertEquals("com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity", nextScreen(onboard));
    }

    @Test
    public void leavingTheSafetyOnboardingAsksFirstAndThenEndsItAsDone() {
        signIn(false);
        OnBoardActivity onboard = open(OnBoardActivity.class,
                new Intent().setClassName(app, OnBoardActivity.class.getName()));
        // Back at the first step asks whether to skip. Answering no keeps the activity open; a
        // second back answered yes ends it with RESULT_OK.
        onboard.onBackPressed();
        Dialog ask = latestDialog();
        assertEquals(onboard.getString(R.string.do_you_want_to_skip),
                ((TextView) ask.findViewById(R.id.dialog_message_tv)).getText().toString());
        ask.findViewById(R.id.dialog_no_button).performClick();
        assertFalse(onboard.isFinishing());

        onboard.onBackPressed();
        latestDialog().findViewById(R.id.dialog_yes_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(onboard).getResultCode());
        assertTrue(onboard.isFinishing());
    }
}
