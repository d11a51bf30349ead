/*
 * Runs the screen where the user sends a message to one paired connection, manages that pairing
 * and browses the exchanged log. onCreateView binds the views, reads a last known location fix and
 * wires the buttons. Sending, smiling back, deleting entries and removing the pairing each queue a
 * request tagged with TAG, and their success handlers refetch logs or connections and store them
 * in AppPreferences. AppPreferences is the shared state: every log adapter is built from
 * AppPreferences.getTauLogs, and refreshConnectionState reads the stored connection to choose
 * which layouts are visible. onStart registers on the event bus before refreshing, and onStop
 * unregisters and cancels the requests tagged TAG.
 */
package lanvivel.commons.tauwithnewdesign;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.otto.Subscribe;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.thinkingaboutyou.ChooseContactsForThinkingAboutYou;
import lanvivel.commons.thinkingaboutyou.LogListAdapter;
import lanvivel.commons.thinkingaboutyou.SmileBackInterface;
import lanvivel.commons.thinkingaboutyou.TAUConnectionListContainer;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;
import lanvivel.commons.thinkingaboutyou.TAULogContainer;
import lanvivel.commons.thinkingaboutyou.ThinkingAboutYouLog;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.ImageLoader;
import unnamed.LocationHelper;
import unnamed.Logger;
import unnamed.RequestManager;

public class TAUActivitiesFragment extends BaseFragment implements SmileBackInterface {

    /**
     * Keys of the optional fragment arguments. onCreate copies them into mParam1 and mParam2 only
     * when arguments were supplied.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code handed to AppUtils.openAppSettingsForResult when OK is tapped in the location
     * permission rationale dialog.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 901;
    /**
     * Request code for the runtime fine location request that the send button makes when no
     * rationale is shown.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    private TextView clearAll;
    //UI Variables
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearLayout mAfterConfig;
    private LinearLayout newPreConfigLayout, newPostConfigLayout, unconfiguredLayout, profileLayout;
    private TextView newName, newMsg, newStatus, acceptedStatusTv;
    private ImageView newShareLocation, newSendBtn;
    private Button addTauClover;
    private ImageView prof_pic, lovedPicIv, addLovedOneIv;
    private ImageView deleteIv, heart;
    private ImageView heartIv;
    /**
     * Package-private so HeartChainAnimationListener can pass these three hearts to
     * animateHeartUp, animateHeartFloat and animateHeartLeft.
     */
    ImageView heartIv1, heartIv2, heartIv3;

    private ProgressBar mProgressBar;
    private RelativeLayout beforeConfigLayout;
    TextView mNotificationCount;
    CloveCommonApplication.ApplicationType mAppType;
    private ProgressBar sendProgressBar;
    //Paramaters
    private String mParam1;
    private String mParam2;

    //Utility variables
    TAUConnectionModel connectionModels;
    /**
     * Set in onAttach only when the host is not an OnFragmentInteractionListener, because the two
     * type checks there are exclusive.
     */
    TAYPersonDeleted tayPersonDeleted;

    /**
     * Mirrors AppPreferences.isLocationShared. It is re-read before each use because the share
     * button and removeConnection change the preference.
     */
    private boolean flag;
    private OnFragmentInteractionListener mListener;
    View customMessageLayout;
    TextView tayCustomMessageTv;
    ImageView editCustomMessageIv;
    ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> mModelList;
    LogListAdapter mLogListAdapter;
    /**
     * Provider names passed to getLastKnownLocation when onCreateView and the send button read a
     * cached fix.
     */
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    final String networkLocationProvider = LocationManager.NETWORK_PROVIDER;

    String TAG = TAUActivitiesFragment.class.getName();
    Gson gson = new Gson();

    /**
     * Number of stored connections whose user id is this user's and whose status is pending.
     * refreshConnectionState recounts it from zero.
     */
    int mPendingRequestCount = 0;

