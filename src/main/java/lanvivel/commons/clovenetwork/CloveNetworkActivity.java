/*
 * Drives a dashboard with a safety circle, a fitness circle with step progress, and a
 * thinking-about-you (TAU) contact, while keeping a reverse-geocoded address fresh for outgoing
 * TAU messages. onResume fills the safety circle from nominees or invitees depending on app type,
 * then runs loadFitnessNetwork, which also sets status texts and wires the buttons; both load
 * profile images asynchronously and hand the collected bitmap lists to a CircularView. Location
 * fixes from onCreate, from updates requested in onStart and from the send path all run
 * AddressLookupTask, which saves the address into preferences for later requests. Event bus
 * registration and location updates are held only between onStart and onStop.
 */
package lanvivel.commons.clovenetwork;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.otto.Subscribe;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.EventBus;
import unnamed.ImageLoader;
import unnamed.LocationHelper;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;
import unnamed.AppUtils;

public class CloveNetworkActivity extends CloveBaseActivity implements LocationListener, View.OnClickListener {
    /**
     * Counts nominee images whose ImageLoader.load call threw before any callback;
     * loadSafetyNetwork resets it and subtracts it to know how many bitmaps can still arrive.
     */
    int failedImageCount = 0;
    private static final String LOG_TAG = CloveNetworkActivity.class.getSimpleName();
    /**
     * Incremented by loadFitnessNetwork for each clover with a zero counterpart user id and for
     * each failed image load; it carries over between loads.
     */
    int missingCloverCount = 0;
    /**
     * Static, so the fitness clover service is started at most once per process when no clovers
     * are stored, across every instance of this screen.
     */
    private static boolean hasShownFitnessPrompt = false;
    /**
     * Assigned only by loadSafetyNetwork or setupSafetyCircle; one of them runs on every onResume,
     * which setProgressVisible relies on.
     */
    private ProgressBar progressBar;
    private String userId;
    private TextView fitnessStatusMsg;

    // Declaring a Location Manager
    private LocationManager locationManager;
    private boolean gpsEnabled;
    /**
     * Last coordinates read from a provider; they stay 0.0 until a last-known fix is found, and
     * whatever they hold is what the TAU request sends.
     */
    double latitude = 0.0d;
    double longitude = 0.0d;
    private boolean networkEnabled;
    /**
     * Address text shared between AddressLookupTask results and the TAU request builder.
     */
    private String currentLocation;

    @Override
    public String getScreenName() {
        return Screen.my_net_dashboard.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_clove_network);

        // Empty when no id is stored, in which case no clover's fromUserId matches it below.
        userId = PreferenceHelper.getPrefString(getApplicationContext(), PrefKey.USER_ID, "");

