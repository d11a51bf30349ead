/*
 * Robolectric tests that drive the home screen the way a user reaches it. setUp adds a user with a
 * fresh session to the server rule's Store, grants location, SMS, phone and contacts permissions,
 * turns location on, creates the Bluetooth handler service and writes the signed-up preferences.
 * launchHome then starts the launcher entry, lets the splash move on and builds HomeScreenActivity
 * from the intent the splash started, with binding wired to that service. Each test adjusts the
 * Store under its lock before launching, then waits with StandInServerRule.await for answers,
 * dialogs or started screens before asserting.
 */
package com.lanvivel.android.clove.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.renvaria.android.titanwe.R;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanvivel.commons.SupportScreenActivity;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.firebaseservices.UploadFcmRegIdToServer;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.FitnessIntentService;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.model.entities.NotificationType;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.service.CloveNotificationListenerService;
import stubs.server.Store;
import stubs.watch.CloveWatch;
import com.lanvivel.android.clove.ui.AboutCloveActivity;

import unnamed.AppPreferences;
import unnamed.EventBus;
import unnamed.ContactItem;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.SupportScreenFragment;

/** The home screen as the app reaches it: a signed-up user started from the splash. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    /**
     * Supplies the server whose Store each test seeds; its static await takes a condition, and the
     * tests assert its boolean result.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private Application app;
    private Store store;
    /**
     * Added in setUp; signUp writes its id and session into the saved user model, and some tests
     * read or change its fields under the store lock.
     */
    private Store.User user;
    /**
     * Created once per test and never bound by Robolectric itself; launchHome registers its onBind
     * binder for bindService, and the panic test calls it directly.
     */
    private BluetoothHandlerService watch;
    /**
     * Saved as cloveDeviceBleId in the user model and given to each CloveWatch, so the address the
     * app connects to and the watch's address match.
     */
    private static final String WATCH_ADDRESS = "A4:C1:38:00:00:01";

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = rule.server.store();
        // Store changes are made while holding the store's lock, as in every test below.
        synchronized (store) {
            user = store.addUser("+919812345678", "Asha");
            user.profilePictureName = "dp_1.jpg";
            // newSession fills user.session, which signUp saves as the user model's code.
            store.newSession(user);
        }
        // Granted up front; the phone-alert test later denies READ_CALL_LOG alone to reach the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Location is reported enabled both through the GPS provider and through the secure
        // location-mode setting.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // create() only; no start command is run on this service.
        watch = Robolectric.buildService(BluetoothHandlerService.class).create().get();
        // Uses the valid session; the expired-session test calls signUp again to overwrite it with
        // a code the store never issued.
        signUp(user.session);
    }

    /** The stand-in watch the user paired, in range with Bluetooth on. */
    private CloveWatch pairedWatch() {
        // Only the default adapter's enabled flag is set here; the watch object carries the shared
        // address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new CloveWatch(WATCH_ADDRESS, "Clove_1_A1");
    }

    /** Signs the user up on this phone as the earlier steps would have, with the given session. */
    private void signUp(String session) {
        // Gson fills UserDataModel by the JSON field names, so the session goes in as "code" and
        // the watch address as "cloveDeviceBleId".
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + user.id + "\",\"name\":\"Asha\",\"code\":\""
                + session + "\",\"profilePictureName\":\"dp_1.jpg\",\"cloveDeviceBleId\":\"" + WATCH_ADDRESS + "\"}", UserDataModel.class));
        // Every setup step is marked done; launchHome then asserts that the splash moves on to
        // HomeScreenActivity.
        AppPreferences.setSignupDone(app, true);
        AppPreferences.setBtPairingDone(app, true);
        AppPreferences.setSosWizardDone(app, true);
        PreferenceHelper.put(app, PrefKey.IS_APP_ONBOARDING_DONE, true);
    }

    /** Starts the launcher entry, lets the splash pass and opens the screen it goes to. */
    private HomeScreenActivity launchHome() {
        // The package manager's launch intent, so the splash starts as it would from the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // 3100 ms of looper time lets the splash's delayed work run; if it had not,
        // getNextStartedActivity would return null and the next line would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // The home screen's bind reaches the watch link, which then connects to the paired watch.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothHandlerService.class), watch.onBind(null));
        // setup() takes the activity through create, start and resume, so startup requests to the
        // server are made here.
        return Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
    }

    /** Runs the main looper for a while, so answers in flight arrive. */
    private static void settle() {
        // The deadline is real wall-clock time, not looper time; repeated await calls with an
        // always-true condition keep the looper running for those 700 ms.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            StandInServerRule.await(() -> true);
        }
    }

    /** The action button of the snackbar showing the given text, null if none shows it. */
    private static View snackbarAction(View view, String text) {
        // Matches both the snackbar text id and the exact text, then takes the action button from
        // the same parent.
        if (view instanceof TextView && view.getId() == R.id.snackbar_text && text.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).findViewById(R.id.snackbar_action);
        }
        // Depth-first in child order; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = snackbarAction(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String screen(Intent intent) {
        // Explicit intents are named by class and implicit ones such as share or ACTION_VIEW by
        // action, so expected lists can mix both.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void homeShowsTheServersFeed() {
        HomeScreenActivity home = launchHome();
        WebView feed = home.findViewById(R.id.home_webview);
        // Waits until the feed is loaded as data, not as a URL.
        assertTrue(StandInServerRule.await(() -> shadowOf(feed).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(feed).getLastLoadDataWithBaseURL().data.contains("Hello Asha"));
        // The same startup also caches the home data and the referral response in preferences.
        assertTrue(AppPreferences.getHomeScreenData(app).contains("Hello Asha"));
        assertTrue(AppPreferences.getAppReferralResponse(app).contains("FITNESS_BUDDY_INVITE"));
    }

    @Test
    public void withoutAFeedTheBuiltInCardsShow() {
        synchronized (store) {
            // With no feed from the server the screen loads the bundled asset page instead.
            store.homeFeed = false;
        }
        HomeScreenActivity home = launchHome();
        WebView feed = home.findViewById(R.id.home_webview);
        assertTrue(StandInServerRule.await(() -> shadowOf(feed).getLastLoadedUrl() != null));
        assertEquals("file:///android_asset/homedata_default.html", shadowOf(feed).getLastLoadedUrl());
        ViewPager cards = home.findViewById(R.id.home_view_pager);
        // Child 0 of the pager is the first card built, the one titled Safety.
        TextView title = cards.getChildAt(0).findViewById(R.id.slide_title);
        assertEquals("Safety", title.getText().toString());
        cards.getChildAt(0).findViewById(R.id.safty_fitness_btn).performClick();
        assertEquals("com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity",
                screen(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void enforcedUpdateOffersOnlyTheUpdate() {
        synchronized (store) {
            // Sets only the minimum version; the test expects the update to be forced, with no
            // Skip.
            store.minAppVersion = "2.0";
            store.updateUrl = "http://share.example/update";
        }
        HomeScreenActivity home = launchHome();
        assertTrue(StandInServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update leaves only the positive button, and back cannot dismiss it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, so the ACTION_VIEW intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://share.example/update", update.getDataString());
        // The share URL preference is filled during the same startup.
        assertEquals("http://share.example/app", PreferenceHelper.get(app, PrefKey.APP_SHARE_URL_COVE, ""));
    }

    @Test
    public void optionalUpdateIsOfferedAtMostWeekly() {
        synchronized (store) {
            // Only the latest version is raised, so the dialog offers a Skip button.
            store.latestAppVersion = "2.0";
        }
        launchHome();
        assertTrue(StandInServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skipping records when the dialog was shown; that stored time is what keeps it away on
        // the next launch.
        assertFalse(PreferenceHelper.get(app, PrefKey.APP_UPDATE_SHOWN_TIME, "").isEmpty());

        // Cleared so that a null below means the second launch showed no dialog.
        ShadowAlertDialog.reset();
        synchronized (store) {
            // The server sets appName again when the second launch's request reaches it, which the
            // wait below uses as the sign that the launch has talked to the server.
            user.appName = null;
        }
        launchHome();
        assertTrue(StandInServerRule.await(() -> {
            synchronized (store) {
                return user.appName != null;
            }
        }));
        // Extra time for any dialog that would follow the server's answer.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushTokenIsStoredOnTheServer() {
        launchHome();
        Intent upload = null;
        // Drains every started service; the last upload intent found is kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (UploadFcmRegIdToServer.class.getName().equals(screen(started))) {
                upload = started;
            }
        }
        assertNotNull(upload);
        // Robolectric only records started services, so the upload is run by hand with the
        // recorded intent.
        Robolectric.buildService(UploadFcmRegIdToServer.class, upload).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The preference flag turns true once the upload has been accepted.
        assertTrue(StandInServerRule.await(() -> PreferenceHelper.get(app, PrefKey.FCM_REGISTRATION_TO_SERVER_OK, false)));
        synchronized (store) {
            assertEquals(token, user.gcmRegKey);
        }
    }

    @Test
    public void surveyAnswerReachesTheServer() {
        Store.Survey question;
        synchronized (store) {
            question = store.addSurvey("Do you feel safer?", "Yes", "No");
        }
        // A saved, pending survey makes the launch show it at once.
        AppPreferences.setSurveyed(app, true);
        AppPreferences.saveSurvey(app, Store.surveyJson(question));
        launchHome();
        Dialog survey = ShadowDialog.getLatestDialog();
        assertEquals("Do you feel safer?", ((TextView) survey.findViewById(R.id.question)).getText().toString());
        // The question has two answers, so the third choice is hidden.
        assertEquals(View.GONE, survey.findViewById(R.id.may_be).getVisibility());
        // Choosing the second answer sends "2" with the survey id as ref; the pending flag then
        // turns false.
        survey.findViewById(R.id.no_button).performClick();
        assertTrue(StandInServerRule.await(() -> !AppPreferences.isSurveyed(app)));
        synchronized (store) {
            assertEquals("2", store.surveyAnswers.get(0).text);
            assertEquals(String.valueOf(question.id), store.surveyAnswers.get(0).ref);
        }
        // The shown count goes back to 0 after an answer.
        assertEquals(0, AppPreferences.getSurveyShownCount(app));
    }

    @Test
    public void expiredSessionClearsThePreferencesAndRestarts() {
        // Overwrites the saved user model with a code the store never issued, so the server
        // rejects the session.
        signUp("no-longer-valid");
        HomeScreenActivity home = launchHome();
        assertTrue(StandInServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.session_expired_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming wipes the signup flag and user model, restarts the splash and finishes the
        // home screen.
        assertFalse(AppPreferences.isSignupDone(app));
        assertNull(AppPreferences.getUserModel(app));
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), screen(splash));
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        HomeScreenActivity home = launchHome();
        ListView drawer = home.findViewById(R.id.navi_drawer_menu_list_lv);
        // The drawer's order: positions 4 and 5 are the share and About entries used in
        // aboutAndShareCarryTheAppsDetails.
        String[] expected = {
                "com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity",
                "lanvivel.commons.fitnesscommons.FitnessDashboardActivity",
                "lanvivel.commons.tauwithnewdesign.ThinkingAboutYouWihtSlideLayout",
                "lanvivel.commons.social.ui.SignUpActivity",
                Intent.ACTION_SEND,
                "com.lanvivel.android.clove.ui.AboutCloveActivity",
                "com.lanvivel.android.clove.apponboarding.AppOnBoardingActivity",
                "com.lanvivel.android.clove.ui.bluetoothpair.BluetoothPairActivity",
                "lanvivel.commons.SupportScreenActivity"};
        assertEquals(expected.length, drawer.getAdapter().getCount());
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            // Passes the adapter's own row view; getNextStartedActivity pops, so each read sees
            // only the intent that click started.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            opened.add(screen(shadowOf(home).getNextStartedActivity()));
        }
        assertEquals(List.of(expected), opened);
    }

    @Test
    public void tilesOpenTheirScreens() {
        HomeScreenActivity home = launchHome();
        LinearLayout top = home.findViewById(R.id.top_layout), middle = home.findViewById(R.id.middle_layout),
                lower = home.findViewById(R.id.lower_layout);
        // Only these four tiles start screens; top child 1 and lower child 0 open dialogs, checked
        // below.
        View[] tiles = {top.getChildAt(0), middle.getChildAt(0), middle.getChildAt(1), lower.getChildAt(1)};
        String[] expected = {
                "com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity",
                "lanvivel.commons.fitnesscommons.FitnessDashboardActivity",
                "lanvivel.commons.tauwithnewdesign.ThinkingAboutYouWihtSlideLayout",
                "lanvivel.commons.clovenetwork.CloveNetworkActivity"};
        List<String> opened = new ArrayList<>();
        for (View tile : tiles) {
            tile.performClick();
            opened.add(screen(shadowOf(home).getNextStartedActivity()));
        }
        assertEquals(List.of(expected), opened);

        top.getChildAt(1).performClick();
        lower.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The two dialogs are found by the tags the screen shows them under.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ProfilePhotoDialogFragment"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("NotificationSelectDialog"));
    }

    @Test
    public void phoneAlertTileSendsAPermissionRefusedForGoodToTheSettings() {
        HomeScreenActivity home = launchHome();
        // Denied after launch, so the phone-alert tile has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        ((LinearLayout) home.findViewById(R.id.lower_layout)).getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the same code 101.
        home.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A refusal leads to a dialog explaining which permissions are needed.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.need_contacts_call_log_phone_permissions_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void connectionHelpOpensTheServersSupportPage() {
        // The watch refuses to connect, which brings up the connection-help snackbar.
        pairedWatch().failsToConnect = true;
        HomeScreenActivity home = launchHome();
        // 31 seconds of looper time pass before the snackbar is looked for; without it
        // snackbarAction returns null and the click throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        snackbarAction(home.getWindow().getDecorView(), app.getString(R.string.facing_connection_issue)).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(SupportScreenActivity.class.getName(), screen(help));
        // The tag tells the support screen which help page to load.
        assertEquals("DVC_DISCOVERY", help.getStringExtra("support_screen_tag"));

        SupportScreenActivity support = Robolectric.buildActivity(SupportScreenActivity.class, help).setup().get();
        WebView page = support.findViewById(R.id.support_screen_webview);
        assertTrue(StandInServerRule.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        // The page the server returns carries the package name and a version string.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(app.getPackageName() + " 1.0.4"));
        View finish = support.findViewById(R.id.btn_finish);
        // Finish stays hidden until the page reports that the user has moved through it.
        assertEquals(View.GONE, finish.getVisibility());
        // The object the page's scripts reach under the name CoveWebInterface.
        SupportScreenFragment.WebInterface bridge = (SupportScreenFragment.WebInterface)
                shadowOf(page).getJavascriptInterface("CoveWebInterface");
        // A UI_SUPPORT_NAV message with the same tag is answered with OK and reveals the finish
        // button.
        assertTrue(bridge.postMessage("{\"messageType\":\"UI_SUPPORT_NAV\",\"data\":{\"tag\":\"DVC_DISCOVERY\"}}").contains("OK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        assertTrue(support.isFinishing());
    }

    @Test
    public void aboutAndShareCarryTheAppsDetails() {
        synchronized (store) {
            store.shareUrl = "http://share.example/clove";
        }
        HomeScreenActivity home = launchHome();
        // Waits until the share URL from the server has been stored, since the share text is built
        // from it.
        assertTrue(StandInServerRule.await(() -> !PreferenceHelper.get(app, PrefKey.APP_SHARE_URL_COVE, "").isEmpty()));
        ListView drawer = home.findViewById(R.id.navi_drawer_menu_list_lv);
        // Positions 4 and 5 are share and About; performItemClick accepts a null row view.
        drawer.performItemClick(null, 4, 4);
        Intent share = shadowOf(home).getNextStartedActivity();
        // The share text ends with the stored URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://share.example/clove"));

        drawer.performItemClick(null, 5, 5);
        AboutCloveActivity about = Robolectric.buildActivity(AboutCloveActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("About", ((TextView) about.findViewById(R.id.toolbar_title)).getText().toString());
        // The About screen shows its own version text in the terms view and loads the bundled
        // about page in the other.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.terms_webview)).getLastLoadDataWithBaseURL().data.contains("App Version: 1.1.2"));
        assertEquals("file:///android_asset/aboutus.html",
                shadowOf((WebView) about.findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    @Test
    public void safetyTileFollowsTheRunningPanic() {
        Store.Panic panic;
        synchronized (store) {
            // A panic is opened on the server, and its code is saved below as the running one.
            panic = store.createPanic(user.id, 12.97, 77.59, null);
        }
        PreferenceHelper.put(app, PrefKey.PANIC_CODE, panic.code);
        // One nominee has accepted, so a panic check is made instead of asking for guardians.
        AppPreferences.saveNominees(app, new Gson().fromJson("[{\"nomineeId\":1,\"acceptStatus\":1,\"isNominee\":1}]",
                new com.google.gson.reflect.TypeToken<ArrayList<lanvivel.commons.model.server.MyNomineeModel>>() {
                }.getType()));
        HomeScreenActivity home = launchHome();
        View safety = ((LinearLayout) home.findViewById(R.id.top_layout)).getChildAt(0);

        safety.performClick();
        // The tile asks the server about the panic before choosing a screen, so the test waits for
        // a started activity.
        assertTrue(StandInServerRule.await(() -> shadowOf(home).peekNextStartedActivity() != null));
        assertEquals("com.lanvivel.android.clove.ui.paniccancel.PanicCancelActivity", screen(shadowOf(home).getNextStartedActivity()));

        synchronized (store) {
            // Once the panic is closed as RESCUED, the same tile opens the safety dashboard
            // instead.
            store.closePanic(panic, "RESCUED", null);
        }
        safety.performClick();
        assertTrue(StandInServerRule.await(() -> shadowOf(home).peekNextStartedActivity() != null));
        assertEquals("com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity",
                screen(shadowOf(home).getNextStartedActivity()));
        // Default "x" tells apart a removed key from one set to the empty string; the code is set
        // to "".
        assertEquals("", PreferenceHelper.get(app, PrefKey.PANIC_CODE, "x"));
    }

    @Test
    public void panicPressWithoutAnAcceptedGuardianAsksForGuardians() {
        HomeScreenActivity home = launchHome();
        // No nominees are saved in this test, so a panic press asks for guardians.
        watch.onPanicButtonPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.configure_guardians),
                ((TextView) dialog.findViewById(R.id.exit_title)).getText().toString());
        dialog.findViewById(R.id.action_yes).performClick();
        // The panic never becomes active.
        assertFalse(watch.isPanicActive());
        assertEquals("com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity",
                screen(shadowOf(home).getNextStartedActivity()));
    }

    /** Runs the fitness syncs the app has started until done holds; its other services are left out. */
    private boolean fitnessSynced(BooleanSupplier done) {
        // Each poll pops every started service and runs only the fitness ones; the others are
        // dropped from the queue.
        return StandInServerRule.await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, FitnessIntentService.class).equals(i.getComponent())) {
                    Robolectric.buildService(FitnessIntentService.class, i).create().startCommand(0, 1);
                }
            }
            return done.getAsBoolean();
        });
    }

    private int serverSteps(LocalDate day) {
        synchronized (store) {
            // Dates are matched as ISO strings such as 2024-05-01 from LocalDate.toString; -1
            // means no log yet, so the wait conditions stay false until one arrives.
            return store.fitLogs.stream().filter(f -> f.userId == user.id && f.date.equals(day.toString()))
                    .mapToInt(f -> f.steps).findFirst().orElse(-1);
        }
    }

    @Test
    public void stepsFromTheWatchReachTheFitnessDashboardAndTheServer() {
        // The fitness database is a process-wide helper; this test's app has a new database folder.
        ReflectionHelpers.setStaticField(FitnessDatabase.class, "mInstance", null);
        CloveWatch clove = pairedWatch();
        // Counts are for today, yesterday and the day before, as the wait below checks.
        clove.setSteps(4200, 8100, 6000);
        HomeScreenActivity home = launchHome();
        LocalDate today = LocalDate.now();
        // All three days must reach the server before the tile is tapped.
        assertTrue(fitnessSynced(() -> serverSteps(today) == 4200 && serverSteps(today.minusDays(1)) == 8100
                && serverSteps(today.minusDays(2)) == 6000));

        // Today's count has grown when the fitness tile opens the dashboard, which asks the watch again.
        clove.setSteps(5300, 8100, 6000);
        ((LinearLayout) home.findViewById(R.id.middle_layout)).getChildAt(0).performClick();
        FitnessDashboardActivity dashboard = Robolectric.buildActivity(FitnessDashboardActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Opening the dashboard asks the watch again, so today's log becomes 5300.
        assertTrue(fitnessSynced(() -> serverSteps(today) == 5300));
        // 100 ms of looper time before the pager's labels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = dashboard.findViewById(R.id.fitness_view_pager);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.fitness_pager_tv)).getText().toString());
        }
        // The message shows every label read, in case the match fails.
        assertTrue(shown.toString(), shown.contains("5300 steps"));
        dashboard.findViewById(R.id.daily).performClick();
        List<Integer> bars = new ArrayList<>();
        for (BarEntry bar : ((BarChart) dashboard.findViewById(R.id.barchart)).getData().getDataSets().get(0).getValues()) {
            bars.add((int) bar.getY());
        }
        // The daily chart runs oldest first: two days ago, yesterday, today.
        assertEquals(List.of(6000, 8100, 5300), bars);
    }

    @Test
    public void homeStartPostsTheWatchsLastStepReadingAgain() {
        // Reset so this test's app gets a new fitness database.
        ReflectionHelpers.setStaticField(FitnessDatabase.class, "mInstance", null);
        // The last reading the home screen should post again.
        FitnessDashboardActivity.saveCurrentSteps(app, 4200);
        List<FitnessData> posted = new ArrayList<>();
        // Otto finds @Subscribe methods by reflection on the registered object's class, so the
        // method must be public.
        Object screen = new Object() {
            @Subscribe
            public void onUpdate(FitnessData data) {
                posted.add(data);
            }
        };
        // Registered before launch and removed after, so only posts made during startup are kept.
        EventBus.getInstance().getBus().register(screen);
        launchHome();
        EventBus.getInstance().getBus().unregister(screen);
        assertEquals(4200, posted.get(0).getSteps());
    }

    @Test
    public void notificationsFromTheProfilesPeopleAlertTheWatch() {
        CloveWatch clove = pairedWatch();
        // The at-home profile with Ravi as its only contact.
        AppPreferences.saveNotificationType(app, NotificationType.AT_HOME);
        AppPreferences.saveContacts(app, new ArrayList<>(List.of(new ContactItem("1", "Ravi", "+919812345601", 1L))),
                PrefKey.SELECTED_HOME_CONTACTS_FOR_NOTIFY);
        launchHome();
        Intent started;
        // Pops started services until the listener's; if it never starts, started becomes null and
        // the loop throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!new ComponentName(app, CloveNotificationListenerService.class).equals(started.getComponent()));
        CloveNotificationListenerService listener = Robolectric.buildService(CloveNotificationListenerService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Ravi matches by name and by his number written in another format; Bina is not in the
        // list.
        assertTrue(alerts(listener, clove, "Ravi"));
        assertTrue(alerts(listener, clove, "+91 98123 45601"));
        assertFalse(alerts(listener, clove, "Bina"));
        // ON alerts for anyone, and OFF for no one.
        AppPreferences.saveNotificationType(app, NotificationType.ON);
        assertTrue(alerts(listener, clove, "Bina"));
        AppPreferences.saveNotificationType(app, NotificationType.OFF);
        assertFalse(alerts(listener, clove, "Ravi"));
    }

    /** A message from the sender reaches the phone; tells whether the watch vibrated for it. */
    private boolean alerts(CloveNotificationListenerService listener, CloveWatch clove, String sender) {
        // Only the title is set, and it carries the sender.
        Notification message = new Notification.Builder(app, "chats").setContentTitle(sender).build();
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0, 0,
                message, Process.myUserHandle(), System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // Byte.valueOf(1).equals holds only for an alert level of 1; null or any other level
        // counts as no vibration.
        boolean vibrated = Byte.valueOf((byte) 1).equals(clove.alertLevel());
        // Two seconds of looper time run before returning, so work queued by this message has run
        // before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return vibrated;
    }
}