    /**
     * Refreshed each time a fix is read. A cached fix is used only when its provider is enabled at
     * that moment.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    public TAUActivitiesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional, so both parameters stay null when the fragment is created
        // without a bundle.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(AppResources.layout.my_activity_fragment, container, false);
        mAppType = SplashActivity.getAppType((Application) AppContext.getAppContext());

        mRecyclerView = (RecyclerView) rootView.findViewById(AppResources.id.connection_list);
        // use a linear layout manager
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mProgressBar = (ProgressBar) rootView.findViewById(AppResources.id.progress_bar);
        mAfterConfig = (LinearLayout) rootView.findViewById(AppResources.id.after_config);
        tayCustomMessageTv = (TextView) rootView.findViewById(AppResources.id.tay_msg);
        editCustomMessageIv = (ImageView) rootView.findViewById(AppResources.id.edit_iv);
        customMessageLayout = (View) rootView.findViewById(AppResources.id.msg_layout);

        newName = (TextView) rootView.findViewById(AppResources.id.name);
        newStatus = (TextView) rootView.findViewById(AppResources.id.new_status);
        newMsg = (TextView) rootView.findViewById(AppResources.id.new_msg);
        newShareLocation = (ImageView) rootView.findViewById(AppResources.id.share_location_iv);
        newSendBtn = (ImageView) rootView.findViewById(AppResources.id.msg_send);
        prof_pic = (ImageView) rootView.findViewById(AppResources.id.prof_pic);
        newPreConfigLayout = (LinearLayout) rootView.findViewById(AppResources.id.new_pre_config_layout);


        acceptedStatusTv = (TextView) rootView.findViewById(AppResources.id.accepted_status);
        lovedPicIv = (ImageView) rootView.findViewById(AppResources.id.loved_pic);
        newPostConfigLayout = (LinearLayout) rootView.findViewById(AppResources.id.new_post_config);
        unconfiguredLayout = (LinearLayout) rootView.findViewById(AppResources.id.unconfigured_layout);
        addLovedOneIv = (ImageView) rootView.findViewById(AppResources.id.add_loved_one);
        deleteIv = (ImageView) rootView.findViewById(AppResources.id.delete);
        profileLayout = (LinearLayout) rootView.findViewById(AppResources.id.profile_layout);
        beforeConfigLayout = (RelativeLayout) rootView.findViewById(AppResources.id.pre_config_layout);
        addTauClover = (Button) rootView.findViewById(AppResources.id.add_tau_clover);
        sendProgressBar = (ProgressBar) rootView.findViewById(AppResources.id.send_progress);
        clearAll = (TextView) rootView.findViewById(AppResources.id.clear_all);

        heartIv = (ImageView) rootView.findViewById(AppResources.id.heart_iv);
        heartIv1 = (ImageView) rootView.findViewById(AppResources.id.heart_iv1);
        heartIv2 = (ImageView) rootView.findViewById(AppResources.id.heart_iv2);
        heartIv3 = (ImageView) rootView.findViewById(AppResources.id.heart_iv3);


        // Chooses the starting share icon below. The preference is read again in
        // refreshConnectionState and in the event handler.
        flag = AppPreferences.isLocationShared(AppContext.getAppContext());

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Location gpsLoc = null;
        Location networkLoc = null;
        // Without the fine location permission both fixes stay null, so latitude and longitude
        // keep their current values, which are 0.0 for a new fragment.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            gpsLoc = locationManager.getLastKnownLocation(gpsLocationProvider);
            networkLoc = locationManager.getLastKnownLocation(networkLocationProvider);

        }


        // getting GPS status
        gps_enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        network_enabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // A GPS fix takes priority. If a GPS fix exists but GPS is disabled, the else-if skips the
        // network fix entirely. For example, gpsLoc non-null with gps_enabled false leaves
        // latitude and longitude unchanged even when a network fix exists.
        if (gpsLoc != null) {
            if (gps_enabled) {
                latitude = gpsLoc.getLatitude();
                longitude = gpsLoc.getLongitude();
            }
        } else if (networkLoc != null) {
            if (network_enabled) {
                latitude = networkLoc.getLatitude();
                longitude = networkLoc.getLongitude();
            }
        }


        // The icon only reflects the stored preference. Tapping it flips the preference and posts
        // locationChanged, and TAYPersonRemoved redraws the icon.
        if (flag) {
            newShareLocation.setImageResource(AppResources.drawable.location_on);
        } else {
            newShareLocation.setImageResource(AppResources.drawable.location_off);
        }
        updateClearAllVisibility();

        newShareLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Used only to add the partner's user id to the analytics event. An empty
                // connection list makes get(0) throw, the exception is caught, the model stays
                // null and the parameter is left out.
                TAUConnectionModel connectionModel = null;
                try {
                    connectionModel = AppPreferences.getTauConnections(getActivity()).get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Read again instead of trusting the field, since the preference may have changed
                // since the view was built.
                flag = AppPreferences.isLocationShared(getActivity());
                if (flag) {


                    // Sharing is turned off here. The toast then tells the user that the location
                    // will not be shared.
                    AppPreferences.setLocationShared(getActivity(), false);


                    CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                    model1.setScreenName2(Screen.tau_messages.toString());
                    model1.setUiElementName2(UiElement.share_location_button.toString());
                    model1.setDescriptionKey2(Description.share_location_off.toString());
                    if (connectionModel != null)
                        model1.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + connectionModel.getUserId());
                    logEvent(CloveAnalyticsEvent.TAP, model1);

                    makeToastFromResource(AppResources.string.do_not_share_location, Toast.LENGTH_LONG).show();


                } else {

                    CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                    model1.setScreenName2(Screen.tau_messages.toString());
                    model1.setUiElementName2(UiElement.share_location_button.toString());
                    model1.setDescriptionKey2(Description.share_location_off.toString());
                    if (connectionModel != null)
                        model1.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + connectionModel.getUserId());
                    logEvent(CloveAnalyticsEvent.TAP, model1);
                    AppPreferences.setLocationShared(getActivity(), true);
                    makeToastFromResource(AppResources.string.share_my_location, Toast.LENGTH_LONG).show();
                }
                // The event reaches this fragment's own TAYPersonRemoved handler while the
                // fragment is registered between onStart and onStop, and that handler swaps the
                // icon.
                EventBus.getInstance().getBus().post(new EventTask("locationChanged"));
            }
        });


        // A positive unread message count builds the list through setupLogAdapter, which sets
        // animationFlag to true. Otherwise the adapter gets the current flag, false on a fresh
        // fragment.
        if (AppPreferences.getTauMessageCount(getActivity()) > 0) {
            setupLogAdapter();
        } else {
            mLogListAdapter = new LogListAdapter(getActivity(), AppPreferences.getTauLogs(getActivity()), this, animationFlag);
            mRecyclerView.setAdapter(mLogListAdapter);
        }
        // Both counters are cleared once the list has been shown, so reopening the screen without
        // new messages takes the non-animated branch above.
        AppPreferences.setTauNotificationCount(getActivity(), 0);
        AppPreferences.setTauMessageCount(getActivity(), 0);
        newSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown, and the button, the progress bar and
                // animationFlag stay as they are.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // Set before the request so that the adapter fetchTauLogs builds after a
                    // successful send receives true.
                    animationFlag = true;
                    // The send button is swapped for a spinner. Both response handlers in
                    // sendTauNotification restore it, and so does the permission early return
                    // below.
                    newSendBtn.setVisibility(View.GONE);
                    sendProgressBar.setVisibility(View.VISIBLE);
                    heartIv.setVisibility(View.GONE);



                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    // Sending is blocked only when both fine and coarse location are denied.
                    // Holding either one lets the send go ahead.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        // When the system suggests an explanation, a dialog leads the user to app
                        // settings. Otherwise fine location is requested directly. Either way this
                        // tap sends nothing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                            alertDialog.setTitle(getResources().getString(AppResources.string.need_permissions_text));
                            alertDialog.setMessage(getResources().getString(AppResources.string.need_location_permission_for_tay));
                            alertDialog.setPositiveButton(getResources().getString(AppResources.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    AppUtils.openAppSettingsForResult(getActivity(), SETTINGS_ACTIVITY_REQUEST_CODE);
                                }
                            });

                            // The dialog is skipped when the activity is already finishing, since
                            // its window is going away.
                            if (!getActivity().isFinishing())
                                alertDialog.show();

                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                        }
                        // Restores the button hidden above, because no request was queued that
                        // would restore it.
                        newSendBtn.setVisibility(View.VISIBLE);
                        sendProgressBar.setVisibility(View.GONE);
                        return;
                    }

                    // The GPS fix comes from LocationHelper, while the network fix is the
                    // provider's cached last location.
                    Location gpsLoc = LocationHelper.getLastGpsFix(getActivity(), locationManager);
                    Location networkLoc = locationManager.getLastKnownLocation(networkLocationProvider);


                    // getting GPS status
                    gps_enabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // getting network status
                    network_enabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);


                    // Same choice as in onCreateView: GPS first when it is enabled, and the
                    // network fix only when there is no GPS fix at all.
                    if (gpsLoc != null) {
                        if (gps_enabled) {
                            latitude = gpsLoc.getLatitude();
                            longitude = gpsLoc.getLongitude();
                        }
                    } else if (networkLoc != null) {
                        if (network_enabled) {
                            latitude = networkLoc.getLatitude();
                            longitude = networkLoc.getLongitude();
                        }
                    }

                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Send_TAY_Message", "C36_TAY_Home", "fragment");
                    // sendTauNotification reads the latitude and longitude fields that were just
                    // set, so the fix must be read before this call.
                    sendTauNotification();

                    TAUConnectionModel connectionModel = null;
                    try {
                        connectionModel = AppPreferences.getTauConnections(getActivity()).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                    model1.setScreenName2(Screen.tau_messages.toString());
                    model1.setUiElementName2(UiElement.send_tau_message_button.toString());
                    // The analytics description records whether the message went out with location
                    // sharing on or off, read from the stored preference.
                    if (AppPreferences.isLocationShared(getActivity())) {
                        model1.setDescriptionKey2(Description.send_tau_message_with_location.toString());
                    } else {
                        model1.setDescriptionKey2(Description.send_tau_message_without_location.toString());
                    }
                    if (connectionModel != null) {
                        model1.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + connectionModel.getUserId());
                    }
                    logEvent(CloveAnalyticsEvent.TAP, model1);
                } else {
                    // Offline taps only show a toast. No state is changed.
                    makeToastFromResource(AppResources.string.checkyourinternet, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Tapping the profile opens the two-step removal dialog. The delete icon below opens the
        // simpler confirm dialog instead.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_messages.toString());
                model1.setUiElementName2(UiElement.remove_specialone_button.toString());
                model1.setDescriptionKey2(Description.open_tau_specialone_remove_confirm_dialog.toString());
                logEvent(CloveAnalyticsEvent.TAP, model1);
                showRemoveConnectionDialog(AppPreferences.getTauConnection(getActivity()));
            }
        });
        // This icon and the addTauClover button log the same event and open the same contact
        // chooser.
        addLovedOneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_messages.toString());
                model1.setUiElementName2(UiElement.add_specialone_button.toString());
                model1.setDescriptionKey2(Description.open_tau_specialone_invite.toString());
                logEvent(CloveAnalyticsEvent.TAP, model1);
                startActivity(new Intent(getActivity(), ChooseContactsForThinkingAboutYou.class));
            }
        });
        addTauClover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_messages.toString());
                model1.setUiElementName2(UiElement.add_specialone_button.toString());
                model1.setDescriptionKey2(Description.open_tau_specialone_invite.toString());
                logEvent(CloveAnalyticsEvent.TAP, model1);
                startActivity(new Intent(getActivity(), ChooseContactsForThinkingAboutYou.class));
            }
        });

        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_messages.toString());
                model1.setUiElementName2(UiElement.remove_specialone_button.toString());
                model1.setDescriptionKey2(Description.open_tau_specialone_remove_confirm_dialog.toString());
                logEvent(CloveAnalyticsEvent.TAP, model1);
                showConfirmDeleteDialog(AppPreferences.getTauConnection(getActivity()));
            }
        });

        // The spinner shown here is hidden by both response handlers of deleteAllLogs. The log
        // count is read only for analytics and falls back to 0 if reading the stored logs throws.
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible(true);
                int count = 0;
                try {
                    count = AppPreferences.getTauLogs(getActivity()).size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_messages.toString());
                model1.setUiElementName2(UiElement.delete_all_messages_button.toString());
                model1.setDescriptionKey2(Description.delete_all_messages.toString());
                model1.addParameter(CloveAnalyticsModel.KEY.kh_total_deleted.toString(), "" + count);
                logEvent(CloveAnalyticsEvent.TAP,model1);
                deleteAllLogs();
            }
        });
        // Shows the stored custom text. showEditCustomMessageDialog updates this view when a new
        // text is saved.
        tayCustomMessageTv.setText(AppPreferences.getCustomTayMessage(getActivity()));
        customMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditCustomMessageDialog();
            }
        });

        // Attaches the swipe-to-delete behavior defined in swipeCallback to the log list.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(mRecyclerView);
        // The share icon starts at half opacity. Callers raise it to full opacity through
        // setShareLocationAlpha(true).
        setShareLocationAlpha(false);

        return rootView;
    }

    /**
     * Drag directions are 0, so items cannot be moved. Only a right swipe is reported, and onMove
     * refuses every move.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (direction == ItemTouchHelper.RIGHT) {
                // The adapter performs the deletion for the swiped holder. The full refresh after
                // it redraws any rows the removal shifted.
                mLogListAdapter.handleSwipeDelete(viewHolder, mRecyclerView);
                mLogListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 1.0 alpha for enabled and 0.5 otherwise. It is public so code outside this fragment can
     * toggle the look.
     */
    public void setShareLocationAlpha(boolean enabled) {
        if (enabled)
            newShareLocation.setAlpha(1.0f);
        else {
            newShareLocation.setAlpha(0.5f);
        }
    }

