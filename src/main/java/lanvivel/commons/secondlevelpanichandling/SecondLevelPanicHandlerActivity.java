/*
 * Runs a map screen for a responder following another user's panic alert. The panic message passed
 * in the intent supplies the first coordinates, and a server request repeated every ten seconds
 * then refreshes the needy user's position, details and movement status. Each response goes from
 * fetchAllUserLocations through handleLocationResponse into currentData, previousData and the
 * status text, and, once onMapReady has set mapReady, into one needy marker. The device's own
 * location updates, active between onStart and onStop, feed the distance on the drive button and
 * in the info dialog. An ERROR response saying the panic is inactive or rescued stops polling,
 * posts a panic-end event and shows a closing dialog.
 */
package lanvivel.commons.secondlevelpanichandling;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.panichandlernew.AllUserLocationApiResponse;
import lanvivel.commons.panichandlernew.AllUserLocationData;
import lanvivel.commons.panichandlernew.PanicMasterData;
import lanvivel.commons.smsmodule.PanicMessage;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.AppResources;
import unnamed.ApiRequest;
import unnamed.EventBus;
import unnamed.ImageLoader;
import unnamed.LocationHelper;
import unnamed.LocationMode;
import unnamed.RequestManager;

/**
 * Registers itself as the LocationListener for the device's own position and as the
 * OnMapReadyCallback for the map fragment, so both map and location state arrive through callbacks
 * on this object.
 */
