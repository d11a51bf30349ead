/*
 * Screen that lists the user's safety contacts and keeps that list in step with stored data and
 * the server. refreshList rebuilds one mixed list, userClovers, from stored nominees (in the CLOVE
 * app type only) and stored invitees. In that app type it then fetches the second-level network
 * and appends those entries before a new SafetyRecyclerViewListAdapter is set. Refreshes start on
 * every resume, on swipe and on bus events; the fragment is on the bus only between onStart and
 * onStop. Accept and reject actions are posted to the server. Every request is tagged with TAG, so
 * onStop and onDestroyView cancel what is still queued.
 */
package lanvivel.commons.safetycommons;

import com.squareup.otto.Subscribe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;
import lanvivel.commons.angelsui.NewAngelsWhoInvitedMeFragmentListener;
import lanvivel.commons.angelsui.ResponsibleForFragmentListener;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.entities.UpdateSafetyNotificationCount;
import lanvivel.commons.model.entities.WhatsOverlayType;
import lanvivel.commons.model.server.MyInviteesContainer;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesContainer;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.MySecondLevelInviteesModel;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;
import unnamed.ReinviteDialogFragment;
import unnamed.RequestManager;
import com.lanvivel.android.clove.ui.guardianinvite.CloveReInviteInterface;
import com.lanvivel.android.clove.ui.guardianinvite.Group;
import com.lanvivel.android.clove.ui.guardianinvite.ShowSelectedGuardianAdapterNew;
import com.lanvivel.android.clove.ui.guardianinvitees.InviteeDataModel;
import com.lanvivel.android.clove.ui.guardianinvitees.SecondLevelNetworkApiResponse;

public class SelectedGuardianShowFragment extends BaseFragment implements NewAngelsWhoInvitedMeFragmentListener, ResponsibleForFragmentListener, CloveReInviteInterface {

    /**
     * Used both as the log tag and as the Volley request tag that cancelAll(TAG) matches in onStop
     * and onDestroyView.
     */
    static final String TAG = "SelectedGuardianShowFragment";

    ShowSelectedGuardianAdapterNew mShowContactsAdapter;
    String mUserId;

    SafetyRecyclerViewListAdapter mAdapter;
    ArrayList<ContactItem> mContacts;

    Gson gson = new Gson();

    ArrayList<Group> groupArrayList = new ArrayList<>();
    Group group;
    /**
     * Set in onCreateView from the app type. refreshList reads it to decide whether nominees are
     * included and whether the second-level fetch runs.
     */
    private boolean mIsClove = false;
    ArrayList<MyResponsibilitiesModel> mMyResponsibilities;
    ArrayList<MyResponsibilitiesModel> myInviters;
    /**
     * Holds MyNomineeModel, MyInviteesModel and MySecondLevelInviteesModel entries side by side.
     * The same list object is handed to each new adapter, so later changes to it are what the
     * adapter shows.
     */
    ArrayList<Object> userClovers;
    private Button mSubmitButton;
    private EditText mSearchEditText;
    private ArrayList<MyResponsibilitiesModel> mMyCloverResponsibilities = null;
    private JSONObject mMyCloverResponsibilitiesJsonObject;
    /**
     * Last successful second-level reply, kept only when its data was non-null. refreshList and a
     * successful accept or reject reset it to null, and fetchSecondLevelNetwork reuses it only
     * while it is non-null.
     */
    private SecondLevelNetworkApiResponse mSecondLevelInviteesApiResponse = null;
    private ArrayList<MyNomineeModel> mExistingUserNominees;
    /**
     * Non-null only while the dialog object exists. Button handlers and the dismiss listener reset
     * it, so the next onStart builds a fresh dialog.
     */
    Dialog addGuardianDialog = null;
    Dialog addCloverDialog = null;
    private TextView mEmptyView;
    private RecyclerView mRecyclerView;

    public static SelectedGuardianShowFragment newInstance() {
        SelectedGuardianShowFragment fragment = new SelectedGuardianShowFragment();
        return fragment;
    }

    private SelectedGuardianInviteFragmentInteractionListener mListener;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar mProgressBar;

