package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lanvivel.commons.social.server.SignUpType;

/**
 * Opens the app's screens. Screens that report back are started for a result with the caller's
 * request code; the extras use the keys the opened screens read.
 */
public class Navigator {

    private static Intent intent(Context context, String className) {
        return new Intent().setClassName(context, className);
    }

    public static void startPhoneVerification(Activity activity, int requestCode) {
        activity.startActivityForResult(
                intent(activity, "lanvivel.commons.phonevalid.ui.PhoneValidationActivity"), requestCode);
    }

    /** Phone verification for a signed-up user who moves the account to a new number. */
    public static void openPhoneVerification(Context context) {
        Intent intent = intent(context, "lanvivel.commons.phonevalid.ui.PhoneValidationActivity");
        intent.putExtra("is-modify-phone-number-scenario-key", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openBluetoothPairing(Activity activity, int requestCode, boolean isExistingUser) {
        Intent intent = intent(activity, "com.lanvivel.android.clove.ui.bluetoothpair.BluetoothPairActivity");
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
        Intent intent = intent(activity, "lanvivel.commons.social.ui.SignUpActivity");
        signUpType.toIntent(intent);
        intent.putExtra("phone-verification-code-key", verificationCode);
        intent.putExtra("is-existing-user-key", isExistingUser);
        return intent;
    }

    public static void openAppOnboarding(Activity activity, boolean finishSupport) {
        Intent intent = intent(activity, "com.lanvivel.android.clove.apponboarding.AppOnBoardingActivity");
        intent.putExtra("finish_support", finishSupport);
        activity.startActivity(intent);
    }

    public static void openHome(Context context) {
        Intent intent = intent(context, "com.lanvivel.android.clove.ui.dashboard.HomeScreenActivity");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openSosSetup(Activity activity, int requestCode) {
        activity.startActivityForResult(
                intent(activity, "com.lanvivel.android.clove.ui.setupwizard.FirstTimeSetupWizardActivity"), requestCode);
    }

    public static void openHelpWalkthrough(Activity activity, int requestCode) {
        activity.startActivityForResult(
                intent(activity, "com.lanvivel.android.clove.ui.setupwizard.HelpWalkThroughActivity"), requestCode);
    }

    public static void openDndSetup(Activity activity, int requestCode) {
        activity.startActivityForResult(
                intent(activity, "com.lanvivel.android.clove.ui.onboard.OnBoardActivity"), requestCode);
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
        context.startActivity(intent(context, "lanvivel.commons.clovenetwork.CloveNetworkActivity"));
    }

    /** Picks the Thinking About You partner from the contacts. */
    public static void openTauConnectionPicker(Context context) {
        context.startActivity(intent(context, "lanvivel.commons.thinkingaboutyou.ChooseContactsForThinkingAboutYou"));
    }

    /** The fitness dashboard; from the network screen it goes on to inviting buddies. */
    public static void openFitnessInvite(Context context, boolean isFromNetwork) {
        Intent intent = intent(context, "lanvivel.commons.fitnesscommons.FitnessDashboardActivity");
        intent.putExtra("isFromNetwork", isFromNetwork);
        context.startActivity(intent);
    }

    /** The safety dashboard on the given tab; from the network screen it goes on to inviting guardians. */
    public static void openSafetyInvite(Context context, int tab, boolean isFromNetwork) {
        Intent intent = intent(context, "com.lanvivel.android.clove.ui.newfeatures.CloveSafetyDashboardActivity");
        intent.putExtra("frament_pos", tab);
        intent.putExtra("isFromNetwork", isFromNetwork);
        context.startActivity(intent);
    }
}
