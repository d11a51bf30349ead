/*
 * Shows the user's single special connection and the list entries whose user id matches the
 * logged-in user. It handles sending a message with an optional location, toggling location
 * sharing, answering requests and removing the connection. onStart registers on the event bus and
 * fetches the connection list over HTTP; a successful fetch is saved through AppPreferences, and
 * refreshConnectionViews rebuilds the layouts and the list from those saved values. Row actions
 * from the adapter arrive as positions into mModelList and become GET or DELETE calls, whose
 * responses update the adapter or post bus events. Every request is tagged with TAG, so onStop can
 * cancel them when it unregisters from the bus.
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.thinkingaboutyou.ChooseContactsForThinkingAboutYou;
import lanvivel.commons.thinkingaboutyou.ConnectionListInterface;
import lanvivel.commons.thinkingaboutyou.TAUConnectionListContainer;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;
import lanvivel.commons.thinkingaboutyou.ThinkingAboutYouActivity;
import lanvivel.commons.thinkingaboutyou.ThinkingAboutYouConnectionListAdapter;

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

/**
 * Receives the adapter's row callbacks through ConnectionListInterface; the int positions those
 * callbacks pass are indexes into mModelList, the list last handed to the adapter.
 */
public class MyConnectionListFragment extends BaseFragment implements ConnectionListInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Shared parser that fetchConnections uses to turn the JSON response into
     * ApiResponse2<TAUConnectionListContainer>.
     */
    Gson gson = new Gson();
    /**
     * Full connection list as last read from AppPreferences; populateConnectionList and
     * filterConnections reload it before filtering.
     */
    ArrayList<TAUConnectionModel> mConnectionModels;
    /**
     * Rows the adapter shows: entries whose user id equals the logged-in user's and whose status
     * is not rejected. Both rebuild methods create a new list and pass it to the adapter, so
     * adapter positions stay valid indexes into it. handleConnection and
     * RemoveConnectionResponseListener remove rows from it in place.
     */
    ArrayList<TAUConnectionModel> mModelList;
    /**
     * The single stored connection from AppPreferences.getTauConnection; it decides which layout
     * block is visible, supplies the photo URL for the remove dialog and gives the name in the
     * message-sent toast.
     */
    TAUConnectionModel connectionModels;
    ThinkingAboutYouConnectionListAdapter mThinkingAboutYouConnectionListAdapter;
    Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private LinearLayout mAfterConfig;
    private ProgressBar mProgressBar;
    private String mParam1;
    private String mParam2;
    private TextView newName;
    private TextView newStatus;
    private TextView newMsg;
    private ImageView newSendBtn;
    private ImageView prof_pic;
    private LinearLayout newPreConfigLayout;
    private LinearLayout profileLayout;
    private TextView acceptedStatusTv;
    private ImageView lovedPicIv;
    private LinearLayout newPostConfigLayout;
    private LinearLayout unconfiguredLayout;
    private ImageView addLovedOneIv;
    private ImageView deleteIv;
    private ProgressBar sendProgressBar;
    /**
     * Host activity cast in onAttach and cleared in onDetach; onAccept and onReject report the new
     * pending count through it, so they rely on the fragment being attached.
     */
    private OnConnectioonListFragmentInteractionListener mListener;
    /**
     * Number of the logged-in user's entries with pending status. populateConnectionList and
     * refreshConnectionViews recount it from stored data; onAccept and onReject lower it by one
     * before their request is sent.
     */
    int mPendingRequestCount = 0;
    private ImageView newShareLocation;
    /**
     * Provider states captured in onCreateView and sendTauMessage; a last-known fix from a
     * provider is used only while that provider is reported enabled.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    final String gpsLocationProvider = LocationManager.GPS_PROVIDER;
    final String networkLocationProvider = LocationManager.NETWORK_PROVIDER;
    /**
     * Cached copy of the location-sharing preference; each place that acts on it rereads the
     * preference first.
     */
    private boolean isLocationShared;
    /**
     * Address text, set from the saved preference in sendTauMessage and by AsyncTaskGetAddress
     * after geocoding.
     */
    String mAddress = "";
    /**
     * Coordinates start at 0.0 and keep their previous values when no usable fix exists, so
     * sendTauMessage posts 0.0, 0.0 if no fix was ever taken.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    /**
     * Built from ThinkingAboutYouActivity's simple name rather than this class. It is both the log
     * tag and the Volley request tag that onStop passes to cancelAll;
     * RemoveConnectionErrorListener also logs under it.
     */
    static final String TAG = ThinkingAboutYouActivity.class.getSimpleName();

    /**
     * Passed to requestPermissions when sendTauMessage asks for fine location.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    /**
     * Passed to AppUtils.openAppSettingsForResult from the permission rationale dialog.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 901;

    /**
     * Application type resolved from the application context in onCreateView.
     */
    CloveCommonApplication.ApplicationType mAppType;

    /**
     * Same screen key that the analytics models in this fragment set as their screen name.
     */
    @Override
    public String getScreenName() {
        return Screen.tau_manage_specialone.toString();
    }

    public MyConnectionListFragment() {
        // Required empty public constructor
    }


    /**
     * When the fragment becomes visible, the stored accept/reject and message counters are reset
     * to zero. The getActivity check is needed because the hint can arrive while the fragment is
     * detached, when there is no Context for AppPreferences.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getActivity() != null) {
            AppPreferences.setTauAcceptRejectCount(getActivity(),0);
            AppPreferences.setTauMessageCount(getActivity(), 0);
        }
    }

    /**
     * Optional arguments; with no bundle, mParam1 and mParam2 stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Inflates the layout, caches the widgets, reads a last-known location, wires the click
     * handlers and chooses the visible blocks from the connection already saved in preferences.
     * onStart runs after this and starts the network fetch, whose success calls
     * refreshConnectionViews and redoes these visibility choices from fresh data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppResources.layout.my_connection_list_fragment, container, false);
        Logger.debug("meth", "onCreateView list");
        mAppType = SplashActivity.getAppType((Application) AppContext.getContext());
        mRecyclerView = (RecyclerView) view.findViewById(AppResources.id.connection_list);
        // The RecyclerView's own size does not depend on its adapter contents, so item changes
        // skip a full relayout.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mProgressBar = (ProgressBar) view.findViewById(AppResources.id.progress_bar);
        mAfterConfig = (LinearLayout) view.findViewById(AppResources.id.after_config);
        newName = (TextView) view.findViewById(AppResources.id.name);
        newStatus = (TextView) view.findViewById(AppResources.id.new_status);
        newMsg = (TextView) view.findViewById(AppResources.id.new_msg);
        newShareLocation = (ImageView) view.findViewById(AppResources.id.share_location_iv);
        newSendBtn = (ImageView) view.findViewById(AppResources.id.msg_send);
        prof_pic = (ImageView) view.findViewById(AppResources.id.prof_pic);
        newPreConfigLayout = (LinearLayout) view.findViewById(AppResources.id.new_pre_config_layout);
        acceptedStatusTv = (TextView) view.findViewById(AppResources.id.accepted_status);
        lovedPicIv = (ImageView) view.findViewById(AppResources.id.loved_pic);
        newPostConfigLayout = (LinearLayout) view.findViewById(AppResources.id.new_post_config);
        unconfiguredLayout = (LinearLayout) view.findViewById(AppResources.id.unconfigured_layout);
        addLovedOneIv = (ImageView) view.findViewById(AppResources.id.add_loved_one);
        deleteIv = (ImageView) view.findViewById(AppResources.id.delete);
        profileLayout = (LinearLayout) view.findViewById(AppResources.id.profile_layout);
        sendProgressBar = (ProgressBar) view.findViewById(AppResources.id.send_progress);

        // Both stay null when fine location permission is missing, and the coordinates then keep
        // their 0.0 defaults.
        Location location = null;
        Location locationNetwork = null;
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        if( ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation( gpsLocationProvider);
            locationNetwork = locationManager.getLastKnownLocation( networkLocationProvider);
        }

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // A GPS fix wins over a network fix, and the network fix is looked at only when there is
        // no GPS fix at all. With a GPS fix present but GPS disabled, neither branch sets the
        // coordinates and they stay 0.0.
        if(location != null)
        {
            if(gpsEnabled) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
        else if(locationNetwork != null)
        {
            if(networkEnabled){
                latitude = locationNetwork.getLatitude();
                longitude = locationNetwork.getLongitude();
            }
        }

        // Hides the send button and shows its spinner before the request; sendTauMessage's
        // listeners and its no-permission branch swap them back. With no network, only a toast is
        // shown and the button stays.
        newSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    newSendBtn.setVisibility(View.GONE);
                    sendProgressBar.setVisibility(View.VISIBLE);
                    sendTauMessage();
                    CloveAnalyticsModel model = CloveAnalyticsModel.create();
                    TAUConnectionModel tauConnectionModel = null;
                    try {
                        // Any exception here, such as an empty stored list, leaves
                        // tauConnectionModel null, and the tap event is then logged without the
                        // special-one user id parameter.
                        tauConnectionModel = AppPreferences.getTauConnections(getActivity()).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    model.setScreenName2(Screen.tau_manage_specialone.toString());
                    model.setUiElementName2(UiElement.send_tau_message_button.toString());
                    // The description records whether sharing was on at tap time, read from the
                    // preference and not from the cached field.
                    if (AppPreferences.isLocationShared(getActivity())) {
                        model.setDescriptionKey2(Description.send_tau_message_with_location.toString());
                    } else {
                        model.setDescriptionKey2(Description.send_tau_message_without_location.toString());
                    }
                    if (tauConnectionModel != null) {
                        model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + tauConnectionModel.getUserId());
                    }
                    logEvent(CloveAnalyticsEvent.TAP, model);
                } else {
                    makeToast(AppResources.string.checkyourinternet, 1).show();
                }

            }
        });

        // Tapping the profile opens the two-step remove dialog for the connection saved in
        // preferences.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_manage_specialone.toString());
                model.setUiElementName2(UiElement.remove_specialone_button.toString());
                model.setDescriptionKey2(Description.open_tau_specialone_remove_confirm_dialog.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);

                showRejectConfirmDialogOrRemove(AppPreferences.getTauConnection(getActivity()));
            }
        });

        addLovedOneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_manage_specialone.toString());
                model.setUiElementName2(UiElement.add_specialone_button.toString());
                model.setDescriptionKey2(Description.open_tau_specialone_invite.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);
                startActivity(new Intent(getActivity(), ChooseContactsForThinkingAboutYou.class));
            }
        });

        // The delete icon opens the single-step confirm dialog; both this dialog and the profile
        // dialog end in removeConnection when confirmed.
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_manage_specialone.toString());
                model.setUiElementName2(UiElement.remove_specialone_button.toString());
                model.setDescriptionKey2(Description.open_tau_specialone_remove_confirm_dialog.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);
                showConfirmDialog(AppPreferences.getTauConnection(getActivity()));
            }
        });

        // Sets the initial icon from the stored preference; later changes arrive through the
        // locationChanged bus event.
        isLocationShared = AppPreferences.isLocationShared(getActivity());

        if (isLocationShared) {
            newShareLocation.setImageResource(AppResources.drawable.location_on);
        } else {
            newShareLocation.setImageResource(AppResources.drawable.location_off);
        }

        // Flips the stored sharing flag, logs the tap and shows a toast, but does not change the
        // icon itself. The icon is redrawn by TAYPersonRemoved when it receives the
        // locationChanged event posted at the end, which reaches this fragment only while it is
        // registered between onStart and onStop.
        newShareLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TAUConnectionModel tauConnectionModel = null;
                try {
                    // As in the send handler, an empty or failing lookup leaves the model null and
                    // only drops the user id parameter from the event.
                    tauConnectionModel = AppPreferences.getTauConnections(getActivity()).get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isLocationShared = AppPreferences.isLocationShared(getActivity());
                if (isLocationShared) {
                    AppPreferences.setLocationShared(getActivity(), false);
                    CloveAnalyticsModel model = CloveAnalyticsModel.create();
                    model.setScreenName2(Screen.tau_manage_specialone.toString());
                    model.setUiElementName2(UiElement.share_location_button.toString());
                    model.setDescriptionKey2(Description.share_location_off.toString());
                    if (tauConnectionModel != null) {
                        model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + tauConnectionModel.getUserId());
                    }
                    logEvent(CloveAnalyticsEvent.TAP, model);
                    makeToast(AppResources.string.do_not_share_location, 1).show();
                } else {
                    CloveAnalyticsModel model = CloveAnalyticsModel.create();
                    model.setScreenName2(Screen.tau_manage_specialone.toString());
                    model.setUiElementName2(UiElement.share_location_button.toString());
                    model.setDescriptionKey2(Description.share_location_off.toString());
                    if (tauConnectionModel != null) {
                        model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + tauConnectionModel.getUserId());
                    }
                    logEvent(CloveAnalyticsEvent.TAP, model);
                    AppPreferences.setLocationShared(getActivity(), true);
                    makeToast(AppResources.string.share_my_location, 1).show();
                }
                EventBus.getInstance().getBus().post(new EventTask("locationChanged"));
            }
        });
        // Starts the sharing icon at half opacity; setLocationIconAlpha(true) restores full
        // opacity.
        setLocationIconAlpha(false);

        // Replaces the progress_bar lookup made above, so from here on showProgress drives
        // connection_list_progressbar.
        mProgressBar = (ProgressBar) view.findViewById(AppResources.id.connection_list_progressbar);
        mConnectionModels = new ArrayList<>();
        // Stored single connection read from preferences; the blocks below read its configured
        // flag, user id, photo URL, status and name.
        connectionModels = AppPreferences.getTauConnection(getActivity());
        if (connectionModels != null) {

            // Configured: only the after-config block is made visible. Not configured with at
            // least one stored list entry: the after-config block, the list and the unconfigured
            // block are shown. Not configured with an empty list: the list is set INVISIBLE, so it
            // keeps its space, and the unconfigured, pre-config and post-config blocks are hidden.
            if (connectionModels.isConfigured()) {
                unconfiguredLayout.setVisibility(View.GONE);
                newPostConfigLayout.setVisibility(View.GONE);
                newPreConfigLayout.setVisibility(View.GONE);
                mAfterConfig.setVisibility(View.VISIBLE);
            } else {
                if (AppPreferences.getTauConnections(getActivity()).size() > 0) {
                    mAfterConfig.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    unconfiguredLayout.setVisibility(View.VISIBLE);
                    newPostConfigLayout.setVisibility(View.GONE);
                    newPreConfigLayout.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    unconfiguredLayout.setVisibility(View.GONE);
                    newPreConfigLayout.setVisibility(View.GONE);
                    newPostConfigLayout.setVisibility(View.GONE);

                }
            }
        } else {
            if (connectionModels.getName() == null) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
            } else {
                mAfterConfig.setVisibility(View.VISIBLE);
                newPreConfigLayout.setVisibility(View.VISIBLE);
                newPostConfigLayout.setVisibility(View.GONE);
            }

        }

        String uiResourceName = null;
        // A user id of 0 is treated as having no photo, so the placeholder icon is used instead of
        // loading a URL.
        if (connectionModels.getUserId() == 0) {
            uiResourceName = null;
        } else {
            uiResourceName = connectionModels.getPhotoUrl();
        }

        if (uiResourceName != null) {
            // The image arrives later through this target and is cropped to a circle before
            // display; until then prof_pic keeps the image it already had.
            ImageLoader.load(getActivity(), uiResourceName, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                    prof_pic.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                }
            });
        } else {
            prof_pic.setImageResource(AppResources.drawable.profile_icon);
        }

        // Status is compared, ignoring case, against the localized pending and rejected strings.
        // Pending or rejected shows the pre-config block with the photo and a status line; any
        // other non-null status shows the post-config block with the name. A null status leaves
        // the visibility chosen above.
        if (connectionModels.getStatus() != null) {
            if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                if (uiResourceName != null) {
                    ImageLoader.load(getActivity(), uiResourceName, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                            lovedPicIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                        }
                    });
                } else {
                    lovedPicIv.setImageResource(AppResources.drawable.profile_icon);
                }
                // The name is lower-cased and inserted into the not-accepted message format, so a
                // pending connection needs a non-null name.
                acceptedStatusTv.setText(String.format(getString(AppResources.string.not_accepted_status_msg), connectionModels.getName().toLowerCase()));

            } else if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.rejected))) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                if (uiResourceName != null) {
                    ImageLoader.load(getActivity(), uiResourceName, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                            lovedPicIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                        }
                    });
                } else {
                    lovedPicIv.setImageResource(AppResources.drawable.profile_icon);
                }
                // Built by concatenation: for name Alex and status Rejected the text is "Alex
                // rejected" followed directly by the to_pair_with_you string, so any spacing has
                // to come from that resource.
                acceptedStatusTv.setText(connectionModels.getName() + " " + connectionModels.getStatus().toLowerCase() + getString(AppResources.string.to_pair_with_you));
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                newPostConfigLayout.setVisibility(View.VISIBLE);
                newName.setText(connectionModels.getName());
            }
        }


        return view;
    }

    /**
     * true sets full opacity; false sets half opacity.
     */
    public void setLocationIconAlpha(boolean tab) {
        if (tab) {
            newShareLocation.setAlpha((float) 1);
            return;
        }
        newShareLocation.setAlpha((float) 0.5);

    }

    /**
     * Shows the remove dialog in two steps: at first only the remove icon is visible, and tapping
     * it reveals the message and the confirm/cancel row. The photo comes from the connectionModels
     * field, while the name comes from the argument. Confirming re-reads the connection from
     * preferences before calling removeConnection.
     */
    private void showRejectConfirmDialogOrRemove(final TAUConnectionModel tauConnectionModel) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.tau_remove_layout);
        final ImageView profilePic = (ImageView) dialog.findViewById(AppResources.id.prof_pic);
        String connectionPhotoUrl = null;
        // Same rule as the main view: user id 0 means the placeholder icon.
        if (connectionModels.getUserId() == 0) {
            connectionPhotoUrl = null;
        } else {
            connectionPhotoUrl = connectionModels.getPhotoUrl();
        }

        if (connectionPhotoUrl != null) {
            ImageLoader.load(getActivity(), connectionPhotoUrl, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                    profilePic.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                }
            });
        } else {
            profilePic.setImageResource(AppResources.drawable.profile_icon);
        }
        TextView name = (TextView) dialog.findViewById(AppResources.id.name);
        name.setText(tauConnectionModel.getName().toLowerCase());
        TextView cancel = (TextView) dialog.findViewById(AppResources.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(AppResources.id.confirm);
        final TextView msg = (TextView) dialog.findViewById(AppResources.id.msg);
        final ImageView remove = (ImageView) dialog.findViewById(AppResources.id.remove);
        final LinearLayout confirmLayout = (LinearLayout) dialog.findViewById(AppResources.id.confirm_layout);
        // Second step: hides the remove icon and reveals the confirmation text and buttons.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove.setVisibility(View.GONE);
                msg.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.VISIBLE);
            }
        });
        msg.setText(String.format(getString(AppResources.string.delete_confirm_msg), tauConnectionModel.getName().toLowerCase()));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first; the outcome appears later as an error toast or as a
                // view refresh through the removed bus event.
                dialog.dismiss();
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_specialone_remove_confirm_dialog.toString());
                model.setUiElementName2(UiElement.ok_button.toString());
                model.setDescriptionKey2(Description.remove_specialone.toString());
                model.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(), Screen.tau_manage_specialone.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);
                removeConnection(AppPreferences.getTauConnection(getActivity()));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_specialone_remove_confirm_dialog.toString());
                model.setUiElementName2(UiElement.cancel_button.toString());
                model.setDescriptionKey2(Description.cancel_remove_specialone.toString());
                model.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(), Screen.tau_manage_specialone.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);
            }
        });
        dialog.show();
    }

    /**
     * Adds nothing to the base class; loading happens in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Otto subscriber for EventTask posts, received while registered between onStart and onStop.
     * "removed", posted by removeConnection, rebuilds the views from preferences;
     * "locationChanged", posted by the sharing toggle, redraws the sharing icon. Task names are
     * compared ignoring case, and other names are ignored.
     */
    @Subscribe
    public void TAYPersonRemoved(EventTask task) {
        if (task.getTask().equalsIgnoreCase("removed")) {
            refreshConnectionViews();
        } else if (task.getTask().equalsIgnoreCase("locationChanged")) {
            if (AppPreferences.isLocationShared(getActivity()))
                newShareLocation.setImageResource(AppResources.drawable.location_on);
            else
                newShareLocation.setImageResource(AppResources.drawable.location_off);
        }
    }

    /**
     * Registers on the bus, which onStop undoes, then shows the list spinner and starts the fetch.
     * The fetch's success, non-OK status and Volley error paths hide the spinner again.
     */
    @Override
    public void onStart() {
        EventBus.getInstance().getBus().register(this);
        showProgress(true);
        fetchConnections();
        super.onStart();


    }

    /**
     * Unregisters first so no bus event reaches the views after this point, then cancels every
     * queued request tagged with TAG. Volley does not deliver responses for cancelled requests, so
     * their listeners do not run after stop.
     */
    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onStop();
    }

    /**
     * Drives the list spinner; after onCreateView this is the connection_list_progressbar view.
     */
    void showProgress(boolean status) {
        if (status) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the visible list and the pending count from stored data. The first pass keeps
     * entries whose user id equals the logged-in user's id and whose status is not rejected, and a
     * new adapter is built on that list. The second pass counts pending entries among that user's
     * entries. Example: stored [A mine pending, B mine rejected, C other accepted] gives
     * mModelList [A] and a count of 1. The user id string must parse as an int, and matching
     * entries need a non-null status.
     */
    private void populateConnectionList() {
        mConnectionModels = AppPreferences.getTauConnections(getActivity());
        mModelList = new ArrayList<>();
        for (int i = 0; i < mConnectionModels.size(); i++) {
            if (mConnectionModels.get(i).getUserId() == Integer.parseInt(AppPreferences.getUserModel(getActivity()).getUserId())) {
                if (!mConnectionModels.get(i).getStatus().equalsIgnoreCase(getString(AppResources.string.rejected))) {
                    mModelList.add(mConnectionModels.get(i));

                }
            }
        }
        // A fresh adapter replaces the old one, so positions reported by the old adapter no longer
        // apply.
        mThinkingAboutYouConnectionListAdapter = new ThinkingAboutYouConnectionListAdapter(getActivity(), mModelList, this);
        mRecyclerView.setAdapter(mThinkingAboutYouConnectionListAdapter);
        // Reset before recounting, so decrements made by onAccept or onReject are replaced by the
        // stored state.
        mPendingRequestCount = 0;
        for (int i = 0; i < mConnectionModels.size(); i++) {
            if (mConnectionModels.get(i).getUserId() == Integer.parseInt(AppPreferences.getUserModel(getActivity()).getUserId())) {
                if (mConnectionModels.get(i).getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                    mPendingRequestCount++;
                }
            }
        }
    }

    /**
     * Applies the same filter as the first pass of populateConnectionList and returns the result
     * as a new mModelList, without building an adapter or recounting pending requests.
     * onConnectionListUpdated hands the result to the existing adapter.
     */
    private ArrayList<TAUConnectionModel> filterConnections() {
        mConnectionModels = AppPreferences.getTauConnections(getActivity());
        mModelList = new ArrayList<TAUConnectionModel>();
        for (int i = 0; i < mConnectionModels.size(); i++) {
            if (mConnectionModels.get(i).getUserId() == Integer.parseInt(AppPreferences.getUserModel(getActivity()).getUserId())) {
                if (!mConnectionModels.get(i).getStatus().equalsIgnoreCase(getString(AppResources.string.rejected))) {
                    mModelList.add(mConnectionModels.get(i));

                }
            }
        }
        return mModelList;
    }

    /**
     * Answers the request at adapter position pos. The pending count is lowered and reported, and
     * the row is marked accepted locally, before the GET is sent. The analytics request status is
     * pending because it records the state the row had when tapped.
     */
    @Override
    public void onAccept(int pos) {
        showProgress(true);
        mPendingRequestCount--;
        mListener.onPendingCountChanged(mPendingRequestCount);
        mModelList.get(pos).setAccepted(true);
        CloveAnalyticsModel model = CloveAnalyticsModel.create();
        model.setScreenName2(Screen.tau_manage_specialone.toString());
        model.setUiElementName2(UiElement.accept_button.toString());
        model.setDescriptionKey2(Description.accept_connection.toString());
        TAUConnectionModel connectionModels = mModelList.get(pos);
        if (connectionModels != null) {
            model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + connectionModels.getUserId());
        }
        model.addParameter(CloveAnalyticsModel.KEY.kh_request_status.toString(), "pending");
        logEvent(CloveAnalyticsEvent.TAP, model);


        // The lower-cased accept string becomes the last path segment of the handleConnection URL.
        handleConnection(pos, getString(AppResources.string.accept).toLowerCase());
    }

    /**
     * Same sequence as onAccept with the row marked rejected; on a successful response
     * handleConnection also removes the row from mModelList.
     */
    @Override
    public void onReject(int pos) {
        showProgress(true);
        // Logged twice: once through the legacy logAnalyticsEvent and once through logEvent
        // below.
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Reject TAY Request", "C39_TAY_Network", "fragment");
        mPendingRequestCount--;
        mListener.onPendingCountChanged(mPendingRequestCount);
        mModelList.get(pos).setRejected(true);
        CloveAnalyticsModel model = CloveAnalyticsModel.create();
        model.setScreenName2(Screen.tau_manage_specialone.toString());
        model.setUiElementName2(UiElement.reject_button.toString());
        model.setDescriptionKey2(Description.reject_connection.toString());
        TAUConnectionModel connectionModel = mModelList.get(pos);
        if (connectionModel != null) {
            model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + connectionModel.getUserId());
        }
        model.addParameter(CloveAnalyticsModel.KEY.kh_request_status.toString(), "pending");
        logEvent(CloveAnalyticsEvent.TAP, model);

        // Lower-cased reject string; handleConnection compares it with the reject resource again
        // to decide whether to drop the row.
        handleConnection(pos, getString(AppResources.string.reject).toLowerCase());
    }


    /**
     * Shared by onDelete. Confirming sends the same "reject" call as onReject;
     * cancelling only closes the dialog.
     */
    private void showRejectConfirmDialog(final int pos) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.confirm_dialog);
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.dialog_bg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button cancel = (Button) dialog.findViewById(AppResources.id.cancel);
        Button confirm = (Button) dialog.findViewById(AppResources.id.confirm);
        TextView msg = (TextView) dialog.findViewById(AppResources.id.msg);
        msg.setText(getString(AppResources.string.reject_confirm_msg));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm hands the position to handleConnection, whose listeners hide the spinner
                // that onDelete showed.
                dialog.dismiss();
                handleConnection(pos, getString(AppResources.string.reject).toLowerCase());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel has no request to wait for, so it hides the spinner that onDelete turned
                // on.
                showProgress(false);
            }
        });
        dialog.show();


    }

    /**
     * Logs the tap with request status accepted, shows the spinner and opens the reject
     * confirmation. The spinner stays up until the dialog is cancelled or the reject request
     * returns.
     */
    @Override
    public void onDelete(final int pos) {
        showProgress(true);
        CloveAnalyticsModel model = CloveAnalyticsModel.create();
        model.setScreenName2(Screen.tau_manage_specialone.toString());
        model.setUiElementName2(UiElement.reject_button.toString());
        model.setDescriptionKey2(Description.open_tau_connection_reject_confirm_dialog.toString());
        TAUConnectionModel connectionModels = mModelList.get(pos);
        if (connectionModels != null) {
            model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + connectionModels.getUserId());
        }
        model.addParameter(CloveAnalyticsModel.KEY.kh_request_status.toString(), "accepted");
        logEvent(CloveAnalyticsEvent.TAP, model);
        showRejectConfirmDialog(pos);
    }

    /**
     * Single-step confirmation for removing the stored connection; the name goes into the message
     * without lower-casing. Confirm logs the tap and re-reads the connection from preferences for
     * removeConnection; cancel only logs. Neither path touches the spinner.
     */
    private void showConfirmDialog(final TAUConnectionModel tauConnectionModel) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.confirm_dialog);
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.dialog_bg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button cancel = (Button) dialog.findViewById(AppResources.id.cancel);
        Button confirm = (Button) dialog.findViewById(AppResources.id.confirm);
        TextView msg = (TextView) dialog.findViewById(AppResources.id.msg);
        // String.format inserts the name into delete_confirm_msg, so tauConnectionModel must be
        // non-null here.
        msg.setText(String.format(getString(AppResources.string.delete_confirm_msg), tauConnectionModel.getName()));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_connection_reject_confirm_dialog.toString());
                model.setUiElementName2(UiElement.ok_button.toString());
                model.setDescriptionKey2(Description.reject_connection.toString());
                if (tauConnectionModel != null) {
                    model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + tauConnectionModel.getUserId());
                }
                model.addParameter(CloveAnalyticsModel.KEY.kh_request_status.toString(), "accepted");
                model.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(), Screen.tau_manage_specialone.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);
                removeConnection(AppPreferences.getTauConnection(getActivity()));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CloveAnalyticsModel model = CloveAnalyticsModel.create();
                model.setScreenName2(Screen.tau_connection_reject_confirm_dialog.toString());
                model.setUiElementName2(UiElement.cancel_button.toString());
                model.setDescriptionKey2(Description.cancel_reject_connection.toString());
                if (tauConnectionModel != null) {
                    model.addParameter(CloveAnalyticsModel.KEY.kh_specialone_user_id.toString(), "" + tauConnectionModel.getUserId());
                }
                model.addParameter(CloveAnalyticsModel.KEY.kh_request_status.toString(), "accepted");
                model.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(), Screen.tau_manage_specialone.toString());
                logEvent(CloveAnalyticsEvent.TAP, model);
            }
        });
        dialog.show();
    }

    /**
     * Otto subscriber for a full list. refreshConnectionViews runs before the new list is saved,
     * so it rebuilds from the previously stored data and creates a new adapter; the saved list is
     * then filtered and handed to that adapter. When the container has no list, the null is still
     * saved and the adapter keeps what refreshConnectionViews gave it.
     */
    @Subscribe
    public void onConnectionListUpdated(TAUConnectionListContainer tauConnectionListContainer) {
        refreshConnectionViews();
        AppPreferences.saveTauConnections(getActivity(), tauConnectionListContainer.getConnections());
        if (tauConnectionListContainer.getConnections() != null)
            mThinkingAboutYouConnectionListAdapter.setContacts(filterConnections());
    }

    /**
     * GET thinkingAboutYou/connection/{connectionId}/{status}, where status is the lower-cased
     * accept or reject string. A reject removes the row that was answered, wherever it stands in
     * mModelList when the response arrives.
     */
    private void handleConnection(final int pos, final String status) {
        final TAUConnectionModel model = mModelList.get(pos);
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "TAY handle connection", "C39_TAY_Network", "fragment");
        HashMap<String, String> headers = new HashMap<String, String>();
        // Header carries the logged-in user's id from the stored user model.
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());
        try {
            // For connectionId 42 and status s, the path passed to RequestManager.getUrl is
            // thinkingAboutYou/connection/42/s.
            String url = RequestManager.getInstance().getUrl("thinkingAboutYou/connection/" + model.getConnectionId() + "/" + status);
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("jdoe" , "Response " + response.toString());
                    showProgress(false);
                    // Accept leaves the row in place, already flagged accepted by onAccept; reject
                    // drops it.
                    if (status.equalsIgnoreCase(getString(AppResources.string.reject))) {
                        mModelList.remove(model);
                    }
                    // The adapter gets mModelList again and is told to redraw, so its rows match
                    // the list after any removal.
                    mThinkingAboutYouConnectionListAdapter.setContacts(mModelList);
                    mThinkingAboutYouConnectionListAdapter.notifyDataSetChanged();
                    // Then asks AppPreferences to start the connection list service and formats
                    // the status word into the request_status toast.
                    AppPreferences.startConnectionListService(getActivity());
                    makeToast(String.format(getString(AppResources.string.request_status), status), 1).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "TAY handle connection" + error.toString(), "C39_TAY_Network", "fragment");
                    showProgress(false);
                }
            }, headers);
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "TAY handle connection" + e.toString(), "C39_TAY_Network", "fragment");
            Logger.log(TAG, "Exception : " + e.toString());

        }
    }

    /**
     * Sends DELETE thinkingAboutYou/connection/{connectionId} for the given connection. On success
     * it overwrites the stored connection with a new TAUConnectionModel, turns location sharing
     * back on and posts removed, so TAYPersonRemoved rebuilds the views. On failure it hides the
     * spinner and shows an error toast.
     */
    private void removeConnection(final TAUConnectionModel mModel) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Remove_TAY_From", "C39_TAY_Network", "fragment");
        HashMap<String, String> headers = new HashMap<String, String>();
        // Uses AppPreferences.getUserId rather than the stored user model that the other requests
        // read.
        headers.put("x-clove-user-id", AppPreferences.getUserId(getActivity()));
        try {
            String url = RequestManager.getInstance().getUrl("thinkingAboutYou/connection/" + mModel.getConnectionId());
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("jdoe" , "Response " + response.toString());
                    showProgress(false);
                    TAUConnectionModel mTauConnectionModel = new TAUConnectionModel();
                    AppPreferences.saveTauConnection(getActivity(), mTauConnectionModel);
                    AppPreferences.setLocationShared(getActivity(), true);
                    // Delivered to the subscribers registered at this moment, which include this
                    // fragment between onStart and onStop.
                    EventBus.getInstance().getBus().post(new EventTask("removed"));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + error.toString(), "C39_TAY_Network", "fragment");
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                    makeToast(AppResources.string.unexpected_error, 1).show();
                }
            }, headers);
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + e.toString(), "C39_TAY_Network", "fragment");
            Logger.log(TAG, "Exception : " + e.toString());

        }

    }

    /**
     * The host activity must implement OnConnectioonListFragmentInteractionListener; otherwise
     * attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnConnectioonListFragmentInteractionListener) {
            mListener = (OnConnectioonListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference, so onAccept and onReject rely on being called while attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host to receive the pending request count after onAccept or onReject
     * lowers it.
     */
    public interface OnConnectioonListFragmentInteractionListener {
        void onPendingCountChanged(int mPendingRequestCount);
    }


    /**
     * Rebuilds the view from preferences in order: sharing icon, pending count, configured or
     * unconfigured blocks, photo, the status-specific block, and finally the list through
     * populateConnectionList, which recounts pending entries as well. Called after a successful
     * fetch, on the removed bus event and from onConnectionListUpdated.
     */
    private void refreshConnectionViews() {
        isLocationShared = AppPreferences.isLocationShared(getActivity());
        if (isLocationShared) {
            newShareLocation.setImageResource(AppResources.drawable.location_on);

        } else {
            newShareLocation.setImageResource(AppResources.drawable.location_off);
        }
        connectionModels = new TAUConnectionModel();
        ArrayList<TAUConnectionModel> mConnectionModel = AppPreferences.getTauConnections(AppContext.getContext());

        mPendingRequestCount = 0;
        // The null check lets the count stay 0 when nothing is stored.
        if (mConnectionModel != null) {
            for (int i = 0; i < mConnectionModel.size(); i++) {
                if (mConnectionModel.get(i).getUserId() == Integer.parseInt(AppPreferences.getUserModel(getActivity()).getUserId())) {
                    if (mConnectionModel.get(i).getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                        mPendingRequestCount++;
                    }
                }
            }
        }

        connectionModels = AppPreferences.getTauConnection(getActivity());
        if (connectionModels != null) {

            // Unlike onCreateView, an unconfigured connection shows the unconfigured block whether
            // or not the list has entries.
            if (connectionModels.isConfigured()) {
                unconfiguredLayout.setVisibility(View.GONE);
                newPostConfigLayout.setVisibility(View.GONE);
                newPreConfigLayout.setVisibility(View.GONE);
                mAfterConfig.setVisibility(View.VISIBLE);
            } else {
                unconfiguredLayout.setVisibility(View.VISIBLE);
                newPreConfigLayout.setVisibility(View.GONE);
                newPostConfigLayout.setVisibility(View.GONE);

            }
        } else {
            if (connectionModels.getName() == null) {
                unconfiguredLayout.setVisibility(View.VISIBLE);
            } else {
                mAfterConfig.setVisibility(View.GONE);

                newPreConfigLayout.setVisibility(View.VISIBLE);
                newPostConfigLayout.setVisibility(View.GONE);
            }
        }

        // Same photo rule as onCreateView: user id 0 gives the placeholder icon.
        String uiResourceName = null;
        if (connectionModels.getUserId() == 0) {
            uiResourceName = null;
        } else {
            uiResourceName = connectionModels.getPhotoUrl();
        }

        if (uiResourceName != null) {
            ImageLoader.load(getActivity(), uiResourceName, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                    prof_pic.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                }
            });
        } else {
            prof_pic.setImageResource(AppResources.drawable.profile_icon);
        }

        if (connectionModels.getStatus() != null) {

            // Same status branches as onCreateView, without changing the list's visibility.
            if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.pending))) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
                if (uiResourceName != null) {
                    ImageLoader.load(getActivity(), uiResourceName, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                            lovedPicIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                        }
                    });
                } else {
                    lovedPicIv.setImageResource(AppResources.drawable.profile_icon);
                }
                acceptedStatusTv.setText(String.format(getString(AppResources.string.not_accepted_status_msg), connectionModels.getName().toLowerCase()));

            } else if (connectionModels.getStatus().equalsIgnoreCase(getString(AppResources.string.rejected))) {
                newPreConfigLayout.setVisibility(View.VISIBLE);
                if (uiResourceName != null) {
                    ImageLoader.load(getActivity(), uiResourceName, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animationFactory) {
                            lovedPicIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                        }
                    });
                } else {
                    lovedPicIv.setImageResource(AppResources.drawable.profile_icon);
                }
                acceptedStatusTv.setText(connectionModels.getName() + " " + connectionModels.getStatus().toLowerCase() + getString(AppResources.string.to_pair_with_you));
            } else {
                newPostConfigLayout.setVisibility(View.VISIBLE);
                newName.setText(connectionModels.getName());
            }
        } else {
            // With no status, the after-config and unconfigured blocks show and both config blocks
            // hide.
            mAfterConfig.setVisibility(View.VISIBLE);
            newPostConfigLayout.setVisibility(View.GONE);
            newPreConfigLayout.setVisibility(View.GONE);
            unconfiguredLayout.setVisibility(View.VISIBLE);
        }
        // Runs last, so the adapter is rebuilt from the stored list and the pending count is
        // replaced by its own recount.
        populateConnectionList();
    }

    /**
     * Asks the platform Geocoder for one address at the given coordinates and returns
     * "subLocality, locality" from it. When either part is missing, the text contains the word
     * null, for example "null, Springfield", which onAddressResolved filters out. With no
     * activity, no result or any exception, the method returns an empty string. The geocoder call
     * blocks, so AsyncTaskGetAddress runs this off the UI thread.
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        String address = "";
       if(getActivity() != null)
        {
            try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(getActivity(),Locale.getDefault());
                addresses = geocoder.getFromLocation(
                        latitude,
                        longitude,
                        1);

                if (addresses != null) {
                    Address returnedAddress = addresses.get(0);
                    StringBuilder strReturnedAddress = new StringBuilder("");

                    // The joined address lines are only written to the log; the returned value
                    // comes from the sub-locality and locality assignment that follows.
                    for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(",");
                    }
                    address = strReturnedAddress.toString();
                    address = addresses.get(0).getSubLocality()+", "+addresses.get(0).getLocality();
                    Logger.log(TAG, "Address : " + strReturnedAddress.toString());
                } else {
                    Logger.log(TAG, "No Address returned!");
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        if(address == null)
        {
            address = "";
        }
        return address;
    }

    /**
     * Sends the message POST to thinkingAboutYou. The host activity must be
     * ThinkingAboutYouWihtSlideLayout, since its address and fetch flags decide whether a
     * fetching-location toast is shown. With fine or coarse permission, it refreshes the
     * coordinates and posts latitude, longitude, the saved custom text and a location string.
     * Without permission, it restores the send button and sends the user to settings or asks for
     * fine location.
     */
    private void sendTauMessage() {
        ThinkingAboutYouWihtSlideLayout activity = ((ThinkingAboutYouWihtSlideLayout) getActivity());
        // The first toast covers an empty activity address while the activity can still fetch a
        // location. Otherwise, while no location has been fetched, the toast appears once, guarded
        // by isLastKnownLocMessageShown on the activity.
        if (AppUtils.isNullOrEmpty(activity.mAddress) && activity.canFetchLocation()) {
            AppUtils.showToast(getActivity(),getString(AppResources.string.fetching_location));
        } else if (!activity.isLocationfetch && !activity.isLastKnownLocMessageShown) {
            AppUtils.showToast(getActivity(),getString(AppResources.string.fetching_location));
            activity.isLastKnownLocMessageShown = true;
        }


        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Send_TAY_Message", "C36_TAY_Home", "fragment");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough here, while onCreateView reads last-known
        // locations only with fine permission.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


            Location location = LocationHelper.getLastGpsFix(getActivity(), locationManager);
            Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Same choice as onCreateView, with the GPS fix taken through LocationHelper: GPS
            // first, network only when there is no GPS fix, and a fix from a disabled provider is
            // ignored, leaving the previous coordinates.
            if (location != null) {
                if (gpsEnabled) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            } else if (locationNetwork != null) {
                if (networkEnabled) {
                    latitude = locationNetwork.getLatitude();
                    longitude = locationNetwork.getLongitude();
                }
            }
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("latitude", latitude);
                jsonBody.put("longitude", longitude);
                jsonBody.put("text", AppPreferences.getCustomTayMessage(getActivity()));
                // Starts empty and is overwritten below only when all the location conditions
                // hold.
                jsonBody.put("location", "");

                // The address is sent only if sharing is on, the net service was already running,
                // location is enabled and a saved address exists. Example: with sharing on but the
                // service not yet running, ensureNetServiceRunning starts it and returns false, so
                // this message goes with an empty location.
                if (AppPreferences.isLocationShared(getActivity())) {
                    mAddress = AppPreferences.getAddress(getActivity());
                    if (ensureNetServiceRunning()) {
                        if (LocationHelper.isLocationEnabled(getActivity()) && mAddress != null) {
                            jsonBody.put("location", mAddress);
                        } else {
                            jsonBody.put("location", "");
                        }
                    } else {
                        jsonBody.put("location", "");
                    }

                    // A disabled GPS provider clears the location and shows a toast even when the
                    // checks above filled it in; isAdded keeps the toast from a detached fragment.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && getActivity() != null && isAdded()) {
                        makeToast(AppResources.string.location_disable, 1).show();
                        jsonBody.put("location", "");
                    }
                } else {
                    jsonBody.put("location", "");
                }


                Logger.log(TAG, "Requesting data: " + jsonBody);
                String url = RequestManager.getInstance().getUrl("thinkingAboutYou");
                ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        newSendBtn.setVisibility(View.VISIBLE);
                        sendProgressBar.setVisibility(View.GONE);
                        // The name comes from the connectionModels field as it is when the
                        // response arrives.
                        makeToast(getString(AppResources.string.msg_sent_to) + connectionModels.getName(), 1).show();
                        // After a successful send, asks AppPreferences to start the log service.
                        AppPreferences.startTauLogService(getActivity());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        newSendBtn.setVisibility(View.VISIBLE);
                        sendProgressBar.setVisibility(View.GONE);
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Send_TAY_Message" + error.toString(), "C36_TAY_Home", "fragment");
                        Logger.log(TAG, "Volley Error for notify tau: " + error);
                        makeToast(AppResources.string.unexpected_error, 1).show();
                    }
                }, headers);
                request.setTag(TAG);
                RequestManager.getInstance().addToRequestQueue(request);
            } catch (Exception e) {
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Send_TAY_Message" + e.toString(), "C36_TAY_Home", "fragment");
                showProgress(false);
                Logger.log(TAG, "Exception : " + e.toString());

            }
        } else {
            newSendBtn.setVisibility(View.VISIBLE);
            sendProgressBar.setVisibility(View.GONE);
            // The rationale dialog appears when the user has denied the permission before without
            // choosing not to be asked again; its OK button opens the app settings with
            // SETTINGS_ACTIVITY_REQUEST_CODE. Otherwise the system prompt is requested with
            // LOCATION_PERMISSION_REQUEST_CODE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(AppResources.string.need_permissions_text));
                builder.setMessage(getResources().getString(AppResources.string.need_location_permission_for_tay));
                builder.setPositiveButton(getResources().getString(AppResources.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                          AppUtils.openAppSettingsForResult(getActivity(), SETTINGS_ACTIVITY_REQUEST_CODE);
                    }
                });
                // Skips the dialog while the activity is finishing, when showing a new window
                // would fail.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }
        }

    }

    /**
     * GETs the full connection list with the user id header. A successful OK response is parsed
     * with Gson, saved through AppPreferences and redrawn by refreshConnectionViews; any other
     * status, or a Volley error, only hides the spinner.
     */
    private void fetchConnections(
    ) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getUserId());

        try {
            String url = RequestManager.getInstance().getUrl("thinkingAboutYou/connection");
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("jdoe" , "Response " + response.toString());
                    // Responses that arrive after the fragment is detached stop here, before
                    // getActivity() is used as a Context.
                    if (response == null || getActivity() == null || !isAdded()) {
                        return;
                    }

                    // The anonymous TypeToken subclass keeps the generic type
                    // ApiResponse2<TAUConnectionListContainer>, which a plain class literal would
                    // lose to erasure.
                    ApiResponse2<TAUConnectionListContainer> mContacts = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<TAUConnectionListContainer>>() {
                    }.getType());

                    // The status must be exactly OK, case-sensitive, for the list to be saved.
                    if (mContacts.getStatus().equals("OK")) {
                        // Local list, separate from the mConnectionModels field;
                        // populateConnectionList reloads the field from preferences.
                        ArrayList<TAUConnectionModel> mConnectionModels = mContacts.getData().getConnections();
                        AppPreferences.saveTauConnections(getActivity(), mConnectionModels);
                        refreshConnectionViews();
                        showProgress(false);
                    } else {
                        showProgress(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                }
            }, headers);
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());

        }
    }

    /**
     * Resolves coordinates to an address off the UI thread. doInBackground calls
     * getAddressFromLocation with params[0] as latitude and params[1] as longitude, so two values
     * must be passed to execute; onPostExecute then stores the result on the UI thread. As an
     * inner class it holds the fragment and writes its mAddress.
     */
    class AsyncTaskGetAddress extends AsyncTask<Double, Void, String> {
        private String resp;

        @Override
        protected String doInBackground(Double... params) {
            String addr = getAddress(params);
            return addr;
        }

        @Override
        protected void onPostExecute(String dresult) {
            onAddressResolved(dresult);
        }

        protected String getAddress(Double... location) {
            resp = getAddressFromLocation(location[0],location[1]);
            return resp;
        }

        /**
         * Sets mAddress in every case, but saves it only when it is non-null, a context exists and
         * it has no literal null from a missing sub-locality or locality.
         */
        protected void onAddressResolved(String dresult) {
            mAddress = dresult;
            if(mAddress!=null&&AppContext.getContext()!=null&&!mAddress.contains("null"))
                AppPreferences.saveAddress(AppContext.getContext(), mAddress);

        }
    }

    /**
     * Checks by class name whether the net service is in the running-services list, starts it when
     * absent, and returns the state found before starting. Example: if it is not running,
     * startService is called and false is returned, so sendTauMessage sends no location with that
     * message.
     */
    private boolean ensureNetServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceRunning = false;
        // Integer.MAX_VALUE asks for the whole list rather than a capped number of entries.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        if (!isServiceRunning) {
            Intent intent = new Intent(getActivity(), CloveNetService.class);
            getActivity().startService(intent);
        }
        return isServiceRunning;
    }


}
