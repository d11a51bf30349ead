/*
 * The home dashboard screen hosts the home fragment and a navigation drawer, starts background
 * services, and stays bound to the Bluetooth service from onStart to onStop. On connect it caches
 * the battery level and connection state, posts them as bus events a second later, and serves them
 * to the fragment through getDashboardData and getFitnessData. A panic press passes permission and
 * location checks before showPanicCancelDialog picks a guardians dialog, the drill screen or a
 * countdown; mIsAlreadyShowingDialog keeps a second one out. onActivityResult routes photo crop,
 * device pairing (restarting the Bluetooth service), firmware update and drill end.
 */
package com.lanvivel.android.clove.ui.dashboard;

import com.squareup.otto.Subscribe;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.firebaseservices.UploadFcmRegIdToServer;
import lanvivel.commons.fitnesscommons.model.ReadFitnessDataEvent;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.entities.ShowTroubleShoot;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.service.CloveNotificationListenerService;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.userdata.MyNomineessRetrieveService;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.lanvivel.android.clove.model.VibrateEvent;
import com.lanvivel.android.clove.ui.paniccancel.PanicButtonPressed;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelDialogHelper;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelInterface;
import com.renvaria.android.titanwe.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import unnamed.BleDeviceInfoEvent;
import unnamed.ImageLoader;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.Analytics;
import unnamed.BatteryLevelEvent;
import unnamed.BtConnectionEvent;
import unnamed.PermissionHelper;
import unnamed.EventBus;
import unnamed.AppUtils;
import unnamed.Navigator;
import com.lanvivel.android.clove.ui.drillmode.DrillPanicActivity;

public class HomeScreenActivity extends CloveBaseActivity implements DashboardFragmentInteractionListener {

	private DrawerLayout mDrawerOuterLayout;
	private View mDrawerLayoutLinearLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private String[] mDrawerMenuItems;
	private Toolbar toolbar;

	/**
	 * Public and static; within this class it is only ever reset to false, in
	 * onBleDeviceInfoAvailable.
	 */
	public static boolean isshown = false;

	/**
	 * Set before a panic dialog or the drill screen is shown, so later panic events return early.
	 * It is cleared by the countdown's timeout or slide callbacks, by the guardians dialog's slide
	 * callback, and by the drill screen's result.
	 */
	private boolean mIsAlreadyShowingDialog;
	/** Set when the drill ends before the service is bound again, as after the screen is recreated. */
	private boolean mStopPanicOnConnect;
	private ImageView mUserPhotoIv;
	private TextView mUserNameTv;
	private String mProfileImageName;
	private CoordinatorLayout mCoordinateLayout;
	private Snackbar snackbar, snackbar2;
	private String firmwareVersionFile = "FW_v160_b005.img";
	/**
	 * Taken from the binder in onServiceConnected and null until the first connection. It is
	 * package-visible so FirmwareUpdateClickListener can close its GATT link.
	 */
	BluetoothHandlerService mBluetoothHandlerService;

	private static final int BLUETOOTH_PAIRING_REQUEST_CODE = 3;
	private static final int ACTIVITY_SELECT_PHOTO = 0;
	private static final int ACTIVITY_TAKE_PHOTO = 1;
	/**
	 * Must equal the literal 12456 that FirmwareUpdateClickListener passes to
	 * startActivityForResult, or the update result falls through the switch in onActivityResult.
	 */
	private static final int FIRMWARE_UPDATE_ACTIVITY = 12456;
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 16;
	/** The home fragment's phone-alert and safety tiles ask for their permissions with this code. */
	private static final int TILE_PERMISSION_REQUEST_CODE = 101;
	private static final int LOCATION_PERMISSION_PANIC = 901;
	private static final int ENABLE_GPS_LOCATION_REQUEST_CODE = 902;
	private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 87;
	/**
	 * Request code of DrillPanicActivity; its result, whatever the result code, ends the panic in
	 * onActivityResult.
	 */
	private static final int MOCK_REQUEST_CODE = 12;

	private HomeScreenFragment homeScreenFragment;