    /**
     * Used when unread messages were counted. It sets animationFlag to true before building the
     * adapter from the stored logs, so the adapter is created with the animated setting.
     */
    private void setupLogAdapter() {
        List<ThinkingAboutYouLog.DataBean.LogsBean> logsBeen = new ArrayList<ThinkingAboutYouLog.DataBean.LogsBean>();
        logsBeen.addAll(AppPreferences.getTauLogs(getActivity()));
        if (logsBeen.size() > 0)
            logsBeen.remove(0);
        animationFlag = true;

        mLogListAdapter = new LogListAdapter(getActivity(), AppPreferences.getTauLogs(getActivity()), this, animationFlag);
        mRecyclerView.setAdapter(mLogListAdapter);
    }

    /**
     * Plays the translate_heart_up resource animation on img. The view is visible only while the
     * animation runs and is gone afterwards. HeartChainAnimationListener calls it with heartIv1.
     */
    void animateHeartUp(final ImageView img) {

        Animation matrixAnimation = AnimationUtils.loadAnimation(getActivity(),
                AppResources.anim.translate_heart_up);

        matrixAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        img.startAnimation(matrixAnimation);

    }

    /**
     * Floats img with MyAnimation over 3000 ms and a height of 100. At interpolatedTime 0.5 the
     * view is 50 px above its start, its alpha is 0.5 and sin(π) makes the sideways offset 0.
     */
    void animateHeartFloat(final ImageView img) {

        MyAnimation anim = new MyAnimation(img, 100f);
        anim.setDuration(3000);
        img.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        img.startAnimation(anim);

    }

