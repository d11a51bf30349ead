/*
 * Builds the dashboard home screen as a fragment: a header strip for the watch's Bluetooth link
 * and battery level, three rows of feature tiles, and a web view that shows server HTML or a
 * fallback set of cards. onCreateView wires the header views from the host activity and the grid
 * from its own layout, then adds every tile, shows any cached HTML and starts the referral,
 * home-HTML, panic-status and app-update requests. Each tile is inserted at a fixed index of its
 * row. A refresh therefore removes the child at that index and calls addGridItem again, and both
 * onResume and the event-bus handlers registered between onStart and onStop use this pattern. Taps
 * are routed by the FeatureType stored as each tile's tag.
 */
package com.lanvivel.android.clove.ui.dashboard;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.otto.Subscribe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.CloveAnalyticsModel.KEY;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.model.FitnessCheerEvent;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.inbox.model.SurveyModel;
import lanvivel.commons.model.CloseMyPanic;
import lanvivel.commons.model.entities.HomeSlidingData;
import lanvivel.commons.model.entities.NotificationType;
import lanvivel.commons.model.server.AppUpdateApiResponse;
import lanvivel.commons.model.server.DeviceInfoRequestModel;
import lanvivel.commons.model.server.MyInviteesContainer;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesContainer;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;
import lanvivel.commons.social.server.UpdateProfilePicService;
import lanvivel.commons.thinkingaboutyou.TAUConnectionListContainer;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;
import lanvivel.commons.thinkingaboutyou.TAULogContainer;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.model.FeatureType;
import com.lanvivel.android.clove.model.VibrateEvent;
import com.lanvivel.android.clove.ui.paniccancel.SafetyPanicData;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.BaseFragment;
import unnamed.BatteryLevelEvent;
import unnamed.BtConnectionEvent;
import unnamed.EventBus;
import unnamed.HtmlRequest;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PermissionHelper;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.ProfilePhotoDialogFragment;
import unnamed.RequestManager;
import unnamed.TauResumedEvent;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelActivity;

/**
 * Acts as the click listener for every tile, as the sign-up callback target passed to the
 * profile-picture upload service, and as the listener of the notification type picker.
 */
public class HomeScreenFragment extends BaseFragment implements View.OnClickListener, SignUpValidationCallBacks, NotificationSelectListener {

    /**
     * Serves as the log tag and also as the Volley request tag on the referral, panic-status and
     * home-screen requests.
     */
    private static final String TAG = "HomeScreenActivty";
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 171;
    private static final int CALL_LOG_PERMISSION_REQUEST = 101;
    /**
     * Also passed with the Bluetooth-enable intent in the header tap handler, so that result
     * arrives in this same case of onActivityResult, which starts cropping only when the returned
     * Intent is non-null.
     */
    private static final int ACTIVITY_SELECT_PHOTO = 0;
    private static final int ACTIVITY_TAKE_PHOTO = 1;
    private static final int LOCATION_REQUEST_CODE = 181;
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 908;
    private static final int PERMISSION_CALLBACK_CONSTANT_DND = 768;
    /**
     * Feature indexes grouped by row. addGridItems walks start through end inclusive, so the top
     * row gets 0 and 1, the middle row 2 and 3, and the bottom row 4, 5 and 6. Inside addGridItem
     * each index is matched against FeatureType.getType().
     */
    private static final int TOP_START = 0;
    private static final int TOP_END = 1;
    private static final int MIDDLE_START = 2;
    private static final int MIDDLE_END = 3;
    private static final int BOTTOM_START = 4;
    private static final int BOTTOM_END = 6;
    private static final int RESULT_OK = Activity.RESULT_OK;
    private static final int NOTIFICATION_OVERLAY_REQUEST = 888;
    private static final int NOTIFICATION_CONSTANT = 5;
    /**
     * Set when a panic-status request is sent from a Safety tap and cleared by both the response
     * and the error listener, so repeated taps send at most one request until the server answers.
     */
    private boolean isSafetyClicked = false;
    /**
     * Read from preferences on every Safety tap; a non-empty value takes the panic-status path
     * instead of the permission and panic-screen path.
     */
    private String mPanicCode;
    private CirclePageIndicator notificationIndicator;
    private ViewPager notifyPager;
    private CoordinatorLayout mCoordinateLayout;
    private Snackbar snackbar;
    /**
     * True only after a CONNECTED connection event. It turns false on a DISCONNECTED event or when
     * the adapter is off. It decides whether a header tap pings the watch or asks to enable
     * Bluetooth, and it gates the low-battery dialog.
     */
    private boolean bluetoothConnected;
    /**
     * Set in onAttach and cleared in onDetach; supplies the last battery and connection events
     * that onCreateView replays.
     */
    private DashboardFragmentInteractionListener mListener;
    private BluetoothAdapter mBluetoothAdapter;
    private RelativeLayout bluetoothLayout;
    private ProgressBar mBatteryStatusProgress;
    private ImageView bluetoothEnableBtn;
    private ProgressBar bluetoothProgress;
    private LinearLayout batteryLayout;
    private CirclePageIndicator pageIndicator;
    private HomePagerAdapter pagerAdapter;
    /**
     * Filled by setupCards and replaced with an empty list by showHomeHtml.
     */
    private ArrayList<HomeSlidingData> cards = new ArrayList<>();
    private String REGULAR_SLIDE = "regular_slide";
    private String WEBVIEW_SLIDE = "webview_slide";
    private ViewPager viewPager;
    private View view;
    private Gson gson;
    private LinearLayout gridLayout;
    private LinearLayout.LayoutParams layoutParams;
    private HomeScreenFragment listener;
    private LayoutInflater mInflater;
    private LinearLayout topLayout;
    private LinearLayout middleLayout;
    private LinearLayout lowerLayout;
    private int tauUserId;
    private String tauStatus;
    /**
     * Sum of the stored TAU accept/reject count and message count as of the last TAU tile build.
     * onResume rebuilds that tile only when the current sum differs.
     */
    private int tauAcceptCount;
    private ProgressBar progressBar;
    /**
     * Name of the file in app-private storage that receives the cropped profile JPEG;
     * onActivityResult rebuilds the same path by hand.
     */
    private String profile_name = "_profile_img.jpg";
    private File selFile;
    private File picfile;
    /**
     * Profile picture name last loaded into the profile tile. onResume compares it with the stored
     * name to decide whether to add a new profile tile.
     */
    private String currentPic = "";
    /**
     * Compared case-insensitively in onResume with the TAU connection's picture URL; a mismatch
     * triggers a TAU tile rebuild.
     */
    private String tauPic = "";
    private LinearLayout hiddenLayout;
    private String filePath;
    /**
     * JPEG bytes of the last cropped profile picture, compressed at quality 75.
     */
    private byte[] photo;
    private boolean isNotificationEnabled;
    /**
     * Cached copy of the "locator" preference flag. It is refreshed each time the phone-locator
     * tile is built and read by the tap handler to choose the new value.
     */
    private boolean isPhoneLocatorEnabled;
    /**
     * When true, the notifications tile fades in as it is built. onCreateView sets it false and
     * onTypeSelected sets it true.
     */
    private boolean animate;
    /**
     * When true, the phone-locator tile plays its flip animation on build. A locator tap sets it
     * and onCreateView clears it.
     */
    private boolean phoneAnimate;
    private boolean onlyOnceCallback;
    Timer timer;
    final long DELAY_MS = 500;
    final long PERIOD_MS = 3000;
    int currentPage = 0;
    private boolean updateTAU;
    /**
     * Pending profile bitmap. The next profile tile build uses it once and sets it back to null.
     */
    private Bitmap bitmapImage;
    private NotificationType notificationType;
    /**
     * The notification type picker currently or last shown. It is dismissed in onStart,
     * onManageOpened and for OFF or ON selections.
     */
    private NotificationSelectDialog selectDialog;
    /**
     * Application context from AppContext, assigned in onCreate and used for preferences, system
     * services and image loading throughout.
     */
    private Context context;
    AlertDialog.Builder diBuilder;
    /**
     * Built from diBuilder the first time an update dialog is needed; later responses show this
     * same instance again.
     */
    AlertDialog mAppUpdateDialog;