	/**
	 * Positions in the drawer list built from R.array.clove_navi_menu; selectNaviMenuItem switches
	 * on the clicked position.
	 */
	private static final int NAVI_DRAWER_MY_SAFETY = 0;
	private static final int NAVI_DRAWER_MY_FITNESS = 1;
	private static final int NAVI_DRAWER_THINKING_ABOUT_YOU = 2;
	private static final int NAVI_DRAWER_MYPROFILE = 3;
	private static final int NAVI_DRAWER_SHARE = 4;
	private static final int NAVI_DRAWER_ABOUT = 5;
	private static final int NAVI_DRAWER_HELP = 6;
	private static final int NAVI_SWAP_WATCH = 7;
	private static final int NAVI_TROUBLESHOOT = 8;

	private static final String TAG = "HomeScreenActivity";
	/**
	 * Window in milliseconds within which a second back press exits.
	 */
	private final int BACK_TIME_INTERVAL = 3000;
	private long mBackPressed;
	/**
	 * Package-visible so UserDataResponseListener can parse responses with the same instance.
	 */
	Gson gson = new Gson();

	/**
	 * Read by FirmwareUpdateClickListener as the FirmwareFile extra of the update intent.
	 */
	public static File mFirmwareFile;
	/**
	 * Holds the cropper's output file first, then is reassigned to the app-private copy at
	 * files/_profile_img.jpg once the JPEG has been written.
	 */
	public static File selFile;

	@Override
	public String getScreenName() {
		return Screen.main_home_dashboard.toString();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen_activity);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// Initializing views
		toolbar = (Toolbar) findViewById(R.id.home_toolbar);
		hideToolbarBackButton();
		setupToolbar(toolbar);

		Window window = getWindow();
		// Clearing translucent status and, on API 21 and up, adding
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar background
		// itself.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// if Android version is L or greater
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// Setup Navigation Drawer
		mDrawerOuterLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayoutLinearLayout = findViewById(R.id.clove_navi_drawer_ll);
		mDrawerList = (ListView) findViewById(R.id.navi_drawer_menu_list_lv);
		mUserPhotoIv = (ImageView) findViewById(R.id.navi_drawer_userphoto_iv);
		mUserPhotoIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mUserNameTv = (TextView) findViewById(R.id.navi_drawer_username_tv);
		mDrawerMenuItems = getResources().getStringArray(R.array.clove_navi_menu);
		mDrawerList.setAdapter(new NaviMenuArrayAdapter(this, mDrawerMenuItems));
		mCoordinateLayout = (CoordinatorLayout) findViewById(R.id.main_activity_coordinate_layout);

