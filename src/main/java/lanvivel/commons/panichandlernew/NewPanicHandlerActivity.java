/*
 * Runs a responder's live view of one panic, identified by the PanicMessage passed in the intent
 * extra "panic-message-key". onCreate parses the needy's starting coordinates, fires the first
 * getalllocation request and the share-URL request, and waits for the map; onMapReady then starts
 * a Handler loop that polls getalllocation again every 10 seconds. Each poll's raw JSON is kept in
 * mPrefetchedLocationData and parsed by handleAllUserLocationResponse, which compares it with the
 * previous poll to build movement text, sorts users by distance and feeds the list fragment and,
 * when the map is showing, the markers. Most user actions send JSON requests through
 * RequestManager tagged with TAG, so onStop can cancel them together. Ending the panic stops the
 * poll loop and posts an end message on the event bus.
 */
package lanvivel.commons.panichandlernew;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.CallSecurityResponse;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.nearbydevices.SortByPriority;
import lanvivel.commons.panicflow.MarkerDetails;
import lanvivel.commons.panicflow.PanicActionsFragment;
import lanvivel.commons.smsmodule.PanicMessage;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiRequest;
import unnamed.EventBus;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PermissionHelper;
import unnamed.R;
import unnamed.RequestManager;

public class NewPanicHandlerActivity extends CloveBaseActivity implements CallSecurityListAdapter.CallSecurityInterFace,PanicHandlerActivityInterface,OnMapReadyCallback {
    /**
     * Also the tag set on every request this class queues, except the security-agency lookups, so
     * onStop can cancel them as a group.
     */
    static final String TAG = NewPanicHandlerActivity.class.getSimpleName();
    /**
     * Request code for the CALL_PHONE permission prompt raised by the user dialog's call button
     * and by callPolice.
     */
    private static final int CALL_LOG_PERMISSION_REQUEST = 657;
    /**
     * Request code for the combined location and SMS permission prompt in
     * requestLocationAndSmsPermissions.
     */
    private static final int LOCATIO_PERMSISIONS = 878;
    /**
     * Request code for navigation launches; onActivityResult uses it to clear isDriving when the
     * user comes back.
     */
    private static final int MAP_DRIVING_REQUEST_CODE = 17891;
    /**
     * Passed when the app settings screen is opened from a permission rationale dialog;
     * onActivityResult does not act on it.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 198;
    public static final int SAVIOUR_MINIMUM_DISTANCE_FOR_CLOSURE_PROMPT = 50;
    /**
     * Radius in meters of the tinted circle first drawn around the needy in onMapReady;
     * zoomForRadius(10000) gives 16 - log2(20), about 11.68, truncated to zoom 11.
     */
    private final int DEFAULT_RADIUS_BOUND_CIRCLE = 10000;
    /**
     * Boxed so null can mean unknown: parseNeedyCoordinates nulls both on missing or bad text, and
     * onMapReady, the camera listener and driveToNeedy test for null. Each poll overwrites them
     * with the server's position, and updateNeedyLocation swaps in the approximate position when
     * one is given.
     */
    Double needyLatitude = 0.0;
    Double needyLongitude = 0.0;
    /**
     * Kept in step with the bound circle by the camera listener, which sets it to 40% of the
     * shorter visible side of the map.
     */
    float boundCircleRadiusInMeters = DEFAULT_RADIUS_BOUND_CIRCLE;
    /**
     * Walked by refreshMarkerDetails on every camera change.
     */
    HashMap<Marker, MarkerDetails> mMarkerDetailsMap = new HashMap<>();
    boolean mDialogDownArrowOpened = false;
    /**
     * User markers from the latest updateUserMarkers pass, mapped to their data; onMarkerClicked
     * looks markers up here, and the map is cleared and refilled on each marker update.
     */
    HashMap<Marker, UserLocation> mMarkerUserMap = new HashMap<>();
    /**
     * User ids already sent a forward by alertSafetyContacts during this activity. Ids are added
     * when the forward is queued, and removed again when the forward fails, so a retry alerts them.
     */
    ArrayList<String> mAlertedAngels = new ArrayList<>();

    /**
     * Latest list from getActionsByGuardians, also handed to the actions fragment; null until the
     * first successful reply.
     */
    List<GuardianActionResponse> allGuardianActions;
    /**
     * Share link from getShareUrl; stays null until that reply arrives, so an early openPanicShare
     * passes null to the navigator.
     */
    private String accessUrl;

    /**
     * Bounce played on the collapsed action bar; it repeats 50 times, and togglePanicActions
     * starts it on collapse and clears it on expand.
     */
    Animation animBounce;
    /**
     * Exists only once onMapReady has drawn it with known needy coordinates, so the camera
     * listener checks it for null.
     */
    private Circle boundCircle;
    /**
     * Raised when forwardPanicTicket starts and lowered by either response callback.
     */
    private boolean mForwardCallInProgress;
    private PanicMessage mPanicMessage;
    /**
     * Self-reposting poll task built by startLocationUpdates; stopLocationUpdates removes it from
     * the handler.
     */
    private Runnable mPerpetualLocationRetrieverRunnable;
    private Context mContext;
    /**
     * Raw JSON of the latest getalllocation reply. fetchAllUserLocations nulls it when a request
     * starts, so replays from onMapReady or toggleListMapView use a reply only once no newer
     * request is pending.
     */
    private String mPrefetchedLocationData;
    /**
     * Parsed data of the current poll; alertSafetyContacts reads its user list.
     */
    private AllUserLocationData mCurrentAllUserLocationData;
    /**
     * Parsed data of the poll before, the baseline that updateMovementStatus compares positions
     * and distances against.
     */
    private AllUserLocationData mPreviousAllUserLocationData;
    private View mPanicActionFragmentLayout;
    private View mMapFragmentContainer;
    private View mListFragmentContainer;
    private ProgressBar mProgressBar;
    private TextView mMockSession;
    private Toolbar mToolbar;
    private ImageView mPanicActionBarArrowIv;
    private GoogleApiClient mClient;
    GoogleMap mMap;
    private ImageView mMapListSwitchIconIv;
    private String mUserId;

    private boolean isDriving;
    TextView tvAction;
    private boolean mMapReady;
    AlertDialog gpsEnableDialog;
    private Gson gson = new Gson();
    AlertDialog networkAlertDialog;
    /**
     * Created with the activity on the main thread, so the poll task runs there and can touch
     * views and fields directly.
     */
    private Handler mLocationRetrieveHandler = new Handler();
    /**
     * Emptied at the start of each updateMovementStatus and filled with users absent from the
     * previous poll.
     */
    private ArrayList<UserLocation> mLocationDataNewUsers = new ArrayList<>();
    /**
     * Empty until the first good poll sets it from the needy profile; several dialogs upper-case
     * it, so it must not be null there.
     */
    private String needyName = "";
    /**
     * Also the dead band in updateMovementStatus: a user's distance to the needy must change by
     * more than 5 m between polls to earn a towards or away message.
     */
    private float MINIMUM_DISTANCE_IN_METERS_FOR_MOVEMENT_DETECTION = 5;//Need to move at least 5 meters to be called as MOVING
    private float MINIMUM_DISTANCE_IN_METERS_FOR_MOVEMENT_FOR_MAP = 50;//Need to move at least 50 meters in order to map it again
    /**
     * Set by stopLocationUpdates and cleared by startLocationUpdates; besides stopping the poll
     * task, it makes fetchAllUserLocations drop replies that arrive after the panic ended.
     */
    private boolean noMoreLocationUpdates;
    /**
     * Stops each later poll from stacking another safe dialog over one already shown.
     */
    private boolean needySafeDialogIsShowing = false;
    private View mPanicActionBarView;

    /**
     * Starts true, but onCreate performs a click on the switch icon, which toggles once, so the
     * screen opens on the map.
     */
    private boolean mIsListViewShowing = true;
    private PanicHandlerListViewFragment mListViewFragment;


    /**
     * Starts true because the actions panel is visible on open; togglePanicActions flips it.
     */
    private boolean isPanicActionsShown = true;

    /**
     * Created in setupPanicActionsFragment at the end of onCreate; the share-URL and
     * guardian-action handlers pass data into it.
     */
    private PanicActionsFragment mPanicActionsFragment;

    /**
     * Limits the approximate-location overlay in updateNeedyMarker to one showing per activity,
     * though a dialog is built on each qualifying poll.
     */
    boolean isapprDialogShown;
    /**
     * Cleared by onCreate's security-agency handler when the agency list is non-empty.
     */
    public boolean hideCallSecurity = true;
    /**
     * Starts true so the collapse scheduled in onCreate is skipped. updateMovementStatus sets it
     * while this user is under 50 m from the needy, and clears it, scheduling a collapse, the
     * first time the user is 50 m or more away.
     */
    private boolean isNearByDialogShowing=true;