    // Accessors for the listener classes of this package, which cannot reach the private methods.
    static void access$2000(SelectedGuardianShowFragment fragment, String msg) {
        // Hides a failed toast, so listener callbacks need no try block of their own.
        fragment.showShortToast(msg);
    }

    static void access$2500(SelectedGuardianShowFragment fragment, boolean show) {
        // Sets the progress bar directly, whatever the swipe state.
        fragment.toggleProgressBar(show);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached; the null check keeps getActivity
        // from being used then. Only the CLOVE app type clears the safety notification count here;
        // CLOVENET clears it in onCreateView.
        if (isVisibleToUser && getActivity() != null) {
            if (((CloveCommonApplication) getActivity().getApplication()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
                if (AppPreferences.getSafetyNotificationCount(getActivity()) > 0) {
                    AppPreferences.setSafetyNotificationCount(getActivity(), 0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Reads the user id with "" as the default. An empty id is only logged, and creation goes
        // on.
        mUserId = PreferenceHelper.getString(AppContext.getContext(), PrefKey.USER_ID, "");
        if (AppUtils.isNullOrEmpty(mUserId)) {
            Logger.i(TAG, "Fetch Responsible for service, ignoring as User Id in preference is empty");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_guardian_invite_withexplist, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.guardian_invite_lv_contacts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // A pull-to-refresh runs the same rebuild as onResume. refreshList or its network
        // callbacks then call setRefreshing(false) to stop the spinner.
        swipeContainer.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshList();
                    }
                });

        // Snapshot of the stored nominees taken once, at view creation.
        mExistingUserNominees = AppPreferences.getNominees(getActivity());

        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.contacts_progress_bar);
        mSearchEditText = (EditText) rootView.findViewById(R.id.guardian_invite_et_searchcontacts);
        mSubmitButton = (Button) rootView.findViewById(R.id.guardian_invite_submit_button);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        // This must run before onResume's refreshList reads mIsClove. The fragment lifecycle
        // orders onCreateView before onStart and onResume, which ensures that.
        if (SplashActivity.getAppType(getActivity().getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            mIsClove = true;
            mSubmitButton.setText(getResources().getString(R.string.add_remove_clovers));
        } else {
            mIsClove = false;
            mSubmitButton.setText(getResources().getString(R.string.add_remove_clovers));
        }
        mSubmitButton.setEnabled(true);
        mSearchEditText.setVisibility(View.GONE);
        rootView.findViewById(R.id.guardian_invite_top_ll).setVisibility(View.GONE);
        rootView.findViewById(R.id.guardian_invite_search_ll).setVisibility(View.GONE);

        // Logs the tap, then asks the host activity to open the add-contacts flow through
        // mListener.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
                cloveNewAnalyticsEventModel.setParentScreenName("safety_net_dashboard");
                cloveNewAnalyticsEventModel.setScreenName("safety_net_my_guardians");
                cloveNewAnalyticsEventModel.setUiElementName("add_safety_contacts_button");
                cloveNewAnalyticsEventModel.setDescriptionKey("open_safety_net_contact_invite");
                logEvent(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
                openCloverInvite();
            }
        });
        // For the CLOVENET app type the notification count is cleared as soon as the view is
        // built, not when the page becomes visible.
        if (((CloveCommonApplication) getActivity().getApplication()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            if (AppPreferences.getSafetyNotificationCount(getActivity()) > 0) {
                AppPreferences.setSafetyNotificationCount(getActivity(), 0);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the bar first so the whole rebuild, including any network fetch, runs with
        // progress visible; a swipe in progress suppresses it.
        setProgressVisible(true);
        refreshList();
    }

    public void refreshList() {
        // Starts from empty lists and clears both caches, so no entries from an earlier refresh
        // remain. Example in CLOVE: 2 stored nominees and 1 invitee give [N1, N2, I1];
        // showSecondLevelInvitees then appends the fetched second-level entries.
        groupArrayList = new ArrayList<>();
        userClovers = new ArrayList<>();
        mMyCloverResponsibilitiesJsonObject = null;
        mSecondLevelInviteesApiResponse = null;
        if (mIsClove) {
            ArrayList<MyNomineeModel> arrayList = AppPreferences.getNominees(getActivity());
            userClovers.addAll(arrayList);
            Logger.d("UserClovers", userClovers.toString());
        }
        ArrayList<MyInviteesModel> userInvitees = AppPreferences.getInvitees(getActivity());
        // A null or empty invitee list adds nothing; nominees, if any, are still kept.
        if (userInvitees != null && !userInvitees.isEmpty()) {
            userClovers.addAll(userInvitees);

            Logger.d("UserClovers", userClovers.toString());

        }
        // Only the CLOVE path goes to the network. The other app type builds the adapter at once
        // from invitees and stops both spinners here.
        if (mIsClove) {
            fetchSecondLevelNetwork();
        } else {
            mAdapter = new SafetyRecyclerViewListAdapter(getActivity(), userClovers, this, this);
            mRecyclerView.setAdapter(mAdapter);
            // setProgressVisible returns early while the swipe spinner runs, so on a swipe refresh
            // only setRefreshing(false) changes the screen.
            setProgressVisible(false);
            swipeContainer.setRefreshing(false);
        }

    }

    @Override
    public void onStart() {
        // An empty stored list for the current app type opens the matching prompt dialog; the
        // dialog methods reuse an existing dialog rather than stacking a new one.
        if (SplashActivity.getAppType(getActivity().getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            if (AppPreferences.getNominees(getActivity()).size() == 0) {
                showAddGuardianDialog();
            }
        } else if (SplashActivity.getAppType(getActivity().getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            if (AppPreferences.getInvitees(getActivity()).size() == 0) {
                showAddCloverDialog();
            }
        }
        // Registration here pairs with unregistration in onStop, so the @Subscribe handlers below
        // run only while the fragment is started.
        EventBus.getInstance().getBus().register(this);
        super.onStart();

    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        // Cancels queued requests tagged TAG, so their callbacks, which touch views and toasts, do
        // not run after the fragment stops.
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Attaching to any other context throws at once, so
        // later mListener calls can assume a listener while attached.
        if (context instanceof SelectedGuardianInviteFragmentInteractionListener) {
            mListener = (SelectedGuardianInviteFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the bar and cancels pending requests before the views go away, so no callback
        // reaches a destroyed view.
        setProgressVisible(false);
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the button handlers that call mListener need the fragment to be
        // attached.
        mListener = null;
    }

    /**
     * Leaves the progress bar alone while the swipe spinner is active, so a swipe refresh shows a
     * single indicator. toggleProgressBar, by contrast, ignores the swipe state.
     */
    private void setProgressVisible(boolean visible) {
        if (swipeContainer.isRefreshing()) {
            return;
        }
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {

            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showShortToast(String msg) {
        try {
            // Any exception from building or showing the toast is swallowed, so network callbacks
            // can call this without a guard.
            makeToast(msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }


    private void openCloverInvite() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "select_clovers", "C23_Add_Clovers", "fragment");
        // Hands control to the host activity, which implements onAddGuardiansRequested.
        mListener.onAddGuardiansRequested();
    }

    private void sendSmsReminder(String phoneNumber, String messageBodyText) {

        // Sends one text directly through the default SmsManager with no sent or delivery intents.
        // This needs the SEND_SMS permission, and the toast below appears without waiting for any
        // result.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, messageBodyText, null, null);
        showShortToast("Reminder Message sent !");
    }

    @Override
    public void reInviteNominee(String phoneNumber) {
        // Reads the share link from preferences, falling back to a built-in default. The text is
        // filled with the sender's own stored name and that link, and the analytics event records
        // the contact number.
        String appUrl = PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app");
        CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
        cloveNewAnalyticsEventModel.setParentScreenName("safety_net_dashboard");
        cloveNewAnalyticsEventModel.setScreenName("safety_net_my_guardians");
        cloveNewAnalyticsEventModel.setUiElementName("reinvite_button");
        cloveNewAnalyticsEventModel.setDescriptionKey("send_safety_contact_invite");
        cloveNewAnalyticsEventModel.setSafetyContactNumber(phoneNumber);
        logEvent(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
        String msg = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install COVENET app at %s to accept the invite.",
                AppPreferences.getUserModel(getActivity()).getName(), appUrl);

        sendSmsReminder(phoneNumber, msg);
    }

    @Override
    public void inviteNominee(MyNomineeModel myRegisteredNomineeModel) {
        // Unlike reInviteNominee, no SMS is sent here; the dialog fragment gets the nominee's
        // number and invite text and runs the reminder itself.
        ReinviteDialogFragment reinviteDailog = ReinviteDialogFragment.newInstance();

        reinviteDailog.setReminderDetails(myRegisteredNomineeModel.getNomineeMobileNumber(), myRegisteredNomineeModel.getInviteText(), WhatsOverlayType.SAFETY_CONTACTS);
        reinviteDailog.show(getFragmentManager(), getString(R.string.re_invite_dialog));
    }



    /**
     * Host contract checked in onAttach. Its only method is called by the submit button and by the
     * "yes" button of both prompt dialogs.
     */
    public interface SelectedGuardianInviteFragmentInteractionListener {
        void onAddGuardiansRequested();
    }

    private void fetchSecondLevelNetwork() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "second_clover", getScreenName(), "fragment");
        // A non-null cached reply is redrawn without a request. refreshList clears the cache
        // first, so a refresh always goes to the network.
        if (mSecondLevelInviteesApiResponse != null) {
            showSecondLevelInvitees(mSecondLevelInviteesApiResponse);
        } else {
            setProgressVisible(true);
            // GET on getMySecondLevelNetwork/<userId>, with the id read from AppPreferences rather
            // than mUserId.
            final String url = RequestManager.getInstance().getUrl("getMySecondLevelNetwork/" + AppPreferences.getUserId(getActivity()));
            Logger.i("url", " " + url);
            final ApiRequest mySecondLevelInviteesApiRequest = new ApiRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            setProgressVisible(false);
                            if (response != null) {

                                // Gson maps the whole JSON body onto
                                // SecondLevelNetworkApiResponse. Only a status of exactly "OK"
                                // counts as success.
                                SecondLevelNetworkApiResponse myApiResponse = gson.fromJson(response.toString(), SecondLevelNetworkApiResponse.class);
                                if (myApiResponse.getStatus().equals("OK")) {

                                    showSecondLevelInvitees(myApiResponse);
                                } else {
                                    Logger.i(TAG, "Error in getMySecondLevelNetwork/ " + myApiResponse.getMessage());
                                    makeToast(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                    // On a non-OK status the list still shows, with just the
                                    // nominees and invitees already in userClovers.
                                    mAdapter = new SafetyRecyclerViewListAdapter(getActivity(), userClovers, SelectedGuardianShowFragment.this, SelectedGuardianShowFragment.this);
                                    mRecyclerView.setAdapter(mAdapter);
                                    swipeContainer.setRefreshing(false);
                                    if (getActivity() != null) {
                                        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
                                    }
                                    toggleProgressBar(false);
                                }
                            } else {
                                // A null body only shows a toast and stops the swipe spinner; the
                                // adapter is left as it was.
                                makeToast(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                swipeContainer.setRefreshing(false);
                            }
                        }

                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressVisible(false);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "second_clover" + error.toString(), getScreenName(), "fragment");
                    Logger.i(TAG, "volley Error : " + error.toString());
                    // Any Volley error hides the list and shows the empty view.
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);

                    // getString needs an attached fragment, hence the isAdded check. A
                    // NoConnectionError gets the connectivity message; every other error gets the
                    // generic one.
                    if (isAdded() && getActivity() != null) {
                        try {
                            if (error.getClass().equals(NoConnectionError.class)) {
                                showShortToast(getString(R.string.checkyourinternet));
                            } else {
                                showShortToast(getString(R.string.unexpected_error));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        swipeContainer.setRefreshing(false);
                    }
                }

            });
            // The tag lets onStop and onDestroyView cancel this request.
            mySecondLevelInviteesApiRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(mySecondLevelInviteesApiRequest);
        }
    }

    private synchronized void showSecondLevelInvitees(SecondLevelNetworkApiResponse myApiResponse) {
        // Removes second-level entries from an earlier call first, so repeated calls do not
        // duplicate them. Nominee and invitee entries stay in place.
        Iterator<Object> iterator = userClovers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof MySecondLevelInviteesModel) {
                iterator.remove();
            }
        }
        // Each InviteeDataModel is turned into a MySecondLevelInviteesModel and appended in reply
        // order. Example: [N1, I1] plus two items gives [N1, I1, S1, S2]. Null data appends
        // nothing and leaves the cache unset.
        ArrayList<InviteeDataModel> arrayList = (ArrayList<InviteeDataModel>) myApiResponse.getData();
        if (arrayList != null) {
            for (int k = 0; k < arrayList.size(); k++) {
                userClovers.add(arrayList.get(k).toSecondLevelInvitee(arrayList.get(k)));
            }
            Logger.d("UserClovers", userClovers.toString());

                /*Get SecondnetworkList and assign to variable*/
            mSecondLevelInviteesApiResponse = myApiResponse;
        }
        // Undoes the empty-view state an earlier network error may have left, then binds a new
        // adapter over the shared list.
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mAdapter = new SafetyRecyclerViewListAdapter(getActivity(), userClovers, this, this);
        mRecyclerView.setAdapter(mAdapter);
        swipeContainer.setRefreshing(false);
        if (getActivity() != null) {
            mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }
        toggleProgressBar(false);
    }

    @Override
    public void onResponsibilityAccepted(MyResponsibilitiesModel myInvitersModel, boolean multiClove) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "accept_invitation", getScreenName(), "fragment");
        sendAcceptStatus(CloveCMNomineeAcceptStatus.ACCEPT, myInvitersModel, multiClove);
    }

    @Override
    public void onResponsibilityRejected(MyResponsibilitiesModel myInvitersModel) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "decline", getScreenName(), "fragment");
        sendAcceptStatus(CloveCMNomineeAcceptStatus.REJECT, myInvitersModel, false);
    }