		// Load User Photo
		mProfileImageName = AppPreferences.getUserModel(getApplicationContext()).getProfilePictureName();
		ImageLoader.loadProfileImage(this, mUserPhotoIv, AppPreferences.getUserModel(getApplicationContext()).getDpUrl(), mProfileImageName);
		mUserNameTv.setText(AppPreferences.getUserModel(this).getName());

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A failing menu action is only logged, so the drawer still closes afterwards.
				try {
					selectNaviMenuItem(position);
				} catch (Exception ex) {
					Logger.info(TAG, ex.toString());
				}
				mDrawerOuterLayout.closeDrawer(mDrawerLayoutLinearLayout);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerOuterLayout, toolbar, R.string.drawer_open, R.string.drawer_closed) {
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				Logger.info(TAG, "Drawer closed");
				invalidateOptionsMenu();
				syncState();
			}

			public void onDrawerOpened(View drawerView) {
				//
				// Check if profile photo or username is changed
				//
				String newImageName = AppPreferences.getUserModel(getApplicationContext()).getProfilePictureName();
				// The photo is reloaded only when the stored name differs from the one last
				// loaded. This reload builds the URL from the user id, whereas onCreate uses the
				// stored dp URL.
				if (!newImageName.equals(mProfileImageName)) {
					// Update the Photo in Navi Drawer
					mProfileImageName = newImageName;
					ImageLoader.loadProfileImage(HomeScreenActivity.this, mUserPhotoIv,
							ImageLoader.buildProfilePicUrl(AppPreferences.getUserId(getApplicationContext())),
							mProfileImageName);
				}
				mUserNameTv.setText(AppPreferences.getUserModel(HomeScreenActivity.this).getName());

				// Log the event
				AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Open Burger Menu", getScreenName(), "nav_drawer");

				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
				syncState();
				Logger.info(TAG, "Drawer opened");
			}
		};

		mUserPhotoIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Navigator.openUserProfile(HomeScreenActivity.this);
				mDrawerOuterLayout.closeDrawer(mDrawerLayoutLinearLayout);
			}
		});

		mDrawerOuterLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		// Services are started and the FCM token checked before the home fragment is attached.
		setupAppState();
		loadHomeFragment();
		startService(new Intent(this, CloveNotificationListenerService.class));
	}

	private void loadHomeFragment() {
		homeScreenFragment = new HomeScreenFragment();
		// commitAllowingStateLoss does not throw when state has already been saved; if that
		// happens, this replacement is not kept across a restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, homeScreenFragment).commitAllowingStateLoss();
	}

	/**
	 * Assumes the service has been bound at least once, because mBluetoothHandlerService is used
	 * without a null check.
	 */
	public void disconnectBluetooth() {
		mBluetoothHandlerService.closeGatt();
		Intent serviceIntent = new Intent(this, BluetoothHandlerService.class);
		stopService(serviceIntent);
	}

	private void selectNaviMenuItem(final int position) {

		// Log the event
		AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, String.format("Menu_%1$d", position), getScreenName(), "nav_drawer");

		switch (position) {
			case NAVI_DRAWER_MY_SAFETY: {
				homeScreenFragment.onSafetyClicked();
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.safety_net_menu.toString())
						.setDescriptionKey2(Description.open_safety_net_around_me.toString()));
			}
			break;
			case NAVI_DRAWER_MY_FITNESS: {
				Navigator.openFitnessDashboard(this);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.fit_menu.toString())
						.setDescriptionKey2(Description.open_fit_home_dashboard.toString()));
			}
			break;
			case NAVI_DRAWER_THINKING_ABOUT_YOU: {
				Navigator.openTauMessages(this);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.tau_menu.toString())
						.setDescriptionKey2(Description.open_tau_messages.toString()));
			}
			break;
			case NAVI_DRAWER_MYPROFILE: {
				Navigator.openUserProfile(this);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.user_profile_menu.toString())
						.setDescriptionKey2(Description.open_user_profile.toString()));
			}
			break;
			case NAVI_DRAWER_SHARE: {
				AppUtils.shareApp(this);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.share_menu.toString())
						.setDescriptionKey2(Description.open_share_app_option.toString()));
			}
			break;
			case NAVI_DRAWER_ABOUT: {
				Navigator.openAboutUs(this);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.about_us_menu.toString())
						.setDescriptionKey2(Description.open_about_us.toString()));
			}
			break;
			case NAVI_DRAWER_HELP: {
				Navigator.openTutorial(this, true);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.tutorial_menu.toString())
						.setDescriptionKey2(Description.open_tutorial.toString()));
			}
			break;
			case NAVI_SWAP_WATCH: {
				// A result of 0 is PackageManager.PERMISSION_GRANTED. With the permission held,
				// the scan screen opens only if checkGpsEnabled passes; when it fails, that method
				// has already shown the enable-GPS dialog.
				if (ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) == 0) {

					if (checkGpsEnabled()) {
						Navigator.openScanDevice(this, BLUETOOTH_PAIRING_REQUEST_CODE, true, true);
					}
				} else {
					PermissionHelper.getMissingPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
					// If the system says a rationale is due, the user is sent to app settings;
					// otherwise the system prompt is shown with LOCATION_PERMISSION_REQUEST_CODE.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						showPermissionSettingsDialog(R.string.need_location_permission_for_scan);
					} else {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								LOCATION_PERMISSION_REQUEST_CODE);
					}
				}
				// Logged whether or not the scan screen actually opened.
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.swap_device_menu.toString())
						.setDescriptionKey2(Description.open_search_device_to_swap.toString()));
				break;
			}
			case NAVI_TROUBLESHOOT: {
				Navigator.openTroubleshooting(this, true);
				logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.main_home_nav.toString())
						.setUiElementName2(UiElement.troubleshooting_menu.toString())
						.setDescriptionKey2(Description.open_troubleshooting.toString()));
				break;
			}
			default:
				Logger.info(TAG, "Unknown Navi Drawer position: " + position);
				break;
		}

	}

	private void setupToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
	}

	private void setupAppState() {
		//
		// Start the background services
		//
		ensureServicesRunning();

		uploadFcmTokenIfNeeded();

		// NEW_INSTALLATION defaults to false, so the first run takes the else branch and stores
		// true; later runs take the first branch. Both services are started after the branch on
		// every run.
		if (PreferenceHelper.get(this.getApplicationContext(), PrefKey.NEW_INSTALLATION, false)) {
			//
			// Already installed, so do any functions that need to happen only for existing installs
			//
			AppPreferences.startTauLogService(getApplicationContext());
			AppPreferences.startConnectionListService(getApplicationContext());

		} else {
			// Mark that installation is done once, for the next run
			PreferenceHelper.put(this.getApplicationContext(), PrefKey.NEW_INSTALLATION, true);
		}

		AppPreferences.startTauLogService(getApplicationContext());
		AppPreferences.startConnectionListService(getApplicationContext());
	}

	/**
	 * Returns true only when the GPS provider is on and, on API 23 and up, the location mode is
	 * high accuracy. Otherwise it shows the enable-GPS dialog and returns false. The dialog is
	 * non-cancelable on API 23 and up and cancelable below that. For example, on API 26 with GPS
	 * on but the mode set to battery saving, the dialog shows and the call returns false.
	 */
	private boolean checkGpsEnabled() {
		//
		// Check location provider and location mode
		//
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showEnableGpsDialog(true);
			} else {
				showEnableGpsDialog(false);
			}
			return false;

		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (getLocationMode(this) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
					showEnableGpsDialog(true);
					return false;
				}
			}

			return true;
		}

	}

	/**
	 * If reading the secure setting fails, 0 is returned, which is
	 * Settings.Secure.LOCATION_MODE_OFF, so checkGpsEnabled treats the mode as not high accuracy.
	 */
	public int getLocationMode(Context context) {
		try {
			return Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void uploadFcmTokenIfNeeded() {
		//
		// Ensure the FCM token is uploaded
		//
		String currToken = "";
		try {
			currToken = FirebaseInstanceId.getInstance().getToken();
			Logger.info("Dana", "Current token retrieved");
		} catch (Exception e) {
			Logger.info("Dana", "Exception:" + e.toString());
			//
			// Not important. Ignore this.
			//
		}

		//
		// Upload the token to server if:
		//  - the stored token is missing or different from the current token
		//  - the token was not uploaded successfully
		//
		String pairToken = PreferenceHelper.get(this.getApplicationContext(), PrefKey.FCM_REGISTRATION_ID, "");
		boolean uploadNeeded = true;

		// Upload is skipped only when all three hold: a stored token exists, it equals the current
		// token, and the server-OK flag is true. A matching token with the flag still false is
		// uploaded again.
		if (!AppUtils.isNullOrEmpty(pairToken) && pairToken.equals(currToken) &&
				PreferenceHelper.get(this.getApplicationContext(), PrefKey.FCM_REGISTRATION_TO_SERVER_OK, false)) {
			uploadNeeded = false;
		}

		if (uploadNeeded) {
			Intent uploadFcmRegIdService = new Intent(this, UploadFcmRegIdToServer.class);
			uploadFcmRegIdService.putExtra("userid", AppPreferences.getUserId(this.getApplicationContext()));
			uploadFcmRegIdService.putExtra("fcm-reg-key", currToken);
			// From API 26, background service starts go through startForegroundService, which
			// obliges the service to call startForeground soon after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(uploadFcmRegIdService);
			} else {
				startService(uploadFcmRegIdService);
			}
		} else {
			Logger.info(TAG, "No FCM Update needed, FCM Ok");
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * looper.
	 */
	Handler panicDialogPostHandler = new Handler();

	/**
	 * The nominee service is started on every call. The net and Bluetooth services are started
	 * only if getRunningServices does not list them; on API 26 and up that call reports only this
	 * app's own services, which are the only ones checked. A null ActivityManager stops after the
	 * nominee service. Any exception is printed, and the remaining starts are skipped.
	 */
	private void ensureServicesRunning() {
		try {
			//
			// Start the nominees retrieve service unconditionally
			//
			Intent mynomineesInt = new Intent(this, MyNomineessRetrieveService.class);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(mynomineesInt);
			} else {
				startService(mynomineesInt);
			}

			//
			// Start main services
			//
			boolean netServiceFound = false;
			boolean bleServiceFound = false;

			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (manager == null) {
				return;
			}

			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (CloveNetService.class.getName().equals(service.service.getClassName())) {
					netServiceFound = true;
				} else if (BluetoothHandlerService.class.getName().equals(service.service.getClassName())) {
					bleServiceFound = true;
				}
			}

			if (!netServiceFound) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(new Intent(this, CloveNetService.class));
				} else {
					startService(new Intent(this, CloveNetService.class));
				}
			}

			if (!bleServiceFound) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(new Intent(this, BluetoothHandlerService.class));
				} else {
					startService(new Intent(this, BluetoothHandlerService.class));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		AppUtils.postEvent(Analytics.getInstance().getFitnessEvent());
		// Bus registration here is undone in onStop. The bind uses BIND_AUTO_CREATE, so it creates
		// the service if ensureServicesRunning has not yet got it running.
		EventBus.getInstance().getBus().register(this);
		EventBus.getInstance().getBus().post(new ReadFitnessDataEvent());

		ensureServicesRunning();
		bindService(new Intent(this, BluetoothHandlerService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		AppUtils.showPanicAlert(this);
		super.onResume();
	}

	@Subscribe
	public void onBleDeviceInfoAvailable(BleDeviceInfoEvent event) {
		// New device info clears the connection-issue snackbar and makes the fragment fetch the
		// home screen again.
		isshown = false;
		if (homeScreenFragment != null) {
			homeScreenFragment.fetchHomeScreen();
		}
		if (snackbar2 != null) {
			if (snackbar2.isShown()) {
				snackbar2.dismiss();
			}
		}
	}

	@Subscribe
	public void onBluetoothGattFailure(ShowTroubleShoot event) {
		//
		// Update UI
		//
		showConnectionIssueSnackbar();
	}

	@Subscribe
	public void onPanicEnd(CloveCMPanicEndMessage message) {
		// The Handler is created on the thread that delivers the bus event, which must have a
		// Looper; the alert is shown 100 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AppUtils.showPanicAlert(HomeScreenActivity.this);
			}
		}, 100);
	}

	@Subscribe
	public void onWatchConnected(VibrateEvent vibrateEvent) {
		// Events that arrive before the first service connection are dropped.
		if (mBluetoothHandlerService != null)
			mBluetoothHandlerService.vibrateFor(300);
	}

	private void showConnectionIssueSnackbar() {

		// Each call builds a new indefinite snackbar into snackbar2. Its action opens help with
		// the DVC_DISCOVERY key and then dismisses it.
		snackbar2 = Snackbar.make(mCoordinateLayout, getString(R.string.facing_connection_issue), Snackbar.LENGTH_INDEFINITE);
		snackbar2.setAction(getString(R.string.get_help), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Navigator.openHelp(HomeScreenActivity.this, true, "DVC_DISCOVERY");
				snackbar2.dismiss();
			}
		});
		snackbar2.setActionTextColor(getResources().getColor(android.R.color.holo_blue_light));
		if (snackbar2.isShown()) {
			snackbar2.dismiss();
		}
		snackbar2.show();
	}

	@Override
	public void onStop() {
		// Unregistering mirrors onStart. Unbinding happens only while mBound is true, because
		// unbinding an unbound connection throws IllegalArgumentException.
		EventBus.getInstance().getBus().unregister(this);
		super.onStop();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Whether the activity is currently bound to the Bluetooth service
	 */
	boolean mBound = false;

	/**
	 * Class for interacting with the main interface of the service.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		// The cast works only because the service returns its LocalBinder to a caller in the same
		// process. Callbacks arrive on the main thread. A stop deferred by the drill result is
		// applied first. Battery and state are then cached, an active panic reopens its countdown,
		// and pedometer sync starts.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to BluetoothHandlerService, cast the IBinder and get the service instance
			BluetoothHandlerService.LocalBinder binder = (BluetoothHandlerService.LocalBinder) service;
			mBluetoothHandlerService = binder.getService();
			mBound = true;
			if (mStopPanicOnConnect) {
				mStopPanicOnConnect = false;
				mBluetoothHandlerService.stopPanic();
			}

			mBatteryLevel = mBluetoothHandlerService.readBattery();
			mBleConnectivityState = mBluetoothHandlerService.getConnectionState();

			//
			// Post the device status events after a second
			//
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					postDeviceStatusEvents();
				}
			}, 1000);

			if (mBluetoothHandlerService.isPanicActive()) {
				// The countdown resumes from the service's start time. For example, a panic
				// started 10 s ago gets a 20 s dialog.
				showPanicCancelDialog(mBluetoothHandlerService.getPanicStartTime());
			}

			// Start any sync that needed to
			mBluetoothHandlerService.startPedometerSync();
		}

		// The system calls this only when the service's process dies, not after unbindService;
		// mBluetoothHandlerService is left as it is.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	private void postDeviceStatusEvents() {
		// Failures while posting are swallowed, so a bus problem never reaches the Handler
		// callback.
		try {
			EventBus.getInstance().getBus().post(new BatteryLevelEvent(mBatteryLevel));
			EventBus.getInstance().getBus().post(new BtConnectionEvent(mBleConnectivityState));
		} catch (Exception ex) {
			// Ignore failure
		}
	}

	//
	// ----- Implement the Business Intelligence Callbacks for the Fragments --------
	//
	private int mBatteryLevel = -1;
	/**
	 * Until the first service connection, these hold -1 and DISCONNECTED, and the two getters
	 * below return those values.
	 */
	private BtConnectionEvent.ConnectionState mBleConnectivityState = BtConnectionEvent.ConnectionState.DISCONNECTED;

	@Override
	public BatteryLevelEvent getDashboardData() {
		// Builds a new event from the cached battery level each call, without asking the service.
		return new BatteryLevelEvent(mBatteryLevel);
	}

	@Override
	public BtConnectionEvent getFitnessData() {
		return new BtConnectionEvent(mBleConnectivityState);
	}

	@Override
	public void onBackPressed() {
		// With the drawer closed, the app exits only on a second press within BACK_TIME_INTERVAL.
		// For example, after a press at t, a press at t+2000 ms exits, while one at t+4000 ms
		// shows the toast again and restarts the window.
		if (mDrawerOuterLayout.isDrawerOpen(Gravity.START)) {
			mDrawerOuterLayout.closeDrawer(Gravity.START);
		} else {
			if (mBackPressed + BACK_TIME_INTERVAL > System.currentTimeMillis()) {
				super.onBackPressed();
				return;
			} else {
				makeToast(this, "Press back again to go quit the App", Toast.LENGTH_SHORT).show();
			}
			mBackPressed = System.currentTimeMillis();
		}
	}


	@Subscribe
	public void onPanicButtonPressed(final PanicButtonPressed panicButtonPressed) {
		Logger.info("Dana11", "On panic pressed received via otto");

		//
		// Make sure permissions are allowed
		//
		String[] missingPermissions = PermissionHelper.getMissingPermissions(
				this,
				new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION});

		if (missingPermissions.length > 0) {
			boolean shouldShowRationale = false;

			//
			// Check if a rationale should be shown for any permission
			//
			for (int i = 0; i < missingPermissions.length; i++) {
				// One permission that needs a rationale is enough to send the user to settings
				// instead of the system prompt.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, missingPermissions[i])) {
					shouldShowRationale = true;
				}
			}

			if (shouldShowRationale) {
				//
				// Show a dialog to take the user to the app permissions screen
				//
				showPermissionSettingsDialog(R.string.permission_needed_message_location_panic);

			} else {
				//
				// Open a select permissions dialog
				//
				String[] selectedPermissions = missingPermissions;

				//
				// Make the request for the user to select permissions
				//
				ActivityCompat.requestPermissions(
						this,
						selectedPermissions,
						LOCATION_PERMISSION_PANIC
				);
			}

			return;
		}


		//
		// Check GPS
		//
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showEnableGpsDialog(true);
			return;
		}

		//
		// At this point, permissions are available
		//
		panicDialogPostHandler.post(new Runnable() {
			@Override
			public void run() {
				//
				// Show the panic cancel dialog for the pressed time
				//
				showPanicCancelDialog(panicButtonPressed.getPanicPressedTime());
			}
		});
	}

	/**
	 * The dialog has no negative button. With the flag true it cannot be cancelled, so OK, which
	 * opens location settings with ENABLE_GPS_LOCATION_REQUEST_CODE, is the only way out. Nothing
	 * is shown on a finishing activity.
	 */
	private void showEnableGpsDialog(boolean showEnableGpsDialog) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.enable_gps));
		if (showEnableGpsDialog) {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setMessage(getString(R.string.enablle_gps_message));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(gpsOptionsIntent, ENABLE_GPS_LOCATION_REQUEST_CODE);
					}
				});
		if (!HomeScreenActivity.this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Shows nothing if a dialog is already up, or if the start time is negative, in the future, or
	 * more than 30000 ms old. Otherwise it shows the guardians dialog when no nominee is accepted,
	 * the drill screen in drill mode, or a countdown. For example, a start 12 s ago gives an 18000
	 * ms countdown.
	 */
	private void showPanicCancelDialog(long panicStartTime) {
		//
		// Return if already showing dialog
		//
		if (mIsAlreadyShowingDialog) {
			return;
		}

		//
		// Ignore invalid start times
		//
		if (panicStartTime < 0) {
			return;
		}

		//
		// Check if the dialog is already done
		//
		final long timeout = 30000;
		long elapsed = System.currentTimeMillis() - panicStartTime;
		if (elapsed < 0) {
			// Invalid, ignore
			return;
		}
		if (elapsed > timeout) {
			// Countdown already over, ignore
			return;
		}

		//
		// Check if nominees exist
		//
		if (AppPreferences.getNominees(this) == null ||
				AppPreferences.countAcceptedNominees(this) == 0) {
			//
			// No accepted nominees, show the configure guardians dialog
			//
			mIsAlreadyShowingDialog = true;
			PanicCancelDialogHelper.showConfigureGuardiansDialog(this, new PanicCancelInterface() {
				@Override
				public void onSlideConfirmed() {
					mIsAlreadyShowingDialog = false;
					// Assumes the service is bound, as stopPanic is called without a null check.
					mBluetoothHandlerService.stopPanic();
				}

				@Override
				public void onTimeout() {
					return;
				}

			});

			return;
		}

		//
		// Is this Drill Mode
		//
		if (PreferenceHelper.get(getApplicationContext(), PrefKey.DRILL_MODE, false)) {
			//
			// Show Drill Mode countdown dialog
			//
			mIsAlreadyShowingDialog = true;
			Intent intent = new Intent(this, DrillPanicActivity.class);
			startActivityForResult(intent, MOCK_REQUEST_CODE);

			return;
		}

		//
		// Throw up the dialog
		//
		mIsAlreadyShowingDialog = true;
		// The countdown gets only the time left, so a dialog reopened after the service reconnects
		// ends at the same moment as the first one.
		PanicCancelDialogHelper.showCountdownDialog(this, timeout - elapsed, new PanicCancelInterface() {
			@Override
			public void onTimeout() {
				mIsAlreadyShowingDialog = false;
			}

			@Override
			public void onSlideConfirmed() {

				Logger.info(TAG, "Cancelled");
				try {
					mIsAlreadyShowingDialog = false;
					mBluetoothHandlerService.stopPanic();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * A permission a tile asked for and that is denied without a rationale can no longer be asked
	 * for, so the user is sent to the app settings, as the tile does when a rationale is due.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != TILE_PERMISSION_REQUEST_CODE) {
			return;
		}
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
				// The first permission denied without a rationale picks the message: phone state,
				// call log or contacts get one text, and anything else gets the SMS/location text.
				// Only one dialog is shown.
				showPermissionSettingsDialog(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS).contains(permissions[i])
						? R.string.need_contacts_call_log_phone_permissions_message : R.string.need_sms_location_permissions_message);
				return;
			}
		}
	}

	/**
	 * Asks the user to allow what is missing in the app settings, giving the reason in messageId.
	 * Showing a dialog on a finishing activity can fail for lack of a window token, so none is
	 * shown then.
	 */
	private void showPermissionSettingsDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.need_permissions_text));
		builder.setMessage(getResources().getString(messageId));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				AppUtils.openAppSettingsForResult(HomeScreenActivity.this, SETTINGS_ACTIVITY_REQUEST_CODE);
			}
		});
		if (!isFinishing()) {
			builder.show();
		}
	}

	@Override
	public void onActivityResult(int requestCodee, int resultCode, Intent dataa) {
		super.onActivityResult(requestCodee, resultCode, dataa);

		Intent data = dataa;
		int requestCode = requestCodee;
		switch (requestCode) {
			// The picked image is sent to the cropper at 4:3, sized 280 by 210 dp converted to
			// pixels. Its output returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
			case ACTIVITY_SELECT_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						try {
							CropImage.activity(data.getData())
									.setGuidelines(CropImageView.Guidelines.ON)
									.setAspectRatio(4, 3)
									.setRequestedSize(AppUtils.dpToPx(this, 280), AppUtils.dpToPx(this, 210))
									.start(this);
						} catch (Exception e) {
							Logger.error(TAG, e.getMessage());
						}
					} else {
						Logger.error(TAG, "data == null");
					}
				}
				break;
			case ACTIVITY_TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					// Crops the image in SocialUtils' temp file, with the same size and ratio as a
					// picked photo.
					CropImage.activity(Uri.fromFile(SocialUtils.getImageTempFile(getApplicationContext())))
							.setGuidelines(CropImageView.Guidelines.ON)
							.setRequestedSize(AppUtils.dpToPx(this, 280), AppUtils.dpToPx(this, 210))
							.setAspectRatio(4, 3)
							.start(this);
				}
				break;
			case BLUETOOTH_PAIRING_REQUEST_CODE:
				// Acts on any non-null data, whatever the result code. The new address is saved
				// first, so the service restarted below reads it.
				if (data != null) {
					String newMac = data.getStringExtra("ble-device-address");

					UserDataModel userModel = AppPreferences.getUserModel(this.getApplicationContext());
					userModel.setCloveDeviceBleId(newMac);
					AppPreferences.saveUserModel(this.getApplicationContext(), userModel);

					//
					// Disconnect from the gatt to close profiles
					//
					if (mBluetoothHandlerService != null) {
						mBluetoothHandlerService.closeGatt();
					}
					//
					// Disconnect from the Bluetooth service and stop the service
					// Give the service a second to disconnect
					// Start the service with the new MAC address
					//
					// Disconnect from service
					//
					if (mBound) {
						unbindService(mConnection);
						mBound = false;
					}
					//
					// Stop the service
					//
					Intent serviceIntent = new Intent(this, BluetoothHandlerService.class);
					stopService(serviceIntent);

					//
					// Start the new BLE service after one second
					//
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent serviceIntent = new Intent(getBaseContext(), BluetoothHandlerService.class);
							startService(serviceIntent);
							bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
							AppUtils.onPairedDeviceChanged(HomeScreenActivity.this);
						}
					}, 1000);
				}
				break;
			case FIRMWARE_UPDATE_ACTIVITY:
				// Only a successful update is counted and reported.
				if (resultCode == Activity.RESULT_OK) {

					Analytics.onFirmwareUpdated();
					isFirmwareupdatesentCount++;
				}
				break;
			case MOCK_REQUEST_CODE:
				// Any result code ends the panic. If the service is not bound, the stop is kept in
				// mStopPanicOnConnect and applied in onServiceConnected.
				mIsAlreadyShowingDialog = false;
				if (mBluetoothHandlerService != null) {
					mBluetoothHandlerService.stopPanic();
				} else {
					mStopPanicOnConnect = true;
				}
				break;

			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				if (resultCode == Activity.RESULT_OK) {
					try {
						Uri resultUri = result.getUri();
						String path = resultUri.getPath();
						selFile = new File(path);
						// The crop output is decoded downsampled and written as quality-75 JPEG to
						// the app-private _profile_img.jpg. The fragment then receives both the
						// bitmap and that file.
						Bitmap bitmapw = SocialUtils.decodeSampledBitmap(selFile);
						FileOutputStream out = openFileOutput("_profile_img.jpg",
								Context.MODE_PRIVATE);
						ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();

						try {
							bitmapw.compress(Bitmap.CompressFormat.JPEG, 75, out);
							bitmapw.compress(Bitmap.CompressFormat.JPEG, 75, jpegByteArrayOutputStream);
							out.flush();
						} finally {
							// The finally block closes the stream even when compress or flush
							// throws.
							out.close();
						}
						selFile = new File(getFilesDir() + "/_profile_img.jpg");
						homeScreenFragment.onProfilePhotoReady(bitmapw, selFile);
						jpegByteArrayOutputStream.toByteArray();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
					result.getError();
				}
				break;
		}
	}

	/**
	 * Incremented for each successful firmware-update result; it lives only as long as this
	 * activity instance.
	 */
	int isFirmwareupdatesentCount;
}
