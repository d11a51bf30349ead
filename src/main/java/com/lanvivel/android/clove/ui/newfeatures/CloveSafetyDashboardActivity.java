/*
 * Runs the safety dashboard: a tabbed pager of safety screens, plus a wizard area that can take
 * the place of the tabs to show invite and contact fragments. On create it may hand off to
 * onboarding, starts the background services, uploads the Firebase token when needed and fetches
 * the stored panic code; on resume it checks the phone number's DND status. Between onStart and
 * onStop it listens on the Otto bus and binds the Bluetooth service, whose battery and connection
 * state it caches and posts. A panic, whether reported on the bus or already active in the
 * service, leads to a countdown, a guardian-setup dialog or the drill screen, with panicInProgress
 * blocking repeats.
 */
package com.lanvivel.android.clove.ui.newfeatures;

import com.squareup.otto.Subscribe;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.angelsui.AngelInviteFragment;
import lanvivel.commons.angelsui.SelectedAngelShowFragment;
import lanvivel.commons.model.entities.UpdateSafetyNotificationCount;
import lanvivel.commons.model.entities.WhatsOverlayType;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.PanicDetailsModel;
import lanvivel.commons.safetycommons.SelectedGuardianShowFragment;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.slidingtab.SlidingTabLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.lanvivel.android.clove.ui.dashboard.DashboardFragmentInteractionListener;
import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;
import com.lanvivel.android.clove.ui.paniccancel.PanicButtonPressed;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelDialogHelper;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelInterface;
import com.renvaria.android.titanwe.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AngelNetworkSelectFragment;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.BatteryLevelEvent;
import unnamed.BtConnectionEvent;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.GuardianInviteFragment2;
import unnamed.MainPagerAdapter;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;
import unnamed.WhatsAppInviteFragment;
import com.lanvivel.android.clove.ui.drillmode.DrillModeActivity;
import com.lanvivel.android.clove.ui.drillmode.DrillPanicActivity;
import com.lanvivel.android.clove.ui.onboard.OnBoardActivity;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelActivity;
import lanvivel.commons.firebaseservices.UploadFcmRegIdToServer;

/**
 * Implements the callbacks of the invite, guardian, angel and network fragments it hosts, so those
 * fragments report back here to switch between the wizard area and the tabs.
 */