        setToolbarTitle(AppResources.string.my_clover_grid);
        showToolbarDivider();

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Only when both fine and coarse permission are missing does the screen skip reading a
        // fix; either one is enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location_net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location lastKnownLocation_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // A GPS last-known fix wins; if one exists but GPS is switched off, nothing is read and
        // the network fix is not consulted.
        if (lastKnownLocation_gps != null) {
            if (gpsEnabled) {
                latitude = lastKnownLocation_gps.getLatitude();
                longitude = lastKnownLocation_gps.getLongitude();
                // Geocoding runs off the main thread; its result lands in preferences through
                // AddressLookupTask.saveAddress.
                new AddressLookupTask().execute(new Double[]{latitude, longitude});
            }
        } else if (location_net != null && networkEnabled) {
            latitude = location_net.getLatitude();
            longitude = location_net.getLongitude();
            new AddressLookupTask().execute(new Double[]{latitude, longitude});
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The Clove app type shows stored nominees; any other type shows invitees, starting from
        // an empty bitmap list that setupSafetyCircle fills.
        if (SplashActivity.getAppType(getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            loadSafetyNetwork();
        } else {
            setupSafetyCircle(new ArrayList<Bitmap>());
        }
        // Runs on every resume, so the fitness circle, status texts and button listeners are
        // rebuilt each time the screen returns.
        loadFitnessNetwork();
    }

    /**
     * Shows the safety strength text for the stored nominees and fills the safety CircularView
     * once every image that could be requested has loaded.
     */
    private void loadSafetyNetwork() {
        final ArrayList<MyNomineeModel> nominees = AppPreferences.getNominees(this);
        failedImageCount = 0;
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        progressBar = (ProgressBar) findViewById(AppResources.id.tau_progressbar);

        ImageView safetyStrongWeak = (ImageView) findViewById(AppResources.id.safty_strong_weak_iv);
        TextView strengthMsg = (TextView) findViewById(AppResources.id.safety_stenght_status_msg);

        Button addSafetyCloversBtn = (Button) findViewById(AppResources.id.btn_add_safty_clovers);
        addSafetyCloversBtn.setText(AppResources.string.add_guard_clover);


        // Five or more nominees choose the ok message; both branches set the same drawable, so
        // only the text differs.
        if (nominees.size() >= 5) {
            safetyStrongWeak.setImageResource(AppResources.drawable.safety_weak);
            strengthMsg.setText(getString(AppResources.string.your_satfy_network_ok));
        } else {
            safetyStrongWeak.setImageResource(AppResources.drawable.safety_weak);
            strengthMsg.setText(getString(AppResources.string.your_satfy_network_not_ok));
        }

        if (nominees.size() > 0) {

            for (int ii = 0; ii < nominees.size(); ii++) {
                try {
                    // Loads are asynchronous; each callback appends to the shared bitmaps list in
                    // arrival order.
                    ImageLoader.load(CloveNetworkActivity.this, nominees.get(ii).getNomineeUser().getDpUrl()
                            .toString(), new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            bitmaps.add(bitmap);
                            // Fires when the count reaches nominees minus those that threw: with
                            // four nominees and one failure, the third bitmap triggers it.
                            if (bitmaps.size() == nominees.size() - failedImageCount) {


                                final CircularView mCv = (CircularView) findViewById(AppResources.id.circcularview);
                                mCv.setObjectsList(bitmaps);
                                // A RelativeLayout skips onDraw by default; enabling drawing lets
                                // CircularView place its buttons.
                                mCv.setWillNotDraw(false);
                                // The listener performs a click on the add-safety button, reusing
                                // that button's handling in onClick.
                                mCv.setAddButtonClickListner(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        findViewById(AppResources.id.btn_add_safty_clovers).performClick();

                                    }
                                });

                            }
                        }
                    });
                } catch (Exception e) {
                    // A null picture URL makes toString throw here; the nominee is counted as
                    // failed so the completion check above does not wait for it.
                    failedImageCount++;
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Same layout work as loadSafetyNetwork but for invitees and with no completion count: the
     * circle gets the current list after every image, after every failed load and, when there are
     * no invitees, right away with the empty list.
     */
    private void setupSafetyCircle(final ArrayList<Bitmap> bitmaps) {

        final ArrayList<MyInviteesModel> nominees = AppPreferences.getInvitees(this);
        progressBar = (ProgressBar) findViewById(AppResources.id.tau_progressbar);

        ImageView safetyStrongWeak = (ImageView) findViewById(AppResources.id.safty_strong_weak_iv);
        TextView strengthMsg = (TextView) findViewById(AppResources.id.safety_stenght_status_msg);

        Button addSafetyCloversBtn = (Button) findViewById(AppResources.id.btn_add_safty_clovers);
        addSafetyCloversBtn.setText(AppResources.string.add_remove_clovers);


        // The threshold of five matches the nominee path but picks the clovenet message variants.
        if (nominees.size() >= 5) {
            safetyStrongWeak.setImageResource(AppResources.drawable.safety_weak);
            strengthMsg.setText(getString(AppResources.string.your_satfy_network_ok_clovenet));
        } else {
            safetyStrongWeak.setImageResource(AppResources.drawable.safety_weak);
            strengthMsg.setText(getString(AppResources.string.your_satfy_network_not_ok_clovenet));
        }

        if (nominees.size() > 0) {

            for (int ii = 0; ii < nominees.size(); ii++) {
                try {
                    ImageLoader.load(CloveNetworkActivity.this, nominees.get(ii).getProfile().getDpUrl()
                            .toString(), new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            bitmaps.add(bitmap);
                            final CircularView mCv = (CircularView) findViewById(AppResources.id.circcularview);
                            mCv.setObjectsList(bitmaps);
                            mCv.setWillNotDraw(false);
                            mCv.setAddButtonClickListner(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    findViewById(AppResources.id.btn_add_safty_clovers).performClick();

                                }
                            });

                        }
                    });
                } catch (Exception e) {
                    // Shares failedImageCount with the nominee path, though only loadSafetyNetwork
                    // resets or reads it.
                    failedImageCount++;
                    final CircularView mCv = (CircularView) findViewById(AppResources.id.circcularview);
                    mCv.setObjectsList(bitmaps);
                    mCv.setWillNotDraw(false);
                    mCv.setAddButtonClickListner(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findViewById(AppResources.id.btn_add_safty_clovers).performClick();

                        }
                    });
                    e.printStackTrace();
                }

            }
        } else {

            // An empty list still goes to the view, giving it an image count of zero so placement
            // adds no buttons.
            final CircularView mCv = (CircularView) findViewById(AppResources.id.circcularview);
            mCv.setObjectsList(bitmaps);
            mCv.setWillNotDraw(false);
            mCv.setAddButtonClickListner(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(AppResources.id.btn_add_safty_clovers).performClick();

                }
            });
        }
    }

    /**
     * Rebuilds the fitness section: stored clovers feed the circle, the step percentage picks a
     * status message, the donut shows steps against target, and the TAU controls and click
     * listeners are set up. Also reached from the event bus.
     */
    private void loadFitnessNetwork() {

        final ArrayList<FitnessCloverData> clovers = new ArrayList<>();
        fitnessStatusMsg = (TextView) findViewById(AppResources.id.fitness_strength_status_msg);

        int fitnessStepMountPercentage = computeFitnessPercent();

        ArrayList<FitnessCloverData> cloversTemp = AppPreferences.getFitnessClovers(getApplicationContext());
        // Preferences may return null; copying into a final list keeps clovers non-null and usable
        // from the callbacks.
        if (cloversTemp != null) {
            clovers.addAll(cloversTemp);
        }

        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // A one-element array lets the anonymous callbacks read a counter that the catch block
        // below increments, since captured locals must be effectively final.
        final int[] failedClovers = new int[1];
        if (clovers.size() > 0) {


            for (int i = 0; i < clovers.size(); i++) {
                try {
                    String urlMain;
                    // With a zero id the picture comes from whichever side is not the current
                    // user, and a zero user id on that side counts as a missing clover; a non-zero
                    // id uses the clover's own picture.
                    if (clovers.get(i).getId() == 0) {
                        if (userId.equals(String.valueOf(clovers.get(i).getFromUserId()))) {
                            if (clovers.get(i).getToUserId() == 0) {
                                missingCloverCount++;
                            }
                            urlMain = clovers.get(i).getToUserDpUrl();
                        } else {
                            if (clovers.get(i).getFromUserId() == 0) {
                                missingCloverCount++;
                            }
                            urlMain = clovers.get(i).getFromUserDpUrl();
                        }
                    } else {
                        urlMain = clovers.get(i).getDpUrl();
                    }

                    ImageLoader.load(CloveNetworkActivity.this, urlMain, new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            bitmaps.add(bitmap);
                            // Fills the circle only once every clover whose load did not throw
                            // has delivered.
                            if (bitmaps.size() == clovers.size() - failedClovers[0]) {
                                final CircularView mCv = (CircularView) findViewById(AppResources.id.fitness_circularview);
                                mCv.setObjectsList(bitmaps);
                                mCv.setWillNotDraw(false);
                                mCv.setAddButtonClickListner(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        findViewById(AppResources.id.btn_add_fitnees_clovers).performClick();

                                    }
                                });

                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed load counts both as missing and as failed, shrinking the total the
                    // completion check waits for.
                    missingCloverCount++;
                    failedClovers[0]++;
                    e.printStackTrace();
                }

            }

            // Percent bands are below 70, 70 to 94, and 95 and up; 75 percent picks the middle
            // message, and values above 100 fall in the top band.
            if (fitnessStepMountPercentage < 70) {
                String clovers_msg = getString(AppResources.string.fitnessmsg_70_hasclovers);
                // Only the lowest band formats the user's name into its text.
                String msg = String.format(clovers_msg, AppPreferences.getUserModel(this).getName());
                fitnessStatusMsg.setText(msg);
            }
            if (fitnessStepMountPercentage >= 70 && fitnessStepMountPercentage < 95) {
                String clovers_msg = getString(AppResources.string.fitnessmsg_70_95_hasclovers);
                fitnessStatusMsg.setText(clovers_msg);
            }
            if (fitnessStepMountPercentage >= 95) {
                String clovers_msg = getString(AppResources.string.fitnessmsg_90_hasclovers);
                fitnessStatusMsg.setText(clovers_msg);
            }
        } else {
            // With no stored clovers the fitness clover service is started, once per process.
            if (!hasShownFitnessPrompt) {
                hasShownFitnessPrompt = true;
                AppPreferences.startFitnessCloversService(this);
            }

            // The flag is already true on every path here, so the no-clover message is always set.
            if (hasShownFitnessPrompt) {
                if (fitnessStepMountPercentage < 70) {
                    fitnessStatusMsg.setText(String.format(getString(AppResources.string.fitnessmsg_70), AppPreferences.getUserModel(this).getName()));
                }

                if (fitnessStepMountPercentage >= 70 && fitnessStepMountPercentage < 95) {
                    String clovers_msg = getString(AppResources.string.fitnessmsg_70_95);
                    fitnessStatusMsg.setText(clovers_msg);
                }

                if (fitnessStepMountPercentage >= 95) {
                    String clovers_msg = getString(AppResources.string.fitnessmsg_90);
                    fitnessStatusMsg.setText(clovers_msg);

                }
            }

        }
        // SETUP FITNESS CIRCLE PROGRESS BAR
        final DonutProgress mDonutProgress = (DonutProgress) findViewById(AppResources.id.fitness_circle_progress);
        HashMap<String, Integer> fitnessSteps = FitnessDashboardActivity.getDashboardSummary(this);
        // Max and progress come from the dashboard summary under the same keys
        // computeFitnessPercent reads.
        mDonutProgress.setMax(fitnessSteps.get("target"));
        mDonutProgress.setProgress(fitnessSteps.get("noOfSteps"));
        TextView stepsView = (TextView) findViewById(AppResources.id.steps_network);
        stepsView.setText(fitnessSteps.get("noOfSteps").toString());

        // END FITNESS CIRCLE PROGRESS BAR


        //for thinking about you
        TAUConnectionModel tauConnection = AppPreferences.getTauConnection(this);
        Button clovenetChangeTauButton = (Button) findViewById(AppResources.id.change_tau_connection);
        Button clovenetSendTauButton = (Button) findViewById(AppResources.id.btn_think_of_clover);
        TextView notYetAcceptedTextView = (TextView) findViewById(AppResources.id.not_yet_accepted);

        // No connection or a blank name hides sending and the pending note and shows the chooser
        // prompt in upper case.
        if (tauConnection == null || AppUtils.isNullOrEmpty(tauConnection.getName())) {
            clovenetSendTauButton.setVisibility(View.GONE);
            notYetAcceptedTextView.setVisibility(View.GONE);
            clovenetChangeTauButton.setText(getString(AppResources.string.clove_not_choosen_msg).toUpperCase());
        } else {
            ImageLoader.load(CloveNetworkActivity.this, tauConnection.getDpUrl(), new SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                }
            });
            // A status equal to the accepetd string resource wires the send button to onClick;
            // otherwise the name plus the not-yet-accepted text is shown.
            if (tauConnection.getStatus().equals(getString(AppResources.string.accepetd))) {
                clovenetSendTauButton.setText(getString(AppResources.string.send).toUpperCase());
                clovenetSendTauButton.setOnClickListener(this);
            } else {
                clovenetSendTauButton.setVisibility(View.GONE);
                notYetAcceptedTextView.setVisibility(View.VISIBLE);
                notYetAcceptedTextView.setText(tauConnection.getName() + getString(AppResources.string.not_yet_accepted));
                clovenetChangeTauButton.setText(getString(AppResources.string.tau_choose));
            }

            // Any named connection hides the change button, accepted or not.
            clovenetChangeTauButton.setVisibility(View.GONE);
        }

        // Listeners are set on each call, replacing earlier ones; the send button is wired above
        // only when the connection is accepted.
        findViewById(AppResources.id.change_tau_connection).setOnClickListener(this);
        findViewById(AppResources.id.btn_add_fitnees_clovers).setOnClickListener(this);
        findViewById(AppResources.id.btn_add_safty_clovers).setOnClickListener(this);


    }


    /**
     * Every action first needs network access; without it a toast is shown and nothing opens.
     * Analytics are logged only after the navigation call.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == AppResources.id.change_tau_connection) {
            if (!AppUtils.isNetworkAvailable(this)) {
                CloveBaseActivity.makeToastFromResource(CloveNetworkActivity.this, AppResources.string.checkyourinternet, 1).show();
                return;
            }
            Navigator.openTauConnectionPicker(this);
        }
        if (id == AppResources.id.btn_add_fitnees_clovers) {
            if (!AppUtils.isNetworkAvailable(this)) {
                CloveBaseActivity.makeToastFromResource(CloveNetworkActivity.this, AppResources.string.checkyourinternet, 1).show();
                return;
            }
            Navigator.openFitnessInvite(this, true);
            logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.my_net_dashboard.toString())
                    .setUiElementName2(UiElement.add_buddy_button.toString())
                    .setDescriptionKey2(Description.open_fit_social_buddy_invite.toString()));
        }
        if (id == AppResources.id.btn_add_safty_clovers) {
            if (!AppUtils.isNetworkAvailable(this)) {
                CloveBaseActivity.makeToastFromResource(CloveNetworkActivity.this, AppResources.string.checkyourinternet, 1).show();
                return;
            }
            Navigator.openSafetyInvite(this, 1, true);
            logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.my_net_dashboard.toString())
                    .setUiElementName2(UiElement.add_safety_contacts_button.toString())
                    .setDescriptionKey2(Description.open_safety_net_contact_invite.toString()));
        }
        if (id == AppResources.id.btn_think_of_clover) {
            if (!AppUtils.isNetworkAvailable(this)) {
                CloveBaseActivity.makeToastFromResource(CloveNetworkActivity.this, AppResources.string.checkyourinternet, 1).show();
                return;
            }
            startThinkingAboutYou();
            logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.my_net_dashboard.toString())
                    .setUiElementName2(UiElement.add_specialone_button.toString())
                    .setDescriptionKey2(Description.open_tau_messages.toString()));
        }
    }


    /**
     * Shows the progress bar, which the response, error, permission and exception paths of the
     * request hide again.
     */
    private void startThinkingAboutYou() {

        setProgressVisible(true);


        sendThinkingAboutYouRequest();
    }

    private void sendThinkingAboutYouRequest() {

        if (!AppUtils.isNetworkAvailable(this)) {
            CloveBaseActivity.makeToastFromResource(CloveNetworkActivity.this, AppResources.string.checkyourinternet, 1).show();
            return;
        }

        HashMap<String, String> mapHeaders = new HashMap<>();
        // Sent as the x-clove-user-id header alongside the JSON body.
        mapHeaders.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());
        try {
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

            // Without location permission no request is sent and the progress bar is hidden again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Need location permission to serve you better", Toast.LENGTH_LONG).show();
                setProgressVisible(false);
                return;
            }

            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


            // Same GPS-first choice as onCreate. The lookup started here finishes later on the
            // main thread, so the address sent below is the one saved by an earlier lookup.
            if (locationGps != null) {
                if (gpsEnabled) {
                    latitude = locationGps.getLatitude();
                    longitude = locationGps.getLongitude();
                    new AddressLookupTask().execute(new Double[]{latitude, longitude});
                }
            } else if (locationNet != null && networkEnabled) {
                latitude = locationNet.getLatitude();
                longitude = locationNet.getLongitude();
                new AddressLookupTask().execute(new Double[]{latitude, longitude});
            }


            // Coordinates are sent even without a fresh fix, as the last values read or 0.0.
            JSONObject params = new JSONObject();
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("text", AppPreferences.getCustomTayMessage(this));
            // The address text is sent only when the user shares location, location services are
            // on, a saved address exists and the GPS provider is enabled; otherwise location is an
            // empty string. With GPS off the user also sees a toast.
            if (AppPreferences.isLocationShared(this)) {
                currentLocation = AppPreferences.getAddress(this);

                if (LocationHelper.isLocationEnabled(this) && currentLocation != null) {
                    params.put("location", currentLocation);
                } else {
                    params.put("location", "");
                }
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, AppResources.string.location_disable, Toast.LENGTH_LONG).show();
                    params.put("location", "");
                }
            } else {
                params.put("location", "");
            }


            Logger.log(LOG_TAG, "Requesting data: " + params);

            // Endpoint looked up by key from RequestManager; the POST carries the JSON params and
            // the header map.
            String url = RequestManager.getInstance().getUrl("thinkingAboutYou");
            ApiJsonRequestWithHeaders jsonObjectRequest = new ApiJsonRequestWithHeaders(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // On success the TAU connection is re-read for its name in the
                            // confirmation toast, and the TAU log service is started.
                            setProgressVisible(false);
                            TAUConnectionModel tauConnection = AppPreferences.getTauConnection(CloveNetworkActivity.this);
                            AppPreferences.startTauLogService(CloveNetworkActivity.this);
                            CloveBaseActivity.makeToast(CloveNetworkActivity.this, getString(AppResources.string.msg_sent_to) + tauConnection.getName(), Toast.LENGTH_LONG).show();

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressVisible(false);
                    Logger.log(LOG_TAG, "Volley Error for notify tau: " + error);
                    CloveBaseActivity.makeToastFromResource(CloveNetworkActivity.this, AppResources.string.unexpected_error, 1).show();
                }
            }, mapHeaders);
            // Tagging with LOG_TAG groups this request in the Volley queue under the screen's
            // name.
            jsonObjectRequest.setTag(LOG_TAG);
            RequestManager.getInstance().addToRequestQueue(jsonObjectRequest);

        } catch (Exception e) {
            setProgressVisible(false);
            Logger.log(LOG_TAG, "Exception : " + e.toString());
        }
    }


    /**
     * Requires progressBar to have been assigned by one of the safety loaders, which onResume
     * runs.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Otto calls this for each posted list of fitness clovers while the screen is registered; the
     * posted list is ignored and data is re-read from preferences.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void loadCloveFitnessData(ArrayList<FitnessCloverData> mFitnessClovers) {
        loadFitnessNetwork();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop, so events arrive only while the
        // screen is started.
        EventBus.getInstance().getBus().register(this);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Both providers report at most every 500 ms and after 15 m of movement; each fix goes to
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 15, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 15, this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().getBus().unregister(this);
        locationManager.removeUpdates(this);
    }


    /**
     * The result can exceed 100: 7200 of 6000 steps gives 120.
     */
    private int computeFitnessPercent() {
        HashMap<String, Integer> fitnessSteps = FitnessDashboardActivity.getDashboardSummary(this);
        int target = fitnessSteps.get("target");
        int noOfSteps = fitnessSteps.get("noOfSteps");
        // Integer percent, truncated: 4500 of 6000 steps gives 75. A target of 0 counts as met.
        int noOfStepsPercent = target != 0 ? (noOfSteps * 100) / target : 100;
        return noOfStepsPercent;
    }

    /**
     * Only refreshes the saved address; latitude and longitude are not updated, so the TAU request
     * still reads its own last-known fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        new AddressLookupTask().execute(new Double[]{location.getLatitude(), location.getLongitude()});

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Raw AsyncTask: geocodes the given coordinates on a worker thread and saves the resulting
     * string on the main thread.
     */
    class AddressLookupTask extends AsyncTask {
        private String lastAddress;

        private AddressLookupTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Passing a Double[] to the raw execute(Object...) makes it the params array itself,
            // so the cast back holds and params[0], params[1] are latitude and longitude.
            return reverseGeocodeInBackground((Double[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            saveAddress((String) result);
        }

        protected String reverseGeocodeInBackground(Double... params) {
            lastAddress = CloveNetworkActivity.this.reverseGeocode(params[0], params[1]);
            return lastAddress;
        }


        /**
         * Removes every literal null text before saving: a result of Old Town, null is stored as
         * Old Town, followed by a bare comma and space. A null result saves nothing.
         */
        protected void saveAddress(final String result) {
            currentLocation = result;
            if (currentLocation != null && getApplicationContext() != null) {
                if (!currentLocation.contains("null")) {
                    AppPreferences.saveAddress(getApplicationContext(), currentLocation);
                } else {
                    currentLocation = currentLocation.replaceAll("null", "");
                    AppPreferences.saveAddress(getApplicationContext(), currentLocation);
                }

            }


        }
    }

    /**
     * Geocodes one result into sublocality and locality joined by a comma, or just the locality
     * when there is no sublocality; the joined address lines are built but only logged. Returns an
     * empty string when geocoding fails or yields no locality.
     */
    private String reverseGeocode(double latitude, double longitude) {

        String address = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);

            // An empty list makes get(0) throw; the outer catch then leaves address as an empty
            // string.
            if (addressList != null) {
                Address addressDetail = addressList.get(0);
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < addressDetail.getMaxAddressLineIndex(); i++) {
                    sb.append(addressDetail.getAddressLine(i)).append(",");
                }
                address = sb.toString();
                try {
                    // Overwrites the joined lines; a null locality after a sublocality gives text
                    // ending in null, which saveAddress strips.
                    address = addressList.get(0).getSubLocality() != null ? addressList.get(0).getSubLocality() + ", " + addressList.get(0).getLocality() : addressList.get(0).getLocality();
                    Logger.log(LOG_TAG, "Address : " + sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.log(LOG_TAG, "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached with null when both sublocality and locality are null.
        if (address == null) {
            return "";
        } else {
            return address;
        }

    }
}