    /**
     * Static bridge so the separate error-listener class can reach the private showToast, which
     * uses Toast.LENGTH_LONG.
     */
    static void showLongToast(NewPanicHandlerActivity activity, String message) {
        activity.showToast(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_panic_handler);
        mContext=NewPanicHandlerActivity.this;
        mProgressBar = (ProgressBar) findViewById(R.id.panic_handler_progress_bar);
        mMockSession = (TextView) findViewById(R.id.mock_session_label);
        mMockSession.setVisibility(View.GONE);
        tvAction = (TextView) findViewById(R.id.action_title);
        // The panic under way; every request in this class reads its panic code, so without it the
        // activity toasts an error and closes.
        mPanicMessage = (PanicMessage) getIntent().getSerializableExtra("panic-message-key");
        if(mPanicMessage == null) {
            makeToastFromResource(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (mPanicMessage != null && mPanicMessage.isTestMode()) {
            mMockSession.setVisibility(View.VISIBLE);
        }
        JSONObject object = null;
        // The path embeds the panic code, as panic/<code>/securityAgency, and RequestManager turns
        // it into the full URL.
        String url  = RequestManager.getInstance().getUrl("panic/" + mPanicMessage.getPanicCode() + "/securityAgency");
        // The request is built here but not queued
        ApiRequest request = new ApiRequest<JSONObject>(Request.Method.GET, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }
             void handleResponse(JSONObject response){
                if(response!=null){
                    // Gson maps the whole reply onto CallSecurityResponse; a non-empty data list
                    // reveals the call-security option.
                    CallSecurityResponse callSecurityResponse = gson.fromJson(response.toString(),
                            new TypeToken<CallSecurityResponse>() {}.getType());
                    if(callSecurityResponse.getData().size()>0) {
                        hideCallSecurity = false;
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
            }
        });

        // Map setup is asynchronous; onMapReady fires later and only then starts the polling loop.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.panic_handler_map_fragment);
        mapFragment.getMapAsync(this);
        mListViewFragment = (PanicHandlerListViewFragment) getSupportFragmentManager().findFragmentById(R.id.panic_handler_list_fragment);
        // Must come before fetchAllUserLocations: it also loads mUserId, which goes into the
        // getalllocation body, and the parsed coordinates let onMapReady center the map before the
        // first reply arrives.
        parseNeedyCoordinates();
        // The spinner stays up until the first location reply or its error hides it.
        setLoading(true);
        fetchAllUserLocations();
        fetchShareUrl();
        mToolbar = (Toolbar) findViewById(R.id.panic_handler_tool_bar);
        setupToolbar(mToolbar);
        setToolbarTitle(R.string.all_angels);
        mPanicActionFragmentLayout=findViewById(R.id.panic_handler_action_fragment_container);

        mPanicActionBarArrowIv = (ImageView) findViewById(R.id.panic_handler_dropdown_iv);
        mPanicActionBarView = findViewById(R.id.panic_handler_action_bar_rl);
        mPanicActionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanicActions();
            }
        });
        // Loaded once and reused by every collapse of the action bar.
        animBounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
        animBounce.setRepeatCount(50);
        animBounce.setRepeatMode(Animation.RESTART);