    /**
     * Same pattern as animateHeartUp, using the translate_heart_left resource, and called with
     * heartIv3.
     */
    void animateHeartLeft(final ImageView img) {

        Animation rightAnimation = AnimationUtils.loadAnimation(getActivity(),
                AppResources.anim.translate_heart_left);

        rightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        img.startAnimation(rightAnimation);

    }


    /**
     * Two-step removal dialog. The remove icon reveals the confirmation text and buttons, and
     * confirm logs the tap and removes the connection stored in AppPreferences. The picture comes
     * from the connectionModels field filled by refreshConnectionState, while the name comes from
     * the parameter.
     */
    private void showRemoveConnectionDialog(TAUConnectionModel connectionModel) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.tau_remove_layout);
        final ImageView profilePic = (ImageView) dialog.findViewById(AppResources.id.prof_pic);

        String imgUrl;
        // A user id of 0 means there is no partner account, so the placeholder icon is shown
        // instead of loading a URL.
        if (connectionModels.getUserId() != 0) {
            imgUrl = connectionModels.getProfilePicUrl();
        } else {
            imgUrl = null;
        }
        if (imgUrl == null) {
            profilePic.setImageResource(AppResources.drawable.profile_icon);
        } else {
            // The picture loads asynchronously and is cropped to a circle when ready, so the
            // placeholder layout shows until then.
            ImageLoader.load(getActivity(), imgUrl, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    profilePic.setImageBitmap(AppUtils.toCircleBitmap(resource));
                }
            });
        }

        TextView name = (TextView) dialog.findViewById(AppResources.id.name);
        // getName must be non-null here and in the message below, since both call toLowerCase on
        // it.
        name.setText(connectionModel.getName().toLowerCase());
        TextView cancel = (TextView) dialog.findViewById(AppResources.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(AppResources.id.confirm);
        final TextView msg = (TextView) dialog.findViewById(AppResources.id.msg);
        final ImageView remove = (ImageView) dialog.findViewById(AppResources.id.remove);
        final LinearLayout confirmLayout = (LinearLayout) dialog.findViewById(AppResources.id.confirm_layout);
        // The confirm message and buttons stay hidden until the remove icon is tapped, which also
        // hides the icon itself.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove.setVisibility(View.GONE);
                msg.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);

            }
        });
        // The confirmation text fills the delete_confirm_msg format with the lower-cased name.
        msg.setText(String.format(getString(AppResources.string.delete_confirm_msg), connectionModel.getName().toLowerCase()));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_specialone_remove_confirm_dialog.toString());
                model1.setUiElementName2(UiElement.ok_button.toString());
                model1.setDescriptionKey2(Description.remove_specialone.toString());
                model1.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(),Screen.tau_messages.toString());
                logEvent(CloveAnalyticsEvent.TAP, model1);


                // The connection is read again from AppPreferences at tap time rather than taken
                // from the dialog's parameter.
                removeConnection(AppPreferences.getTauConnection(getActivity()));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                CloveAnalyticsModel model1 = CloveAnalyticsModel.create();
                model1.setScreenName2(Screen.tau_specialone_remove_confirm_dialog.toString());
                model1.setUiElementName2(UiElement.cancel_button.toString());
                model1.setDescriptionKey2(Description.cancel_remove_specialone.toString());
                model1.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(),Screen.tau_messages.toString());
                logEvent(CloveAnalyticsEvent.TAP, model1);


            }
        });
        dialog.show();
    }

    /**
     * One-step confirm dialog for the delete icon. Unlike showRemoveConnectionDialog it logs
     * nothing and shows the name without lower-casing it.
     */
    private void showConfirmDeleteDialog(TAUConnectionModel connectionModel) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.confirm_dialog);
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.dialog_bg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnbt1 = (Button) dialog.findViewById(AppResources.id.cancel);
        Button btnbt2 = (Button) dialog.findViewById(AppResources.id.confirm);
        TextView msg = (TextView) dialog.findViewById(AppResources.id.msg);
        msg.setText(String.format(getString(AppResources.string.delete_confirm_msg), connectionModel.getName()));
        btnbt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Same removal path as the two-step dialog, using the stored connection.
                removeConnection(AppPreferences.getTauConnection(getActivity()));
            }
        });
        btnbt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the message with coordinates, the stored custom text and an optional place name. The
     * caller must already have hidden the send button. On success the button is restored and the
     * log is refetched. On error the button is restored and a toast is shown.
     */
    private void sendTauNotification() {

        // The host activity must be ThinkingAboutYouWihtSlideLayout, or the cast throws. A missing
        // address while location can be fetched shows a toast every time. Otherwise a
        // not-yet-fetched location shows the toast once, guarded by isLastKnownLocMessageShown.
        ThinkingAboutYouWihtSlideLayout activity = (ThinkingAboutYouWihtSlideLayout) getActivity();
        if (AppUtils.isNullOrEmpty(activity.mAddress) && (activity.canFetchLocation()))
            AppUtils.showToast(getActivity(), getString(AppResources.string.fetching_location));
        else if (!activity.isLocationfetch && !activity.isLastKnownLocMessageShown) {
            AppUtils.showToast(getActivity(), getString(AppResources.string.fetching_location));
            activity.isLastKnownLocMessageShown = true;
        }

        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Send_TAY_Message", "C36_TAY_Home", "fragment");
        HashMap<String, String> headers = new HashMap<>();
        // Every request in this fragment identifies the user through this header.
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());
        try {
            JSONObject params = new JSONObject();
            // Coordinates are sent even when sharing is off. Without a usable fix they are the
            // last values read, 0.0 at first.
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("text", AppPreferences.getCustomTayMessage(getActivity()));
            // A place name is sent only when all of these hold: sharing is on, the net service was
            // already running, location is enabled and an address is stored. Every other path
            // sends an empty string.
            if (AppPreferences.isLocationShared(getActivity())) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                mAddress = AppPreferences.getAddress(getActivity());
                // ensureNetServiceRunning returns true only if the service was running before the
                // call. On the first send it starts the service and returns false, so that send
                // carries an empty location.
                if (ensureNetServiceRunning()) {
                    if (LocationHelper.isLocationEnabled(getActivity())) {
                        if (mAddress != null) {
                            params.put("location", mAddress);
                        } else {
                            params.put("location", "");
                        }

                    } else {
                        params.put("location", "");
                    }
                } else {
                    params.put("location", "");
                }

                // getting GPS status
                if (!locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (getActivity() != null && isAdded()) {
                        makeToastFromResource(AppResources.string.location_disable, Toast.LENGTH_LONG).show();
                        params.put("location", "");
                    }

                }
            } else {
                params.put("location", "");
            }

            Logger.info(TAG, "Requesting data: " + params);

            // The endpoint path is resolved by RequestManager.
            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou");

            ApiJsonRequestWithHeaders notifyTAURequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            newSendBtn.setVisibility(View.VISIBLE);
                            sendProgressBar.setVisibility(View.GONE);
                            fetchTauLogs();

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    newSendBtn.setVisibility(View.VISIBLE);
                    sendProgressBar.setVisibility(View.GONE);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Send_TAY_Message" + error.toString(), "C36_TAY_Home", "fragment");
                    Logger.info(TAG,
                            "Volley Error for notify tau: " + error);

                    makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();

                }
            }, headers);

            // The tag lets onStop cancel this request together with the others from this fragment.
            notifyTAURequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    notifyTAURequestWithHeaders);

        } catch (Exception e) {
            // JSON building or request setup failed. The event is logged, nothing is sent and the
            // send button stays hidden.
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Send_TAY_Message" + e.toString(), "C36_TAY_Home", "fragment");
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * mAddress is filled from AppPreferences in sendTauNotification and by AsyncTaskGetAddress.
     * latitude and longitude are filled by the location reads in onCreateView and the send
     * handler.
     */
    String mAddress = "";
    double latitude = 0.0;
    double longitude = 0.0;

    /**
     * Reverse-geocodes one coordinate pair into a short place name. Any exception, including an
     * empty result list, gives the empty string.
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        String result = "";
        try {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            // Only the best match is requested, so element 0 is the single candidate.
            List<Address> addressList = geocoder.getFromLocation(
                    latitude, longitude, 1);
            // A non-null but empty list makes get(0) throw, which the outer catch turns into the
            // empty string.
            if (addressList != null) {
                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                    sb.append(address.getAddressLine(i)).append(",");
                }

                // The joined address lines are kept only if the locality lookup below throws.
                // Otherwise they are replaced and only logged.
                result = sb.toString();

                try {
                    // With sub-locality "Old Town" and locality "Springfield" the result is "Old
                    // Town, Springfield". A null locality with a sub-locality gives text
                    // containing "null", which storeAddress refuses to save.
                    if (addressList.get(0).getSubLocality() != null) {
                        result = addressList.get(0).getSubLocality() + ", " + addressList.get(0).getLocality();
                    } else
                        result = addressList.get(0).getLocality();

                    Logger.info(TAG, "Address : " + sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.info(TAG, "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The locality branch can set result to null, so the null check keeps the contract of
        // returning a non-null string.
        if (result == null) {
            return "";
        } else {
            return result;
        }

    }


    /**
     * The spinner is shown by the clear-all tap and hidden by the handlers of the log and
     * connection requests.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Passed to each new LogListAdapter. It is set to true by a send and by setupLogAdapter, and
     * to false by the removed event and by ResetFlagAnimationListener.
     */
    boolean animationFlag = false;

    /**
     * GETs the full log, reverses its order, stores it and rebuilds the list from the stored copy.
     * It then updates the clear-all link and the connection layouts. Errors are only logged.
     */
    private void fetchTauLogs() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "TAU Log", "C36_TAY_Home", "fragment");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());
        try {
            //Sending Request for fetching TAU logs
            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou/log");

            ApiJsonRequestWithHeaders fetchTAULogsRequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            Logger.info(TAG, "Response " + response.toString());
                            if (response != null) {
                                // Gson maps the whole response onto ThinkingAboutYouLog, and the
                                // cast assumes that getLogs returns an ArrayList.
                                ThinkingAboutYouLog apiResp = gson.fromJson(response.toString(), ThinkingAboutYouLog.class);
                                ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> mList = (ArrayList<ThinkingAboutYouLog.DataBean.LogsBean>) apiResp.getData().getLogs();
                                // The server order is reversed in place before saving. For
                                // example, entries A, B, C are stored as C, B, A, so the list
                                // shows the reversed order.
                                Collections.reverse(mList);
                                AppPreferences.saveTauLogs(getActivity(), mList);
                                // The adapter reads AppPreferences rather than mList, so it shows
                                // exactly what was saved. animationFlag is true here after a send.
                                mLogListAdapter = new LogListAdapter(getActivity(), AppPreferences.getTauLogs(getActivity()), TAUActivitiesFragment.this, animationFlag);
                                // Stops and hides the send heart once fresh logs arrive.
                                heartIv.setVisibility(View.GONE);
                                heartIv.clearAnimation();
                                mRecyclerView.setAdapter(mLogListAdapter);

                                updateClearAllVisibility();

                                // The connection state is redrawn because the layout rules in
                                // refreshConnectionState depend on whether logs exist.
                                refreshConnectionState();
                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "TAU Log" + error.toString(), "C36_TAY_Home", "fragment");
                    Logger.info(TAG,
                            "Volley Error for fetching logs : " + error);
                }
            }, headers);

            fetchTAULogsRequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    fetchTAULogsRequestWithHeaders);


        } catch (Exception e) {

            // Setup failures are logged as an API_CALL event with the exception text appended.
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "TAU Log" + e.toString(), "C36_TAY_Home", "fragment");
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }

    @Override
    public String getScreenName() {
        // The same screen name is passed to the AppUtils analytics calls in this fragment.
        return "C36_TAY_Home";
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else if (context instanceof TAYPersonDeleted) {
            tayPersonDeleted = (TAYPersonDeleted) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is dropped. tayPersonDeleted keeps its reference.
        mListener = null;
    }

    @Override
    public void onSmileBack(int id) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Smile Back", "C36_TAY_Home", "fragment");
        sendSmileBack(id);
    }

    @Override
    public void onRemoveLogEntry(int id, int logId) {

        removeLogEntry(id, logId);
    }


    /**
     * Lets the user edit the stored custom message. The text is prefilled from the preference or a
     * default string, a counter shows how many of 180 characters remain, and save refuses blank
     * text.
     */
    public void showEditCustomMessageDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.tay_edit_message_dialog);
        // Asks for the soft keyboard to be visible when the dialog opens, so typing can start at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.fitness_buddy_cheer_dialog_bg);
        final EditText tayCustomMessage = (EditText) dialog.findViewById(AppResources.id.tay_custom_message);
        final TextView characterLeft = (TextView) dialog.findViewById(AppResources.id.characterCount);
        // An empty or missing stored message falls back to the default dialog text.
        if (AppPreferences.getCustomTayMessage(getActivity()) != null && !AppPreferences.getCustomTayMessage(getActivity()).isEmpty()) {
            tayCustomMessage.setText(AppPreferences.getCustomTayMessage(getActivity()));
        } else {
            tayCustomMessage.setText(getResources().getString(AppResources.string.tay_dialog_msg));
        }

        TextView cancel = (TextView) dialog.findViewById(AppResources.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(AppResources.id.save);
        // The counter is set by hand because the watcher is added only later. For example, a
        // 30-character prefill shows 150 characters left.
        characterLeft.setText(String.format(getResources().getString(AppResources.string.characters_left), (180 - tayCustomMessage.getText().toString().length())));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input, such as three spaces that trim to length 0, shows a toast and keeps
                // the dialog open.
                if (tayCustomMessage.getText().toString().isEmpty() || tayCustomMessage.getText().toString().trim().length() == 0) {
                    AppUtils.showToast(getActivity(), getResources().getString(AppResources.string.enter_message));
                } else {
                    // The text is saved as typed, spaces included, and shown at once in
                    // tayCustomMessageTv. sendTauNotification sends it with each message.
                    AppPreferences.saveCustomTayMessage(getActivity(), tayCustomMessage.getText().toString());
                    tayCustomMessageTv.setText(tayCustomMessage.getText().toString());
                    dialog.dismiss();
                }
            }
        });

        if (AppPreferences.getCustomTayMessage(getActivity()) != null && !AppPreferences.getCustomTayMessage(getActivity()).isEmpty()) {
            tayCustomMessage.setText(AppPreferences.getCustomTayMessage(getActivity()));
        }
        // Added after the text was set, so the prefill does not fire it. Only later edits update
        // the counter.
        tayCustomMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The counter is recomputed from the whole text. For example, 200 characters give
                // 180 - 200 = -20.
                characterLeft.setText(String.format(getResources().getString(AppResources.string.characters_left), (180 - editable.toString().length())));
            }
        });

        dialog.show();
    }

    /**
     * Sends DELETE for one entry, with the server id in the URL. On success the row at adapter
     * position id is removed locally and the smile-aware log service is started with false.
     */
    private void removeLogEntry(final int id, int logId) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserId(getActivity()));
        try {
            JSONObject params = new JSONObject();
            JSONArray arr = new JSONArray();
            arr.put(logId);
            params.put("logIds", arr);
            Logger.debug("taulog", "jsonobj " + params);
            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou/log/" + logId);
            Logger.debug("taulog", url);
            ApiJsonRequestWithHeaders logEntryRequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            setProgressVisible(false);
                            Logger.debug("taulog", response.toString());
                            // The adapter is notified of the removal at position id, the item is
                            // dropped from its data and a full redraw follows.
                            mLogListAdapter.notifyItemRemoved(id);
                            mLogListAdapter.removeItem(id);
                            mLogListAdapter.notifyDataSetChanged();
                            AppPreferences.startTauLogServiceFromSmile(getActivity(), false);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the list is left unchanged and only a toast is shown.
                    setProgressVisible(false);
                    makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();

                }
            }, headers);

            logEntryRequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    logEntryRequestWithHeaders);
        } catch (Exception e) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + e.toString(), "C39_TAY_Network", "fragment");
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Sends DELETE for all entries. On success it hides the spinner and starts the log service;
     * the local list is not touched here.
     */
    private void deleteAllLogs() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserId(getActivity()));
        try {

            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou/log/all");

            ApiJsonRequestWithHeaders logEntryRequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            setProgressVisible(false);
                            AppPreferences.startTauLogService(getActivity());

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressVisible(false);
                    makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();

                }
            }, headers);

            logEntryRequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    logEntryRequestWithHeaders);
        } catch (Exception e) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + e.toString(), "C39_TAY_Network", "fragment");
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }


    /**
     * Requests a smile back for log entry id with a GET request. Success starts the log service
     * through startTauLogServiceFromSmile with true.
     */
    private void sendSmileBack(int id) {

        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Smile Back", "C36_TAY_Home", "fragment");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());

        try {
            //Sending Smile Back Request

            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou/" + id + "/smileBack");

            ApiJsonRequestWithHeaders smileBackRequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            AppPreferences.startTauLogServiceFromSmile(getActivity(), true);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The exact class is compared, so only a plain NoConnectionError gives the
                    // offline toast. Every other error, subclasses included, refetches the log.
                    if (error.getClass().equals(NoConnectionError.class)) {
                        try {
                            makeToastFromResource(AppResources.string.checkyourinternet, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        fetchTauLogs();
                    }
                    Logger.info(TAG,
                            "Volley Error for smiback : " + error);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Smile Back" + error.toString(), "C36_TAY_Home", "fragment");
                }
            }, headers);

            smileBackRequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    smileBackRequestWithHeaders);
        } catch (Exception e) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Smile Back" + e.toString(), "C36_TAY_Home", "fragment");
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Registers on the bus before redrawing, so events posted during or after the refresh reach
     * the Subscribe handlers.
     */
    @Override
    public void onStart() {
        EventBus.getInstance().getBus().register(this);
        List<ThinkingAboutYouLog.DataBean.LogsBean> list = AppPreferences.getTauLogs(AppContext.getAppContext());
        ArrayList<TAUConnectionModel> connectionList = new ArrayList<>();

        connectionList = AppPreferences.getTauConnections(AppContext.getAppContext());
        refreshConnectionState();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters first and then cancels the requests tagged TAG, so responses that arrive
        // after stopping are not handled.
        EventBus.getInstance().getBus().unregister(this);
        RequestManager.getInstance().cancelAll(TAG);
        Logger.debug("meth", "onStop Activity");

        super.onStop();
    }

    @Subscribe
    public void onLogUpdated(final TAULogContainer taulogContainer1) {

        if (taulogContainer1 != null && taulogContainer1.getLogs() != null && AppPreferences.getTauLogs(getActivity()) != null) {
            updateClearAllVisibility();
            mLogListAdapter = new LogListAdapter(getActivity(), AppPreferences.getTauLogs(getActivity()), this, animationFlag);
            mRecyclerView.setAdapter(mLogListAdapter);
        }

    }

    /**
     * The clear-all link is shown only when at least one log entry is stored.
     */
    private void updateClearAllVisibility() {
        if (AppPreferences.getTauLogs(getActivity()).size() > 0) {
            clearAll.setVisibility(View.VISIBLE);
        } else {
            clearAll.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onConnectionListUpdated(final TAUConnectionListContainer connectionListContainer) {
        AppPreferences.saveTauConnections(getActivity(), connectionListContainer.getConnectionList());
        refreshConnectionState();
    }

    @Override
    public void onResume() {
        super.onResume();
        mLogListAdapter.notifyDataSetChanged();
    }

    private int lastPosition = -1;


    @Subscribe
    public void TAYPersonRemoved(EventTask eventTask) {

        if (eventTask.getTask().equalsIgnoreCase("removed")) {
            animationFlag = false;
            fetchTauLogs();
            refreshConnectionState();
        } else if (eventTask.getTask().equalsIgnoreCase("locationChanged")) {
            if (AppPreferences.isLocationShared(getActivity())) {
                newShareLocation.setImageResource(AppResources.drawable.location_on);
            } else {
                newShareLocation.setImageResource(AppResources.drawable.location_off);
            }
        }
    }

    /**
     * The host receives the pending request count whenever refreshConnectionState finds it
     * non-zero.
     */
    public interface OnFragmentInteractionListener {
        public void onPendingCountChanged(int count);
    }

    /**
     * Sends DELETE for the pairing by connection id. Only a response whose status is OK clears the
     * stored connection, turns location sharing back on, posts "removed" and refetches the
     * connection list.
     */
    private void removeConnection(final TAUConnectionModel connectionListItem) {

        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Remove_TAY_From", "C39_TAY_Network", "fragment");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserId(getActivity()));
        try {

            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou/connection/" + connectionListItem.getConnectionId());
            ApiJsonRequestWithHeaders removeConnectionRequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            Logger.info("tauconnection", "Response "
                                    + response.toString());
                            setProgressVisible(false);
                            try {
                                // A status other than OK only hides the spinner. A missing status
                                // key throws a JSONException, which is caught and printed.
                                if (response.getString("status").equalsIgnoreCase("OK")) {

                                    // An empty model replaces the stored connection, so
                                    // refreshConnectionState then treats the user as having no
                                    // partner.
                                    TAUConnectionModel model = new TAUConnectionModel();
                                    AppPreferences.saveTauConnection(getActivity(), model);
                                    AppPreferences.setLocationShared(getActivity(), true);
                                    // The event reaches TAYPersonRemoved in this fragment, which
                                    // refetches the logs and redraws the connection state.
                                    EventBus.getInstance().getBus().post(new EventTask("removed"));
                                    fetchConnectionList();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressVisible(false);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + error.toString(), "C39_TAY_Network", "fragment");
                    Logger.info(TAG,
                            "Volley Error for removing user : " + error);
                    makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();

                }
            }, headers);

            removeConnectionRequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    removeConnectionRequestWithHeaders);
        } catch (Exception e) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + e.toString(), "C39_TAY_Network", "fragment");
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Redraws from AppPreferences: the share icon, the pending count and the visible layouts. The
     * layout rules are configured, then unconfigured with stored logs, then neither, and a
     * non-null status then overrides them for pending, rejected or any other value.
     */
    private void refreshConnectionState() {
        connectionModels = new TAUConnectionModel();
        ArrayList<TAUConnectionModel> connectionList = new ArrayList<>();

        connectionList = AppPreferences.getTauConnections(AppContext.getAppContext());
        flag = AppPreferences.isLocationShared(getActivity());
        if (flag) {

            newShareLocation.setImageResource(AppResources.drawable.location_on);
        } else {
            newShareLocation.setImageResource(AppResources.drawable.location_off);
        }
        mPendingRequestCount = 0;
        if (connectionList != null) {
            for (int i = 0; i < connectionList.size(); i++) {
                // The stored user id must parse as an int, or parseInt throws. A connection counts
                // only when both its user id and its pending status match.
                if (connectionList.get(i).getUserId() == Integer.parseInt(AppPreferences.getUserModel(getActivity()).getUserId()) && connectionList.get(i).getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                    mPendingRequestCount++;
                }

            }
        }

        // The host is told only about non-zero counts, so a count that drops to zero is not
        // reported.
        if (mPendingRequestCount != 0) {
            mListener.onPendingCountChanged(mPendingRequestCount);
        }
        connectionModels = AppPreferences.getTauConnection(getActivity());
        if (connectionModels != null) {
            // A configured connection shows only the after-config container and hides every
            // pre-config and post-config section.
            if (connectionModels.isConfigured()) {
                unconfiguredLayout.setVisibility(View.GONE);
                newPostConfigLayout.setVisibility(View.GONE);
                customMessageLayout.setVisibility(View.GONE);
                newPreConfigLayout.setVisibility(View.GONE);
                beforeConfigLayout.setVisibility(View.GONE);
                mAfterConfig.setVisibility(View.VISIBLE);
            } else if (AppPreferences.getTauLogs(getActivity()).size() > 0 && !connectionModels.isConfigured()) {
                mAfterConfig.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                unconfiguredLayout.setVisibility(View.VISIBLE);
                newPostConfigLayout.setVisibility(View.GONE);
                customMessageLayout.setVisibility(View.GONE);
                newPreConfigLayout.setVisibility(View.GONE);
                beforeConfigLayout.setVisibility(View.GONE);


            } else {
                mRecyclerView.setVisibility(View.INVISIBLE);
                beforeConfigLayout.setVisibility(View.VISIBLE);
                unconfiguredLayout.setVisibility(View.GONE);
                newPreConfigLayout.setVisibility(View.GONE);
                newPostConfigLayout.setVisibility(View.GONE);
                customMessageLayout.setVisibility(View.GONE);
            }
        } else {
            if (connectionModels.getName() == null) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
            } else {
                mAfterConfig.setVisibility(View.VISIBLE);
                newPreConfigLayout.setVisibility(View.VISIBLE);
                newPostConfigLayout.setVisibility(View.GONE);
                customMessageLayout.setVisibility(View.GONE);
            }

        }

        String imgUrl;
        // The same rule as in the removal dialog: user id 0 means the placeholder image.
        if (connectionModels.getUserId() != 0) {
            imgUrl = connectionModels.getProfilePicUrl();
        } else {
            imgUrl = null;
        }
        if (imgUrl == null) {
            prof_pic.setImageResource(AppResources.drawable.profile_icon);
        } else {
            ImageLoader.load(getActivity(), imgUrl, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    prof_pic.setImageBitmap(AppUtils.toCircleBitmap(resource));
                }
            });
        }

        // A status, when present, overrides the layouts chosen above. Pending and rejected show
        // the pre-config layout with the partner's picture and a status line. Any other status
        // shows the post-config layout, the custom message and the name.
        if (connectionModels.getStatus() != null) {
            if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                customMessageLayout.setVisibility(View.GONE);
                if (imgUrl == null) {
                    lovedPicIv.setImageResource(AppResources.drawable.profile_icon);
                } else {
                    ImageLoader.load(getActivity(), imgUrl, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                            lovedPicIv.setImageBitmap(AppUtils.toCircleBitmap(resource));
                        }
                    });

                }
                // The pending text fills not_accepted_status_msg with the lower-cased name, so
                // getName must be non-null.
                acceptedStatusTv.setText(String.format(getString(AppResources.string.not_accepted_status_msg), connectionModels.getName().toLowerCase()));

            } else if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.rejected))) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);

                customMessageLayout.setVisibility(View.GONE);
                if (imgUrl == null) {
                    lovedPicIv.setImageResource(AppResources.drawable.profile_icon);
                } else {
                    ImageLoader.load(getActivity(), imgUrl, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                            lovedPicIv.setImageBitmap(AppUtils.toCircleBitmap(resource));
                        }
                    });

                }
                // Joins the name, the lower-cased status and the to_pair_with_you string,
                // separated only by the one space added here.
                acceptedStatusTv.setText(connectionModels.getName() + " " + connectionModels.getStatus().toLowerCase() + getString(AppResources.string.to_pair_with_you));
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                newPostConfigLayout.setVisibility(View.VISIBLE);
                customMessageLayout.setVisibility(View.VISIBLE);
                newName.setText(connectionModels.getName());
            }

        }

    }

    /**
     * GETs the connection list. When the status is OK it stores the list and redraws, and on any
     * outcome it hides the spinner. Errors are only logged.
     */
    private void fetchConnectionList() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());
        try {

            String url = RequestManager.getInstance().getUrl(
                    "thinkingAboutYou/connection");
            ApiJsonRequestWithHeaders fetchConnectionListRequestWithHeaders = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            Logger.info("tauconnection", "Response " + response.toString());
                            if (response != null) {
                                // A TypeToken keeps the generic argument of ApiResponse2, which a
                                // plain class literal would lose.
                                ApiResponse2<TAUConnectionListContainer> apiResp = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<TAUConnectionListContainer>>() {
                                }.getType());
                                if (apiResp.getStatus().equals("OK")) {
                                    ArrayList<TAUConnectionModel> connectionList = apiResp.getData().getConnectionList();

                                    AppPreferences.saveTauConnections(getActivity(), connectionList);

                                    refreshConnectionState();
                                    setProgressVisible(false);
                                } else {
                                    setProgressVisible(false);
                                }
                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressVisible(false);
                    Logger.info(TAG,
                            "Volley Error for removing user : " + error);
                }
            }, headers);

            fetchConnectionListRequestWithHeaders.setTag(TAG);
            RequestManager.getInstance().addToQueue(
                    fetchConnectionListRequestWithHeaders);

        } catch (Exception e) {
            Logger.info(TAG, "Exception : " + e.toString());
        }
    }

    // Starts the net service if it is not running; returns whether it was already running
    private boolean ensureNetServiceRunning() {
        Boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service, since the limit is Integer.MAX_VALUE, and matches on the
        // full class name of CloveNetService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
            }
        }
        if (isRunning == false) {
            Intent m = new Intent(getActivity(), CloveNetService.class);
            getActivity().startService(m);
        }

        return isRunning;
    }

    /**
     * Declares no methods. It only serves as the second accepted host type in onAttach.
     */
    public interface TAYPersonDeleted {


    }

    /**
     * Resolves an address off the main thread. It is executed with latitude and longitude as two
     * Doubles; doInBackground geocodes them and onPostExecute stores the result on the main
     * thread.
     */
    class AsyncTaskGetAddress extends AsyncTask {


        private String resp;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAddress((Double[]) params);

        }


        @Override
        protected void onPostExecute(Object o) {
            storeAddress((String) o);
        }

        protected String fetchAddress(Double... params) {
            // params[0] is latitude and params[1] is longitude, so fewer than two values throw.
            resp = getAddressFromLocation(params[0], params[1]);
            return resp;
        }

        protected void storeAddress(String s) {
            mAddress = s;
            // mAddress is always updated, but the preference is saved only for text without
            // "null". For example, "Old Town, null" stays out of storage.
            if (mAddress != null && AppContext.getAppContext() != null && !mAddress.contains("null"))
                AppPreferences.saveAddress(AppContext.getAppContext(), mAddress);
        }
    }

    /**
     * Lets a heart float up by the given height while it sways from side to side and fades out.
     */
    static class MyAnimation extends Animation {
        /**
         * The animated view, read each frame for its width to size the sway.
         */
        private final View view;
        /**
         * Total rise in pixels, reached at interpolatedTime 1.
         */
        private final float height;

        MyAnimation(View view, float height) {
            this.view = view;
            this.height = height;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The sway runs one full sine cycle per run. For a 40 px wide view at interpolatedTime
            // 0.25, sin(π/2) = 1 gives +20 px, and at 0.75 it gives -20 px.
            float sway = (float) Math.sin(interpolatedTime * 2 * Math.PI) * view.getWidth() / 2;
            // Moving up means a negative y. With a height of 100 at interpolatedTime 0.25 the
            // matrix translates (20, -25) for the 40 px view above.
            t.getMatrix().setTranslate(sway, -height * interpolatedTime);
            // The alpha falls linearly with the interpolated time, from 1 at the start to 0 at the
            // end, so the heart has faded out when the animation finishes.
            t.setAlpha(1 - interpolatedTime);
        }
    }
}