public class SecondLevelPanicHandlerActivity extends CloveBaseActivity implements LocationListener,
        OnMapReadyCallback {
    private static final String TAG = "SecondLevelPanicHandlerActivity";
    GoogleMap map;
    private String userId;
    private PanicMessage panicMessage;
    private Double latitude;
    private Double longitude;
    private String userName;
    private Button driveButton;
    private Location lastLocation;
    Marker needyMarker;
    MarkerOptions markerOptions;
    /**
     * Threshold in metres, the unit Location.distanceBetween returns, between two consecutive
     * polled needy positions; a shift of 7 m is reported as MOVING, while a shift of 2 m is
     * reported as NOT moving.
     */
    private float distanceThreshold = 5;
    /**
     * Set only in onMapReady; marker updates and the drive button check it because map is null
     * until that callback runs.
     */
    boolean mapReady = false;
    private Handler handler = new Handler();
    private Runnable pollRunnable;
    private boolean pollingStopped;
    /**
     * Cleared at the start of every fetch and set to the raw JSON text of the latest non-null
     * response.
     */
    private String lastResponse;
    Gson gson = new Gson();
    private AllUserLocationData currentData;
    /**
     * Data from the previous successful poll, kept only so the next poll can measure how far the
     * needy user moved.
     */
    private AllUserLocationData previousData;
    /**
     * Prevents a second closing dialog if another ERROR response, from a request that was already
     * queued before polling stopped, arrives before OK is tapped.
     */
    private boolean rescueDialogShown;
    /**
     * Stays at -1 until the first accepted device fix, and the info dialog leaves the distance out
     * while the value is negative.
     */
    private float distanceToNeedy = -1;
    boolean detailsExpanded = false;
    /**
     * Output buffer for Location.distanceBetween, which writes the distance in metres into element
     * 0; it is shared by the movement check and onLocationChanged, and each reads it right after
     * its own call.
     */
    float distanceResult[] = new float[1];

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_second_level_panic_handler);
        // Without this extra there is nothing to track, so the screen shows an error toast and
        // finishes before polling or map setup begins.
        panicMessage = (PanicMessage) getIntent().getSerializableExtra("panic-message-key");

        if (panicMessage == null) {
            makeToastFromResource(this, AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The coordinates in the message give the camera and navigation a target before the first
        // poll answers; later polls overwrite them.
        latitude = Double.parseDouble(panicMessage.getLatitude());
        longitude = Double.parseDouble(panicMessage.getLongitude());
        userId = AppPreferences.getUserId(this);
        driveButton = (Button) findViewById(AppResources.id.second_level_panic_handler_drive_button);
        driveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDriveClicked();
            }
        });
        // Polling starts before the map is requested, so early responses only update fields, and
        // the marker first appears on a response handled after onMapReady.
        startPolling();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(AppResources.id.second_level_panic_handler_map_fragment))
        .getMapAsync(this);
    }

    private void onDriveClicked() {
        // Taps are ignored until the map is ready, even though coordinates are already known from
        // onCreate.
        if (!mapReady) return;
        launchNavigation();
    }

    private void notifyPanicEnd() {
        // Polling stops before the end event is posted, so no further scheduled fetch runs after
        // the panic is over.
        stopPolling();
        EventBus.getInstance().getBus().post(new CloveCMPanicEndMessage(panicMessage.getPanicCode()));
    }

    private void stopPolling() {
        // removeCallbacks drops the pending post, and the flag stops a run that is already
        // executing from scheduling another.
        handler.removeCallbacks(pollRunnable);
        pollingStopped = true;
    }

    /**
     * Centres the camera on the latest known needy coordinates at zoom 12; the Maps API requires
     * location permission for setMyLocationEnabled and throws a SecurityException without it.
     */
    @Override public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        mapReady = true;
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.getUiSettings().setCompassEnabled(true);
        this.map.getUiSettings().setAllGesturesEnabled(true);
        this.map.setTrafficEnabled(true);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(
                new LatLng(latitude, longitude))      // Sets the center of the map to the needy user's location
                .zoom(12)                  // Sets the zoom
                .build();
        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override public boolean onMarkerClick(Marker marker) {
                onNeedyMarkerClicked(marker);
                // Returning true consumes the click, so the map's default info window and camera
                // move do not happen.
                return true;
            }
        });
    }


    private void onNeedyMarkerClicked(Marker marker) {
        if (marker.equals(needyMarker)) {
            Logger.d(TAG, "marker belongs to needy ");
            // The needy marker is created only after a successful response has set currentData, so
            // currentData is populated when this branch runs.
            showUserInfoDialog(currentData.getPanicMasterData());
        } else {
            Logger.d(TAG, "Ignoring marker click");
        }
    }

    private void showUserInfoDialog(PanicMasterData masterData) {
        final Dialog dialog = new Dialog(this);
        // Reset for each new dialog so the arrow toggle starts from the collapsed state.
        detailsExpanded = false;
        dialog.setContentView(AppResources.layout.panic_handler_user_info_popup_layout);
        ImageView userPhotoInfoView = (ImageView) dialog.findViewById(AppResources.id.panic_handler_user_photo_iv);
        final TextView userNameDetailsTv = (TextView) dialog.findViewById(AppResources.id.panic_handler_user_name_tv);
        final TextView userDetailsTv = (TextView) dialog.findViewById(AppResources.id.panic_handler_user_details_tv);
        final ImageView userInfoArrow = (ImageView) dialog.findViewById(AppResources.id.panic_handler_user_info_arrow_iv);
        Button callButton = (Button) dialog.findViewById(AppResources.id.user_info_call_button);
        Button shareButton = (Button) dialog.findViewById(AppResources.id.user_info_share_button);
        callButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        ImageLoader.loadProfileImage(this, userPhotoInfoView, masterData.getUserProfile().getPhotoUrl(), masterData.getUserId());
        userNameDetailsTv.setText(masterData.getUserProfile().getName());
        String distanceTitle = "";
        if (distanceToNeedy >= 0) {
            // Converts metres to kilometres; for example, 2345 m is formatted as "2.35 kms away"
            // in the default locale.
            distanceTitle = distanceTitle + String.format("%.2f kms away", distanceToNeedy / 1000);
        }
        userDetailsTv.setText(distanceTitle + masterData.getDetailsText());

        userInfoArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles the details text between 2 and 5 visible lines and swaps the arrow image
                // to match.
                if (detailsExpanded) {
                    detailsExpanded = false;
                    userDetailsTv.setMaxLines(2);
                    userInfoArrow.setImageResource(AppResources.drawable.arrow_down_black);
                } else {
                    detailsExpanded = true;
                    userDetailsTv.setMaxLines(5);
                    userInfoArrow.setImageResource(AppResources.drawable.arrow_up_black);
                }
            }
        });

        dialog.show();
    }

    /**
     * Fetches once immediately and then schedules a runnable that fetches and reposts itself every
     * 10 seconds until pollingStopped is set.
     */
    private void startPolling() {
        pollingStopped = false;
        fetchAllUserLocations();
        try {
            // Define the code block to be executed
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Repeat every 10 sec
                    if (!pollingStopped) {
                        fetchAllUserLocations();
                        // The next run is scheduled only after the current one fires, so checking
                        // pollingStopped first is enough to end the chain.
                        handler.postDelayed(pollRunnable, 10 * 1000);
                    }
                }
            };
            // Start the initial runnable task by posting through the handler
            handler.postDelayed(pollRunnable, 10 * 1000);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }


    private void fetchAllUserLocations() {
        JSONObject params = new JSONObject();
        lastResponse = null;
        try {
            // If building the parameters throws, the method returns and no request is sent for
            // this cycle.
            params.put("panicCode", panicMessage.getPanicCode());
            params.put("userID", userId);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            return;
        }
        ApiRequest getAllUserLocationRequest = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl("getalllocation"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        storeLocations(response);
                    }

                    public void storeLocations(JSONObject response) {
                        if (response != null) {
                            lastResponse = response.toString();
                            handleLocationResponse(lastResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request is only logged, and the next scheduled poll acts as the
                        // retry.
                        Logger.d(TAG, "Fetch location failed : " + volleyError.toString());
                    }
                });
        RequestManager.getInstance().addToRequestQueue(getAllUserLocationRequest);
    }

    protected void handleLocationResponse(String lastResponse) {
        if (lastResponse == null) {
            return;
        }
        AllUserLocationApiResponse allUserLocationApiResponse;
        // Gson returns null for empty input, and that case is handled by the check below.
        allUserLocationApiResponse = gson.fromJson(lastResponse, AllUserLocationApiResponse.class);
        if (allUserLocationApiResponse == null) {
            Logger.d(TAG, "GSON Conversion error for all user location");
            return;
        }
        // An OK status with data is processed, an ERROR status is handed to handleStatusMessage,
        // and any other status is logged and ignored.
        if (!allUserLocationApiResponse.getStatus().equals("OK")) {
            if (allUserLocationApiResponse.getStatus().equals("ERROR")) {
                // The error message tells whether the needy user was rescued or is no longer active
                handleStatusMessage(allUserLocationApiResponse.getMessage());
            } else {
                Logger.d(TAG, "getalllocation returned error : " + allUserLocationApiResponse);
            }
            return;
        } else if (allUserLocationApiResponse.getData() == null) {
            Logger.d(TAG, "Data from all useralllocation is null: " + allUserLocationApiResponse);
            return;
        }

        // The order matters: currentData and the coordinates are updated first, then movement is
        // measured against previousData from the last poll, and only afterwards is previousData
        // replaced.
        currentData = allUserLocationApiResponse.getData();
        latitude = currentData.getPanicMasterData().getLatitude();
        longitude = currentData.getPanicMasterData().getLongitude();
        userName = currentData.getPanicMasterData().getUserProfile().getName();

        updateMovementStatus(currentData, previousData);

        previousData = currentData;
        if (mapReady) {
            updateNeedyLocation(allUserLocationApiResponse.getData());
        }
    }

    private void handleStatusMessage(String message) {
        if (message != null) {
            // Both checks use case-insensitive substrings; the inactive case shows the dialog's
            // own layout text, while the rescued case shows the server message.
            if (message.toLowerCase().contains("is not active")) {
                notifyPanicEnd();
                if (!rescueDialogShown) {
                    showRescuedDialog(null);
                }
            } else if (message.toLowerCase().contains("was rescued by")) {
                notifyPanicEnd();
                if (!rescueDialogShown) {
                    showRescuedDialog(message);
                }
            }
        }
    }

    private void showRescuedDialog(String message) {
        // The flag is set before the dialog is built, so a response arriving during setup cannot
        // open a second dialog.
        rescueDialogShown = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.needy_rescued_from_panic_dialog);
        Button okButton = (Button) dialog.findViewById(AppResources.id.ok_close_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                dialog.dismiss();
                // Clearing the flag and finishing together ensure that OK is the only way to leave
                // this state.
                rescueDialogShown = false;
                finish();
            }

        });
        if (message != null) {
            TextView msgTextview = (TextView) dialog.findViewById(AppResources.id.dialog_message_tv);
            if (msgTextview != null) {
                msgTextview.setText(message);
            }
        }
        // The dialog is not shown on an activity that is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
        // Because the dialog is not cancelable, back presses and outside taps cannot close it, and
        // only OK dismisses it and finishes the activity.
        dialog.setCancelable(false);
    }

    private void updateNeedyLocation(AllUserLocationData allUserLocationData) {
        latitude = allUserLocationData.getPanicMasterData().getLatitude();
        longitude = allUserLocationData.getPanicMasterData().getLongitude();
        updateNeedyMarker(allUserLocationData);
    }

    private void updateNeedyMarker(AllUserLocationData allUserLocationData) {
        // The first call creates the marker and starts loading its icon, and later calls only move
        // it, which keeps the loaded icon.
        if (needyMarker == null) {
            markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude));
            needyMarker = map.addMarker(markerOptions);
            loadMarkerIcon(needyMarker, allUserLocationData.getPanicMasterData().getUserProfile().getPhotoUrl());
        } else {
            needyMarker.setPosition(new LatLng(
                    allUserLocationData.getPanicMasterData().getLatitude(),
                    allUserLocationData.getPanicMasterData().getLongitude()));
        }
    }

    private void loadMarkerIcon(final Marker marker, String photoUrl) {
        ImageLoader.load(this, photoUrl, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap>
                    transition) {
                // Scales the loaded bitmap to 50 by 50 pixels without filtering before using it as
                // the marker icon.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Bitmap
                        .createScaledBitmap(resource, 50, 50, false));
                marker.setIcon(icon);
            }
        });
    }

    /**
     * Builds the status from the sounded_alarm string and the minutes elapsed, then prefixes
     * MOVING or NOT moving by comparing the previous poll's position with the freshly set latitude
     * and longitude; the first poll has no prefix.
     */
    private void updateMovementStatus(AllUserLocationData currentData, AllUserLocationData previousDta) {
        if (currentData == null) {
            return;
        }
        String status = "" + String.format(getString(AppResources.string.sounded_alarm), elapsedMinutesSince
                (currentData.getPanicMasterData().getTimestamp()));
        currentData.getPanicMasterData().setStatusText(status);

        if (previousDta != null) {
            Location.distanceBetween(previousDta.getPanicMasterData().getLatitude(), previousDta.getPanicMasterData().getLongitude(),
                    latitude, longitude, distanceResult);
            if (Math.abs(distanceResult[0]) >= distanceThreshold) {
                status = "MOVING" + "\n" + status;
            } else {
                status = "NOT moving" + "\n" + status;
            }
        }
        currentData.getPanicMasterData().setStatusText(status);
    }

    /**
     * Parses a UTC timestamp such as "2020-01-01T10:00:00.000Z" and returns whole elapsed minutes
     * padded to two digits (125000 ms gives "02", 90 minutes gives "90"); it returns null if
     * parsing fails or the time is not in the past.
     */
    private String elapsedMinutesSince(String pmp) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(timeZone);
        GregorianCalendar timeObj = new GregorianCalendar(timeZone);
        String timeText = null;
        try {
            timeObj.setTime(simpleDateFormat.parse(pmp));
            long timeMillis = System.currentTimeMillis();
            long deltaT = timeMillis - timeObj.getTimeInMillis();
            if (deltaT > 0) {
                // Integer division truncates, so 119 seconds counts as one minute.
                timeText = String.format("%02d", deltaT / (60 * 1000));
            }
        } catch (Exception e) {
            Logger.d(TAG, "Time parse exception " + pmp);
        }
        return timeText;
    }

    private void launchNavigation() {
        try {
            if (latitude != null && longitude != null) {
                // Builds a turn-by-turn URI such as "google.navigation:q=12.5,77.25" and limits
                // the intent to the Google Maps package; if that app is absent, startActivity
                // throws and the catch below prints the exception.
                String navigationUrl = "google.navigation:q=" + latitude + "," +
                        longitude;
                Uri gmmIntentUri = Uri.parse(navigationUrl);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            } else {
                showToast("Your navigation in being enabled, try after a moment ......");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Request for location update*/
    @Override
    public void onStart() {
        // Device location is requested only while the screen is started and is released in onStop,
        // while polling continues until onDestroy or the end of the panic.
        LocationHelper.requestLocation(this, LocationMode.MODE_NORMAL_MODE, this);
        super.onStart();

    }

    @Override
    public void onStop() {
        LocationHelper.stopLocationUpdates(this, this);
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Removes the pending poll so the handler does not fire fetches after the activity is
        // destroyed.
        stopPolling();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from any provider whose name contains "fused" are dropped, so the drive distance
        // is updated only from other providers.
        if (location.getProvider().contains("fused")) {
            Logger.d(TAG, "Ignoring fused provider as it provided wrong data sometimes");
            return;
        }
        lastLocation = location;
        // Measures from the needy user's latest coordinates to this device; for example, 1500 m
        // sets the button to "Drive 1.50 kms".
        Location.distanceBetween(latitude, longitude,
                lastLocation.getLatitude(), lastLocation.getLongitude(), distanceResult);
        distanceToNeedy = distanceResult[0];
        driveButton.setText("Drive " + String.format("%.2f kms", distanceToNeedy / 1000));
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private void showToast(String message) {
        try {
            // Any exception while building or showing the toast is swallowed, so a failed toast
            // does not interrupt navigation handling.
            makeToast(this, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }
}