        mMapFragmentContainer=findViewById(R.id.panic_handler_map_container_rl);
        mListFragmentContainer=findViewById(R.id.panic_handler_list_container_rl);
        mMapListSwitchIconIv = (ImageView) findViewById(R.id.panic_handler_map_list_switch_icon_iv);
        mMapListSwitchIconIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleListMapView();
            }

        });

        // Toggles the initial list state to the map and logs a map tap event; the fetch above has
        // just nulled mPrefetchedLocationData, so no replay happens here.
        mMapListSwitchIconIv.performClick();
        // Does nothing on open because isNearByDialogShowing starts true.
        schedulePanicActionsCollapse();

        PanicHandlerListViewFragment listFragment = (PanicHandlerListViewFragment) getSupportFragmentManager().findFragmentById(R.id.panic_handler_list_fragment);
        // Each check shows its dialog only while the matching dialog field is still null, so
        // repeated checks do not stack dialogs.
        checkNetworkConnectivity();
        checkGpsEnabled();
        requestLocationAndSmsPermissions();
        setupPanicActionsFragment();
    }



    /**
     * Requests only the missing ones of fine location and SMS. If Android reports that any of them
     * needs a rationale, a dialog sends the user to the app settings screen instead of the system
     * prompt; otherwise the prompt is raised directly with LOCATIO_PERMSISIONS.
     */
    private void requestLocationAndSmsPermissions() {

        String[] requestedPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS
        };

        String[] permissionToBeRequested = PermissionHelper.getMissingPermissions(this, requestedPermissions);

        if (permissionToBeRequested.length > 0) {
            boolean permissionRationaleNeeded = false;

            for (int i = 0; i < permissionToBeRequested.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionToBeRequested[i])) {
                    permissionRationaleNeeded = true;
                }
            }

            if (permissionRationaleNeeded) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.need_permissions_text));
                builder.setMessage(getResources().getString(R.string.need_sms_location_permissions_message));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppUtils.openAppSettingsForResult(NewPanicHandlerActivity.this, SETTINGS_ACTIVITY_REQUEST_CODE);
                    }
                });
                if (!isFinishing()) {
                    builder.show();
                }
            } else {
                ActivityCompat.requestPermissions(this, permissionToBeRequested, LOCATIO_PERMSISIONS);
            }
        }
    }

    /**
     * Posts one togglePanicActions call 5 s later, unless the near-needy prompt is up. It toggles
     * rather than collapses: if the user collapses the panel at 2 s, the call at 5 s expands it
     * again. The new Handler binds to the calling thread's looper.
     */
    private void schedulePanicActionsCollapse()
    {
        if(!isNearByDialogShowing){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    togglePanicActions();
                    Logger.info("panic","logged");
                }
            }, 5000);
        }
    }

    /**
     * On return from navigation, clearing isDriving stops updateNeedyMarker from relaunching
     * navigation as the needy moves.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MAP_DRIVING_REQUEST_CODE) {
            isDriving = false;
        }

    }

    /**
     * Asks getShareUrl for this panic's share link. An OK reply stores data.accessUrl and hands it
     * to both the list fragment and the actions fragment; errors are only logged, leaving
     * accessUrl null.
     */
    private void fetchShareUrl()
    {
        JSONObject object = new JSONObject();
        try {
            object.put("panicCode", mPanicMessage.getPanicCode());
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return ;
        }

        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, RequestManager.getInstance().getUrl("getShareUrl"),
                object,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(final JSONObject response) {

                        handleResponse(response);

                    }

                    void handleResponse(JSONObject response)
                    {

                        if (response != null && response.optString("status")!=null && response.optString("status").equals("OK"))
                        {
                            accessUrl = response.optJSONObject("data").optString("accessUrl");
                            mListViewFragment.setAccessKey(accessUrl);
                            mPanicActionsFragment.setAccessUrl(accessUrl);

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Logger.info(TAG, "Fetch location failed : " + error.toString());

                    }
                });

        // Tagged for onStop; it is the only request in this class given
        // RequestManager.DEFAULT_RETRY_POLICY.
        request.setTag(TAG);
        request.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
        RequestManager.getInstance().add(request);
    }

    @Override
    public void openPanicShare() {

        Navigator.openPanicShare(this,accessUrl,mPanicMessage);
    }

    /**
     * Reads mUserId, then turns the message's latitude and longitude strings into doubles. Any
     * missing or unparseable value nulls both: with "12.9" and "abc", latitude is set to 12.9
     * first, then the longitude parse throws and the catch clears both, so the pair is never left
     * half set.
     */
    private void parseNeedyCoordinates()
    {
        mUserId = AppPreferences.getUserId(getApplicationContext());
        String lat = mPanicMessage.getLatitude();
        String lon = mPanicMessage.getLongitude();
        if (lat != null && lon != null) {
            try {
                needyLatitude = Double.parseDouble(lat);
                needyLongitude = Double.parseDouble(lon);
            } catch (Exception ex) {
                needyLatitude = null;
                needyLongitude = null;
            }

        } else {
            needyLatitude = null;
            needyLongitude = null;
        }
    }



    /**
     * Switches between list and map, logging a tap event each way; INVISIBLE rather than GONE
     * keeps both containers laid out. Going to the map replays the last reply because polls that
     * arrive while the list is up do not touch the markers; the replay compares the data with an
     * identical copy, so every movement message reads as not moving.
     */
    private void toggleListMapView()
    {
        if(mIsListViewShowing==true)
        {
            CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
            cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
            cloveNewAnalyticsEventModel.setUiElementName("map_floating_button");
            cloveNewAnalyticsEventModel.setDescriptionKey("open_panic_user_map_view");
            logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);

            mIsListViewShowing=false;
            mListFragmentContainer.setVisibility(View.INVISIBLE);
            mMapFragmentContainer.setVisibility(View.VISIBLE);
            // The icon shows the view the next tap will open.
            mMapListSwitchIconIv.setImageResource(R.drawable.list_view_icon);
            if(mPrefetchedLocationData!=null){

                handleAllUserLocationResponse(mPrefetchedLocationData);
            }

        }
        else
        {
            CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
            cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
            cloveNewAnalyticsEventModel.setUiElementName("list_floating_button");
            cloveNewAnalyticsEventModel.setDescriptionKey("open_panic_user_list_view");
            logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
            mIsListViewShowing=true;
            mListFragmentContainer.setVisibility(View.VISIBLE);
            mMapFragmentContainer.setVisibility(View.INVISIBLE);
            mMapListSwitchIconIv.setImageResource(R.drawable.location_view);
        }
    }

    private void setupPanicActionsFragment() {

        mPanicActionsFragment = PanicActionsFragment.newInstance(false,mPanicMessage);
        // commitAllowingStateLoss lets the fragment replace go through even if the activity state
        // has already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.panic_handler_action_fragment_container,
                mPanicActionsFragment).commitAllowingStateLoss();
    }

    /**
     * Flips the actions panel. Collapsing hides the container, swaps to the up arrow and the tap
     * hint and starts the bounce; expanding reverses each of these.
     */
    private void togglePanicActions()
    {
        if(isPanicActionsShown)
        {
            isPanicActionsShown =false;
            mPanicActionFragmentLayout.setVisibility(View.GONE);
            tvAction.setText(R.string.tap_to_see_actions);
            mPanicActionBarArrowIv.setImageResource(R.drawable.arrow_up);
            mPanicActionBarView.startAnimation(animBounce);
        }
        else
        {
            isPanicActionsShown =true;
            mPanicActionFragmentLayout.setVisibility(View.VISIBLE);
            mPanicActionBarArrowIv.setImageResource(R.drawable.arrow_down);
            tvAction.setText(R.string.actions);
            mPanicActionBarView.clearAnimation();
        }
    }


    private void setupToolbar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
    }

    public PanicMessage getPanicMessage()
    {
        return mPanicMessage;
    }




    /**
     * Hands interface callers the application context rather than the activity.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }




    @Override
    public String getScreenName()
    {
        return   "panic_dashboard_screen";
    }

    /**
     * Popup for one user marker. The name reads "You" for the viewer's own id. The detail line is
     * kilometers with two decimals plus the movement text: 1234.5 m becomes "1.23 kms". Call goes
     * through a CALL_PHONE check and a confirm dialog; share forwards the panic to this user
     * alone.
     */
    @Override
    public void showUserInfoDialog(final UserLocation userLocationInfo) {
        CloveNewAnalyticsEventModel cloveAnalyticsEventModel = new CloveNewAnalyticsEventModel();
        cloveAnalyticsEventModel.setScreenName("panic_dashboard_screen");
        cloveAnalyticsEventModel.setUiElementName("near_by_users_button");
        cloveAnalyticsEventModel.setDescriptionKey("open_panic_handle_dialog");
        logEvent2(CloveAnalyticsEvent.TAP, cloveAnalyticsEventModel);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.panic_handler_user_info_popup_layout);

        ImageView userProfilePicIv = (ImageView) dialog.findViewById(R.id.panic_handler_user_photo_iv);
        TextView userNameTv = (TextView) dialog.findViewById(R.id.panic_handler_user_name_tv);
        TextView userDetailsTv = (TextView) dialog.findViewById(R.id.panic_handler_user_details_tv);
        ImageView dialogDownArrowIv = (ImageView) dialog.findViewById(R.id.panic_handler_user_info_arrow_iv);

        Button userInfoCallButton=(Button) dialog.findViewById(R.id.user_info_call_button);
        Button userInfoShareButton=(Button) dialog.findViewById(R.id.user_info_share_button);
        ImageLoader.loadImage(this, userProfilePicIv, userLocationInfo.getDpUrl());
        if(mUserId.equals(userLocationInfo.getUserId()))
        {
            userNameTv.setText("You");
        }
        else
        {
            userNameTv.setText(userLocationInfo.getName());
        }
        userDetailsTv.setText(String.format("%.2f kms\n%s", (float) userLocationInfo.getDistanceToNeedy()/1000, userLocationInfo.getMessagesAboutUser()));

        dialogDownArrowIv.setVisibility(View.VISIBLE);
        dialogDownArrowIv.setImageResource(R.drawable.close_button);
        dialogDownArrowIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        userInfoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String[] requestedPermissions = new String[]{
                        Manifest.permission.CALL_PHONE
                };

                // mContext is this activity, set in onCreate, so the Activity casts below hold.
                String[] permissionToBeRequested = PermissionHelper.getMissingPermissions(mContext, requestedPermissions);

                // With the permission missing, the tap only raises the request or the settings
                // dialog and returns; the user must tap call again once it is granted.
                if (permissionToBeRequested.length > 0) {
                    boolean permissionRationaleNeeded = false;

                    for (int i = 0; i < permissionToBeRequested.length; i++) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, permissionToBeRequested[i])) {
                            permissionRationaleNeeded = true;
                        }
                    }

                    if (permissionRationaleNeeded) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(NewPanicHandlerActivity.this);
                        builder.setTitle(getResources().getString(R.string.need_permissions_text));
                        builder.setMessage(getResources().getString(R.string.need_sms_location_permissions_message));
                        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                AppUtils.openAppSettingsForResult(NewPanicHandlerActivity.this, SETTINGS_ACTIVITY_REQUEST_CODE);
                            }
                        });
                        if (!isFinishing()) {
                            builder.show();
                        }
                    } else {
                        ActivityCompat.requestPermissions((Activity)mContext, permissionToBeRequested, CALL_LOG_PERMISSION_REQUEST);
                    }
                    return;
                }

                Logger.info(TAG,"Call user " + userLocationInfo.getName());
                CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
                cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
                cloveNewAnalyticsEventModel.setUiElementName("call_button");
                cloveNewAnalyticsEventModel.setDescriptionKey("open_call_confirm_dialog");
                logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
                showCallConfirmDialog(userLocationInfo);
            }
        });

        userInfoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Logger.info(TAG,"Share location to user " + userLocationInfo.getName());
                CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
                cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
                cloveNewAnalyticsEventModel.setUiElementName("share_location_button");
                cloveNewAnalyticsEventModel.setDescriptionKey("share_panic_user_location");
                logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
                forwardLocation(userLocationInfo);
            }
        });


        dialog.show();
    }

    /**
     * Call confirmation: only the yes button goes on to initiateCall, and the no button logs a
     * dismiss event.
     */
    private void showCallConfirmDialog(UserLocation userLocationInfo)
    {
        final Dialog callRecordDialog = new Dialog(this);
        callRecordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        callRecordDialog.setContentView(R.layout.generic_yes_no_dialog_layout);
        callRecordDialog.getWindow().setBackgroundDrawableResource(R.drawable.clove_dialog_bg_i);
        TextView messageTv=(TextView) callRecordDialog.findViewById(R.id.dialog_message_tv);
        messageTv.setText(String.format(getString(R.string.call_will_be_recorded),userLocationInfo.getName()));
        Button yesButton=(Button)callRecordDialog.findViewById(R.id.dialog_yes_button);
        Button noButton=(Button)callRecordDialog.findViewById(R.id.dialog_no_button);

        yesButton.setText(getString(R.string.initiate_call));
        noButton.setText(getString(R.string.cancel));

       yesButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               callRecordDialog.dismiss();
               initiateCall(userLocationInfo);
           }
       });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
                cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
                cloveNewAnalyticsEventModel.setUiElementName("cancel_button");
                cloveNewAnalyticsEventModel.setDescriptionKey("dismiss_call_confirm_dialog");
                logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
                callRecordDialog.dismiss();

            }
        });

        callRecordDialog.show();
    }

    /**
     * Asks the phoneCall endpoint to connect the viewer (callingUserId) with the chosen user for
     * this panic; a non-null reply goes to handleCallResponse.
     */
    private void initiateCall(final UserLocation userLocationInfo)
    {
        String callingUserId = AppPreferences.getUserId(getApplicationContext());
        JSONObject object = new JSONObject();
        try {
            object.put("callingUserId", callingUserId);
            object.put("receivingUserId", userLocationInfo.getUserId());
            object.put("panicCode", mPanicMessage.getPanicCode());
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return;
        }

        String url  = RequestManager.getInstance().getUrl("phoneCall");
        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(final JSONObject response) {
                        handleResponse(response);
                    }
                    void handleResponse(JSONObject response){
                        if(response != null) {
                            handleCallResponse(response, userLocationInfo.getName(),userLocationInfo.getMobileNumber());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Both error branches pick the same fallback and differ only in logging: a
                        // non-empty number that is not the literal text "null" offers a direct
                        // call through showFailedCallDialog, anything else shows the DND toast. A
                        // number stored as "null" therefore gets the toast.
                        if (error instanceof AuthFailureError) {
                            if(!AppUtils.isNullOrEmpty(userLocationInfo.getMobileNumber())) {
                                if(!userLocationInfo.getMobileNumber().equalsIgnoreCase("null"))
                                    showFailedCallDialog(userLocationInfo.getMobileNumber(), userLocationInfo.getName());
                                else
                                    showToast(userLocationInfo.getName() + " has activated DND mode. " + getString(R.string.connect_call_error));
                            }
                            else {
                                showToast(userLocationInfo.getName() + " has activated DND mode. " + getString(R.string.connect_call_error));
                            }
                        } else {
                            Logger.info(TAG, "volley Error : " + error.toString());
                            if(!AppUtils.isNullOrEmpty(userLocationInfo.getMobileNumber())) {
                                if(!userLocationInfo.getMobileNumber().equalsIgnoreCase("null"))
                                    showFailedCallDialog(userLocationInfo.getMobileNumber(), userLocationInfo.getName());
                                else
                                    showToast(userLocationInfo.getName() + " has activated DND mode. " + getString(R.string.connect_call_error));
                            }
                            else {
                                showToast(userLocationInfo.getName() + " has activated DND mode. " + getString(R.string.connect_call_error));
                            }
                        }
                    }
                });
        request.setTag(TAG);
        RequestManager.getInstance().add(request);
    }

    /**
     * The first parameter holds the phone number, trimmed into a tel: URI for ACTION_CALL. Back
     * and outside taps cannot cancel the dialog; only the cancel button dismisses it, and the call
     * button leaves it open.
     */
    private void showFailedCallDialog(final String userLocationInfo, final String name)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.failued_initiate_call_ialog);
        dialog.findViewById(R.id.call_directly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneContactString = "tel:" + userLocationInfo.trim();
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(phoneContactString));
                startActivity(intent);
            }
        });

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if(!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * A status containing "OK" means the call is being set up. Otherwise a message containing
     * "TRAI NDNC regulations" falls back to direct dialing, and any other message shows the
     * generic error. A reply missing status or message throws JSONException, which also ends in
     * the generic error toast.
     */
    private void handleCallResponse(JSONObject callResponse, String name,String phoneNumber)
    {
        try {
            if(callResponse.get("status").toString().contains("OK"))
            {
                showToast(getString(R.string.call_connect_init_msg));
            }
            else
            {
                if(callResponse.getString("message").contains("TRAI NDNC regulations"))
                {
                    showFailedCallDialog(phoneNumber,name);
                }
                else
                {
                    showToast(getString(R.string.connect_call_error));
                }
            }
        }
        catch (Exception ex)
        {
            showToast(getString(R.string.connect_call_error));
        }

    }

    /**
     * One getalllocation round for this panic and viewer. Nulling mPrefetchedLocationData first
     * means no replay can use the older reply while this one is pending. A reply is dropped once
     * noMoreLocationUpdates is set; an error only hides the spinner, and the next poll, if the
     * loop is running, tries again.
     */
    private void fetchAllUserLocations() {
        JSONObject object = new JSONObject();
        mPrefetchedLocationData = null;
        try {
            object.put("panicCode", mPanicMessage.getPanicCode());
            object.put("userID", mUserId);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return;
        }

        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, RequestManager.getInstance().getUrl("getalllocation"),
                object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        handleResponse(response);

                    }

                    void handleResponse(JSONObject response) {
                        if (response != null && !noMoreLocationUpdates) {
                            mPrefetchedLocationData = response.toString();
                            handleAllUserLocationResponse(mPrefetchedLocationData);
                            setLoading(false);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.info(TAG, "Fetch location failed : " + error.toString());
                        setLoading(false);

                    }
                });

        request.setTag(TAG);
        RequestManager.getInstance().add(request);
    }

    /**
     * Central handler for one getalllocation reply, live or replayed. Every call also starts a
     * getActionsByGuardians request, even when the data turns out null or bad.
     */
    protected void handleAllUserLocationResponse(String responseData) {

        fetchGuardianActions();
        if (responseData == null) {
            return;
        }
        AllUserLocationApiResponse allUserLocationApiResponse = gson.fromJson(responseData,
                AllUserLocationApiResponse.class);
        if (allUserLocationApiResponse == null) {
            Logger.info(TAG, "GSON Conversion error for all user location");
            return;
        }

        // An ERROR status carries the end-of-panic text; other non-OK statuses are just logged and
        // leave the screen as it was.
        if (!allUserLocationApiResponse.getStatus().equals("OK")) {

            if (allUserLocationApiResponse.getStatus().equals("ERROR")) {
                handleRescueStatusMessage(allUserLocationApiResponse.getMessage());
                return;
            }

            Logger.info(TAG, "getalllocation returned error : " + allUserLocationApiResponse);
            return;
        }

        if (allUserLocationApiResponse.getData() == null) {
            Logger.info(TAG, "Data from all useralllocation is null: " + allUserLocationApiResponse);
            return;
        }

        // The needy fields must be updated before updateMovementStatus, which measures every
        // distance from them; previous is replaced only afterwards so the comparison uses the
        // older poll.
        mCurrentAllUserLocationData = allUserLocationApiResponse.getData();
        needyLatitude = mCurrentAllUserLocationData.getPanicMasterData().getLatitude();
        needyLongitude = mCurrentAllUserLocationData.getPanicMasterData().getLongitude();
        needyName = mCurrentAllUserLocationData.getPanicMasterData().getNeedyProfile().getName();
        updateMovementStatus(mCurrentAllUserLocationData, mPreviousAllUserLocationData);
        mPreviousAllUserLocationData = mCurrentAllUserLocationData;
            // Sorting needs the distances updateMovementStatus just stored, so it must follow that
            // call; the list ends up nearest first.
            Collections.sort(mCurrentAllUserLocationData.getOtherUserData(),new DistanceComparator());
        if(mIsListViewShowing)
        {
            if(mListViewFragment != null)
            mListViewFragment.updateUserLocations(allUserLocationApiResponse.getData());
        }
        else
        {
            // Markers are redrawn only while the map is both visible and ready; otherwise
            // toggleListMapView or onMapReady replays the saved reply later.
            if(mMapReady)
            updateNeedyLocation(allUserLocationApiResponse.getData());
        }

        // Runs in both views, so the list stays current while the map is showing.
        if (mListViewFragment != null) {
            mListViewFragment.updateUserLocations(allUserLocationApiResponse.getData());
        }

    }

    /**
     * Matches the server message case-insensitively. "is not active" and "was rescued by" both end
     * the session; the first keeps the dialog's default text, the second shows the server's
     * message. Any other text changes nothing.
     */
    private void handleRescueStatusMessage(String message) {
        if (message != null) {
            if (message.toLowerCase().contains("is not active")) {
                endPanicSession();
                if (!needySafeDialogIsShowing)
                    showNeedySafeDialog(null);
            } else if (message.toLowerCase().contains("was rescued by")) {
                endPanicSession();
                if (!needySafeDialogIsShowing)
                    showNeedySafeDialog(message);
            }
        }
    }

    /**
     * Builds display text for the needy and each user. The needy gets "Sounded Alarm <n> minutes
     * ago", prefixed with MOVING when it shifted 5 m or more since the last poll. When the
     * viewer's own entry is under 50 m from the needy, the near-needy prompt is triggered.
     */
    private void updateMovementStatus(AllUserLocationData alluserloc, AllUserLocationData prevAlluserloc) {
        if (alluserloc == null) {
            return;
        }

        mLocationDataNewUsers.clear();
        String needyStr = "";
        // formatTimeAgo returns null for a future time or bad text, and %s then prints the word
        // null.
        needyStr = needyStr + String.format("Sounded Alarm %s ", formatTimeAgo(alluserloc.getPanicMasterData().getTimeStamp()));
        alluserloc.getPanicMasterData().setDisplayMessage(needyStr);

        if (prevAlluserloc != null) {
            Double prevNeedyLat = prevAlluserloc.getPanicMasterData().getLatitude();
            Double prevNeedyLon = prevAlluserloc.getPanicMasterData().getLongitude();
            // needyLatitude and needyLongitude already hold this poll's position here. The result
            // is written into the shared distanceToNeedy1 buffer and read straight away.
            Location.distanceBetween(prevNeedyLat, prevNeedyLon, needyLatitude, needyLongitude, distanceToNeedy1);
            if (Math.abs(distanceToNeedy1[0]) >= MINIMUM_DISTANCE_IN_METERS_FOR_MOVEMENT_DETECTION) {
                needyStr = "MOVING\n" + needyStr;
            } else {
                needyStr = "NOT moving\n" + needyStr;
            }
        }

        alluserloc.getPanicMasterData().setDisplayMessage(needyStr);

        // Each user starts as NOT moving with a fresh distance to the needy; the distance is
        // stored before any comparison so the next poll can diff against it.
        for (UserLocation userloc : alluserloc.getOtherUserData()) {
            String message = "NOT moving";
            float distanceFromNeedy = distanceToNeedy(userloc);
            userloc.setDistanceToNeedy(distanceFromNeedy);
            userloc.setMessagesAboutUser(message);
            if(userloc.getUserId().equals(mUserId))
            {
                // Under 50 m counts as being at the needy. Each such poll marks the prompt as
                // showing, but showUserNearNeedyDialog itself opens at most once per activity.
                if(distanceFromNeedy<50)
                {
                    isNearByDialogShowing = true;
                    showUserNearNeedyDialog();
                }
                else if (isNearByDialogShowing)
                {
                    isNearByDialogShowing = false;
                    // Runs only when this user is first seen 50 m or more away, posting one
                    // delayed toggle.
                    schedulePanicActionsCollapse();
                }
            }

            if (prevAlluserloc != null) {
                UserLocation prevUserLoc = findUserLocationById(userloc.getUserId(), prevAlluserloc.getOtherUserData());
                if (prevUserLoc != null) {
                    // Positive means farther from the needy than at the last poll. Example: 820 m
                    // then 800 m gives -20, below -5, so "Moving towards <needy>"; a change of 3 m
                    // either way keeps NOT moving.
                    float distanceFromPrevUserLoc = distanceFromNeedy - prevUserLoc.getDistanceToNeedy();
                    if (distanceFromPrevUserLoc < MINIMUM_DISTANCE_IN_METERS_FOR_MOVEMENT_DETECTION*-1) {
                        message = "Moving towards " + needyName;
                    } else if (distanceFromPrevUserLoc > MINIMUM_DISTANCE_IN_METERS_FOR_MOVEMENT_DETECTION) {
                        message = "Moving away from " + needyName;
                    }
                    userloc.setMessagesAboutUser(message);
                } else {
                    // Users absent from the previous poll are collected as new; on the first poll
                    // there is no previous data, so none are collected.
                    mLocationDataNewUsers.add(userloc);
                }
            }
            // Called once per user, with the list as it has grown so far.
            handleNewUserLocations(mLocationDataNewUsers);
        }
    }

    /**
     * Straight-line distance in meters from the current needy position to the user, through the
     * shared distanceToNeedy1 buffer. The needy coordinates are unboxed here, so they must be
     * non-null.
     */
    private float distanceToNeedy(UserLocation uLoc) {
        Location.distanceBetween(needyLatitude, needyLongitude, uLoc.getLatitude(), uLoc.getLongitude(), distanceToNeedy1);
        return distanceToNeedy1[0];
    }

    /**
     * Linear scan returning the first user with a matching id, or null when none; it runs once per
     * user, so the cost grows with the product of both list sizes.
     */
    private UserLocation findUserLocationById(String userId, ArrayList<UserLocation> otherUserData) {
        for (UserLocation uLoc : otherUserData) {
            if (uLoc.getUserId().equals(userId)) {
                return uLoc;
            }
        }
        return null;
    }

    /**
     * Turns a UTC timestamp into whole minutes elapsed, zero-padded to two digits: 90 seconds ago
     * gives "01 minutes ago", and 600 minutes gives "600 minutes ago". A timestamp now or in the
     * future, or one that fails to parse, yields null.
     */
    private String formatTimeAgo(String str) {
        String formattedstr = null;
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Z is matched as a literal, so the zone comes only from setTimeZone(UTC) on the
        // formatter.
        SimpleDateFormat dateFormat_local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat_local.setTimeZone(timeZone);
        GregorianCalendar gc = new GregorianCalendar(timeZone);
        long difference;
        try {
            gc.setTime(dateFormat_local.parse(str));
            difference = System.currentTimeMillis() - gc.getTimeInMillis();
            if (difference > 0) {
                formattedstr = String.format("%02d minutes ago", difference / (1000 * 60));
            }
        } catch (Exception e) {
            Logger.info(TAG, "Time parse exception " + str);
        }
        return formattedstr;
    }

    /**
     * Picks the position to draw: the exact one, or the approximate strings when an approximate
     * latitude is present, in which case the longitude string is parsed without its own check. The
     * needy marker is drawn before the user markers because updateNeedyMarker clears the whole
     * map.
     */
    private void updateNeedyLocation(AllUserLocationData alluserloc) {
        needyLatitude = alluserloc.getPanicMasterData().getLatitude();
        needyLongitude = alluserloc.getPanicMasterData().getLongitude();
        if (!AppUtils.isNullOrEmpty(alluserloc.getPanicMasterData().getApproximateLatitudeValue())) {
            needyLatitude = Double.parseDouble(alluserloc.getPanicMasterData().getApproximateLatitudeValue());
            needyLongitude = Double.parseDouble(alluserloc.getPanicMasterData().getApproximateLongitudeValue());
        }
        updateNeedyMarker(alluserloc);
        updateUserMarkers(alluserloc.getOtherUserData());
    }

    private void handleNewUserLocations(ArrayList<UserLocation> mLocationDataNewUsers) {
    }

    /**
     * Needy pin on the map; replaced whenever updateNeedyMarker clears the map and adds it again.
     */
    Marker mNeedyMarker;
    /**
     * Reference point for relaunching navigation: set when the needy marker is first made and
     * moved each time navigation is relaunched.
     */
    private Double mPrevNeedyLatitude;
    private Double mPrevNeedyLongitude;
    MarkerOptions mNeedyMarkerOptions;
    /**
     * Reusable Location.distanceBetween result buffers; index 0 holds the distance in meters.
     */
    float[] distanceToNeedy1 = new float[1];
    float[] distanceToNeedy2 = new float[1];

    /**
     * Draws the needy. The title is the first space-separated word of the needy name, so "A B"
     * shows "A". The first call also records the navigation reference and loads the profile icon;
     * later calls move the existing marker.
     */
    private void updateNeedyMarker(AllUserLocationData alluserloc) {
        String needyNamme = "";
        if (mPanicMessage.getNeedyName() != null) {
            needyNamme = mPanicMessage.getNeedyName().split(" ")[0];
        }
        if (mNeedyMarker == null) {
            mNeedyMarkerOptions = new MarkerOptions()
                    .position(new LatLng(needyLatitude, needyLongitude))
                    .zIndex(1.0f).title(needyNamme);

            mNeedyMarker = mMap.addMarker(mNeedyMarkerOptions);
            mNeedyMarker.showInfoWindow();

            if(AppUtils.isNullOrEmpty(alluserloc.getPanicMasterData().getApproximateLatitudeValue())) {
                mPrevNeedyLatitude = alluserloc.getPanicMasterData().getLatitude();
                mPrevNeedyLongitude = alluserloc.getPanicMasterData().getLongitude();
            }
            else {
                mPrevNeedyLatitude = alluserloc.getPanicMasterData().getApproximateLatitude();
                mPrevNeedyLongitude = alluserloc.getPanicMasterData().getApproximateLongitude();
            }
            loadMarkerIcon(mNeedyMarker, alluserloc.getPanicMasterData().getNeedyProfile().getProfilePicUrl());
        } else {
            if(!AppUtils.isNullOrEmpty(alluserloc.getPanicMasterData().getApproximateLatitudeValue())) {
                mNeedyMarker.setPosition(new LatLng(alluserloc.getPanicMasterData().getApproximateLatitude(), alluserloc.getPanicMasterData().getApproximateLongitude()));
            }else
                mNeedyMarker.setPosition(new LatLng(alluserloc.getPanicMasterData().getLatitude(), alluserloc.getPanicMasterData().getLongitude()));

            mNeedyMarker.showInfoWindow();

        }
        // An approximate position switches from a pin to device circles: the map is cleared, the
        // overlay dialog is offered when devices exist, and up to three circles are drawn around
        // nearby devices.
        if(!AppUtils.isNullOrEmpty(alluserloc.getPanicMasterData().getApproximateLatitudeValue()))
        {
            try {
                // clear() removes every marker and circle, including the user markers and the
                // bound circle drawn in onMapReady.
                mMap.clear();
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }

            ArrayList<PanicMasterData.NearByDeviceDetailsBean> nearByDevicesList=(ArrayList<PanicMasterData.NearByDeviceDetailsBean>) alluserloc.getPanicMasterData().getNearByDevices();
            if(!AppUtils.isListEmpty(nearByDevicesList)) {
                final Dialog dialog=new Dialog(this,android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View view= LayoutInflater.from(this).inflate(R.layout.approximate_location_overlay, null);
                TextView appr_msg=(TextView)view.findViewById(R.id.appro_msg);
                appr_msg.setText(String.format(getString(R.string.appromate_msg), needyNamme.toString())+" "+needyNamme.toString());
                Button ok=(Button)view.findViewById(R.id.ok_btn);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView( view);

                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // isapprDialogShown limits this overlay to one showing per activity.
                if(!isFinishing() && !isapprDialogShown) {
                    isapprDialogShown =true;
                    dialog.show();
                }
            }
            if (nearByDevicesList == null) {
                nearByDevicesList = new ArrayList<>();
            }
            // A null list becomes empty before sorting, so the loop below simply draws nothing.
            Collections.sort(nearByDevicesList, new SortByPriority());
            int count=0;
            int prev_priority=100000;
            // Draw a circle for each of the first three devices of strictly decreasing priority
            for(int i=0; i<nearByDevicesList.size(); i++)
            {

                // A device is drawn only when its parsed priority is strictly below the last drawn
                // one. Example after sorting: 5, 5, 3, 1, 0 draws for the first 5, skips the
                // second 5, draws for 3 and 1, then breaks at 0. Non-numeric priority text throws
                // NumberFormatException.
                if(prev_priority>Integer.parseInt(nearByDevicesList.get(i).getDetails().getPriority())){
                    // The first circle hides the needy pin and centers the camera at zoom 15 on
                    // that device; the later ones sit at lower z-index.
                    if(count==0) {
                            mNeedyMarker.setVisible(false);
                            mMap.addCircle(new CircleOptions()
                                    .center(new LatLng(Double.parseDouble(nearByDevicesList.get(i).getDetails().getLatitude()), Double.parseDouble(nearByDevicesList.get(i).getDetails().getLongitude())))
                                    .radius(200)
                                    .fillColor(Color.parseColor("#55f45042"))
                                    .strokeColor(Color.parseColor("#99f45042"))
                                    .strokeWidth(0.5f).zIndex(1000));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(Double.parseDouble(nearByDevicesList.get(i).getDetails().getLatitude()), Double.parseDouble(nearByDevicesList.get(i).getDetails().getLongitude())), 15));
                    }
                    else if(count==1){
                        mMap.addCircle(new CircleOptions()
                                .center(new LatLng(Double.parseDouble(nearByDevicesList.get(i).getDetails().getLatitude()), Double.parseDouble(nearByDevicesList.get(i).getDetails().getLongitude())))
                                .radius(200)
                                .fillColor(Color.parseColor("#55f1c40f"))
                                .strokeColor(Color.parseColor("#99f1c40f"))
                                .strokeWidth(0.5f).zIndex(500));
                    }
                    else if(count==2){
                        mMap.addCircle(new CircleOptions()
                                .center(new LatLng(Double.parseDouble(nearByDevicesList.get(i).getDetails().getLatitude()), Double.parseDouble(nearByDevicesList.get(i).getDetails().getLongitude())))
                                .radius(200)
                                .fillColor(Color.parseColor("#55f39c12"))
                                .strokeColor(Color.parseColor("#99f39c12"))
                                .strokeWidth(0.5f).zIndex(100));
                    }
                    else{
                        break;
                    }
                    prev_priority=Integer.parseInt(nearByDevicesList.get(i).getDetails().getPriority());
                    count++;
                }
            }

        }
        else {
            // Exact position: the map is cleared and the needy pin added again from fresh options,
            // so the profile icon that loadMarkerIcon set on the first marker is not carried over.
            mNeedyMarkerOptions = new MarkerOptions()
                    .position(new LatLng(needyLatitude, needyLongitude))
                    .zIndex(1.0f).title(needyNamme);
            try {
                mMap.clear();
                mNeedyMarker = mMap.addMarker(mNeedyMarkerOptions);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mNeedyMarker.setVisible(true);
        }
        // Navigation is relaunched only after the needy moves 50 m or more from where it was last
        // launched. The reference point moves only on relaunch, so small steps add up: three 20 m
        // moves trigger on the third. A stored reference position is required.
        if (isDriving && mPrevNeedyLatitude != null && mPrevNeedyLongitude != null) {
            Location.distanceBetween(mPrevNeedyLatitude, mPrevNeedyLongitude, needyLatitude, needyLongitude, distanceToNeedy2);
            if (Math.abs(distanceToNeedy2[0]) >= MINIMUM_DISTANCE_IN_METERS_FOR_MOVEMENT_FOR_MAP) {
                mPrevNeedyLatitude = needyLatitude;
                mPrevNeedyLongitude = needyLongitude;
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + needyLatitude + "," + needyLongitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityForResult(mapIntent, MAP_DRIVING_REQUEST_CODE);
                isDriving = true;
            }
        }
    }

    /**
     * Loads the profile picture asynchronously, scales it to 75 by 75 pixels and sets it as the
     * marker icon. By the time it arrives a later update may have cleared the map, so any setIcon
     * exception is printed and dropped.
     */
    private void loadMarkerIcon(final Marker marker, String profilePicUrl) {
        ImageLoader.load(this, profilePicUrl,
                new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(resource, 75, 75, false));
                        try {
                            marker.setIcon(icon);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Removes the last set of user markers and draws one per user at z-index 0.5, under the needy
     * pin at 1.0, recording each in mMarkerUserMap for click lookups.
     */
    private void updateUserMarkers(ArrayList<UserLocation> userLoc) {
        for (Marker marker : mMarkerUserMap.keySet()) {
            marker.remove();
        }
        mMarkerUserMap.clear();
        BitmapDescriptor thumbcloveSymbol = BitmapDescriptorFactory.fromResource(R.drawable.clove_logo_icon_thumb);
        BitmapDescriptor thumbGuardianSymbol = BitmapDescriptorFactory.fromResource(R.drawable.guardian_logo_icon_thumb);

        for (UserLocation uLoc : userLoc) {

            //Guardian icon for users with status NM or TN
            BitmapDescriptor thumbDescriptor=thumbcloveSymbol;
            if(uLoc.getStatus().equals("NM")||uLoc.getStatus().equals("TN")){
                thumbDescriptor=thumbGuardianSymbol;
            }
            MarkerOptions options = new MarkerOptions().position(uLoc.getLatLng()).icon(thumbDescriptor);
            options.zIndex(0.5f);
            Marker marker = mMap.addMarker(options);
            mMarkerUserMap.put(marker, uLoc);
        }
    }


    /**
     * Sets up the map with traffic and compass on and zoom buttons off. With known needy
     * coordinates a 10 km tinted circle is drawn and the camera centered at zoom 11.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.getUiSettings().setCompassEnabled(true);

        mMap.getUiSettings().setAllGesturesEnabled(true);

        mMap.setTrafficEnabled(true);

        if (needyLatitude != null && needyLongitude != null) {
            boundCircle = mMap.addCircle(new CircleOptions()
                    .center(new LatLng(needyLatitude, needyLongitude))
                    .radius(DEFAULT_RADIUS_BOUND_CIRCLE)
                    .strokeWidth(0)
                    .fillColor(Color.argb(25, 0, 0, 255)));
            boundCircle.setVisible(true);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(needyLatitude, needyLongitude))
                    .zoom(zoomForRadius(boundCircle.getRadius()))
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Set before the replay so handleAllUserLocationResponse takes the marker path.
        mMapReady = true;

        if(mPrefetchedLocationData!=null){
            handleAllUserLocationResponse(mPrefetchedLocationData);
        }

        // startLocationUpdates fetches at once and so nulls mPrefetchedLocationData; the replay
        // above has to run before it.
        startLocationUpdates();
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onMarkerClicked(marker);
                // Returning true consumes the click, so the map's default of moving the camera and
                // opening an info window is skipped.
                return true;
            }
        });

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {
                // Width is measured along the southern edge and height along the western edge of
                // the visible region. The circle radius is 40% of the shorter one: 4000 m by 7000
                // m gives 4000 × 0.8 / 2 = 1600 m. The circle is also moved to the needy's current
                // position.
                LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                float[] distanceWidth = new float[3];
                Location.distanceBetween(latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.southwest.latitude, latLngBounds.northeast.longitude, distanceWidth);
                float distanceHorizontalMeters = distanceWidth[0];
                Location.distanceBetween(latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.latitude, latLngBounds.southwest.longitude, distanceWidth);
                float distanceVerticalMeters = distanceWidth[0];
                float radius = distanceHorizontalMeters < distanceVerticalMeters ? distanceHorizontalMeters : distanceVerticalMeters;

                radius = (float) (radius * 0.8) / 2;
                if (boundCircle != null) {
                    if (needyLatitude != null && needyLongitude != null) {
                        boundCircle.setCenter(new LatLng(needyLatitude, needyLongitude));
                    }
                    boundCircle.setRadius(radius);
                }
                boundCircleRadiusInMeters = radius;

                refreshMarkerDetails();
            }
        });

        if(mPrefetchedLocationData!=null){
            handleAllUserLocationResponse(mPrefetchedLocationData);
        }
    }

    /**
     * Zoom 16 fits a 500 m radius and each doubling of the radius lowers it by one level,
     * truncated: 500 gives 16, 2000 gives 14, 10000 gives 11.
     */
    private int zoomForRadius(double radius) {
        double zoom = 16 - Math.log(radius / 500) / Math.log(2);
        return (int) zoom;
    }

    private void refreshMarkerDetails() {
        Logger.info(TAG, "Location markers size : " + mMarkerDetailsMap.size());
        for (Marker marker : mMarkerDetailsMap.keySet()) {
            if (isWithinBoundCircle(marker.getPosition().latitude, marker.getPosition().longitude)) {
                if (!mMarkerDetailsMap.get(marker).getStatus().equals("NM") && !mMarkerDetailsMap.get(marker).getStatus().equals("TN") && !mMarkerDetailsMap.get(marker).getStatus().equals("NR")) {

                }
            }
        }
    }


    /**
     * Only markers registered in mMarkerUserMap open the user dialog; any other marker, such as
     * the needy pin, is just logged.
     */
    private void onMarkerClicked(Marker marker) {
        Logger.info(TAG, "Marker clicked " + marker);
        if(mMarkerUserMap.get(marker)!=null){
            if(marker.equals(mNeedyMarker)){
                Logger.info(TAG, "marker belongs to needy ");
            }
            else {
                showUserInfoDialog(mMarkerUserMap.get(marker));
            }
        }
    }


    /**
     * Compares the geodesic distance from the point to the bound circle's center with its radius;
     * a point exactly on the edge counts as inside. boundCircle must exist.
     */
    boolean isWithinBoundCircle(Double lat, Double lon) {
        float[] results = new float[3];
        Location.distanceBetween(lat, lon,
                boundCircle.getCenter().latitude, boundCircle.getCenter().longitude,
                results);
        if (results[0] > boundCircle.getRadius()) {
            return false;
        }
        return true;
    }

    /**
     * Clears the stop flag, fetches at once, then posts a task that fetches and reschedules itself
     * every 10 s until the flag is set or the task is removed.
     */
    private void startLocationUpdates() {
        noMoreLocationUpdates = false;
        fetchAllUserLocations();
        try {
            mPerpetualLocationRetrieverRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!noMoreLocationUpdates) {
                        fetchAllUserLocations();
                        // Reschedules through the field, so removeCallbacks in stopLocationUpdates
                        // finds the same instance.
                        mLocationRetrieveHandler.postDelayed(mPerpetualLocationRetrieverRunnable, 10000);
                    }
                }
            };

            mLocationRetrieveHandler.postDelayed(mPerpetualLocationRetrieverRunnable, 10000);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Removing the pending task stops the next run; the flag also makes replies still in flight be
     * ignored.
     */
    private void stopLocationUpdates() {
        mLocationRetrieveHandler.removeCallbacks(mPerpetualLocationRetrieverRunnable);
        noMoreLocationUpdates = true;
    }

    private void setLoading(boolean b) {
        if (b) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

   /**
    * Any failure while building or showing the toast is swallowed.
    */
   private void showToast(String message) {
       try {
           makeToast(this, message, Toast.LENGTH_LONG).show();
       }catch (Exception ex){

       }
    }

    /**
     * Share-button path: forwards the panic to one user without adding them to mAlertedAngels.
     */
    private void forwardLocation(UserLocation userLocationInfo) {
        ArrayList<UserLocation> userList=new ArrayList<>();
        userList.add(userLocationInfo);
        forwardPanicTicket(userList);
    }


    /**
     * Forwards the panic to the given users. NM users are named in a toast as not receiving it, TN
     * users as already alerted, and only the rest go into toUserID. Example: statuses NM, TN and
     * one other yield two toasts and a request for the third user alone.
     */
    private void forwardPanicTicket(final ArrayList<UserLocation> userLocations) {
        mForwardCallInProgress = true;
        JSONObject object = new JSONObject();
        String formUserId = AppPreferences.getUserId(getApplicationContext());
        // Every path below dismisses it: the early return, the reply handler and the error
        // handler.
        final ProgressDialog progDlg = ProgressDialog.show(this, "Forwarding...", "Forwarding Location details");
        try {
            ArrayList<String> usersToForward = new ArrayList<String>();
            String notMovingNames="";
            String alreadyAlertedNames="";
            for (UserLocation uLoc : userLocations) {
                if(uLoc.getStatus().equals("NM")){
                    notMovingNames=notMovingNames+uLoc.getName()+", ";
                }else if(uLoc.getStatus().equals("TN")){
                    alreadyAlertedNames=alreadyAlertedNames+uLoc.getName()+", ";
                }else {
                    usersToForward.add(uLoc.getUserId());
                }
            }
            // Comparing against the literal by reference is true exactly when a name was appended,
            // because concatenation produces a new string object.
            if(notMovingNames!=""){
                showToast("Guardians "+notMovingNames+" will not receive this forward");
            }
            if(alreadyAlertedNames!=""){
                showToast(alreadyAlertedNames+" have already been alerted");
            }

            // With nobody left to forward, the method returns before any request;
            // mForwardCallInProgress stays raised and ids that alertSafetyContacts already added
            // remain in mAlertedAngels.
            if(usersToForward.size()==0){
                progDlg.dismiss();

                return;
            }

            JSONArray usersToForwardJsonArray = new JSONArray(usersToForward);

            object.put("panicCode", mPanicMessage.getPanicCode());
            object.put("toUserID", usersToForwardJsonArray);
            object.put("formUserID", formUserId);

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());

        }

         ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, RequestManager.getInstance().getUrl("forwardpanicticket"),
                object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        handleResponse(response);
                    }

                    void handleResponse(JSONObject response) {
                        mForwardCallInProgress = false;
                        progDlg.dismiss();
                        if (response != null) {
                            try {
                                if (response.getString("status").contentEquals("OK")) {
                                    // The count is of the list passed in, before NM and TN
                                    // filtering, so two users of whom one is NM still take this
                                    // branch and post ALERTED_ANGELS.
                                    if (userLocations.size() > 1) {
                                        postGuardianAction(GuardianAction.ALERTED_ANGELS);
                                        showToast(getString(R.string.successfully_alerted_angels));
                                    } else {
                                        showToast("Successfully alerted " + userLocations.get(0).getName());
                                    }
                                } else {
                                    // A non-OK status frees these ids for another
                                    // alertSafetyContacts round; a reply without status only shows
                                    // the error toast and keeps them.
                                    for (UserLocation uLoc : userLocations) {
                                        mAlertedAngels.remove(uLoc.getUserId());
                                    }
                                    showToast(getString(R.string.error_could_not_alert_angels));
                                }
                            } catch (JSONException e) {
                                showToast(getString(R.string.error_could_not_alert_angels));
                                Logger.info(TAG,"Error in call back from Server "+userLocations);
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        mForwardCallInProgress = false;
                        progDlg.dismiss();
                        // Network errors free the ids too but show no toast.
                        for (UserLocation uLoc : userLocations) {
                            mAlertedAngels.remove(uLoc.getUserId());
                        }
                        Logger.info(TAG, "error : " + error.getMessage());
                    }
                });


        request.setTag(TAG);
        RequestManager.getInstance().add(request);
    }

    /**
     * Alerts every user in the current poll not yet in mAlertedAngels; users with null ids are
     * skipped. Ids are recorded before the request, so a second tap while it is pending skips
     * them. Before the first poll arrives nothing happens beyond the analytics event.
     */
    public void alertSafetyContacts() {

        CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
        cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
        cloveNewAnalyticsEventModel.setUiElementName("alert_safety_contacts_button");
        cloveNewAnalyticsEventModel.setDescriptionKey("alert_safety_contact");
        logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
        if (mCurrentAllUserLocationData != null)
        {
            ArrayList<UserLocation> listOfUsersToAlert = new ArrayList<>();
            for (UserLocation uLoc : mCurrentAllUserLocationData.getOtherUserData())
            {
                if (uLoc.getUserId() != null) {
                    if (!mAlertedAngels.contains(uLoc.getUserId()))
                    {
                            Logger.info("Jordan","Already alerted angels does not contian "+uLoc.getUserId());
                            listOfUsersToAlert.add(uLoc);
                            mAlertedAngels.add(uLoc.getUserId());
                    } else {
                        Logger.info(TAG, "User " + uLoc.getName() + " was already alerted, skipping...");
                    }
                }
            }

            if(listOfUsersToAlert.size()>0) {
                forwardPanicTicket(listOfUsersToAlert);
            }
            else{
                showToast(getString(R.string.no_new_angels_to_alert));
            }
        }
    }

    /**
     * Same permission gate as the user dialog's call button: a missing CALL_PHONE permission
     * returns after prompting, and the police dialog opens only on a later tap with it granted.
     */
    @Override
    public void callPolice() {
        String[] requestedPermissions = new String[]{
                Manifest.permission.CALL_PHONE
        };

        String[] permissionToBeRequested = PermissionHelper.getMissingPermissions(NewPanicHandlerActivity.this, requestedPermissions);

        if (permissionToBeRequested.length > 0) {
            boolean permissionRationaleNeeded = false;

            for (int i = 0; i < permissionToBeRequested.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(NewPanicHandlerActivity.this, permissionToBeRequested[i])) {
                    permissionRationaleNeeded = true;
                }
            }

            if (permissionRationaleNeeded) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(NewPanicHandlerActivity.this);
                builder.setTitle(getResources().getString(R.string.need_permissions_text));
                builder.setMessage(getResources().getString(R.string.need_sms_location_permissions_message));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppUtils.openAppSettingsForResult(NewPanicHandlerActivity.this, SETTINGS_ACTIVITY_REQUEST_CODE);
                    }
                });
                if (!isFinishing()) {
                    builder.show();
                }
            } else {
                ActivityCompat.requestPermissions(NewPanicHandlerActivity.this, permissionToBeRequested, CALL_LOG_PERMISSION_REQUEST);
            }
            return;
        }
        CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
        cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
        cloveNewAnalyticsEventModel.setUiElementName("call_police_button");
        cloveNewAnalyticsEventModel.setDescriptionKey("open_call_intent");
        logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
        CallPoliceInfoDialog.show(this);
    }

    /**
     * Fetches security agencies for the panic and opens the picker only when the list is
     * non-empty; empty lists and errors pass silently. The request carries no tag, so onStop does
     * not cancel it.
     */
    @Override
    public void showCallSecurityDialog()
    {

      String url  = RequestManager.getInstance().getUrl("panic/" + getPanicMessage().getPanicCode() + "/securityAgency");
        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }
             void handleResponse(JSONObject response){
                         if(response!=null){
                             CallSecurityResponse callSecurityResponse = gson.fromJson(response.toString(),
                                     new TypeToken<CallSecurityResponse>() {}.getType());
                             if(callSecurityResponse.getData().size()>0){
                              showCallSecurityDialogFragment((ArrayList<CallSecurityResponse.DataBean>) callSecurityResponse.getData());
                             }
            }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
            }
        });

        RequestManager.getInstance().add(request);
    }

    /**
     * Showing can fail, for example after state is saved; the exception is printed and the dialog
     * skipped.
     */
    private void showCallSecurityDialogFragment(ArrayList<CallSecurityResponse.DataBean> callSecurityList)
    {
        CallSecurityDialogFragment dialogFragment = CallSecurityDialogFragment.newInstance(callSecurityList, null);
        try {
            dialogFragment.show(getSupportFragmentManager(), CallSecurityDialogFragment.class.getSimpleName());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Starts turn-by-turn navigation to the current needy position, possibly the approximate one,
     * and sets isDriving so later map updates relaunch it when the needy moves 50 m from the
     * stored reference. That reference is not reset here, so a needy already 50 m from it triggers
     * a relaunch on the next map update.
     */
    @Override
    public void driveToNeedy() {
        if (needyLatitude != null && needyLongitude != null) {
            CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
            cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
            cloveNewAnalyticsEventModel.setUiElementName("drive_me_to_button");
            cloveNewAnalyticsEventModel.setDescriptionKey("open_maps_navigation_intent");
            logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
            try {
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + needyLatitude + "," + needyLongitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // A missing maps app throws ActivityNotFoundException, caught below; isDriving is
                // set only after a successful start.
                startActivityForResult(mapIntent, MAP_DRIVING_REQUEST_CODE);
                isDriving = true;
            } catch (Exception ex) {
                showToast(getString(R.string.maps_not_installed));
            }

            // Posted whether or not the launch succeeded.
            postGuardianAction(GuardianAction.IS_DRIVING_TO_NEEDY);
        } else {
            showToast(getString(R.string.navigaton_being_enabled));
        }
    }

    /**
     * Confirming ends the panic as RESCUED through deletePanicScenario.
     */
    @Override
    public void showMarkSafeDialog() {
        Dialog alertSafetyContacts=new Dialog (this);
        alertSafetyContacts.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertSafetyContacts.setContentView(R.layout.sos_dialog);
        ImageView sosTypeIv=(ImageView)alertSafetyContacts.findViewById(R.id.close_sos_type);
        TextView sosMsg=(TextView)alertSafetyContacts.findViewById(R.id.sos_msg);
        TextView cancel_btn=(TextView)alertSafetyContacts.findViewById(R.id.cancel_button);
        TextView yes_btn=(TextView)alertSafetyContacts.findViewById(R.id.yes_button);
        sosTypeIv.setImageResource(R.drawable.mark_safetyicon);
        sosMsg.setText(String.format(getResources().getString(R.string.mark_safe_msg), needyName.toUpperCase()));
         cancel_btn.setText(getResources().getString(R.string.cancel));
        yes_btn.setText(getResources().getString(R.string.mark_safe));

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertSafetyContacts.dismiss();
            }
        });

        yes_btn.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v)
                                             {
                                                 deletePanicScenario(RescueStatus.RESCUED.toString());
                                                 alertSafetyContacts.dismiss();
                                             }
                                         }
        );
        alertSafetyContacts.show();
    }

    @Override
    public void showFalseAlertDialog() {
        // Confirming ends the panic as FALSE_ALARM; needyName is coerced to empty first so the
        // upper-casing below cannot fail on null.
        Dialog alertSafetyContacts=new Dialog (this);
        alertSafetyContacts.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertSafetyContacts.setContentView(R.layout.sos_dialog);

        ImageView sosTypeIv=(ImageView)alertSafetyContacts.findViewById(R.id.close_sos_type);
        TextView sosMsg=(TextView)alertSafetyContacts.findViewById(R.id.sos_msg);
        TextView cancelBtn=(TextView)alertSafetyContacts.findViewById(R.id.cancel_button);
        TextView yesBtn=(TextView)alertSafetyContacts.findViewById(R.id.yes_button);

        sosTypeIv.setImageResource(R.drawable.false_alert_icon);
        if(AppUtils.isNullOrEmpty(needyName)){
            needyName="";
        }
        sosMsg.setText(String.format(getResources().getString(R.string.false_alert_msg), needyName.toUpperCase()));
        cancelBtn.setText(getResources().getString(R.string.cancel));
        yesBtn.setText(getResources().getString(R.string.false_alert));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertSafetyContacts.dismiss();
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                deletePanicScenario(RescueStatus.FALSE_ALARM.toString());
                alertSafetyContacts.dismiss();
            }
        });
        alertSafetyContacts.show();
    }

    @Override
    public void showAlertSafetyContactsDialog() {

        // Confirming sends the panic to all not-yet-alerted users through alertSafetyContacts.
        Dialog alertSafetyContacts=new Dialog (this);
        alertSafetyContacts.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertSafetyContacts.setContentView(R.layout.sos_dialog);
        ImageView sosTypeIv=(ImageView)alertSafetyContacts.findViewById(R.id.close_sos_type);
        TextView sosMsg=(TextView)alertSafetyContacts.findViewById(R.id.sos_msg);
        TextView cancel_btn=(TextView)alertSafetyContacts.findViewById(R.id.cancel_button);
        TextView yes_btn=(TextView)alertSafetyContacts.findViewById(R.id.yes_button);

        sosTypeIv.setImageResource(R.drawable.alert_icon);
        sosMsg.setText(String.format(getResources().getString(R.string.share_alert_msg), needyName.toUpperCase()));
        cancel_btn.setText(getResources().getString(R.string.cancel));
        yes_btn.setText(getResources().getString(R.string.alert));

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertSafetyContacts.dismiss();
            }
        });

        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Resolves to the method, not the local Dialog sharing its name, since Java keeps
                // method and variable names apart.
                alertSafetyContacts();
                alertSafetyContacts.dismiss();
            }
        });
        alertSafetyContacts.show();
    }
    /**
     * Blocking end-of-panic dialog whose only button finishes the activity. A null message keeps
     * the layout's default text. setCancelable after show still applies, so back cannot close it.
     */
    private void showNeedySafeDialog(String message) {
        needySafeDialogIsShowing = true;
        Dialog needyIsSafeDialogForAllUsers = new Dialog(this);
        needyIsSafeDialogForAllUsers.requestWindowFeature(Window.FEATURE_NO_TITLE);
        needyIsSafeDialogForAllUsers.setContentView(R.layout.needy_rescued_from_panic_dialog);


        Button okCloseButton = (Button) needyIsSafeDialogForAllUsers.findViewById(R.id.ok_close_button);
        okCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                needyIsSafeDialogForAllUsers.dismiss();
                needySafeDialogIsShowing = false;
                finish();
            }
        });

        if (message != null) {
            TextView safeTextTv = (TextView) needyIsSafeDialogForAllUsers.findViewById(R.id.dialog_message_tv);
            if (safeTextTv != null) {
                safeTextTv.setText(message);
            }
        }

        if (!isFinishing()) {
            needyIsSafeDialogForAllUsers.show();
        }

        needyIsSafeDialogForAllUsers.setCancelable(false);
    }

    /**
     * Stops polling first, then the nearby-device scan service, then posts a panic-end message
     * carrying the panic code on the event bus.
     */
    private void endPanicSession() {
        stopLocationUpdates();
        try {
            stopService(new Intent(this, ScanNearByDeviceService.class));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        EventBus.getInstance().getBus().post(new CloveCMPanicEndMessage(mPanicMessage.getPanicCode()));
    }

    /**
     * Set when the near-needy prompt opens and never cleared in this class, so the prompt appears
     * at most once per activity.
     */
    boolean checkIfNeedyIsSafeDialogIsShowing = false;

    /**
     * Asks the viewer, who has reached the needy, whether the needy is safe. Yes ends the panic as
     * RESCUED; the later option just closes. Both clear isNearByDialogShowing and schedule a panel
     * toggle. The scan service is stopped as the prompt opens.
     */
    private void showUserNearNeedyDialog() {
        if(!checkIfNeedyIsSafeDialogIsShowing) {
            final Dialog userNearToNeedyDialog = new Dialog(this);
            userNearToNeedyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            userNearToNeedyDialog.setContentView(R.layout.user_near_needy_dialog);
            userNearToNeedyDialog.getWindow().setBackgroundDrawableResource(R.drawable.clove_dialog_bg_i);
            userNearToNeedyDialog.setTitle("Is " + needyName + " safe ?");
            TextView contentText = (TextView) userNearToNeedyDialog.findViewById(R.id.instruct_user_near_to_needy_tv);
            contentText.setText(String.format(getString(R.string.needy_safe_text), needyName, needyName));
            TextView yesPressedButton = (TextView) userNearToNeedyDialog.findViewById(R.id.yes_button);
            TextView checkAfterTime = (TextView) userNearToNeedyDialog.findViewById(R.id.check_after15_minutes);
            yesPressedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletePanicScenario(RescueStatus.RESCUED.toString());
                    yesPressedButton.setEnabled(false);
                    userNearToNeedyDialog.dismiss();
                    isNearByDialogShowing = false;
                    schedulePanicActionsCollapse();

                }
            });
            checkAfterTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userNearToNeedyDialog.dismiss();
                    isNearByDialogShowing = false;
                    schedulePanicActionsCollapse();
                }
            });
            stopScanService();
            checkIfNeedyIsSafeDialogIsShowing = true;
            userNearToNeedyDialog.show();
            userNearToNeedyDialog.setCancelable(false);
        }

    }

    /**
     * Looks for ScanNearByDeviceService by class name among running services and stops it only if
     * found.
     */
    private void stopScanService() {
        boolean isServiceRunning=false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScanNearByDeviceService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        if(isServiceRunning == true)
        {
            stopService(new Intent(getBaseContext(), ScanNearByDeviceService.class));
            Logger.info(TAG,"Service was running .....stoped");
        }
    }

    /**
     * Ends the panic on this device first, then reports it. Polling stops before the request, so a
     * failed report leaves the screen without updates and only shows a toast. If building the JSON
     * fails, the method returns with the spinner still up. Any success reply counts, since the
     * body is not read; it toasts by reason and finishes.
     */
    private void deletePanicScenario(final String reason) {
        endPanicSession();
        setLoading(true);
        JSONObject object = new JSONObject();
        try {
            object.put("userID", mUserId);
            object.put("panicCode", mPanicMessage.getPanicCode());
            object.put("rescueStatus", reason);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return;
        }

       String url  = RequestManager.getInstance().getUrl("deletepanicscenario");
    ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, url, object,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    handleResponse(response);
                }
                void handleResponse(JSONObject response)
                {
                    if(reason.equalsIgnoreCase(RescueStatus.RESCUED.toString()))
                        showToast(getResources().getString(R.string.you_saved_needy)+" "+needyName);
                    else
                        showToast(getResources().getString(R.string.false_alarm));
                    setLoading(false);
                    finish();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    setLoading(false);
                    makeToast(NewPanicHandlerActivity.this, "Could not connect to Brightline, Check your Internet connection and try again", Toast.LENGTH_LONG).show();
                }
            });
         request.setTag(TAG);
        RequestManager.getInstance().add(request);
    }


    /**
     * Cancels tagged requests whenever the screen stops, such as when navigation opens; the poll
     * loop is not stopped here, so it keeps queuing fetches until onDestroy.
     */
    @Override
    public void onStop() {
        RequestManager.getInstance().cancelAll(TAG);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Does not call super: back only opens the exit dialog.
     */
    @Override
    public void onBackPressed() {

        CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
        cloveNewAnalyticsEventModel.setScreenName("panic_dashboard_screen");
        cloveNewAnalyticsEventModel.setUiElementName("back_button");
        cloveNewAnalyticsEventModel.setDescriptionKey("open_panic_cancel_dialog");
        logEvent2(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);

        showExitPanicDialog();
    }

    /**
     * Exit closes the screen after stopping polls without telling the server; the safe and
     * false-alarm buttons end the panic through deletePanicScenario. Back cannot dismiss the
     * dialog.
     */
    private void showExitPanicDialog() {

        final Dialog ignoreTheNeedyPanicDialog = new Dialog(this);
        ignoreTheNeedyPanicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ignoreTheNeedyPanicDialog.setContentView(R.layout.ignore_the_needy_panic_dialog);
        ignoreTheNeedyPanicDialog.getWindow().setBackgroundDrawableResource(R.drawable.clove_dialog_bg_i);
        Button exitButton = (Button) ignoreTheNeedyPanicDialog.findViewById(R.id.panic_exit_dialog_exit_panic_button);
        Button cancelDialogButton = (Button) ignoreTheNeedyPanicDialog.findViewById(R.id.panic_exit_dialog_cancel_button);
        Button confirmNeedyIsSafeButton = (Button) ignoreTheNeedyPanicDialog.findViewById(R.id.panic_exit_dialog_confirm_needy_safe_button);
        Button confirmNeedyIsFalseAlertButton = (Button) ignoreTheNeedyPanicDialog.findViewById(R.id.panic_exit_dialog_false_alarm_button);

        // needyName starts as "" and changes only to names from the server, so this fallback
        // applies only when the server sent a null name.
        if(needyName == null){
            needyName = mPanicMessage.getNeedyName();
        }
        confirmNeedyIsSafeButton.setText(String.format(getString(R.string.confirm_needy_is_safe),needyName.toUpperCase()));
        ((TextView) ignoreTheNeedyPanicDialog.findViewById(R.id.panic_exit_dialog_info_tv)).append(" " + (mPanicMessage.getNeedyName() != null ? mPanicMessage.getNeedyName().toUpperCase() : "") + " ?");
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreTheNeedyPanicDialog.dismiss();
                stopLocationUpdates();
                finish();
            }
        });

        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreTheNeedyPanicDialog.dismiss();
            }
        });

        confirmNeedyIsSafeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    deletePanicScenario(RescueStatus.RESCUED.toString());
                    ignoreTheNeedyPanicDialog.dismiss();
            }
        });

        confirmNeedyIsFalseAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    deletePanicScenario(RescueStatus.FALSE_ALARM.toString());
                    ignoreTheNeedyPanicDialog.dismiss();
            }
        });

        ignoreTheNeedyPanicDialog.show();
        ignoreTheNeedyPanicDialog.setCancelable(false);

    }


    /**
     * Orders by ascending distance to the needy, nearest first; being a raw Comparator, it fails
     * the cast on anything but UserLocation.
     */
    class DistanceComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareDistance((UserLocation) a, (UserLocation) b);
        }

        public int compareDistance(UserLocation sA, UserLocation sB) {
            return Double.compare(sA.getDistanceToNeedy(), sB.getDistanceToNeedy());
        }
    }

    /**
     * Records a guardian action, such as driving or alerting, for this panic on the server. Non-OK
     * replies are logged; network errors show the connect error toast.
     */
    public void postGuardianAction(GuardianAction action)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("userID", mUserId);
            object.put("panicCode", mPanicMessage.getPanicCode());
            object.put("action", action.toString());
         } catch (Exception ex)
        {
            Logger.error(TAG, ex.getMessage());
            return;
        }


         String url  = RequestManager.getInstance().getUrl("guardianActionDuringPanic");
        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }
            void handleResponse(JSONObject response) {
                try {
                    if(response!=null) {
                        if (!response.getString("status").equals("OK")) {
                            Logger.info(TAG, "Server response null on  guardianActionDuringPanic");
                        }
                    }
                }
                catch (Exception ex){
                    Logger.info(TAG, "Exception on post guardianActionDuringPanic" + ex);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info(TAG, "volley Error : " + error.toString());
                showToast(getString(R.string.connect_call_error));
            }
        });
        request.setTag(TAG);
        RequestManager.getInstance().add(request);

    }
    /**
     * Fetches the actions guardians have taken on this panic. An OK reply is saved to preferences,
     * kept in allGuardianActions and passed to the actions fragment. It runs after every location
     * reply, so a failing network shows its toast on each poll.
     */
    private void fetchGuardianActions() {
        JSONObject object = new JSONObject();
        try {
            object.put("guardianUserID", mUserId);
            object.put("panicCode", mPanicMessage.getPanicCode());
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return;
        }

        String url  = RequestManager.getInstance().getUrl("getActionsByGuardians");
        ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                handleResponse(response);
            }
            void handleResponse(JSONObject response) {
                try {
                    if (response != null) {
                        GuardianActionApiResponse guardianActionApiResponse = gson.fromJson(response.toString(),
                        GuardianActionApiResponse.class);
                        if (guardianActionApiResponse.getStatus().equals("OK"))
                        {
                            AppPreferences.saveGuardianActions(NewPanicHandlerActivity.this, guardianActionApiResponse);
                            allGuardianActions = guardianActionApiResponse.getData();
                            if (mPanicActionsFragment != null) {
                                mPanicActionsFragment.setGuardianActions(allGuardianActions);
                            }
                        }
                        else {
                            Logger.info(TAG, "Server response null on  guardianActionDuringPanic");
                        }
                    }
                } catch (Exception ex) {
                    Logger.info(TAG, "Exception on post guardianActionDuringPanic" + ex);
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info(TAG, "volley Error : " + error.toString());
                showToast(getString(R.string.connect_call_error));

            }
        });
        request.setTag(TAG);
        RequestManager.getInstance().add(request);
    }

    /**
     * Shows one blocking GPS dialog while the GPS provider is off; the field is cleared when the
     * user goes to settings, so a later check could show it again.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && gpsEnableDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enable GPS")
                    .setMessage("You need to enable GPS for best results.  Please enable GPS in next screen")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            gpsEnableDialog = null;
                        }
                    });
            gpsEnableDialog = builder.create();
            gpsEnableDialog.show();
        }
    }

    private void checkNetworkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Try to switch Wi-Fi on before checking connectivity
        try {
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        } catch (Exception ex) {
        }
        // Connecting counts as online, so the dialog appears only with no active network at all.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!isConnected && networkAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Not Online")
                    .setMessage("You need to be connected to internet.  Please enable internet in next screen")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            networkAlertDialog = null;
                        }
                    });
            networkAlertDialog = builder.create();
            networkAlertDialog.show();
        }
    }

}