public class CloveSafetyDashboardActivity extends CloveBaseActivity
        implements WhatsAppInviteFragment.GuardianInviteListener,
        SelectedAngelShowFragment.SelectedAngelShowFragmentListener,
        SelectedGuardianShowFragment.SelectedGuardianInviteFragmentInteractionListener,
        DashboardFragmentInteractionListener,
        GuardianInviteFragmentSecondTime.AngelInviteFragmentInteractionListener,
        GuardianInviteFragmentSecondTime.GuardianInviteFragmentInteractionListener,
        AngelNetworkSelectFragment.AngelNetworkFragmentListener,
        GuardianInviteFragment2.GuardianInviteListener {

    private static final String logTag = CloveSafetyDashboardActivity.class.getSimpleName();

    private ViewPager editPager;
    private MainPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private BluetoothHandlerService bluetoothService;
    private ImageView cancelPanicButton;
    /**
     * Set from the isFromNetwork extra; when true, onCreate opens the guardian invite wizard at
     * once.
     */
    public boolean fromNetwork;
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    private TextView drillModeButton;
    private View wizardFragmentArea;


    private final int timeoutMillis = 3000;
    /**
     * Created while the activity is constructed, so it posts to the main thread; it moves
     * bus-delivered panic events onto the UI thread.
     */
    Handler mainHandler = new Handler();

    @Override
    public String getScreenName() {
        return "safety_net_dashboard";
    }
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; getFitnessData
     * reads live state from the service only while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Guards handlePanicStart so one panic shows one dialog or drill screen, even when both the
     * service connection and a bus event report it. It is cleared when the countdown times out or
     * is slid away, or when the drill screen returns.
     */
    private boolean panicInProgress = false;
    /** Set when the drill ends before the service is bound again, as after the screen is recreated. */
    private boolean stopPanicOnConnect;
    private LinearLayout dndWhitelistLayout;

    /**
     * Last watch battery level read from the service; -1 until the first bind.
     */
    private int watchLevel = -1;
    /**
     * Cached connection state, posted to the bus and returned by getFitnessData while the service
     * isn't bound.
     */
    private BtConnectionEvent.ConnectionState connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;

    /**
     * Receives the local binder of the in-process Bluetooth service; every direct call to
     * bluetoothService depends on this having run at least once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothHandlerService.LocalBinder binder = (BluetoothHandlerService.LocalBinder) iBinder;
            bluetoothService = binder.getService();
            serviceBound = true;
            // Consumes a stop request left by onActivityResult when the drill screen returned
            // before this bind completed.
            if (stopPanicOnConnect) {
                stopPanicOnConnect = false;
                bluetoothService.stopPanic();
            }

            // Snapshots battery and connection state now, then posts both to the bus one second
            // after the bind through publishStatus.
            watchLevel = bluetoothService.readBattery();
            connectionState = bluetoothService.getConnectionState();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    publishStatus();
                }
            }, 1000);

            // If there is already a panic event, recognize it
            if(bluetoothService.isPanicActive()) {
                // handlePanicStart ignores this if a panic is already being handled or the press
                // is more than 30 seconds old.
                handlePanicStart(bluetoothService.getPanicStartTime());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this only when the service connection is lost; bluetoothService
            // keeps its last reference.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.safety_dashboard);
        // New users who haven't finished the conversation wizard and have no nominees or invitees
        // go to onboarding instead. finish() does not return from onCreate, so the setup below
        // still runs for this instance.
        if(!AppPreferences.isConversationWizardDone(this) && AppPreferences.getNominees(this).size()==0 && AppPreferences.getInvitees(this).size()==0){
            Intent i=new Intent(CloveSafetyDashboardActivity.this, OnBoardActivity.class);
            startActivity(i);
            CloveSafetyDashboardActivity.this.finish();
        }
        else{
            // Otherwise every onboarding step flag is marked done.
            AppPreferences.setGuardianAdded(CloveSafetyDashboardActivity.this, true);
            AppPreferences.setCloversAdded(CloveSafetyDashboardActivity.this, true);
            AppPreferences.setInitialSafetyScreen(CloveSafetyDashboardActivity.this, true);
            AppPreferences.setInviteSentScreen(CloveSafetyDashboardActivity.this, true);
            AppPreferences.setWhatsAppOnboardingDone(CloveSafetyDashboardActivity.this, true);
            AppPreferences.setCloversNetworkAdded(CloveSafetyDashboardActivity.this, true);
        }

        fragmentManager = getSupportFragmentManager();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        wizardFragmentArea = findViewById(R.id.wizard_fragment_area_rl);
        toolbar = (Toolbar) findViewById(R.id.safty_tool_bar);
        drillModeButton = (TextView) findViewById(R.id.drill_mode);
        final Animation drillTextGrowAnim = AnimationUtils.loadAnimation(
                CloveSafetyDashboardActivity.this, R.anim.scale_up_down);
        // The drill button pulses until drill mode is first opened, which is when the click
        // handler below sets DRILL_ANIMATION_SHOWN.
        if(!PreferenceHelper.getBoolean(CloveSafetyDashboardActivity.this, PrefKey.DRILL_ANIMATION_SHOWN, false)) {
            drillModeButton.startAnimation(drillTextGrowAnim);
        }

        cancelPanicButton = (ImageView) findViewById(R.id.cancel_panicmode);
        setToolbarTitle(R.string.title_activity_edit_guardians_angels);

        if (getIntent().hasExtra("isFromNetwork")) {
            fromNetwork = getIntent().getBooleanExtra("isFromNetwork", false);
        }

        // Start tab comes from the frament_pos extra and defaults to 0, the first tab.
        int initDisplay = 0;
        if (getIntent().getExtras() != null) {
            initDisplay = getIntent().getIntExtra("frament_pos", 0);
        }

        editPager = (ViewPager) findViewById(R.id.safty_editpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), CloveSafetyDashboardActivity.this);
        editPager.setAdapter(pagerAdapter);
        editPager.setCurrentItem(initDisplay, true);
        tabLayout = (SlidingTabLayout) findViewById(R.id.safty_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabView(R.layout.fitness_tab_layout, R.id.icon);
        // Every tab gets the same unselected colour, so only the indicator marks the selected tab.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getTabColor(int position) {
                return getResources().getColor(R.color.tab_unselected);
            }
        });
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.clove_fg_text_color));

        tabLayout.setViewPager(editPager);
        // The page limit equals the page count, so no tab fragment is destroyed when switching
        // tabs.
        editPager.setOffscreenPageLimit(pagerAdapter.getCount());

        if (getIntent() != null) {
            // which-tab-to-open, when present, overrides the frament_pos position set above; -1
            // means the extra is absent.
            int typePos = getIntent().getIntExtra("which-tab-to-open", -1);
            if (typePos != -1 && typePos >= 0 && typePos <= pagerAdapter.getCount()) {
                editPager.setCurrentItem(typePos);
            }
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar = (Toolbar) findViewById(R.id.safty_tool_bar);
        drillModeButton.setVisibility(View.VISIBLE);
        setToolbarTitle(R.string.safety_dashboard);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if(Build.VERSION.SDK_INT>=21)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        initBackgroundTasks();
        // Starts the refresh of nominees, invitees and responsibilities on every create, using the
        // application context.
        AppPreferences.startMyNomineesService(getApplicationContext());
        AppPreferences.startInviteesService(getApplicationContext());
        AppPreferences.startResponsibilitiesService(getApplicationContext());

        drillModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drill mode needs a connected watch; getFitnessData reads the state from the
                // service when bound and the cached value otherwise.
                if(getFitnessData().getState()==BtConnectionEvent.ConnectionState.CONNECTED) {
                    PreferenceHelper.putBoolean(
                            CloveSafetyDashboardActivity.this, PrefKey.DRILL_ANIMATION_SHOWN, true);
                    Intent i=new Intent(CloveSafetyDashboardActivity.this, DrillModeActivity.class);
                    startActivity(i);
                }else{
                    CloveBaseActivity.makeToastFromResource(
                            getApplicationContext(),R.string.watch_disconnected,Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelPanicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(CloveSafetyDashboardActivity.this, PanicCancelActivity.class);
                startActivity(i);


            }
        });
        // Opening with isFromNetwork skips straight to the invite wizard, which itself needs a
        // network connection.
        if(fromNetwork) {
            showGuardianInvite();
        }
        fetchPanicDetails();

        dndWhitelistLayout = (LinearLayout) findViewById(R.id.linear_layout_dnd_whitelist);
        dndWhitelistLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callDndNumber();
                }
            });
        TextView text_dnd_whtielist = (TextView) findViewById(R.id.tv_dnd_whitelist);
        String sampleConcatenatedText = getResources().getString
                (R.string.phone_no_not_whitelisted_dnd);
        // Colours, bolds and makes clickable the text from "Whitelist Now!" to the end. The
        // resource string must contain that phrase, because indexOf would return -1 and setSpan
        // rejects a negative start.
        final SpannableString sampleConcatenatedTextSpannable = new SpannableString(sampleConcatenatedText);
        sampleConcatenatedTextSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#63abf4")),
                sampleConcatenatedText.indexOf("Whitelist Now!"),
                sampleConcatenatedText.length(), 0);
        sampleConcatenatedTextSpannable.setSpan(new StyleSpan(Typeface.BOLD),
                sampleConcatenatedText.indexOf("Whitelist Now!"),
                sampleConcatenatedText.length(), 0);

        // Tapping the link acts like tapping the whole banner, which places the DND call.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                dndWhitelistLayout.performClick();
            }
        };
        sampleConcatenatedTextSpannable.setSpan(clickableSpan,
                sampleConcatenatedText.indexOf("Whitelist Now!"),
                sampleConcatenatedText.length(), 0);
        // LinkMovementMethod is what lets the ClickableSpan react to taps.
        text_dnd_whtielist.setMovementMethod(LinkMovementMethod.getInstance());
        text_dnd_whtielist.setText(sampleConcatenatedTextSpannable);
        }

    @Override
    public void onResume() {

        super.onResume();

        // IS_DND_ACTIVE_FOR_THE_USER defaults to true, so the status is checked on every resume
        // until a WHITELIST reply stores false. The banner stays hidden until checkDndStatus's
        // reply shows it.
        if(PreferenceHelper.getBoolean(this,PrefKey.IS_DND_ACTIVE_FOR_THE_USER,true))
        {
            dndWhitelistLayout.setVisibility(View.GONE);
            checkDndStatus(AppPreferences.getPhoneNumber(this));
        }

        else
        {
            dndWhitelistLayout.setVisibility(View.GONE);
        }
    }

    private void initBackgroundTasks() {
        startRequiredServices();

        // Check for FCM
        registerFcmToken();
    }

    /**
     * Uploads the token when none is stored, when the stored one differs from the current one, or
     * when the last upload wasn't confirmed OK. Example: stored equals current and the OK flag is
     * true, so nothing is sent; a refreshed token makes the strings differ and starts
     * UploadFcmRegIdToServer.
     */
    private void registerFcmToken() {
        String currentToken = "";
        // If getToken throws, currentToken stays empty and still goes through the comparison
        // below.
        try {
            currentToken = FirebaseInstanceId.getInstance().getToken();
            Logger.debug("DevTag", "Current token received");
        } catch(Exception e) {
            Logger.debug("DevTag", "Exception:" + e.toString());
        }

        String existingToken = PreferenceHelper.getString(getApplicationContext(), PrefKey.FCM_REGISTRATION_ID, "");

        boolean sendToServer = AppUtils.isNullOrEmpty(existingToken) || !(existingToken.equals(currentToken))
                || PreferenceHelper.getBoolean(getApplicationContext(), PrefKey.FCM_REGISTRATION_TO_SERVER_OK, false) == false;

        if(sendToServer) {
            Intent intent = new Intent(this, UploadFcmRegIdToServer.class);
            intent.putExtra("userid", AppPreferences.getUserId(getApplicationContext()));
            intent.putExtra("fcm-reg-key", currentToken);
            startService(intent);
        } else {
            Logger.debug(logTag, "No FCM Update needed, FCM Ok");
        }
    }

    /**
     * Scans the running services and starts CloveNetService and BluetoothHandlerService only when
     * each is missing from that list.
     */
    private void startRequiredServices() {
        boolean cloveNetRunning = false;
        boolean bluetoothRunning = false;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                cloveNetRunning = true;
            } else if (BluetoothHandlerService.class.getName().equals(service.service.getClassName())) {
                bluetoothRunning = true;
            }
        }
        if(!cloveNetRunning) {
            startService(new Intent(this, CloveNetService.class));
        }
        if(!bluetoothRunning) {
            startService(new Intent(this, BluetoothHandlerService.class));
        }
    }

    @Override
    public void onStart() {
        // Registers on the bus before binding, so panic and notification events reach the activity
        // from this point on.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
        // Bind to the Bluetooth service
        Intent serviceIntent = new Intent(this, BluetoothHandlerService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Unregisters first, so no bus event reaches the activity after it stops.
        EventBus.getInstance().getBus().unregister(this);
        // The bind from onStart is released even when onServiceConnected never ran.
        unbindService(serviceConnection);
        serviceBound = false;
        super.onStop();
    }

    /**
     * Clears the unread count of the tab now shown: index 2 resets SafetyCloverToNotificationCount
     * and index 1 resets SafetyNotificationCount, while other tabs leave both untouched.
     */
    @Subscribe
    public void updateNotificationCount(UpdateSafetyNotificationCount notiCount) {

        if (editPager.getCurrentItem() == 2) {
            if (AppPreferences.getSafetyCloverToNotificationCount(CloveSafetyDashboardActivity.this) > 0) {
                AppPreferences.setSafetyCloverToNotificationCount(CloveSafetyDashboardActivity.this, 0);
            }
        } else if (editPager.getCurrentItem() == 1) {
            if (AppPreferences.getSafetyNotificationCount(CloveSafetyDashboardActivity.this) > 0) {
                AppPreferences.setSafetyNotificationCount(CloveSafetyDashboardActivity.this, 0);
            }
        }
    }

    /**
     * Any exception while posting is swallowed, so a bus failure never escapes the delayed
     * runnable in onServiceConnected.
     */
    private void publishStatus() {
        try {
            EventBus.getInstance().getBus().post(new BatteryLevelEvent(watchLevel));
            EventBus.getInstance().getBus().post(new BtConnectionEvent(connectionState));
        } catch(Exception e) {
            return;
        }
    }

    /**
     * Returns the cached level, which stays -1 until the service has bound once.
     */
    @Override
    public BatteryLevelEvent getDashboardData() {
        return new BatteryLevelEvent(watchLevel);
    }

    @Override
    public BtConnectionEvent getFitnessData() {
        if (serviceBound && bluetoothService != null) {
            connectionState = bluetoothService.getConnectionState();
        }
        return new BtConnectionEvent(connectionState);
    }

    @Subscribe
    public void onPanicButtonPressed(final PanicButtonPressed event) {
        Logger.debug("DevTag11", "On panic pressed received via otto");
        // mainHandler runs handlePanicStart on the main thread, whichever thread posted the event.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handlePanicStart(event.getPanicPressedTime());
            }
        });
    }

    /**
     * Acts only on a panic pressed within the last 30 seconds. Example: pressed 12000 ms ago gives
     * a countdown of 30000 - 12000 = 18000 ms; pressed 31000 ms ago, or stamped later than the
     * current clock, does nothing. A negative start time means no panic and is ignored.
     */
    private void handlePanicStart(long  panicStartTime) {
        if(panicInProgress == true || panicStartTime < 0) {
            return;
        }

        long timeElapsed = System.currentTimeMillis() - panicStartTime;
        if(timeElapsed >= 0 && timeElapsed <= 30000L) {
            // With no accepted nominee, a configure-guardians dialog replaces the countdown. Its
            // onTimeout is empty, so panicInProgress stays true until the slide is confirmed.
            if(AppPreferences.getNominees(this) == null || AppPreferences.countAcceptedNominees(this) == 0) {
                panicInProgress = true;
                PanicCancelDialogHelper.showConfigureGuardiansDialog(this, new PanicCancelInterface() {
                    @Override
                    public void onTimeout() {

                    }

                    @Override
                    public void onSlideConfirmed() {
                        panicInProgress = false;
                        bluetoothService.stopPanic();
                    }
                });

                return;
            }

            // In drill mode the panic goes to DrillPanicActivity; request code 12 is what
            // onActivityResult matches to stop the panic afterwards.
            if(PreferenceHelper.getBoolean(getApplicationContext(), PrefKey.DRILL_MODE, false)==true){
                panicInProgress = true;
                Intent intent = new Intent(CloveSafetyDashboardActivity.this, DrillPanicActivity.class);
                startActivityForResult(intent,12);
            }
            else {
                panicInProgress = true;
                // The countdown gets only the part of the 30-second window not yet used, so a
                // panic recognised late, for example on a rebind, shows a short countdown.
                PanicCancelDialogHelper.showCountdownDialog(CloveSafetyDashboardActivity.this, 30000L - timeElapsed, new PanicCancelInterface() {

                    @Override
                    public void onTimeout() {
                        panicInProgress = false;
                    }

                    @Override
                    public void onSlideConfirmed() {
                        Logger.debug(logTag, "Cancelled");
                        try {
                            panicInProgress = false;
                            bluetoothService.stopPanic();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // Back from the wizard returns to the tabs instead of leaving; the slide-out
            // transition is applied either way.
            if (wizardFragmentArea.getVisibility() == View.VISIBLE) {
                showDashboard();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    @Override
    public void onGuardiansInvited() {
        // After guardians are invited, the contacts overlay is shown and the pager is told its
        // data changed.
        showSafetyContacts();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAddGuardiansRequested() {
        // Opening the invite wizard needs a network connection; without one only a toast is shown.
        if (AppUtils.isNetworkAvailable(this)) {
            showWizard();
            fragmentManager.beginTransaction().replace
                    (R.id.wizard_fragment_area_rl, GuardianInviteFragmentSecondTime.newInstance()).commit();
        } else {
            CloveBaseActivity.makeToastFromResource(CloveSafetyDashboardActivity.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Does the same as onAddGuardiansRequested; onCreate calls it when launched with
     * isFromNetwork.
     */
    public void showGuardianInvite() {
        boolean isNetwork = AppUtils.isNetworkAvailable(this);
        if (isNetwork) {
            showWizard();
            fragmentManager.beginTransaction().replace
                    (R.id.wizard_fragment_area_rl, GuardianInviteFragmentSecondTime.newInstance()).commit();

        } else {
            CloveBaseActivity.makeToastFromResource(CloveSafetyDashboardActivity.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();

        }
    }


    /**
     * In wizard mode the fragment area takes the place of toolbar, pager and tabs. showDashboard
     * reverses this and also makes the drill button visible.
     */
    private void showWizard() {
        wizardFragmentArea.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
        editPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    private void showDashboard() {
        wizardFragmentArea.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        drillModeButton.setVisibility(View.VISIBLE);
        editPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInviteRequested(boolean isWizard) {
        //Do nothing
    }

    @Override
    public void onInviteMore() {
        showWizard();
        // Replaces whatever the wizard area shows with the angel invite fragment, created with
        // true.
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, AngelInviteFragment.newInstance(true)).commit();
    }

    @Override
    public void refreshNetworks() {
        //This method does not do anything
    }

    @Override
    public void onAngelsInvited() {
        // Shows the same contacts overlay as onGuardiansInvited but refreshes only the selected
        // guardians in the adapter.
        showSafetyContacts();
        if (pagerAdapter != null) {
            pagerAdapter.refreshSelectedGuardians();
        }
    }

    private void showSafetyContacts() {
        // The overlay goes into the wizard area, which showWizard then makes visible.
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, WhatsAppInviteFragment.newInstance(WhatsOverlayType.SAFETY_CONTACTS)).commit();
        showWizard();
    }

    @Override
    public void onGuardiansLoaded() {
        //This method does nothing here
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the drill screen ends the panic. The stop is deferred to the next
        // bind when no service reference exists yet.
        if(requestCode==12){
            panicInProgress = false;
            if (bluetoothService != null) {
                bluetoothService.stopPanic();
            } else {
                stopPanicOnConnect = true;
            }
        }
    }

    /**
     * Asks the server for panic details between this user and an accepted nominee and stores the
     * returned panic code. With several accepted nominees the last one in list order is sent; with
     * no list, an empty list or none accepted, no request is made.
     */
    private void fetchPanicDetails(){

        JSONObject body = new JSONObject();
        try {
            ArrayList<MyNomineeModel> myNomineeModels=AppPreferences.getNominees(CloveSafetyDashboardActivity.this);
            if(AppUtils.isListEmpty(myNomineeModels)){
                return;
            }
            else{
                String nomineeId="";
                for(MyNomineeModel model:myNomineeModels){
                    if(model.getAcceptStatus()==1){
                        nomineeId="" + model.getNomineeUserId();
                    }
                }
                if(AppUtils.isNullOrEmpty(nomineeId)){
                    return;
                }
                // needyID is this user and userID the chosen nominee.
                body.put("needyID", AppPreferences.getUserId(CloveSafetyDashboardActivity.this));
                body.put("userID",nomineeId);
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
            return;
        }

        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().buildUrl("getpanicdetails"), body,new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject resp = (JSONObject) response;
                handlePanicDetails(resp);
            }

            public void handlePanicDetails(JSONObject response)
            {
                Logger.debug(logTag, response.toString());
                Gson gson = new Gson();

                PanicDetailsModel panicDetailsModel;

                try {
                    panicDetailsModel = gson.fromJson(response.toString(), PanicDetailsModel.class);

                    // An ERROR status leaves PANIC_CODE unchanged; a parse failure or missing
                    // field throws inside the try and is only printed.
                    if (panicDetailsModel.getStatus().equalsIgnoreCase("ERROR")) {
                        return;
                    }
                    else {
                        String panicCode=panicDetailsModel.getData().getPanicCode();
                        Logger.debug(logTag," Panic Code"+panicDetailsModel.getData().getPanicCode());
                        PreferenceHelper.putString(CloveSafetyDashboardActivity.this,PrefKey.PANIC_CODE,panicCode);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the stored panic code stays as it was.
                Logger.debug(logTag,"Error");
            }
        } );

        RequestManager.getInstance().addToQueue(request);
    }

    private void checkDndStatus(String phoneNumber) {

        String baseUrl = RequestManager.getInstance().getUrl("telephone/dnd/");


        // The path is the base URL, then the phone number, then /status.
        String dndUrl = baseUrl + phoneNumber + "/status";

        ApiRequest dndStatusRequest = new ApiRequest(Request.Method.GET, dndUrl, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject resp = (JSONObject) response;

                handleDndResponse(resp);

            }

            public void handleDndResponse(JSONObject response) {
                Gson gson = new Gson();

                ApiResponse pvresponse = gson.fromJson(response.toString(), ApiResponse.class);

                if (pvresponse == null) {
                    Logger.debug(logTag, "On successful , but no data to process");

                } else {
                    Logger.debug(logTag, "Server: Phone verification initiated");
                    if (pvresponse.getData() != null) {
                        // WHITELIST stores false, which stops onResume from checking again, and
                        // hides the banner; any other status shows it.
                        if (pvresponse.getData().getStatus().equalsIgnoreCase("WHITELIST")) {

                            PreferenceHelper.putBoolean(CloveSafetyDashboardActivity.this,PrefKey.IS_DND_ACTIVE_FOR_THE_USER,false);
                            dndWhitelistLayout.setVisibility(View.GONE);
                        } else {
                           dndWhitelistLayout.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.debug(logTag, "On Error Response : " + error.getMessage());

                // Only a missing connection produces a toast; other errors are just logged.
                if (error.getClass().equals(NoConnectionError.class)) {
                    CloveBaseActivity.makeToastFromResource(CloveSafetyDashboardActivity.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();

                }
            }
        });
        // The request is tagged with logTag, so the queue can find it by that tag.
        dndStatusRequest.setTag(logTag);

        RequestManager.getInstance().addToQueue(dndStatusRequest);
    }

    /**
     * Calls a fixed number directly when CALL_PHONE is granted. Otherwise it either shows a dialog
     * that leads to the app settings, when the system says a rationale should be shown, or
     * requests the permission with code 101, whose grant brings the flow back here through
     * onRequestPermissionsResult.
     */
    private void callDndNumber(){
        makeToast(this,getResources().getString(R.string.initiating_dnd_call), Toast.LENGTH_LONG).show();
        String callNumber = "tel:" + "+915550100123".trim() ;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(callNumber));
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)){
                // show an explanation to the user

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.need_permissions_text));
                builder.setMessage( getResources().getString(R.string.need_call_permissions_message));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        //send the user to app details in settings
                        AppUtils.openAppSettings(CloveSafetyDashboardActivity.this);
                    }
                });
                // The dialog is skipped once the activity is finishing.
                if(!isFinishing()) {
                    builder.show();
                }
            }
            else{
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        101);
            }
        }
        else{
            startActivity(callIntent);
        }
    }

    @Override
    public void onInviteSelected() {
        showDashboard();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 101, from callDndNumber, retries the call, and only when the first result
        // is a grant; a denial does nothing.
        if(requestCode==101){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callDndNumber();
            }
        }
    }
}
