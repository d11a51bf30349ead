/*
 * Shows the current user's pairing for sending a thinking-about-you note, with the paired person's
 * status and both pictures, and sends the note. On create it reverse-geocodes the last known
 * location into an address, kept in mAddress and in preferences. Each start registers with the
 * event bus and fetches the connection list. The fetch response or a bus event stores the
 * connections in preferences, and updateConnectionViews rebuilds the screen from them and sets
 * connectionModels, which the send callback later reads for the toast. Send stores the
 * share-location choice, posts the note and closes the screen; stop unregisters from the bus and
 * cancels tagged fetches.
 */
package lanvivel.commons.thinkingaboutyou;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.otto.Subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ImageLoader;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.EventBus;
import unnamed.AppUtils;

public class ThinkingAboutYouActivity extends CloveBaseActivity implements View.OnClickListener {

    private static final String TAG = ThinkingAboutYouActivity.class.getSimpleName();
    private TextView mMsgTv;
    private TextView mPendingRequest;
    ImageView mUserProfPic;
    ImageView mLovedOnePic;
    TextView mAcceptedStatus;
    Button mSend;
    Button mModify;
    Toolbar mToolBar;
    /**
     * Provider names passed to LocationManager, both for the last-known-fix lookup and for the
     * enabled check in onCreate.
     */
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    final String networkLocationProvider = LocationManager.NETWORK_PROVIDER;
    ImageView mNotification;
    TextView mNotificationCount;
    /**
     * Connection shown on screen. updateConnectionViews replaces it with the one stored in
     * preferences, and the send callback reads it for the recipient's name in the toast.
     */
    TAUConnectionModel connectionModels;
    /**
     * Address text sent with the note when location sharing is checked. It stays empty when no
     * usable fix was found or geocoding failed.
     */
    String mAddress="";
    Gson gson = new Gson();
    /**
     * Number of connections waiting for this user's answer. updateConnectionViews recounts it from
     * zero only when the stored list is non-empty.
     */
    int mPendingRequestCount = 0;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    private ProgressBar mProgressBar;
    private CheckBox mShareLocation;

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_thinking_about_you);

        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // last known locations from GPS and network
        final Location gpsLoc = locationManager.getLastKnownLocation(gpsLocationProvider);
        final Location networkLoc = locationManager.getLastKnownLocation(networkLocationProvider);

        gps_enabled = locationManager.isProviderEnabled(gpsLocationProvider);
        network_enabled = locationManager.isProviderEnabled(networkLocationProvider);

        // The GPS fix wins whenever it exists, and the network fix is tried only when there is no
        // GPS fix at all. So a stored GPS fix with GPS disabled leaves mAddress empty and saves
        // nothing.
        if (gpsLoc != null) {
            // check if GPS enabled
            if (gps_enabled) {
                mAddress = getAddressFromLocation(gpsLoc.getLatitude(), gpsLoc.getLongitude());
                AppPreferences.saveAddress(this, mAddress);
            }
        } else if (networkLoc != null) {
            // check if network enabled
            if (network_enabled) {
                mAddress = getAddressFromLocation(networkLoc.getLatitude(), networkLoc.getLongitude());
                AppPreferences.saveAddress(this, mAddress);
            }
        }
        mUserProfPic = (ImageView) findViewById(AppResources.id.user_prof_pic);
        mLovedOnePic = (ImageView) findViewById(AppResources.id.beloved_one_pic);
        mAcceptedStatus = (TextView) findViewById(AppResources.id.message_text);
        mPendingRequest = (TextView) findViewById(AppResources.id.pending_request);
        mModify = (Button) findViewById(AppResources.id.modify);
        mSend = (Button) findViewById(AppResources.id.send);
        mToolBar = (Toolbar) findViewById(AppResources.id.tau_tool_bar);
        // The notification bell and its counter live inside the toolbar, so they are looked up
        // from it rather than from the activity root.
        mNotification = (ImageView) mToolBar.findViewById(AppResources.id.notificaton);
        mNotification.setVisibility(View.VISIBLE);
        mNotificationCount = (TextView) mToolBar.findViewById(AppResources.id.notification_count);
        mProgressBar = (ProgressBar) findViewById(AppResources.id.tau_progressbar);
        mMsgTv = (TextView) findViewById(AppResources.id.msg);
        mShareLocation = (CheckBox) findViewById(AppResources.id.share_location);

        setToolbarTitle(AppResources.string.thinking_about_you);
        // The activity itself handles this click, and its onClick assumes the view is an
        // ImageView.
        mLovedOnePic.setOnClickListener(this);
        connectionModels = new TAUConnectionModel();

        mNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opening the log clears the unread count, so the next updateConnectionViews hides
                // the badge.
                AppPreferences.setTauNotificationCount(ThinkingAboutYouActivity.this, 0);
                Intent logIntent = new Intent(
                        ThinkingAboutYouActivity.this,
                        ThinkingAboutYouLogActivity.class);
                startActivity(logIntent);
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showProgress(true);
                // The checkbox state is stored before sending so that the next
                // updateConnectionViews restores it. sendThinkingAboutYou reads the checkbox
                // directly to decide whether mAddress goes into the request.
                AppPreferences.setLocationShared(getApplicationContext(), mShareLocation.isChecked());
                sendThinkingAboutYou();
                // The request is only queued here and the activity finishes at once. The success
                // or error toast is raised later from the Volley callbacks.
                finish();
            }
        });

        mModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent modifyIntent = new Intent(ThinkingAboutYouActivity.this,
                        ConnectionListActivity.class);
                startActivity(modifyIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This method will take care of showing and hiding
     * the progress bar displayed on the user interface
     *
     * @param show true if progress to be shown otherwise false.
     */
    private void showProgress(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // This pairs with the register in onStart, so bus events reach the activity only while it
        // is started.
        EventBus.getInstance().getBus().unregister(this);
        // Cancels in-flight requests tagged TAG. The send request carries its own tag, distinct
        // from TAG.
        RequestManager.getInstance().cancelPendingRequests(TAG);
        super.onStop();
    }

    @Subscribe
    public void onConnectionListUpdated(TAUConnectionListContainer connectionList) {
        AppPreferences.saveTauConnections(this, connectionList.getConnections());
        updateConnectionViews();
    }

    @Subscribe
    public void onConnectionListUpdated(TAULogContainer logContainer) {
        if (logContainer != null) {
            updateConnectionViews();
        }
    }

    /**
     * Rebuilds the screen entirely from preferences: the badge, the pending count, the connection
     * to show and both pictures. The current user's id is parsed to an int for each comparison, so
     * it must be numeric.
     */
    private void updateConnectionViews() {
        if (AppPreferences.getTauNotificationCount(this) == 0) {
            mNotificationCount.setVisibility(View.GONE);
        } else {
            mNotificationCount.setVisibility(View.VISIBLE);
            mNotificationCount.setText(AppPreferences.getTauNotificationCount(this) + "");
        }
        connectionModels = new TAUConnectionModel();
        ArrayList<TAUConnectionModel> connectionModelList;
        connectionModelList = AppPreferences.getTauConnections(this);

        /* Check whether the corresponding connection is available to the user
         * to show the accept status */
        if (connectionModelList.size() > 0) {
            // Stores the first active entry whose user id is this user's, then stops. Each
            // inactive or non-matching entry before it stores null. Example: [inactive, active
            // with this user's id] stores null, then the match, then breaks. If no entry matches,
            // null is what remains stored.
            for (int j = 0; j < connectionModelList.size(); j++) {
                if (connectionModelList.get(j).isActive()) {
                    if (connectionModelList.get(j).getUserId() == Integer.parseInt(AppPreferences
                            .getUserModel(this).getUserId())) {
                        AppPreferences.saveTauConnection(this, connectionModelList.get(j));
                        break;
                    } else {
                        AppPreferences.saveTauConnection(this, null);
                    }
                } else {
                    AppPreferences.saveTauConnection(this, null);
                }
            }

            //to get the pending request count
            mPendingRequestCount = 0;
            // Counts entries addressed to this user (connected user id equals this user's id)
            // whose status equals the pending string, ignoring case. Example: of three entries,
            // two are addressed to this user and one of those is pending, giving a count of 1.
            for (int k = 0; k < connectionModelList.size(); k++) {
                if (connectionModelList.get(k).getConnectedUserId() == Integer.parseInt(AppPreferences
                        .getUserModel(this).getUserId()) && connectionModelList.get(k).getStatus().equalsIgnoreCase
                        (getString(AppResources.string.pending))) {
                    mPendingRequestCount += 1;
                }
            }
        } else {
            AppPreferences.saveTauConnection(this, null);
        }

        if (mPendingRequestCount == 0) {
            mPendingRequest.setVisibility(View.GONE);
        } else {
            mPendingRequest.setVisibility(View.VISIBLE);
            mPendingRequest.setText("Number of pending request: " + mPendingRequestCount);
        }

        //to set the invitation status and profile pic.
        connectionModels = AppPreferences.getTauConnection(this);
        // A null status means no usable connection was stored, so the prompt to choose someone is
        // shown and sending is hidden. Pending and rejected hide send and the location box. Any
        // other status shows them and restores the saved sharing choice.
        if (connectionModels.getStatus() != null) {
            if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                mAcceptedStatus.setText(connectionModels.getConnectedUserName()
                        + getString(AppResources.string.not_yet_accepted));
                mSend.setVisibility(View.INVISIBLE);
                mShareLocation.setVisibility(View.INVISIBLE);
            } else if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string
                    .rejected))) {
                mSend.setVisibility(View.INVISIBLE);
                mShareLocation.setVisibility(View.INVISIBLE);
                // The status word is lowercased into the sentence; for example, a status REJECTED
                // gives "<name> rejected to pair with you".
                mAcceptedStatus.setText(connectionModels.getConnectedUserName()
                        + " "
                        + connectionModels.getStatus().toLowerCase()
                        + " to pair with you");
            } else {
                mAcceptedStatus.setText(connectionModels.getConnectedUserName()
                        + " "
                        + connectionModels.getStatus().toLowerCase()
                        + " to pair with you");
                mSend.setVisibility(View.VISIBLE);
                mMsgTv.setVisibility(View.VISIBLE);
                mShareLocation.setVisibility(View.VISIBLE);
                mShareLocation.setChecked(AppPreferences.isLocationShared(this));
            }
        } else {
            mAcceptedStatus.setText(AppResources.string.select_note_msg);
            mSend.setVisibility(View.INVISIBLE);
            mShareLocation.setVisibility(View.INVISIBLE);
        }

        //Retrieving Connection user profile pic
        ImageLoader.load(this, connectionModels.getConnectedUserProfilePicUrl(), new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                // Bitmaps arrive asynchronously and are cropped to a circle before display.
                mLovedOnePic.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
            }
        });

        //Retrieving User profile Pic
        ImageLoader.load(this, AppPreferences.getUserModel(this).getDpUrl(), new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                mUserProfPic.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Android calls onStart right after onRestart, so a restart queues this fetch and then
        // another one from onStart.
        showProgress(true);
        fetchConnectionData();
    }

    @Override
    public void onStart() {
        // Registering before fetching means a bus event posted while the fetch is in flight still
        // reaches this activity.
        EventBus.getInstance().getBus().register(this);
        showProgress(true);
        fetchConnectionData();
        super.onStart();
    }

    /**
     * Reverse-geocodes a single result and joins its address lines, each followed by a comma;
     * lines "A" and "B" give "A,B,". A null list yields an empty string. Any exception is caught
     * and also yields an empty string, including the one from get(0) on an empty list.
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        String addressTxt = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                // getMaxAddressLineIndex is inclusive, hence <=; when it is -1 the loop appends
                // nothing.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(",");
                }
                addressTxt = strReturnedAddress.toString();
                Logger.log(TAG, "Address : " + strReturnedAddress.toString());
            } else {
                Logger.log(TAG, "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addressTxt;
    }

    private void fetchConnectionData() {
        final HashMap<String, String> headers = new HashMap<>();
        // Each request to the server carries the current user's id in this header.
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());
        try {
            final String url = RequestManager.getInstance().getUrl("thinkingAboutYou/connection");
            final Response.Listener responseListener = new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    Logger.log("jdoe", "Response " + response.toString());
                    if (response != null) {
                        // The anonymous TypeToken lets Gson keep the generic argument
                        // TAUConnectionListContainer, which a plain class literal would lose to
                        // erasure.
                        ApiResponse2<TAUConnectionListContainer> connectionListResponse = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<TAUConnectionListContainer>>() {
                        }.getType());
                        // Only an OK status replaces the stored connections and refreshes the
                        // screen. Any other status just hides the progress bar and leaves the
                        // earlier data on screen.
                        if (connectionListResponse.getStatus().equals("OK")) {
                            ArrayList<TAUConnectionModel> connectionModels = connectionListResponse.getData().getConnections();
                            AppPreferences.saveTauConnections(ThinkingAboutYouActivity.this, connectionModels);
                            updateConnectionViews();

                            showProgress(false);
                        } else {
                            showProgress(false);
                        }
                    }
                }
            };
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    showProgress(false);
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                }
            };
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(
                    Request.Method.GET, url, null, responseListener,
                    errorListener, headers);
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (final Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    private void sendThinkingAboutYou() {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());
        try {
            final JSONObject data = new JSONObject();
            // An unchecked box sends an empty location, so the address is sent only when the user
            // ticked sharing.
            if(mShareLocation.isChecked()){
                data.put("location", mAddress);
            }else{
                data.put("location", "");
            }

            Logger.log(TAG, "Requesting data: " + data);
            final String url = RequestManager.getInstance().getUrl("thinkingAboutYou");
            final Response.Listener responseListener = new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    showProgress(false);
                    // connectionModels is the field set by the last updateConnectionViews, read at
                    // the moment the response arrives.
                    makeToast(ThinkingAboutYouActivity.this, getString(AppResources.string.msg_sent_to) + connectionModels.getConnectedUserName(), Toast.LENGTH_LONG).
                            show();
                }
            };
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    showProgress(false);
                    Logger.log(TAG, "Volley Error for notify tau: " + error);
                    makeToastFromResource(ThinkingAboutYouActivity.this, AppResources.string.unexpected_error,
                            Toast.LENGTH_LONG).show();
                }
            };
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(
                    Request.Method.POST, url, data, responseListener, errorListener,
                    headers);
            // A tag distinct from TAG, which is the tag onStop passes to cancelPendingRequests.
            request.setTag(TAG + "Send");
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (final Exception e) {
            showProgress(false);
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // The cast holds because this listener is set only on mLovedOnePic.
        ImageView imageView = (ImageView) v;
        int id = imageView.getId();
        if (id == AppResources.id.beloved_one_pic) {
            Intent intent = new Intent(this, ChooseContactsForThinkingAboutYou.class);
            startActivity(intent);
        }
    }
}