    @Override
    public void reInviteSecondLevel(MySecondLevelInviteesModel mySecondLevelInviteesModel) {
    }

    /**
     * Builds the JSON body and POSTs it. With multiclove: cloveUserId, nomineeId and acceptStatus
     * to userNominationStatus. Otherwise: inviterUserId, inviteeUserId and acceptStatus to
     * userInvitationStatus. In both cases the inviter's user id and the invitee id come from the
     * model.
     */
    private void sendAcceptStatus(CloveCMNomineeAcceptStatus status, MyResponsibilitiesModel model, boolean multiclove) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "accept_or_reject_invitation", getScreenName(), "fragment");
        JSONObject sendObject = new JSONObject();
        toggleProgressBar(true);
        try {
            // A failure while building the body is logged and the method returns before any
            // request is queued.
            if (multiclove) {
                sendObject.put("cloveUserId", model.getInviter().getUserId());
                sendObject.put("nomineeId", model.getInviteeId());
                sendObject.put("acceptStatus", status.getValue());
            } else {
                sendObject.put("inviterUserId", model.getInviter().getUserId());
                sendObject.put("inviteeUserId", model.getInviteeId());
                sendObject.put("acceptStatus", status.getValue());

            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            return;
        }
        String url = "";
        if (multiclove) {
            url = RequestManager.getInstance().getUrl("userNominationStatus");
        } else {
            url = RequestManager.getInstance().getUrl("userInvitationStatus");

        }
        ApiRequest request = new ApiRequest(Request.Method.POST, url, sendObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On "OK" both caches are cleared, so the next refresh refetches, and
                            // the responsibilities service is restarted.
                            if (response.getString("status").equals("OK")) {
                                showShortToast(getString(R.string.invitation_accepted));
                                mMyCloverResponsibilitiesJsonObject = null;
                                mSecondLevelInviteesApiResponse = null;
                                AppPreferences.startResponsibilitiesService(getActivity());
                                toggleProgressBar(false);
                            } else {
                                toggleProgressBar(false);
                                Logger.i(TAG, "Error msg : " + response.getString("message"));
                                showLongToast(getString(R.string.server_udpate_error_msg));
                            }
                            // Runs on both branches, but only redraws the current userClovers; it
                            // does not rebuild the list.
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.i(TAG, "Json exception error parsing response " + e.toString());
                            toggleProgressBar(false);
                            showLongToast(getString(R.string.server_udpate_error_msg));
                            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "accept_or_reject_invitation" + e.toString(), getScreenName(), "fragment");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.i(TAG, error.toString());
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "accept_or_reject_invitation" + error.toString(), getScreenName(), "fragment");
                toggleProgressBar(false);
                showLongToast(getString(R.string.server_udpate_error_msg));
            }

        });
        request.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /**
     * Used by the accept/reject flow and the second-level display, where the bar must change even
     * during a swipe.
     */
    private void toggleProgressBar(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Package-private, not private, so the listener classes call it directly without an accessor.
     * Toast failures are swallowed as in showShortToast.
     */
    final void showLongToast(String msg) {
        try {
            makeToast(msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }

    /**
     * Each handler below rebuilds the list and then posts UpdateSafetyNotificationCount. Otto
     * calls every handler whose parameter matches the posted class, so one
     * MyResponsibilitiesContainer post runs both this method and onBeingAddedAsClover.
     */
    @Subscribe
    public void onResponsibilitiesUpdated(MyResponsibilitiesContainer t) {
        refreshList();
        EventBus.getInstance().getBus().post(new UpdateSafetyNotificationCount());
    }

    @Subscribe
    public void onNomineesUpdated(ArrayList<MyNomineeModel> mySelectedFriendModels) {
        refreshList();
        EventBus.getInstance().getBus().post(new UpdateSafetyNotificationCount());
    }

    @Subscribe
    public void onInviteesUpdated(MyInviteesContainer t) {
        refreshList();
        EventBus.getInstance().getBus().post(new UpdateSafetyNotificationCount());
    }

    @Subscribe
    public void onBeingAddedAsClover(MyResponsibilitiesContainer cloverResponsibilities) {
        // Clearing the stored object here changes nothing extra, since refreshList clears it too.
        mMyCloverResponsibilitiesJsonObject = null;
        refreshList();
        EventBus.getInstance().getBus().post(new UpdateSafetyNotificationCount());
    }

    private void showAddGuardianDialog() {
        // Builds the dialog only once per lifetime of the reference. If it exists but is hidden,
        // the else branch shows it again. The fragment must be attached, because getString and the
        // dialog need the activity.
        if (addGuardianDialog == null && getActivity() != null && isAdded()) {
            addGuardianDialog = new Dialog(getActivity());
            addGuardianDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addGuardianDialog.setContentView(R.layout.generic_yes_no_dialog_layout);
            addGuardianDialog.setCanceledOnTouchOutside(false);
            Button yesBtn = (Button) addGuardianDialog.findViewById(R.id.dialog_yes_button);
            Button noBtn = (Button) addGuardianDialog.findViewById(R.id.dialog_no_button);
            TextView dialogMessageTv = (TextView) addGuardianDialog.findViewById(R.id.dialog_message_tv);
            TextView dialogTitleTv = (TextView) addGuardianDialog.findViewById(R.id.dialog_title_tv);
            dialogTitleTv.setVisibility(View.VISIBLE);
            dialogTitleTv.setText(getString(R.string.add_guardians).toUpperCase());
            yesBtn.setText(R.string.add);
            noBtn.setText(R.string.later);
            yesBtn.setEnabled(true);
            yesBtn.setClickable(true);
            dialogMessageTv.setGravity(Gravity.LEFT);
            dialogMessageTv.setText(R.string.safety_empty_screen);


            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGuardianDialog.dismiss();
                    // Dropping the reference here and in the dismiss listener lets the next
                    // onStart build a fresh dialog.
                    addGuardianDialog = null;
                    CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
                    cloveNewAnalyticsEventModel.setParentScreenName("safety_net_dashboard");
                    cloveNewAnalyticsEventModel.setScreenName("safety_net_add_first_guardian_dialog");
                    cloveNewAnalyticsEventModel.setUiElementName("add_button");
                    cloveNewAnalyticsEventModel.setDescriptionKey("open_safety_net_contact_invite");
                    logEvent(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
                    mListener.onAddGuardiansRequested();
                }
            });
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGuardianDialog.dismiss();
                    addGuardianDialog = null;
                    CloveNewAnalyticsEventModel cloveNewAnalyticsEventModel = new CloveNewAnalyticsEventModel();
                    cloveNewAnalyticsEventModel.setParentScreenName("safety_net_dashboard");
                    cloveNewAnalyticsEventModel.setScreenName("safety_net_add_first_guardian_dialog");
                    cloveNewAnalyticsEventModel.setUiElementName("later_button");
                    cloveNewAnalyticsEventModel.setDescriptionKey("dismiss_add_first_guardian");
                    logEvent(CloveAnalyticsEvent.TAP, cloveNewAnalyticsEventModel);
                    // "Later" closes the host activity only while userClovers is empty, judged by
                    // the list from the latest refreshList.
                    if (userClovers.size() == 0) {
                        getActivity().finish();
                    }

                }
            });
            // Catches dismissal by the back key as well, since touches outside are disabled above.
            addGuardianDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    addGuardianDialog = null;
                }
            });
            addGuardianDialog.show();

        } else if (!addGuardianDialog.isShowing() && getActivity() != null && isAdded()) {
            addGuardianDialog.show();
        }
    }

    private void showAddCloverDialog() {
        // Same build-once, reshow-if-hidden pattern as showAddGuardianDialog, for the CLOVENET
        // prompt, with no analytics on the buttons.
        if (addCloverDialog == null && getActivity() != null && isAdded()) {
            addCloverDialog = new Dialog(getActivity());
            addCloverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addCloverDialog.setContentView(R.layout.generic_yes_no_dialog_layout);
            addCloverDialog.setCanceledOnTouchOutside(false);
            Button yesBtn = (Button) addCloverDialog.findViewById(R.id.dialog_yes_button);
            Button noBtn = (Button) addCloverDialog.findViewById(R.id.dialog_no_button);
            TextView dialogMessageTv = (TextView) addCloverDialog.findViewById(R.id.dialog_message_tv);
            TextView dialogTitleTv = (TextView) addCloverDialog.findViewById(R.id.dialog_title_tv);
            dialogTitleTv.setVisibility(View.VISIBLE);
            dialogTitleTv.setText(getString(R.string.clovenet_add_clovers).toUpperCase());
            yesBtn.setText(R.string.add);
            noBtn.setText(R.string.later);
            dialogMessageTv.setGravity(Gravity.LEFT);
            dialogMessageTv.setText(R.string.clovenet_safety_empty_screen);

            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reference is also cleared by hand right after.
                    addCloverDialog.dismiss();
                    addCloverDialog = null;
                    mListener.onAddGuardiansRequested();
                }
            });
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCloverDialog.dismiss();
                    // Logs the sizes of the stored responsibilities, fitness clovers and invitees,
                    // then closes the activity only if userClovers is empty.
                    Logger.d("lz", "res " + AppPreferences.getResponsibilities(getActivity()).size() + "myclovers " + AppPreferences.getFitnessClovers(getActivity()).size() + "invitees " + AppPreferences.getInvitees(getActivity()).size());
                    if (userClovers.size() == 0) {
                        getActivity().finish();
                    }
                    addCloverDialog = null;
                }
            });

            addCloverDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    addCloverDialog = null;
                }
            });
            addCloverDialog.show();

        } else if (!addCloverDialog.isShowing() && getActivity() != null && isAdded()) {
            addCloverDialog.show();
        }
    }

    /**
     * Draws the line_divider drawable under each visible child, across the list's width inside its
     * padding.
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = context.getResources().getDrawable(R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Example: width 1080 with 16 padding on each side gives left 16 and right 1064. A
            // child ending at 200 with no bottom margin and a 2-pixel divider is drawn from 200 to
            // 202.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The layout params cast assumes RecyclerView children; bottomMargin pushes the
                // divider below the child's margin.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }

        }
    }

    @Override
    public String getScreenName() {
        // Reported as the screen name in this fragment's analytics calls.
        return "safety_net_my_guardians";
    }
}