    public HomeScreenFragment() {
        // The Gson instance created here is the one the panic-status response handler uses;
        // checkAppUpdate declares its own local Gson.
        gson = new Gson();
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        // Throws at attach time if the host lacks the interface, so every later use of mListener
        // between attach and detach can rely on it.
        super.onAttach(context);
        if (context instanceof DashboardFragmentInteractionListener) {
            mListener = (DashboardFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DashboardFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the null check in onCreateView skips the event replay if the view is built
        // while detached.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = AppContext.getInstance();
        // Needs the activity rather than the application context because the update dialog built
        // from it must attach to an activity window.
        diBuilder = new AlertDialog.Builder(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Applies the NoActionBar style to the application-wide theme held by AppContext, not only
        // to this fragment.
        AppContext.getInstance().getTheme().applyStyle(R.style.NoActionBar, true);
        view = inflater.inflate(R.layout.home_screen_fragment, container, false);
        mCoordinateLayout = (CoordinatorLayout) view.findViewById(R.id.coordinate_layout);
        // Must come first because it looks up the header and row views and assigns
        // mBluetoothAdapter, which the next lines dereference.
        initViews();
        fetchReferral();
        // Sets the initial header state from the adapter itself; later changes arrive through
        // mBluetoothStatusReceiver once onStart registers it.
        if (!mBluetoothAdapter.isEnabled()) {
            showBluetoothDisabled();
        } else {
            showBluetoothConnected();
        }
        // Event-bus delivery starts only in onStart, so the host's last battery and connection
        // events are replayed here to fill the header immediately.
        if (mListener != null && mBluetoothAdapter.isEnabled()) {
            onBatteryStatusChanged(mListener.getDashboardData());
            onBTConnectionStatusChanged(mListener.getFitnessData());
        }
        // Must be assigned before the addGridItems calls below, since addGridItem inflates every
        // tile with mInflater.
        mInflater = (LayoutInflater) AppContext.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tauAcceptCount = 0;
        // Builds the three rows. Within each row the final order comes from the fixed insert index
        // of each tile, not from the loop order.
        addGridItems(topLayout, TOP_START, TOP_END);
        addGridItems(middleLayout, MIDDLE_START, MIDDLE_END);
        addGridItems(lowerLayout, BOTTOM_START, BOTTOM_END);
        animate = false;
        phoneAnimate = false;
        // Shows cached HTML straight away. fetchHomeScreen then replaces it only if the server
        // returns something different.
        if (!AppPreferences.getHomeScreenData(getActivity()).isEmpty()) {
            showHomeHtml(AppPreferences.getHomeScreenData(context));
        }
        fetchHomeScreen();
        // Passing true makes the response handler only read the status without opening any screen.
        requestPanicStatus(true);
        checkAppUpdate();

        // Shows the survey at most five times: showSurveyDialog raises the count before anything
        // else, so a stored count of 4 shows it once more and stores 5, after which this check
        // fails.
        if (AppPreferences.isSurveyed(getActivity())) {
            final int count = AppPreferences.getSurveyShownCount(getActivity());
            if (count < 5){
                showSurveyDialog();
            }
        }

        return view;
    }

    private void showSurveyDialog() {
        // The count rises even when no survey is stored or it fails to parse, so each of those
        // calls also uses up one of the five showings.
        final int count = AppPreferences.getSurveyShownCount(getActivity()) + 1;
        AppPreferences.setSurveyShownCount(getActivity(), count);

        String survey = AppPreferences.getSurvey(getActivity());
        if (survey == null || survey.isEmpty()) {
            return;
        }
        final SurveyModel surveyModel = new Gson().fromJson(survey, SurveyModel.class);
        if (surveyModel == null) {
            return;
        }

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 0 as the dialog opens, and again when any answer is
        // chosen.
        notificationManager.cancel(0);

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.push_notification_dialog);

        final TextView question = (TextView) dialog.findViewById(R.id.question);
        final TextView yes = (TextView) dialog.findViewById(R.id.yes_button);
        final TextView no = (TextView) dialog.findViewById(R.id.no_button);
        final TextView mayBe = (TextView) dialog.findViewById(R.id.may_be);
        question.setText(surveyModel.getText());

        // The option count decides the buttons. One option shows only yes, two show yes and no,
        // and three or more show all three with the first three option texts. With zero options no
        // branch runs and the buttons keep the visibility set in the layout.
        if (surveyModel.getOptions().size() == 1){
            yes.setVisibility(View.VISIBLE);
            no.setVisibility(View.GONE);
            mayBe.setVisibility(View.GONE);
            yes.setText(surveyModel.getOptions().get(0).getValue());
        } else if (surveyModel.getOptions().size() == 2){
            yes.setVisibility(View.VISIBLE);
            no.setVisibility(View.VISIBLE);
            mayBe.setVisibility(View.GONE);
            yes.setText(surveyModel.getOptions().get(0).getValue());
            no.setText(surveyModel.getOptions().get(1).getValue());
        } else if (surveyModel.getOptions().size() >= 3){
            yes.setVisibility(View.VISIBLE);
            no.setVisibility(View.VISIBLE);
            mayBe.setVisibility(View.VISIBLE);
            yes.setText(surveyModel.getOptions().get(0).getValue());
            no.setText(surveyModel.getOptions().get(1).getValue());
            mayBe.setText(surveyModel.getOptions().get(2).getValue());
        }

        // Each button submits the option id at its own position (0, 1 or 2) through
        // AppPreferences, then cancels the notification and closes the dialog.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.submitSurveyAnswer(context, surveyModel,
                        surveyModel.getOptions().get(0).getOptionId());
                notificationManager.cancel(0);
                dialog.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.submitSurveyAnswer(context, surveyModel,
                        surveyModel.getOptions().get(1).getOptionId());
                notificationManager.cancel(0);
                dialog.dismiss();
            }
        });
        mayBe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.submitSurveyAnswer(context, surveyModel,
                        surveyModel.getOptions().get(2).getOptionId());
                notificationManager.cancel(0);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void initViews() {
        // The header views are looked up in the host activity's hierarchy, so that activity's
        // layout must contain these ids. The grid views come from this fragment's own inflated
        // view, which must already be assigned.
        bluetoothLayout = (RelativeLayout) getActivity().findViewById(R.id.bluetooth_layout);
        mBatteryStatusProgress = (ProgressBar) getActivity().findViewById(R.id.dashboard_battery_status_sb);

        bluetoothEnableBtn = (ImageView) getActivity().findViewById(R.id.dashboard_enable_bt);
        bluetoothProgress = (ProgressBar) getActivity().findViewById(R.id.bluetooth_progress);
        batteryLayout = (LinearLayout) getActivity().findViewById(R.id.battery_layout);
        hiddenLayout = (LinearLayout) getActivity().findViewById(R.id.hiddenLayout);
        viewPager = (ViewPager) view.findViewById(R.id.home_view_pager);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pageIndicator);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(4, 0, 4, 0);

        gridLayout = (LinearLayout) view.findViewById(R.id.dashboard_gl);
        topLayout = (LinearLayout) view.findViewById(R.id.top_layout);
        middleLayout = (LinearLayout) view.findViewById(R.id.middle_layout);
        lowerLayout = (LinearLayout) view.findViewById(R.id.lower_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Opens a top-anchored battery dialog that copies the header bar's level. It logs the tap,
        // runs the level back through onBatteryStatusChanged and closes the dialog after 3000 ms.
        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
                dialog.setContentView(R.layout.battery_status);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.gravity = Gravity.TOP | Gravity.CENTER;
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wlp);
                dialog.setCanceledOnTouchOutside(true);

                ProgressBar mBatteryStatus = (ProgressBar) dialog.findViewById(R.id.bt_seekbar);
                TextView mBatteryStatusText = (TextView) dialog.findViewById(R.id.battery_status_text);
                // The dialog reads the header progress bar rather than a stored value, so it shows
                // whatever the last battery event set, or 0 after a disconnect.
                mBatteryStatus.setProgress(mBatteryStatusProgress.getProgress());
                mBatteryStatusText.setText(mBatteryStatusProgress.getProgress() + "%");
                BatteryLevelEvent data = new BatteryLevelEvent(mBatteryStatusProgress.getProgress());

                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.main_home_dashboard.toString())
                        .setUiElementName2(UiElement.battery_status_button.toString())
                        .setDescriptionKey2(Description.open_battery_status_dialog.toString())
                        .addParameter("kh_battery_charge_level",
                                "" + mBatteryStatusProgress.getProgress()));
                // Replays the current level as a new event, so a tap also logs a DEVICE_READ and,
                // for example at level 15 with the watch connected, shows the low-battery dialog.
                onBatteryStatusChanged(data);
                if (!getActivity().isFinishing()) {
                    dialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed dismiss can run after the window is gone; any exception
                            // it throws is only printed.
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 3000);
                }
            }
        });

        bluetoothLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String actionDetail = null;
                // When the watch is connected, the tap posts a VibrateEvent on the bus and logs a
                // ping command.
                if (bluetoothConnected) {
                    EventBus.getInstance().getBus().post(new VibrateEvent());
                    logEvent(CloveAnalyticsEvent.DEVICE_WRITE, CloveAnalyticsModel.create()
                            .addParameter(KEY.kh_command_name.toString(), "ping_device")
                            .addParameter(KEY.kh_command_status.toString(), "ok"));
                    Analytics analytics = Analytics.getInstance();
                    actionDetail = Description.ping_device.toString();
                    // The connected dialog shows when at least one of the four analytics
                    // identifiers (MAC address, model number, device id, firmware) is non-empty;
                    // it is skipped only when all four are empty.
                    if (!(AppUtils.isNullOrEmpty(analytics.getBtMacAddress()) &&
                            AppUtils.isNullOrEmpty(analytics.getModelNumber()) &&
                            AppUtils.isNullOrEmpty(analytics.getDeviceId()) &&
                            AppUtils.isNullOrEmpty(analytics.getFirmwareVersion()))) {
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
                        dialog.setContentView(R.layout.bluetooth_status);
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        wlp.gravity = Gravity.TOP | Gravity.CENTER;
                        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(wlp);
                        dialog.setCanceledOnTouchOutside(true);

                        TextView titleText = (TextView) dialog.findViewById(R.id.bluetooth_title);
                        titleText.setText(getString(R.string.watch_connected_text));
                        // Overrides the ping description so the TAP log records that the connected
                        // dialog was shown.
                        actionDetail = "Connected";
                        if (!getActivity().isFinishing()) {
                            dialog.show();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 3000);
                        }
                    }
                } else {
                    // Scanning needs fine location. If rationale should be shown, a dialog sends
                    // the user to app settings; otherwise the system permission prompt is
                    // requested directly.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.getMissingPermissions(getContext(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                            alertDialogBuilder.setTitle(getResources().getString(R.string.need_permissions_text));
                            alertDialogBuilder
                                    .setMessage(getResources().getString(R.string.need_location_permission_for_scan))
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            AppUtils.openAppSettingsForResult(getActivity(), SETTINGS_ACTIVITY_REQUEST_CODE);
                                        }
                                    });
                            if (!getActivity().isFinishing()) {
                                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                        }
                    } else {
                        // With the permission granted, isLocationEnabled must also pass before the
                        // system Bluetooth-enable prompt opens; when it fails it shows its own GPS
                        // dialog.
                        if (isLocationEnabled()) {

                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            startActivityForResult(enableBTIntent, ACTIVITY_SELECT_PHOTO);
                            actionDetail = Description.try_to_connect.toString();
                        }
                    }
                }
                // actionDetail stays null on the permission and location-settings paths, so those
                // taps log no TAP event.
                if (actionDetail != null) {
                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                            .setScreenName2(Screen.main_home_dashboard.toString())
                            .setUiElementName2(UiElement.device_status_button.toString())
                            .setDescriptionKey2(actionDetail));
                }
            }
        });

        // Assigned here and dereferenced by onCreateView as soon as initViews returns.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            showBluetoothDisabled();
        }
        // The spinner stays visible until showHomeHtml or showHomeCards hides it.
        setProgressVisible(true);
    }

    /**
     * Returns true only when the GPS provider is on and, from Android M, the location mode is high
     * accuracy. Otherwise it shows the GPS dialog and returns false. For example, an M device with
     * GPS on in battery-saving mode gets the non-cancelable dialog and false.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showGpsDialog(true);
            } else {
                showGpsDialog(false);
            }
            return false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getLocationMode(getContext()) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    showGpsDialog(true);
                    return false;
                } else {
                    return true;
                }

            } else {
                return true;
            }

        }
    }

    /**
     * When the flag is true the dialog cannot be dismissed by back or outside touches; its OK
     * button opens the system location settings with LOCATION_REQUEST_CODE.
     */
    private void showGpsDialog(boolean showswitchDialog) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                .create();
        alertDialog.setTitle(getString(R.string.enable_gps));
        if (showswitchDialog) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
        }
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        alertDialog.setMessage(getString(R.string.enablle_gps_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, LOCATION_REQUEST_CODE);

            }
        });
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Reads the secure LOCATION_MODE setting through getContext(). Any exception yields 0, the
     * value of LOCATION_MODE_OFF, so isLocationEnabled treats a failed read as not high accuracy.
     */
    public int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Starts an asynchronous load of the profile bitmap into bitmapImage. Only a profile tile
        // built after the load finishes will use it.
        String profilePicName = AppPreferences.getUserModel(context).getProfilePictureName();
        ImageLoader.loadImage(context, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                bitmapImage = AppUtils.toCircleBitmap(bitmap);
            }
        }, AppPreferences.getUserModel(context).getDpUrl(), profilePicName);

        // A profile picture name different from the one last loaded means the picture changed
        // elsewhere, so a TOP_END tile is built again.
        if (!currentPic.equalsIgnoreCase(profilePicName))
            addGridItem(TOP_END, topLayout);
        // Replaces the top row's first child with a freshly built TOP_START tile so its badges and
        // text reflect current preferences.
        topLayout.removeViewAt(TOP_START);
        addGridItem(TOP_START, topLayout);

        TAUConnectionModel tauConnectionModel = AppPreferences.getTauConnection(getActivity());

        // The TAU tile is rebuilt only when the connection's picture URL or the combined counts
        // changed. For example, 2 accept/reject plus 3 messages gives 5; if tauAcceptCount was 0
        // the tile at index 1 is replaced and 5 is stored.
        if (tauConnectionModel != null) {
            String tauPicUrl = ImageLoader.buildImageUrl(tauConnectionModel.getProfilePicUrl());
            int count = AppPreferences.getTauAcceptRejectCount(getActivity());
            count = count + AppPreferences.getTauMessageCount(getActivity());
            if (!tauPic.equalsIgnoreCase(tauPicUrl) || tauAcceptCount != count) {
                tauAcceptCount = count;
                middleLayout.removeViewAt(1);
                addGridItem(3, middleLayout);
            }
        }
        // The middle row's first child is rebuilt unconditionally on every resume.
        middleLayout.removeViewAt(0);
        addGridItem(2, middleLayout);

        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();

    }

    private void fetchReferral() {
        // Sends a GET to app/referral and stores the whole JSON response as a string in
        // preferences; any Volley error only logs and shows a generic toast.
        String url = RequestManager.getInstance().buildUrl("app/referral");
        ApiRequest apiRequest = new ApiRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        saveResponse(response);
                    }

                    private void saveResponse(JSONObject response) {
                        AppPreferences.saveAppReferralResponse(getActivity(), response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.info(TAG, "volley Error : " + error.toString());

                        makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();

                    }
                });
        apiRequest.setTag(TAG);
        RequestManager.getInstance().addToQueue(apiRequest);
    }

    private void checkAppUpdate() {
        // Builds a device report from the platform (OS name, API level, release), the hardware
        // maker and model, and, when analytics is active, the watch's BLE id, firmware and model
        // number.
        DeviceInfoRequestModel.PlatformBean platform = new DeviceInfoRequestModel.PlatformBean();
        platform.setOsName("ANDROID");
        platform.setApiLevel(Build.VERSION.SDK_INT + "");
        platform.setOsVersion(Build.VERSION.RELEASE + "");

        DeviceInfoRequestModel.DeviceBean device = new DeviceInfoRequestModel.DeviceBean();
        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is added only with fine-location permission and only if one exists,
        // formatted as "lat,lng"; for example 12.5 and 77.6 give "12.5,77.6".
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
                device.setLocation(location.getLatitude() + "," + location.getLongitude());
        }


        DeviceInfoRequestModel.CloveDeviceBean cloveDeviceBean = new DeviceInfoRequestModel.CloveDeviceBean();
        Analytics analytics = Analytics.getActiveInstance(getActivity());
        if (analytics != null) {
            cloveDeviceBean.setBtMacAddress(AppPreferences.getUserModel(getActivity()).getCloveDeviceBleId());
            cloveDeviceBean.setFirmwareVersion(analytics.getFirmwareVersion());
            cloveDeviceBean.setModelNumber(analytics.getModelNumber());
        }
        DeviceInfoRequestModel model = new DeviceInfoRequestModel();
        model.setAppId(getActivity().getPackageName());
        // If the package lookup fails the app version is simply left unset and the request still
        // goes out.
        try {
            model.setAppVersion(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        model.setCloveDevice(cloveDeviceBean);
        model.setDevice(device);
        model.setPlatform(platform);
        Gson gson = new Gson();
        JSONObject deviceInfoJsonObject = null;
        // The model goes through Gson and then into a JSONObject because ApiRequest takes a
        // JSONObject body; if that conversion fails no request is sent.
        try {
            deviceInfoJsonObject = new JSONObject(gson.toJson(model));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (deviceInfoJsonObject != null) {
            String url = RequestManager.getInstance().buildUrl("software/update");
            ApiRequest apiRequest = new ApiRequest(
                    Request.Method.POST,
                    url,
                    deviceInfoJsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        private void handleResponse(JSONObject response) {
                            final AppUpdateApiResponse appUpdateApiResponse = gson.fromJson(response.toString(), new TypeToken<AppUpdateApiResponse>() {
                            }.getType());
                            // Any failure while reading the share links is only printed, and the
                            // update check below still runs.
                            try {
                                String shareUrl = appUpdateApiResponse.getData().getUpdateInfo().getShareLinks().getShareUrl();
                                String shareUrlCove = appUpdateApiResponse.getData().getUpdateInfo().getShareLinks().getShareUrlCove();

                                PreferenceHelper.setValue(getActivity(), PrefKey.APP_SHARE_URL, shareUrl);
                                PreferenceHelper.setValue(getActivity(), PrefKey.APP_SHARE_URL_COVE, shareUrlCove);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only the statuses BLOCK or NOTIFY, compared case-insensitively, lead
                            // to a dialog; any other status leaves the screen unchanged.
                            if (appUpdateApiResponse.getData().getStatus().equalsIgnoreCase("BLOCK") || appUpdateApiResponse.getData().getStatus().equalsIgnoreCase("NOTIFY")) {
                                diBuilder.setTitle(getString(R.string.app_update_title));
                                diBuilder.setMessage(appUpdateApiResponse.getData().getMessage());
                                diBuilder.setCancelable(false);
                                // ENFORCE offers only an OK button that opens the update URL, and
                                // the builder is non-cancelable, so the dialog stays until the
                                // user leaves for the update.
                                if (appUpdateApiResponse.getData().getUpdateInfo().getType().equalsIgnoreCase("ENFORCE")) {
                                    diBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String updateUrl = appUpdateApiResponse.getData().getUpdateInfo().getUrl();
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(updateUrl));
                                            startActivity(intent);
                                        }
                                    });
                                } else if (appUpdateApiResponse.getData().getUpdateInfo().getType().equalsIgnoreCase("OPTIONAL")) {
                                    // OPTIONAL shows a dialog only when
                                    // AppUtils.checkSoftwareUpdate allows it. It then offers OK
                                    // and Skip and records the current time in milliseconds as the
                                    // last time shown.
                                    if (!AppUtils.checkSoftwareUpdate(getActivity())) {
                                        return;
                                    }

                                    diBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String updateUrl = appUpdateApiResponse.getData().getUpdateInfo().getUrl();
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(updateUrl));
                                            startActivity(intent);
                                        }
                                    });
                                    diBuilder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    PreferenceHelper.setValue(getActivity(), PrefKey.APP_UPDATE_SHOWN_TIME, new Date().getTime() + "");
                                } else {
                                    return;
                                }
                                // The dialog is created from the builder only on the first
                                // response that reaches here; later responses reuse that instance.
                                if (mAppUpdateDialog == null) {
                                    mAppUpdateDialog = diBuilder.create();
                                }

                                mAppUpdateDialog.show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
            RequestManager.getInstance().addToQueue(apiRequest);
        }
    }

    private void setProgressVisible(boolean setVisible) {
        if (setVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().getBus().register(this);

        // Bluetooth adapter broadcasts and bus events are received only between onStart and
        // onStop; onStop undoes both registrations and must stay paired with this method.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mBluetoothStatusReceiver, filter);

        // Reattaches the adapter to the pager when one is held in the field.
        if (pagerAdapter != null)
            viewPager.setAdapter(pagerAdapter);

        // Closes any notification picker left open when the fragment was stopped.
        if (selectDialog != null)
            selectDialog.dismiss();

        super.onStart();


    }


    @Override
    public void onStop() {

        EventBus.getInstance().getBus().unregister(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onStart having registered it.
        getActivity().unregisterReceiver(mBluetoothStatusReceiver);
        super.onStop();
    }

    /**
     * Fallback content used when no server HTML is available. It creates three static cards, binds
     * them to the pager and indicator, and loads the bundled default HTML page into the web view.
     */
    private void setupCards() {
        HomeSlidingData safetyData = new HomeSlidingData();
        safetyData.setTitle(getString(R.string.safety));
        safetyData.setDesc(getString(R.string.safety_msg));
        safetyData.setType(REGULAR_SLIDE);

        HomeSlidingData fitness = new HomeSlidingData();
        fitness.setTitle(getString(R.string.clovefit));
        fitness.setDesc(getString(R.string.clovefit_msg));
        fitness.setType(REGULAR_SLIDE);


        HomeSlidingData tau = new HomeSlidingData();
        tau.setTitle(getString(R.string.thinking_about_you));
        tau.setDesc(getString(R.string.tau_msg));
        tau.setType(REGULAR_SLIDE);

        // The cards are appended to the existing list, which only showHomeHtml replaces with a
        // fresh one.
        cards.add(safetyData);
        cards.add(fitness);
        cards.add(tau);

        // Logs the number of cards, for example "No of cards is 3".
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.FEED_CARDS_SHOWN, String.format("No of cards is %1$d", cards.size()), getScreenName(), "view_pager");

        HomePagerAdapter pagerAdapter = new HomePagerAdapter(getActivity());
        pagerAdapter.setCards(cards);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);

        WebView wv = (WebView) view.findViewById(R.id.home_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setVisibility(View.VISIBLE);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        // This static call controls remote debugging for every WebView in the process; it is on
        // only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(isAppDebuggable());
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Clears the cache, including disk files, before loading the bundled asset page.
        wv.clearCache(true);
        wv.loadUrl("file:///android_asset/homedata_default.html");


        pageIndicator.setViewPager(viewPager);
    }

    private void addGridItems(LinearLayout gridLayout, int start, int end) {

        // Inclusive loop: start 4 and end 6 add tiles 4, 5 and 6.
        for (int i = start; i <= end; i++) {
            addGridItem(i, gridLayout);
        }
    }

    /**
     * Builds one tile for a feature index and inserts it into the given row at a fixed position
     * (0, 1 or 2). Callers refreshing a tile must first remove the old child at that position;
     * only the profile branch removes one itself. Each tile's tag holds its FeatureType, which
     * onClick reads.
     */
    private void addGridItem(int itemToAdd, LinearLayout layout) {

        if (itemToAdd == FeatureType.NOTIFICATIONS.getType()) {
            // The notifications tile: a centred icon sized from the notify dimensions with a 35 dp
            // top margin, the title shown and the status text hidden, inserted at position 0.
            View layoutGrid = mInflater.inflate(R.layout.grid_generic_layout, layout, false);
            RelativeLayout holder = (RelativeLayout) layoutGrid.findViewById(R.id.rl_layout);
            ImageView iconImageView = (ImageView) layoutGrid.findViewById(R.id.grid_icon);
            TextView mTitleText = (TextView) layoutGrid.findViewById(R.id.grid_titletext);
            ImageView leftLine = (ImageView) layoutGrid.findViewById(R.id.left_line);
            ImageView rightLine = (ImageView) layoutGrid.findViewById(R.id.right_line);
            ImageView leftIcon = (ImageView) layoutGrid.findViewById(R.id.left_iv);
            leftIcon.setVisibility(View.GONE);
            TextView enable_text = (TextView) layoutGrid.findViewById(R.id.enable_text);
            enable_text.setVisibility(View.GONE);
            mTitleText.setVisibility(View.VISIBLE);
            mTitleText.setText(getString(R.string.notifications));
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.notify_width), getResources().getDimensionPixelSize(R.dimen.notify_height));
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeParams.setMargins(0, AppUtils.dpToPx(context, 35), 0, AppUtils.dpToPx(context, 2));
            iconImageView.setLayoutParams(relativeParams);

            leftLine.setVisibility(View.GONE);
            rightLine.setVisibility(View.GONE);

            // The stored notification type picks the icon and label; any type not listed, ON
            // included, falls to the default and shows the ON text and icon.
            notificationType = AppPreferences.getNotificationType(context);

            switch (notificationType) {
                case CUSTOMISE:
                    enable_text.setText(NotificationType.CUSTOMISE.getName());
                    iconImageView.setImageResource(R.drawable.custom_icon_white);
                    break;
                case AT_HOME:
                    enable_text.setText(NotificationType.AT_HOME.getName());
                    iconImageView.setImageResource(R.drawable.home_sel);
                    break;
                case AT_WORK:
                    enable_text.setText(NotificationType.AT_WORK.getName());
                    iconImageView.setImageResource(R.drawable.office);
                    break;
                case OFF:
                    enable_text.setText(NotificationType.OFF.getName());
                    iconImageView.setImageResource(R.drawable.none_selected);
                    break;
                default:
                    enable_text.setText(NotificationType.ON.getName());
                    iconImageView.setImageResource(R.drawable.all_selected);
            }

            Animation a = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.homescreen_fadein);
            // The fade-in plays only after a type change, because onTypeSelected sets animate
            // before rebuilding this tile.
            if (animate) {
                enable_text.setAnimation(a);
                iconImageView.setAnimation(a);
            }

            layoutGrid.setTag(FeatureType.NOTIFICATIONS);
            layoutGrid.setOnClickListener(this);
            layout.addView(layoutGrid, 0);

        } else {
            // The generic tile view is used by the profile, phone-locator and network branches.
            // The safety, fitness and TAU branches inflate their own layouts and add those
            // instead.
            View layoutGrid = mInflater.inflate(R.layout.grid_generic_layout, layout, false);
            RelativeLayout holder = (RelativeLayout) layoutGrid.findViewById(R.id.rl_layout);
            ImageView leftIcon = (ImageView) layoutGrid.findViewById(R.id.left_icon);
            ImageView iconImageView = (ImageView) layoutGrid.findViewById(R.id.grid_icon);
            TextView mTitleText = (TextView) layoutGrid.findViewById(R.id.grid_titletext);
            TextView enableText = (TextView) layoutGrid.findViewById(R.id.enable_text);
            ImageView leftLine = (ImageView) layoutGrid.findViewById(R.id.left_line);
            ImageView rightLine = (ImageView) layoutGrid.findViewById(R.id.right_line);
            ImageView editPic = (ImageView) layoutGrid.findViewById(R.id.edit_pic_layout);
            editPic.setVisibility(View.GONE);
            leftLine.setVisibility(View.GONE);
            rightLine.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);

            if (itemToAdd == FeatureType.PROFILE.getType()) {
                // Removes the child at the index equal to PROFILE's type before inserting the new
                // tile at position 1. An exception during removal, such as an out-of-range index,
                // is only logged.
                try {
                    if (layout.getChildAt(FeatureType.PROFILE.getType()) != null)
                        layout.removeViewAt(FeatureType.PROFILE.getType());
                } catch (Exception e) {
                    Logger.info("exception", e.getMessage());
                }

                iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iconImageView.setBackgroundColor(Color.parseColor("#018F99"));

                leftLine.setVisibility(View.VISIBLE);
                editPic.setVisibility(View.GONE);
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.pic_size), getResources().getDimensionPixelSize(R.dimen.pic_size));
                relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                iconImageView.setLayoutParams(relativeParams);
                iconImageView.setBackgroundResource(R.color.transparent_background);
                // A pending bitmap from onResume or a fresh crop is used once and cleared.
                // Otherwise the picture loads by URL and name, and currentPic records that name
                // for onResume's comparison.
                if (bitmapImage != null) {
                    iconImageView.setImageBitmap(AppUtils.toCircleBitmap(bitmapImage));

                    bitmapImage = null;

                } else {
                    currentPic = AppPreferences.getUserModel(context).getProfilePictureName();
                    ImageLoader.loadImage(context, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {

                            iconImageView.setImageBitmap(AppUtils.toCircleBitmap(bitmap));

                        }
                    }, AppPreferences.getUserModel(context).getDpUrl(), currentPic);

                }
                mTitleText.setVisibility(View.GONE);
                enableText.setVisibility(View.GONE);

                layoutGrid.setTag(FeatureType.PROFILE);
                layout.addView(layoutGrid, 1);
            } else if (itemToAdd == FeatureType.SAFETY.getType()) {
                // The safety tile, inserted at position 0.
                View layoutGrid1 = mInflater.inflate(R.layout.grid_safety_layout, layout, false);
                ImageView iconImageView1 = (ImageView) layoutGrid1.findViewById(R.id.safety_icon);
                TextView titleText1 = (TextView) layoutGrid1.findViewById(R.id.safety_title);

                ImageView feetLoc = (ImageView) layoutGrid1.findViewById(R.id.clover_image);
                TextView cloverCount = (TextView) layoutGrid1.findViewById(R.id.clover_no);

                ImageView strength = (ImageView) layoutGrid1.findViewById(R.id.network_image);
                TextView networkStrength = (TextView) layoutGrid1.findViewById(R.id.safety_status);

                RelativeLayout configLayout = (RelativeLayout) layoutGrid1.findViewById(R.id.safety_config);
                TextView configTV = (TextView) layoutGrid1.findViewById(R.id.configure_text);

                TextView notificationCount = (TextView) layoutGrid1.findViewById(R.id.safety_notification_count);
                // The badge shows the sum of the safety notification count and the clover-to
                // notification count when either is positive; for example 2 and 1 show "3".
                int count = AppPreferences.getSafetyNotificationCount(getActivity());
                int count2 = AppPreferences.getSafetyCloverToNotificationCount(getActivity());
                if (count > 0 || count2 > 0) {
                    notificationCount.setVisibility(View.VISIBLE);
                    notificationCount.setText(String.valueOf(count + count2));
                } else {
                    notificationCount.setVisibility(View.GONE);
                }


                titleText1.setText(getString(R.string.safety));
                iconImageView1.setImageResource(R.drawable.safety);

                feetLoc.setImageResource(R.drawable.guardian_homescreen);
                feetLoc.setVisibility(View.GONE);

                // The configure prompt shows only when the alternate guardian flag is unset and
                // there are no nominees. With the flag set and no nominees, the summary shows zero
                // guardians.
                if (!AppPreferences.isGuardianAddedAlt(context) && AppPreferences.getNominees(getActivity()).size() == 0) {
                    configTV.setText(getString(R.string.configure_safty));
                    configTV.setVisibility(View.VISIBLE);
                    configLayout.setVisibility(View.GONE);
                } else {
                    configLayout.setVisibility(View.VISIBLE);
                    configTV.setVisibility(View.GONE);
                    if (AppUtils.isListEmpty(AppPreferences.getNominees(context))) {
                        cloverCount.setText(getString(R.string.zero_guardians));
                    } else if (!(AppUtils.isListEmpty(AppPreferences.getNominees(context))) && (AppPreferences.countAcceptedNominees(context) <= 0) && (AppPreferences.countNoActionNominees(context) > 0)) {
                        // Reached when nominees exist, none accepted and some have no action yet.
                        // For example, 3 nominees with 2 pending choose the plural pending text
                        // formatted with 2; exactly 1 pending picks the singular string.
                        if (AppPreferences.countNoActionNominees(context) == 1) {
                            cloverCount.setText(Html.fromHtml(String.format(getString(R.string.guardian_pending), AppPreferences.countNoActionNominees(getActivity()))), TextView.BufferType.SPANNABLE);
                        } else {
                            cloverCount.setText(Html.fromHtml(String.format(getString(R.string.guardians_pending), AppPreferences.countNoActionNominees(getActivity()))), TextView.BufferType.SPANNABLE);
                        }
                    } else {
                        // Otherwise the accepted count is shown, uppercased, with the singular
                        // string only when exactly one guardian accepted.
                        if (AppPreferences.countAcceptedNominees(context) == 1) {
                            cloverCount.setText(Html.fromHtml(String.format(getString(R.string.guardian_nearby), AppPreferences.countAcceptedNominees(getActivity())).toUpperCase()), TextView.BufferType.SPANNABLE);
                        } else {
                            cloverCount.setText(Html.fromHtml(String.format(getString(R.string.guardians_nearby), AppPreferences.countAcceptedNominees(getActivity())).toUpperCase()), TextView.BufferType.SPANNABLE);
                        }
                    }
                    if (AppUtils.isListEmpty(AppPreferences.getNominees(context))) {
                        networkStrength.setText(getString(R.string.safety_network_weak));
                        strength.setImageResource(R.drawable.safety_weak);
                    } else if (AppPreferences.getNominees(context).size() > 5) {
                        // More than five nominees switch the text to the good-network message;
                        // five or fewer show the weak message.
                        networkStrength.setText(getString(R.string.safety_network_is_good));
                        strength.setImageResource(R.drawable.safety_weak);
                    } else {
                        networkStrength.setText(getString(R.string.safety_network_weak));
                        strength.setImageResource(R.drawable.safety_weak);
                    }
                }

                layoutGrid1.setTag(FeatureType.SAFETY);
                layout.addView(layoutGrid1, 0);
                layoutGrid1.setOnClickListener(this);
            } else if (itemToAdd == FeatureType.FITNESS.getType()) {
                // The fitness tile, inserted at position 0.
                View layoutGridFitness = mInflater.inflate(R.layout.grid_fitness_layout, layout, false);
                TextView configureText = (TextView) layoutGridFitness.findViewById(R.id.fitness_config);
                RelativeLayout fitnessLayout = (RelativeLayout) layoutGridFitness.findViewById(R.id.data_layout);
                ImageView iconImageView1 = (ImageView) layoutGridFitness.findViewById(R.id.fitness_icon);
                TextView titleText1 = (TextView) layoutGridFitness.findViewById(R.id.fitness_title);
                ImageView stepsImage = (ImageView) layoutGridFitness.findViewById(R.id.step_icon);
                TextView stepsCount = (TextView) layoutGridFitness.findViewById(R.id.step_done_text);
                ImageView statusImage = (ImageView) layoutGridFitness.findViewById(R.id.status_icon);
                TextView statusTV = (TextView) layoutGridFitness.findViewById(R.id.status_text);

                TextView notificationCount = (TextView) layoutGridFitness.findViewById(R.id.fitness_notification_count);
                // The badge is the cheer count plus the fitness notification count; it is hidden
                // when the sum is 0.
                int cheersCount = AppPreferences.getFitnessCheerCount(getActivity());
                cheersCount = cheersCount + AppPreferences.getFitnessNotificationCount(getActivity());

                if (cheersCount > 0) {
                    notificationCount.setVisibility(View.VISIBLE);
                    notificationCount.setText(String.valueOf(cheersCount));
                } else {
                    notificationCount.setVisibility(View.GONE);
                }

                configureText.setText(getString(R.string.configure_fitness));
                titleText1.setText(getString(R.string.fitness));
                iconImageView1.setImageResource(R.drawable.fitness);
                stepsImage.setImageResource(R.drawable.step_icon);
                statusImage.setImageResource(R.drawable.thumbs_icon);


                // Only the first entry of the recent fitness data is shown; an empty list shows
                // the configure prompt instead of the step count.
                ArrayList<FitnessData> fitnessDatas = getFitnessList();

                FitnessData data = null;
                if (!AppUtils.isListEmpty(fitnessDatas)) {
                    data = fitnessDatas.get(0);
                }
                titleText1.setText(getString(R.string.fitness));
                if (data == null) {
                    configureText.setVisibility(View.VISIBLE);
                    fitnessLayout.setVisibility(View.GONE);
                } else {
                    configureText.setVisibility(View.GONE);
                    fitnessLayout.setVisibility(View.VISIBLE);
                    stepsCount.setText(Html.fromHtml(String.format(getString(R.string.step_done), data.getSteps())), TextView.BufferType.SPANNABLE);
                    statusTV.setText(getString(R.string.doing_good_status));
                    statusTV.setVisibility(View.GONE);
                    statusImage.setVisibility(View.GONE);
                }

                LinearLayout llFitness = (LinearLayout) layoutGridFitness.findViewById(R.id.dot_circle_layout);
                View vFitness = (View) layoutGridFitness.findViewById(R.id.hd_view);
                LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int percentage = 0;
                // percentage = steps × 100 / target with integer division, the target defaulting
                // to 10000; for example 4500 steps give 45. When data is null or the target is 0
                // the expression throws inside this try, the exception is caught, and percentage
                // stays 0.
                try {
                    if (data.getSteps() > 0) {
                        int fitnessTarget = PreferenceHelper.getValue(AppContext.getInstance(), PrefKey.FITNESS_TARGET_SET, 10000);
                        percentage = (data.getSteps() * 100) / fitnessTarget;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                vFitness.getLayoutParams();

                // Split the bar weights in steps of ten percent of the step target
                if (percentage <= 10) {
                    linearParams.weight = 0.1f;
                    linearParams1.weight = 0.9f;
                }
                if (percentage <= 20 && percentage > 10) {
                    linearParams.weight = 0.2f;
                    linearParams1.weight = 0.8f;
                }
                if (percentage <= 30 && percentage > 20) {
                    linearParams.weight = 0.3f;
                    linearParams1.weight = 0.7f;
                }
                if (percentage <= 40 && percentage > 30) {
                    linearParams.weight = 0.4f;
                    linearParams1.weight = 0.6f;
                }
                if (percentage <= 50 && percentage > 40) {
                    linearParams.weight = 0.5f;
                    linearParams1.weight = 0.5f;
                }
                if (percentage <= 60 && percentage > 50) {
                    linearParams.weight = 0.6f;
                    linearParams1.weight = 0.4f;
                }
                if (percentage <= 70 && percentage > 60) {
                    linearParams.weight = 0.7f;
                    linearParams1.weight = 0.3f;
                }
                if (percentage <= 80 && percentage > 70) {
                    linearParams.weight = 0.8f;
                    linearParams1.weight = 0.2f;
                }
                // Anything above 100 matches no band, so both weights keep the LayoutParams
                // default of 0; 12000 steps against 10000 give 120 and land here with neither
                // weight set.
                if (percentage <= 100 && percentage > 80) {
                    linearParams.weight = 0.9f;
                    linearParams1.weight = 0.1f;
                }

                // vFitness takes the filled share and llFitness the rest; for 45 percent that is
                // 0.5 and 0.5.
                llFitness.setLayoutParams(linearParams1);
                vFitness.setLayoutParams(linearParams);
                layoutGridFitness.setTag(FeatureType.FITNESS);
                layout.addView(layoutGridFitness, 0);
                layoutGridFitness.setOnClickListener(this);

            } else if (itemToAdd == FeatureType.THINKING_ABOUT_YOU.getType()) {
                // The TAU tile, inserted at position 1.
                View layoutGridTAU = mInflater.inflate(R.layout.dashboard_tau, layout, false);
                ImageView tauImageView = (ImageView) layoutGridTAU.findViewById(R.id.special_someone_img);
                TextView notificationCount = (TextView) layoutGridTAU.findViewById(R.id.tau_notify_count);
                AppPreferences.getTauConnection(getActivity());
                // When either TAU count is positive, the badge shows their sum and the heart image
                // gets the throb animation.
                if (AppPreferences.getTauMessageCount(getActivity()) > 0 || AppPreferences.getTauAcceptRejectCount(getActivity()) > 0) {
                    notificationCount.setVisibility(View.VISIBLE);
                    notificationCount.setText(String.valueOf(AppPreferences.getTauMessageCount(getActivity()) + AppPreferences.getTauAcceptRejectCount(getActivity())));
                    Animation a = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.throbheart);
                    tauImageView.setAnimation(a);
                } else {
                    notificationCount.setVisibility(View.GONE);
                }


                layoutGridTAU.setTag(FeatureType.THINKING_ABOUT_YOU);
                layout.addView(layoutGridTAU, 1);
                layoutGridTAU.setOnClickListener(this);

            } else if (itemToAdd == FeatureType.PHONE_LOCATOR.getType()) {
                // The phone-locator tile: icon sized from the locator dimensions with a 28 dp top
                // margin, inserted at position 2.
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.locator_width), getResources().getDimensionPixelSize(R.dimen.locator_height));
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relativeParams.setMargins(0, AppUtils.dpToPx(context, 28), 0, AppUtils.dpToPx(context, 2));
                iconImageView.setLayoutParams(relativeParams);
                leftLine.setVisibility(View.VISIBLE);
                rightLine.setVisibility(View.GONE);

                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(getString(R.string.phone_locator));
                enableText.setVisibility(View.GONE);

                layoutGrid.setTag(FeatureType.PHONE_LOCATOR);
                // Re-reads the "locator" flag on every build, so after a tap the cached field
                // holds the newly saved value.
                isPhoneLocatorEnabled = PreferenceHelper.getFlag(context, "locator");
                if (isPhoneLocatorEnabled) {
                    iconImageView.setImageResource(R.drawable.phone_disabled_icon);
                } else {
                    iconImageView.setImageResource(R.drawable.phone_enabled_icon);
                    iconImageView.setImageResource(R.drawable.phone_enabled_icon);
                }

                final Animation outAnimation = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.flip_out);
                final Animation inAnimation = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.flip_in);

                // When animating, the icon chosen just above is the one for the opposite state and
                // the flip-out plays on it. The end listener then sets the current text and icon
                // and starts the flip-in and fade. Without animation the current text and icon are
                // set straight away.
                if (phoneAnimate) {
                    iconImageView.setAnimation(outAnimation);
                    Animation fadeIn = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.homescreen_fadein);
                    enableText.setAnimation(fadeIn);
                } else {
                    if (isPhoneLocatorEnabled) {
                        enableText.setText(getString(R.string.enabled_text));
                        iconImageView.setImageResource(R.drawable.phone_enabled_icon);
                    } else {
                        enableText.setText(getString(R.string.disabled_text));
                        iconImageView.setImageResource(R.drawable.phone_disabled_icon);
                    }
                }

                outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (isPhoneLocatorEnabled) {
                            enableText.setText(getString(R.string.enabled_text));
                            iconImageView.setImageResource(R.drawable.phone_enabled_icon);
                        } else {
                            enableText.setText(getString(R.string.disabled_text));
                            iconImageView.setImageResource(R.drawable.phone_disabled_icon);
                        }
                        iconImageView.setAnimation(inAnimation);
                        Animation fadeIn = AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.homescreen_fadein);
                        enableText.setAnimation(fadeIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                layout.addView(layoutGrid, 2);
            } else if (itemToAdd == FeatureType.NETWORK.getType()) {
                // The network tile: fixed network icon with a 33 dp top margin and uppercased
                // title. The status text is INVISIBLE, which keeps its space, and the tile is
                // inserted at position 1.
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.network_width), getResources().getDimensionPixelSize(R.dimen.network_height));
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relativeParams.setMargins(0, AppUtils.dpToPx(context, 33), 0, AppUtils.dpToPx(context, 2));
                iconImageView.setLayoutParams(relativeParams);
                iconImageView.setImageResource(R.drawable.network_homescreen);
                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(getString(R.string.my_clover_grid).toUpperCase());
                leftLine.setVisibility(View.VISIBLE);
                rightLine.setVisibility(View.GONE);
                enableText.setVisibility(View.INVISIBLE);
                layoutGrid.setTag(FeatureType.NETWORK);
                layoutGrid.setOnClickListener(this);
                layout.addView(layoutGrid, 1);
            }

            // Runs for all non-notification branches; for the three that inflate their own layouts
            // it only affects the generic view that is never added.
            layoutGrid.setOnClickListener(this);
        }
    }

    private ArrayList<FitnessData> getFitnessList() {
        // Copies the recent data into a new list, so callers always get a non-null list that is
        // empty when the database returns nothing.
        ArrayList<FitnessData> dbList = FitnessDatabase.getInstance().getRecentFitnessData();
        ArrayList<FitnessData> fitnessDatas = new ArrayList<>();
        if (!AppUtils.isListEmpty(dbList))
            fitnessDatas.addAll(dbList);
        return fitnessDatas;
    }


    @Override
    public void onClick(View v) {
        // Every tile added by addGridItem carries a FeatureType tag, which selects the case below.
        FeatureType tag = (FeatureType) v.getTag();
        switch (tag) {
            case PROFILE:
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_ProfileButton", getScreenName(), "fragment");
                ProfilePhotoDialogFragment photoDialog = ProfilePhotoDialogFragment.newInstance();
                photoDialog.show(getFragmentManager(), ProfilePhotoDialogFragment.class.getSimpleName());
                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.main_home_dashboard.toString())
                        .setUiElementName2(UiElement.user_profile_menu.toString())
                        .setDescriptionKey2(Description.open_select_dp_option_dialog.toString()));

                break;
            case SAFETY:
                onSafetyClicked();
                break;
            case FITNESS:
                Analytics.getActiveInstance(getActivity());
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_FitnessButton", getScreenName(), "fragment");
                Navigator.openFitness(getActivity());
                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.main_home_dashboard.toString())
                        .setUiElementName2(UiElement.fit_menu.toString())
                        .setDescriptionKey2(Description.open_fit_home_dashboard.toString()));
                break;
            case NOTIFICATIONS:

                // Opening the picker requires phone state, call log and contacts permissions. If
                // any is missing, the method shows a settings dialog or requests them, then
                // returns without opening the picker.
                String permissions[] = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};

                String[] deniedPermissions = PermissionHelper.getMissingPermissions(getActivity(), permissions);
                if (deniedPermissions.length > 0) {
                    boolean isNeverAsk = false;
                    for (int i = 0; i < deniedPermissions.length; i++) {
                        // isNeverAsk turns true when rationale should be shown for at least one
                        // missing permission; in that case the user is sent to app settings
                        // instead of the system prompt.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), deniedPermissions[i])) {
                            isNeverAsk = true;
                        }
                    }
                    if (isNeverAsk) {
                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        alertDialogBuilder.setTitle(getResources().getString(R.string.need_permissions_text));
                        alertDialogBuilder
                                .setMessage(getResources().getString(R.string.need_contacts_call_log_phone_permissions_message))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        AppUtils.openAppSettingsForResult(getActivity(), SETTINGS_ACTIVITY_REQUEST_CODE);
                                    }
                                });
                        if (!getActivity().isFinishing()) {
                            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), deniedPermissions, CALL_LOG_PERMISSION_REQUEST);
                    }

                    return;
                }
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_Notifications", getScreenName(), "fragment");
                // The picker reports back through onTypeSelected and onManageOpened on this
                // fragment.
                selectDialog = NotificationSelectDialog.newInstance();
                selectDialog.setListener(HomeScreenFragment.this);
                if (!getActivity().isFinishing()) {
                    selectDialog.show(getFragmentManager(), NotificationSelectDialog.class.getSimpleName());
                }
                PreferenceHelper.setValue(getActivity(), PrefKey.FIRST_TIME_NOTIFY_OVERLAY, false);
                if (PreferenceHelper.getValue(getActivity(), PrefKey.FIRST_TIME_NOTIFY_OVERLAY, true))
                    startActivityForResult(new Intent(getActivity(), NotificationOverlayActivity.class), NOTIFICATION_OVERLAY_REQUEST);

                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.main_home_dashboard.toString())
                        .setUiElementName2(UiElement.phone_alert_profile_menu.toString())
                        .setDescriptionKey2(Description.open_select_phone_alert_profile.toString()));
                break;
            case THINKING_ABOUT_YOU:
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_TAYButton", getScreenName(), "fragment");
                Navigator.openThinkingAboutYou(getActivity());
                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.main_home_dashboard.toString())
                        .setUiElementName2(UiElement.tau_menu.toString())
                        .setDescriptionKey2(Description.open_tau_messages.toString()));
                break;
            case PHONE_LOCATOR:
                boolean isEnabled = true;

                // Toggling requires notification-policy access. Without it the settings screen
                // opens with a toast and the tap ends. If no activity can handle that screen, the
                // toggle goes ahead anyway.
                if (!AppUtils.isNotificationPolicyGranted(getContext())) {
                    try {
                        Intent in = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivityForResult(in, PERMISSION_CALLBACK_CONSTANT_DND);
                        makeToastFromResource(R.string.enable_dnd_access, Toast.LENGTH_LONG).show();
                        isEnabled = false;
                    } catch (ActivityNotFoundException e) {
                        isEnabled = true;
                        e.printStackTrace();
                    }
                }
                if (!isEnabled)
                    return;
                // Makes the rebuilt tile play the flip animation.
                phoneAnimate = true;
                PreferenceHelper.setValue(getActivity(), PrefKey.FIRST_TIME_PHONE_OVERLAY, false);
                if (PreferenceHelper.getValue(getActivity(), PrefKey.FIRST_TIME_PHONE_OVERLAY, true)) {
                    startActivity(new Intent(getActivity(), FindPhoneOverlayActivity.class));
                } else {
                    // Saves the opposite of the cached flag, so each successful tap flips the
                    // stored value.
                    if (isPhoneLocatorEnabled) {
                        PreferenceHelper.setFlag(context, "locator", false);
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_PhoneLocator_Enable", getScreenName(), "fragment");
                    } else {
                        PreferenceHelper.setFlag(context, "locator", true);
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_PhoneLocator_Disable", getScreenName(), "fragment");
                    }
                    // Removes the tapped tile and inserts a fresh BOTTOM_END tile at position 2,
                    // which reads the new flag.
                    lowerLayout.removeView(v);
                    addGridItem(BOTTOM_END, lowerLayout);

                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                            .setScreenName2(Screen.main_home_dashboard.toString())
                            .setUiElementName2(UiElement.find_my_phone_menu.toString())
                            .setDescriptionKey2(
                                    ((!isPhoneLocatorEnabled) ?
                                            Description.enable_find_my_phone :
                                            Description.disable_find_my_phone).toString()));
                }
                break;
            case NETWORK:
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_NetworkButton", getScreenName(), "fragment");
                Navigator.openNetwork(getActivity());
                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.main_home_dashboard.toString())
                        .setUiElementName2(UiElement.my_net_menu.toString())
                        .setDescriptionKey2(Description.open_my_net_dashboard.toString()));
                break;
        }
    }


    public void onSafetyClicked() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Home_SafetyButton", getScreenName(), "fragment");
        // A non-empty stored panic code means a panic is recorded as active, so the server is
        // asked for its status instead of opening the panic screen.
        mPanicCode = PreferenceHelper.getValue(context, PrefKey.PANIC_CODE, "");

        if (!AppUtils.isNullOrEmpty(mPanicCode)) {
            // Without a network the user only gets a toast. With one, a request goes out only if
            // none is pending; isSafetyClicked is cleared by the response or error listener.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (!isSafetyClicked) {
                    requestPanicStatus(false);
                    isSafetyClicked = true;
                }
            } else {
                makeToastFromResource(R.string.checkyourinternet, Toast.LENGTH_LONG).show();
            }
        } else {
            // Starting a panic requires SMS receive, read and send plus fine location. Missing
            // permissions lead to a settings dialog or a permission request, then a return with no
            // tap logged.
            String permissions[] = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION};

            String[] deniedPermissions = PermissionHelper.getMissingPermissions(getActivity(), permissions);
            if (deniedPermissions.length > 0) {
                boolean isNeverAsk = false;
                for (int i = 0; i < deniedPermissions.length; i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), deniedPermissions[i])) {
                        isNeverAsk = true;
                    }
                }
                if (isNeverAsk) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.need_permissions_text));
                    alertDialogBuilder
                            .setMessage(getResources().getString(R.string.need_sms_location_permissions_message))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    AppUtils.openAppSettingsForResult(getActivity(), SETTINGS_ACTIVITY_REQUEST_CODE);
                                }
                            });
                    if (!getActivity().isFinishing()) {
                        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } else {
                    ActivityCompat.requestPermissions(getActivity(), deniedPermissions, CALL_LOG_PERMISSION_REQUEST);
                }

                return;
            }
            Navigator.openPanic(getActivity());

        }
        // The description logged depends on whether a panic code was stored when the tap began.
        logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                .setScreenName2(Screen.main_home_dashboard.toString())
                .setUiElementName2(UiElement.safety_net_menu.toString())
                .setDescriptionKey2((!AppUtils.isNullOrEmpty(mPanicCode) ?
                        Description.open_panic_active_alert_for_panic_user :
                        Description.open_safety_net_around_me).toString()));
    }


    /**
     * Asks panic/current for the panic state. With isFromDashboard true the response only resets
     * isSafetyClicked and shows no screen. With false it opens the cancel screen for an active
     * panic when a nominee has accepted, or resets the stored panic and opens the panic screen
     * when none is active.
     */
    public void requestPanicStatus(final boolean isFromDashboard) {

        HashMap<String, String> map = new HashMap<>();
        // The session header value comes from the stored user model.
        map.put("x-clove-session-id", AppPreferences.getUserModel(getActivity()).getSessionOrCode());

        try {
            String url = RequestManager.getInstance().buildUrl("panic/current");
            ApiJsonRequestWithHeaders apiRequest = new ApiJsonRequestWithHeaders(
                    Request.Method.GET,
                    url,
                    null,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        private void handleResponse(JSONObject response) {
                            // Cleared before parsing, so the next Safety tap can send another
                            // request whatever the outcome.
                            isSafetyClicked = false;
                            if (response != null) {
                                ApiResponse2<SafetyPanicData> listData = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<SafetyPanicData>>() {
                                }.getType());


                                if (listData != null && listData.getData() != null) {
                                    Logger.info("TAG", "panic response + " + listData.getData().getIsActive() + listData.getData().getRescuedBy());
                                    // isActive equal to 1 counts as an active panic; any other
                                    // value takes the inactive branch.
                                    if (listData.getData().getIsActive() == 1) {

                                        if (AppPreferences.countAcceptedNominees(getActivity()) > 0) {
                                            if (!isFromDashboard) {
                                                Intent cancelPanic = new Intent(getActivity(), PanicCancelActivity.class);
                                                startActivity(cancelPanic);
                                            }
                                        } else {
                                            if (!isFromDashboard) {
                                            }
                                        }
                                    } else {
                                        // For an inactive panic, the stored code is emptied,
                                        // CloseMyPanic is posted on the bus and the panic screen
                                        // opens, so the next Safety tap starts the normal path.
                                        if (!isFromDashboard) {
                                            PreferenceHelper.setValue(getActivity(), PrefKey.PANIC_CODE, "");
                                            EventBus.getInstance().getBus().post(new CloseMyPanic());
                                            Navigator.openPanic(getActivity());
                                        }
                                    }
                                } else {
                                    // A response without data only shows a generic error toast.
                                    showErrorToast(getString(R.string.unexpected_error));
                                }
                            }

                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isSafetyClicked = false;
                            Logger.info(TAG, "volley Error : " + error.toString());
                            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, CloveAnalyticsEvent.API_ERROR + error.toString(), "C99_Mock_Screen", "activity");

                            // Toasts appear only while the fragment is still added to an activity;
                            // a missing connection gets the check-your-internet message, other
                            // errors the generic one.
                            if (HomeScreenFragment.this.isAdded() && (getActivity() != null)) {

                                if (error.getClass().equals(NoConnectionError.class)) {
                                    showErrorToast(getString(R.string.checkyourinternet));

                                } else {
                                    showErrorToast(getString(R.string.unexpected_error));
                                }
                                if (isFromDashboard) {
                                }

                            }
                        }
                    }, map);
            apiRequest.setTag(TAG);
            RequestManager.getInstance().addToQueue(apiRequest);

        } catch (Exception e) {
            Logger.info(TAG, "Exception saving nominees : " + e.toString());
        }


    }


    public void onProfilePhotoReady(Bitmap bitmap, File file) {
        // The bitmap must be stored before the tile rebuild below so that the profile branch shows
        // it; the file is what uploadProfilePic sends.
        this.bitmapImage = bitmap;
        this.picfile = file;
        addGridItem(TOP_END, topLayout);
        uploadProfilePic();
    }

    private final BroadcastReceiver mBluetoothStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only STATE_OFF and STATE_ON change the header; the turning-on and turning-off
                // states and the ERROR fallback are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:
                        showBluetoothDisabled();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        showBluetoothConnected();
                        break;
                }
            }
        }
    };


    @Subscribe
    public void onBatteryStatusChanged(BatteryLevelEvent event) {
        // A negative level only zeroes the bar and leaves the rest of the header as it was.
        if (event.getLevel() < 0) {
            mBatteryStatusProgress.setProgress(0);
        } else {
            // A valid level shows the battery view, hides the spinner and the hidden layout, and
            // closes any Bluetooth snackbar.
            mBatteryStatusProgress.setProgress(event.getLevel());
            batteryLayout.setVisibility(View.VISIBLE);
            bluetoothProgress.setVisibility(View.GONE);
            hiddenLayout.setVisibility(View.GONE);
            bluetoothEnableBtn.setImageResource(R.drawable.full_watch_icon);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            // Shows the low-battery dialog only when the watch is connected and the level is below
            // 20.
            if (bluetoothConnected && event.getLevel() < 20) {
                AppUtils.showErrorDialog(getActivity(), getActivity().getString(R.string.dialog_low_battery_message));
            }
            // Logs the level as a fraction with two decimals, for example 85 gives "0.85".
            // String.format uses the default locale, so some locales write a comma.
            String batteryLevel = String.format("%.2f", ((float) mBatteryStatusProgress.getProgress() / 100));

            logEvent(CloveAnalyticsEvent.DEVICE_READ, CloveAnalyticsModel.create()
                    .addParameter(KEY.kh_command_name.toString(), "battery_status")
                    .addParameter(KEY.kh_command_status.toString(), "ok")
                    .addParameter(KEY.kh_battery_charge_level.toString(), batteryLevel));

        }
    }

    @Subscribe
    public void onBTConnectionStatusChanged(BtConnectionEvent event) {
        // Events with a null state are ignored.
        if (event != null && event.getState() != null) {
            if (event.getState().equals(BtConnectionEvent.ConnectionState.DISCONNECTED)) {
                mBatteryStatusProgress.setProgress(0);
                bluetoothLayout.setVisibility(View.VISIBLE);
                batteryLayout.setVisibility(View.GONE);
                hiddenLayout.setVisibility(View.VISIBLE);
                bluetoothEnableBtn.setImageResource(R.drawable.full_watch_disconnect);
                bluetoothConnected = false;

                // The disconnected snackbar and spinner appear only while the adapter is on; with
                // it off, showBluetoothDisabled handles the message.
                if (mBluetoothAdapter.isEnabled()) {
                    snackbar = Snackbar.make(mCoordinateLayout, getString(R.string.watch_disconnected), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.WHITE);
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.snakbar_text_color));
                    bluetoothProgress.setVisibility(View.VISIBLE);
                    // The posted runnable reads the snackbar field when it runs, so it shows
                    // whichever snackbar was assigned last.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snackbar.show();
                        }
                    }, 100);
                }
            } else if (event.getState().equals(BtConnectionEvent.ConnectionState.CONNECTED)) {
                // CONNECTED only marks the link. The battery view stays hidden until
                // onBatteryStatusChanged receives a level of 0 or more.
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothConnected = true;
            }
        }
    }

    /**
     * Resets the header to the disconnected look and marks the watch as not connected, then queues
     * a snackbar whose text depends on the adapter state.
     */
    private void showBluetoothDisabled() {
        batteryLayout.setVisibility(View.GONE);
        hiddenLayout.setVisibility(View.VISIBLE);
        mBatteryStatusProgress.setProgress(0);
        bluetoothLayout.setVisibility(View.VISIBLE);
        bluetoothProgress.setVisibility(View.GONE);
        bluetoothEnableBtn.setImageResource(R.drawable.full_watch_disconnect);
        bluetoothConnected = false;

        if (!mBluetoothAdapter.isEnabled()) {
            // With the adapter off, the snackbar's Enable action calls BluetoothAdapter.enable()
            // directly instead of the system prompt; it appears after 1000 ms.
            snackbar = Snackbar.make(mCoordinateLayout, getString(R.string.ble_disabled), Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(R.color.snakbar_text_color)).setAction(getString(R.string.enable_text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBluetoothAdapter.enable();
                }
            });
            snackbar.getView().setBackgroundColor(Color.WHITE);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.snakbar_text_color));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    snackbar.show();
                }
            }, 1000);

        } else {
            // With the adapter on, this is the watch-disconnected message, shown after 100 ms.
            snackbar = Snackbar.make(mCoordinateLayout, getString(R.string.watch_disconnected), Snackbar.LENGTH_LONG).setActionTextColor(getResources().getColor(R.color.snakbar_text_color));
            snackbar.getView().setBackgroundColor(Color.WHITE);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.snakbar_text_color));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    snackbar.show();
                }
            }, 100);

        }

    }


    /**
     * Used when the adapter is on but no watch connection is confirmed: closes any snackbar, shows
     * the spinner with the watch icon and hides the battery view until a level arrives.
     */
    private void showBluetoothConnected() {

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        bluetoothLayout.setVisibility(View.VISIBLE);
        batteryLayout.setVisibility(View.GONE);
        hiddenLayout.setVisibility(View.VISIBLE);
        bluetoothProgress.setVisibility(View.VISIBLE);
        bluetoothEnableBtn.setImageResource(R.drawable.full_watch_icon);
        bluetoothLayout.setBackground(null);

    }


    public void fetchHomeScreen() {

        // Returns early when detached, because the request and its callbacks need the activity and
        // resources.
        if (!isAdded()) {
            return;
        }
        try {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Home Screen Data", getScreenName(), "fragment");
            String url = RequestManager.getInstance().buildUrl("homeScreen?contentType=html");
            String sessionId = AppPreferences.getUserId(getActivity());
            HashMap<String, String> headers = new HashMap<String, String>();
            String user_agent = null;
            Analytics acc = Analytics.getActiveInstance(getActivity());
            if (acc != null) {
                // The host is cast to HomeScreenActivity. If the cast or anything else up to
                // enqueue throws, the outer catch logs it and no request is sent.
                HomeScreenActivity activity = (HomeScreenActivity) getActivity();
                if (acc.getBatteryLevel() < 20 && activity.getFitnessData().getState() != BtConnectionEvent.ConnectionState.CONNECTED) {
                    AppUtils.showErrorDialog(getActivity(), getActivity().getString(R.string.low_battery));
                }
                // The device-agent header is "1;<model>;<device version>", for example "1;X1;2.0".
                // Without an active analytics instance it is "1;;".
                user_agent = "1;" + acc.getModelNumber() + ";";
                user_agent = user_agent + acc.getDeviceVersion();
            } else {
                user_agent = "1;";
                user_agent = user_agent + ";";
            }

            Logger.info(HomeScreenFragment.TAG, "Homescreen URL " + url + sessionId);
            headers.put("x-clove-device-agent", user_agent);
            HtmlRequest jr = new HtmlRequest(Request.Method.GET,
                    url,
                    headers,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }

                        private void handleResponse(String response) {

                            Logger.debug("JordanLee", "from s " + response);
                            // An empty body shows an error toast and switches to the bundled
                            // fallback cards.
                            if (response == null || AppUtils.isNullOrEmpty(response)) {
                                try {
                                    showErrorToast(getString(R.string.unexpected_error));
                                    showHomeCards();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Saves and displays the HTML only when it differs from the cache.
                                // An equal response does nothing, because onCreateView already
                                // showed the cached copy.
                                if (!response.equals(AppPreferences.getHomeScreenData(context))) {
                                    AppPreferences.saveHomeScreenData(context, response);
                                    Logger.debug("JordanLee", "from if " + AppPreferences.getHomeScreenData(context));
                                    showHomeHtml(AppPreferences.getHomeScreenData(context));
                                } else {
                                    Logger.debug("JordanLee", "from else " + AppPreferences.getHomeScreenData(context));
                                }
                            }
                        }


                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.info(HomeScreenFragment.TAG, "volley Error : " + error.toString());
                            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, error.toString(), getScreenName(), "fragment");
                            try {
                                // All error paths first switch to the fallback cards, but only
                                // while the fragment is still added.
                                if (HomeScreenFragment.this.isAdded() && (getActivity() != null)) {
                                    showHomeCards();
                                    if (error.getClass().equals(NoConnectionError.class)) {
                                        showErrorToast(getString(R.string.checkyourinternet));

                                    } else if (error.getClass().equals(AuthFailureError.class)) {

                                        // An authentication failure shows a session-expired dialog
                                        // that cannot be dismissed any other way. Its button
                                        // clears all preferences, disconnects Bluetooth through
                                        // the host, starts the splash screen in a new task and
                                        // finishes this activity.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        builder.setTitle(getString(R.string.session_expired_title));
                                        builder.setMessage(getString(R.string.session_expired_message));
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PreferenceHelper.clearAll(getActivity());
                                                try {
                                                    ((HomeScreenActivity) getActivity()).disconnectBluetooth();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Intent splashScreen = new Intent(getActivity(), SplashActivity.class);
                                                splashScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(splashScreen);
                                                if (android.os.Build.VERSION.SDK_INT >= 21) {
                                                    getActivity().finish();
                                                } else {
                                                    getActivity().finish();
                                                }
                                            }
                                        });
                                        builder.setCancelable(false);
                                        AlertDialog dialog = builder.create();
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                    } else {
                                        showErrorToast(getString(R.string.unexpected_error));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

            jr.setTag(HomeScreenFragment.TAG);
            RequestManager.getInstance().enqueue(jr);

        } catch (Exception e) {
            Logger.info(HomeScreenFragment.TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Shows the fallback cards and hides the spinner; it does nothing when detached.
     */
    private void showHomeCards() {
        if (!isAdded()) {
            return;
        }
        setupCards();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Renders server HTML with a null base URL in the web view, hides the spinner and replaces the
     * card list with an empty one.
     */
    private void showHomeHtml(String response) {
        if (!isAdded()) {
            return;
        }
        cards = new ArrayList<>();
        progressBar.setVisibility(View.GONE);
        WebView wv = (WebView) view.findViewById(R.id.home_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setVisibility(View.VISIBLE);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        WebView.setWebContentsDebuggingEnabled(isAppDebuggable());
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        wv.setVisibility(View.VISIBLE);
        wv.loadDataWithBaseURL(null, response, "text/html", "UTF-8", null);
    }

    private boolean isAppDebuggable() {
        // Tests the FLAG_DEBUGGABLE bit of the application's flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    private void showErrorToast(String msg) {
        // Any exception while building or showing the toast, for example after detaching, is only
        // logged.
        try {
            makeToast(msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.info("MESSAGE", e.getMessage());
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of the gallery pick, or of the Bluetooth prompt that shares request code 0.
            // With data, the returned URI is cropped at 4:3 with a requested size of 280 by 210 dp
            // converted to pixels.
            case ACTIVITY_SELECT_PHOTO:
                if (data != null) {
                    try {
                        CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(4, 3).setRequestedSize(AppUtils.dpToPx((Context) getActivity(), 280), AppUtils.dpToPx((Context) getActivity(), 210)).start(getActivity());
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                } else {
                    Logger.error(TAG, "data == null");
                }
                break;

            // The camera result crops the shared temporary image file, and only when the user
            // confirmed.
            case ACTIVITY_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    CropImage.activity(Uri.fromFile(SocialUtils.getImageTempFile(getActivity().getApplicationContext()))).setGuidelines(CropImageView.Guidelines.ON).setRequestedSize(AppUtils.dpToPx((Context) getActivity(), 280), AppUtils.dpToPx((Context) getActivity(), 210)).setAspectRatio(4, 3).start(getActivity());
                }
                break;
            case 203:
                // This case reads the crop outcome through CropImage.getActivityResult and
                // continues only when the result is OK.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    try {
                        filePath = result.getUri().getPath();
                        selFile = new File(filePath);
                        Bitmap bitmap = SocialUtils.decodeSampledBitmap(selFile);

                        // Writes the bitmap as a quality-75 JPEG into the private profile file and
                        // into a memory stream; the stream's bytes become photo.
                        FileOutputStream fos = getActivity().openFileOutput(profile_name, Context.MODE_PRIVATE);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        // Points at the file openFileOutput just wrote, because profile_name holds
                        // the same name; both must change together.
                        selFile = new File(getActivity().getFilesDir() + "/_profile_img.jpg");
                        // Any failure in decoding, writing or the upload start is only printed,
                        // with no message to the user.
                        this.onProfilePhotoReady(bitmap, selFile);
                        photo = stream.toByteArray();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == 204) {
                    result.getError();
                }
                break;
        }
    }

    @Override
    public void onSignUpSuccess(SignUpType type, SignUpResponse response) {
        Logger.info(HomeScreenFragment.TAG, "Sign Up of User is done ");
        UserDataModel user = response.getUserData();
        AppPreferences.saveUserModel(AppContext.getInstance(), user);
    }

    @Override
    public void onSignUpFailure(SignUpType type, String errorMessage) {
        // Falls back to the generic social error text when the service gives no message.
        if (AppUtils.isNullOrEmpty(errorMessage)) {
            errorMessage = getResources().getString(R.string.social_generic_error);
        }
        makeToast(errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void uploadProfilePic() {
        AppPreferences.getUserModel(AppContext.getInstance());
        // Uploads picfile, which onProfilePhotoReady must have set first, as an EDIT_PROFILE
        // update and reports back through onSignUpSuccess or onSignUpFailure.
        UpdateProfilePicService photoUploadService = new UpdateProfilePicService(getActivity(), SignUpType.EDIT_PROFILE, "", picfile, this);
        photoUploadService.startUpload();
    }

    @Override
    public void onTypeSelected(final NotificationType type) {
        // Only a type different from the stored one is saved. The lower row's first child is then
        // replaced with a BOTTOM_START tile that fades in because animate is set.
        if (!AppPreferences.getNotificationType(getActivity()).getName().equals(type.getName())) {
            if (NotificationType.OFF.getName().equalsIgnoreCase(type.getName())) {
                selectDialog.dismiss();
            } else if (NotificationType.ON.getName().equalsIgnoreCase(type.getName())) {
                selectDialog.dismiss();
            }
            AppPreferences.saveNotificationType(context, type);
            lowerLayout.removeViewAt(0);
            animate = true;
            addGridItem(BOTTOM_START, lowerLayout);
        }
        // OFF and ON close the picker; the other types leave it open.
        if (NotificationType.OFF.getName().equalsIgnoreCase(type.getName())) {
            selectDialog.dismiss();
        } else if (NotificationType.ON.getName().equalsIgnoreCase(type.getName())) {
            selectDialog.dismiss();
        }
    }

    @Override
    public void onManageOpened() {
        if (selectDialog != null)
            selectDialog.dismiss();
    }

    /**
     * Returns true without any call when the adapter is already in the requested state. Otherwise
     * it returns the result of enable() or disable(), which only start the change.
     */
    final boolean setBluetoothPower(boolean state) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean result = true;
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (state && !isEnabled) {
            result = bluetoothAdapter.enable();
        } else if (!state && isEnabled) {
            result = bluetoothAdapter.disable();
        }

        return result;
    }

    @Subscribe
    public void onNomineesReceived(ArrayList<MyNomineeModel> nominees) {

        topLayout.removeViewAt(TOP_START);
        addGridItem(TOP_START, topLayout);
    }

    @Subscribe
    public void onResponsibilitiesReceived(MyResponsibilitiesContainer safetyList) {

        topLayout.removeViewAt(TOP_START);
        addGridItem(TOP_START, topLayout);
    }

    @Subscribe
    public void onResponsibilitiesReceived(MyInviteesContainer inviteesContainer) {
        topLayout.removeViewAt(TOP_START);
        addGridItem(TOP_START, topLayout);
    }

    @Subscribe
    public void onTAUReceived(TAULogContainer logContainer) {

        // Rebuilds the TAU tile and stores the new combined count, so onResume skips another
        // rebuild unless the counts change again.
        middleLayout.removeViewAt(1);
        tauAcceptCount = AppPreferences.getTauAcceptRejectCount(getActivity());
        tauAcceptCount = tauAcceptCount + AppPreferences.getTauMessageCount(getActivity());
        addGridItem(MIDDLE_END, middleLayout);
    }

    @Subscribe
    public void onTAUConnectionReceived(TAUConnectionListContainer logContainer) {
        middleLayout.removeViewAt(1);
        tauAcceptCount = AppPreferences.getTauAcceptRejectCount(getActivity());
        tauAcceptCount = tauAcceptCount + AppPreferences.getTauMessageCount(getActivity());
        addGridItem(MIDDLE_END, middleLayout);
    }

    @Subscribe
    public void onTauResumed(TauResumedEvent tauResumedEvent) {
        // Rebuilds the TAU tile without updating tauAcceptCount, so the next onResume may rebuild
        // it again if the stored counts differ.
        middleLayout.removeViewAt(1);
        addGridItem(MIDDLE_END, middleLayout);
    }

    @Subscribe
    public void onFitnessCloversReceived(ArrayList<FitnessData> fitnessDatas) {

        // Both fitness events rebuild the middle row's first tile from the database and
        // preferences; the payloads are not read.
        middleLayout.removeViewAt(0);
        addGridItem(MIDDLE_START, middleLayout);
    }

    @Subscribe
    public void onFitnessCheerReceived(FitnessCheerEvent event) {
        middleLayout.removeViewAt(0);
        addGridItem(MIDDLE_START, middleLayout);

    }

    @Subscribe
    public void onUpdate(FitnessData container) {
    }

    @Override
    public void showProgress(boolean visible) {

    }

    @Override
    public String getScreenName() {
        // Passed as the screen name to AppUtils.logAnalyticsEvent for the tap and API events
        // logged by this fragment.
        return "C12_home";
    }
}
