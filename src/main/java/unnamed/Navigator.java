package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.smsmodule.PanicMessage;
import lanvivel.commons.social.server.SignUpType;
import com.lanvivel.android.clove.apponboarding.AppOnBoardingActivity;
import com.lanvivel.android.clove.ui.AboutCloveActivity;
import com.lanvivel.android.clove.ui.bluetoothpair.BluetoothPairActivity;
import com.lanvivel.android.clove.ui.dashboard.HomeScreenActivity;
import com.lanvivel.android.clove.ui.features.ChooseContactsForNotify;
import com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity;
import com.lanvivel.android.clove.ui.onboard.OnBoardActivity;
import com.lanvivel.android.clove.ui.setupwizard.FirstTimeSetupWizardActivity;
import com.lanvivel.android.clove.ui.setupwizard.HelpWalkThroughActivity;
import lanvivel.commons.SupportScreenActivity;
import lanvivel.commons.clovenetwork.CloveNetworkActivity;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.phonevalid.ui.PhoneValidationActivity;
import lanvivel.commons.social.ui.SignUpActivity;
import lanvivel.commons.tauwithnewdesign.ThinkingAboutYouWihtSlideLayout;
import lanvivel.commons.thinkingaboutyou.ChooseContactsForThinkingAboutYou;

/**
 * Opens the app's screens. Screens that report back are started for a result with the caller's
 * request code; the extras use the keys the opened screens read.
 */
public class Navigator {

    public static void startPhoneVerification(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, PhoneValidationActivity.class), requestCode);
    }

    /** Phone verification for a signed-up user who moves the account to a new number. */
    public static void openPhoneVerification(Context context) {
        Intent intent = new Intent(context, PhoneValidationActivity.class);
        intent.putExtra("is-modify-phone-number-scenario-key", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openBluetoothPairing(Activity activity, int requestCode, boolean isExistingUser) {
        Intent intent = new Intent(activity, BluetoothPairActivity.class);
        intent.putExtra("isExistingUser", isExistingUser);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Sign-up of a watch user: the address of the paired watch goes with it. */
    public static void openSignUp(Activity activity, SignUpType signUpType, String verificationCode,
                                  boolean isExistingUser, String bleDeviceAddress, int requestCode) {
        Intent intent = signUpIntent(activity, signUpType, verificationCode, isExistingUser);
        intent.putExtra("is-clove-user", true);
        intent.putExtra("ble-device-address", bleDeviceAddress);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Sign-up without a watch. */
    public static void openSignUp(Activity activity, SignUpType signUpType, String verificationCode,
                                  boolean isExistingUser, int requestCode) {
        activity.startActivityForResult(
                signUpIntent(activity, signUpType, verificationCode, isExistingUser), requestCode);
    }

    private static Intent signUpIntent(Activity activity, SignUpType signUpType, String verificationCode,
                                       boolean isExistingUser) {
        Intent intent = new Intent(activity, SignUpActivity.class);
        signUpType.toIntent(intent);
        intent.putExtra("phone-verification-code-key", verificationCode);
        intent.putExtra("is-existing-user-key", isExistingUser);
        return intent;
    }

    /** The profile edit from the home screen: the sign-up screen in edit mode, for the stored user. */
    public static void openUserProfile(Activity activity) {
        Intent intent = new Intent(activity, SignUpActivity.class);
        SignUpType.EDIT_PROFILE.toIntent(intent);
        UserDataModel user = AppPreferences.getUserModel(activity);
        intent.putExtra("is-clove-user", user != null && "1".equals(user.getIsCloveUser()));
        activity.startActivity(intent);
    }

    public static void openAppOnboarding(Activity activity, boolean finishSupport) {
        Intent intent = new Intent(activity, AppOnBoardingActivity.class);
        intent.putExtra("finish_support", finishSupport);
        activity.startActivity(intent);
    }

    public static void openHome(Context context) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The home dashboard, e.g. when the support screen is skipped or finished. */
    public static void openMainHomeDashboard(Activity activity) {
        openHome(activity);
    }

    /** The safety dashboard on its first tab (the safety net around the user). */
    public static void openPanic(Activity activity) {
        navigate(activity, 0, false);
    }

    /** The safety dashboard, where guardians and safety contacts are configured. */
    public static void navigate(Activity activity) {
        navigate(activity, 0, false);
    }

    /**
     * The safety dashboard on the given tab. isFromNetwork opens its guardian invitation straight
     * away.
     */
    public static void navigate(Context context, int tab, boolean isFromNetwork) {
        Intent intent = new Intent(context, CloveSafetyDashboardActivity.class);
        intent.putExtra("frament_pos", tab);
        intent.putExtra("which-tab-to-open", tab);
        intent.putExtra("isFromNetwork", isFromNetwork);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openAboutUs(Activity activity) {
        activity.startActivity(new Intent(activity, AboutCloveActivity.class));
    }

    public static void openFitness(Activity activity) {
        activity.startActivity(new Intent(activity, FitnessDashboardActivity.class));
    }

    public static void openFitnessDashboard(Activity activity) {
        openFitness(activity);
    }

    public static void openThinkingAboutYou(Activity activity) {
        activity.startActivity(new Intent(activity, ThinkingAboutYouWihtSlideLayout.class));
    }

    public static void openTauMessages(Activity activity) {
        openThinkingAboutYou(activity);
    }

    /** "My net": the circle of the user's network. */
    public static void openNetwork(Activity activity) {
        activity.startActivity(new Intent(activity, CloveNetworkActivity.class));
    }

    /** The app's tutorial pages (the app onboarding pager). */
    public static void openTutorial(Activity activity, boolean finishSupport) {
        openAppOnboarding(activity, finishSupport);
    }

    /** The watch search of the pairing screen, used to swap the paired watch. */
    public static void openScanDevice(Activity activity, int requestCode, boolean isExistingUser,
                                      boolean isFromSwapWatch) {
        Intent intent = new Intent(activity, BluetoothPairActivity.class);
        intent.putExtra("isExistingUser", isExistingUser);
        intent.putExtra("isFromSwapWatch", isFromSwapWatch);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The server's help pages. finishSupport makes Skip and Finish close them again. */
    public static void openTroubleshooting(Activity activity, boolean finishSupport) {
        activity.startActivity(supportIntent(activity, finishSupport));
    }

    /** The server's help pages, opened at the section of tag (e.g. "DVC_DISCOVERY"). */
    public static void openHelp(Activity activity, boolean finishSupport, String tag) {
        Intent intent = supportIntent(activity, finishSupport);
        intent.putExtra("support_screen_tag", tag);
        activity.startActivity(intent);
    }

    private static Intent supportIntent(Activity activity, boolean finishSupport) {
        Intent intent = new Intent(activity, SupportScreenActivity.class);
        if (finishSupport) {
            intent.putExtra("finish_support", true);
        }
        return intent;
    }

    /** The contact lists of the watch's notification profiles, on the profile's tab. */
    public static void openProfileManager(Context context, int tabIndex) {
        Intent intent = new Intent(context, ChooseContactsForNotify.class);
        intent.putExtra("tabIndex", tabIndex);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Shares the link that shows the needy's location, through any app the user picks. */
    public static void openPanicShare(Activity activity, String accessUrl, PanicMessage panicMessage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, panicShareText(activity, accessUrl, panicMessage));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_location)));
    }

    /** Opens the SMS app with the link that shows the needy's location. */
    public static void shareLocationBySms(Activity activity, String accessUrl, PanicMessage panicMessage) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:"));
        intent.putExtra("sms_body", panicShareText(activity, accessUrl, panicMessage));
        activity.startActivity(intent);
    }

    private static String panicShareText(Context context, String accessUrl, PanicMessage panicMessage) {
        return context.getString(R.string.panic_share_text, panicMessage.getNeedyName(), accessUrl);
    }

    public static void openSosSetup(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, FirstTimeSetupWizardActivity.class), requestCode);
    }

    public static void openHelpWalkthrough(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, HelpWalkThroughActivity.class), requestCode);
    }

    public static void openDndSetup(Activity activity, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, OnBoardActivity.class), requestCode);
    }

    public static void navigate(Activity activity, int tabIndex) {
        navigate(activity, tabIndex, false);
    }

    /**
     * Opens the maker's auto-start settings on the phones that have one (the same four that
     * AppUtils.checkAutoStartPermission asks about), else the app's settings.
     */
    public static void openAutoStartSettings(Activity activity) {
        String manufacturer = Build.MANUFACTURER;
        Intent intent = new Intent();
        if ("Xiaomi".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if ("HUAWEI".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if ("Meizu".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.meizu.safe",
                    "com.meizu.safe.security.SHOW_APPSEC"));
        } else if ("OPPO".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        }
        if (intent.getComponent() == null
                || intent.resolveActivity(activity.getPackageManager()) == null) {
            AppUtils.openAppSettings(activity);
            return;
        }
        activity.startActivity(intent);
    }

    /** The "My net" screen: one's safety and fitness circles and the Thinking About You partner. */
    public static void openNetwork(Context context) {
        context.startActivity(new Intent(context, CloveNetworkActivity.class));
    }

    /** Picks the Thinking About You partner from the contacts. */
    public static void openTauConnectionPicker(Context context) {
        context.startActivity(new Intent(context, ChooseContactsForThinkingAboutYou.class));
    }

    /** The fitness dashboard; from the network screen it goes on to inviting buddies. */
    public static void openFitnessInvite(Context context, boolean isFromNetwork) {
        Intent intent = new Intent(context, FitnessDashboardActivity.class);
        intent.putExtra("isFromNetwork", isFromNetwork);
        context.startActivity(intent);
    }

    /** The safety dashboard on the given tab; from the network screen it goes on to inviting guardians. */
    public static void openSafetyInvite(Context context, int tab, boolean isFromNetwork) {
        Intent intent = new Intent(context, CloveSafetyDashboardActivity.class);
        intent.putExtra("frament_pos", tab);
        intent.putExtra("isFromNetwork", isFromNetwork);
        context.startActivity(intent);
    }
}
