/*
 * Shows the user's safety-net responsibilities in a RecyclerView and sends the user's answers to
 * them. On resume, or when a MyResponsibilitiesContainer arrives on the Otto bus,
 * reloadResponsibilities resets userClovers and reads the stored list, and fetchResponsibilities
 * posts to the server. applyResponsibilitiesJson then merges the stored and server entries, and
 * refreshList shows either the adapter or the empty view. Accept and reject callbacks post a
 * status to one of two endpoints, and nominee invites look up the number before texting a message.
 * Every request is tagged TAG so that onStop and onDestroyView can cancel pending ones.
 */
package lanvivel.commons.safetycommons;

import com.squareup.otto.Subscribe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesContainer;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.MySecondLevelInviteesModel;
import lanvivel.commons.model.server.RegisteredUsers;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiRequest;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;
import unnamed.RequestManager;
import com.lanvivel.android.clove.ui.guardianinvite.CloveReInviteInterface;
import com.lanvivel.android.clove.ui.guardianinvite.Group;
import com.lanvivel.android.clove.ui.guardianinvite.ShowSelectedGuardianAdapterNew;
import unnamed.ApiResponse2;

/**
 * Implements three callback interfaces. refreshList hands this fragment to
 * SafetyRecyclerViewListAdapter, and the overrides below turn accept, reject, re-invite and invite
 * callbacks into server requests or text messages.
 */
public class ResponsibilitiesFragment extends BaseFragment implements NewAngelsWhoInvitedMeFragmentListener, ResponsibleForFragmentListener, CloveReInviteInterface {


    /**
     * Serves as both the log tag and the Volley request tag, which is how cancelAll in onStop and
     * onDestroyView finds the requests queued here.
     */
    static final String TAG = ResponsibilitiesFragment.class.getSimpleName();
    Gson gson = new Gson();

    SafetyRecyclerViewListAdapter mAdapter;

    ShowSelectedGuardianAdapterNew mShowContactsAdapter;
    String mUserId;

    private RecyclerView mRecyclerView;

    /**
     * Last server response that held at least one entry, kept by applyResponsibilitiesJson.
     * fetchResponsibilities reuses it instead of calling the server, and reloadResponsibilities
     * and a successful respondToInvite set it back to null.
     */
    private JSONObject mMyCloverResponsibilitiesJsonObject;
    ArrayList<ContactItem> mContacts;
    private EditText mSearchEditText;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;

    private SwipeRefreshLayout swipeContainer;
    ArrayList<MyResponsibilitiesModel> myInviters;
    /**
     * Responsibilities read from AppPreferences on each reload; applyResponsibilitiesJson lists
     * them ahead of the server's entries.
     */
    ArrayList<MyResponsibilitiesModel> mMyResponsibilities;
    /**
     * Rows given to the adapter, mixing stored and server entries. It is null until the first
     * reloadResponsibilities, and AddGuardianDismissListener finishes the activity when it is
     * empty.
     */
    ArrayList<Object> userClovers;

    /**
     * Gets a "Clover To" group from applyResponsibilitiesJson when rows exist, and is replaced by
     * an empty list on every reload.
     */
    ArrayList<Group> groupArrayList = new ArrayList<>();

    Group group;

    private boolean mIsClove = false;
    private Button mSubmitButton;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached, when the pager opens on this page.
        if (isVisibleToUser && getActivity() != null) {
            // Resets the stored safety notification count to zero once this page becomes visible;
            // the check skips the write when the count is already zero or below.
            if (AppPreferences.getSafetyCloverToNotificationCount(getActivity()) > 0) {
                AppPreferences.setSafetyCloverToNotificationCount(getActivity(), 0);
            }
        }
    }

    public static ResponsibilitiesFragment newInstance() {
        ResponsibilitiesFragment fragment = new ResponsibilitiesFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Defaults to an empty string. An empty id is only logged, and fetchResponsibilities still
        // sends whatever is stored.
        mUserId = PreferenceHelper.getString(AppContext.getContext(), PrefKey.USER_ID, "");
        if (AppUtils.isNullOrEmpty(mUserId)) {
            Logger.i(TAG, "Fetch Responsible for service, ignoring as User Id in preference is empty");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_guardian_invite_withexplist, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.guardian_invite_lv_contacts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swiping does not fetch by itself; it only starts the responsibilities service.
                // The spinner it shows is cleared only when a fetch callback calls
                // setRefreshing(false).
                AppPreferences.startResponsibilitiesService(getActivity());
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mProgressBar = (ProgressBar) view.findViewById(R.id.contacts_progress_bar);


        mSearchEditText = (EditText) view.findViewById(R.id.guardian_invite_et_searchcontacts);


        mSubmitButton = (Button) view.findViewById(R.id.guardian_invite_submit_button);
        // The label follows the application type that the splash screen reports. The button is
        // hidden at the end of this method either way.
        if (SplashActivity.getAppType(getActivity().getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            mIsClove = true;
            mSubmitButton.setText(getResources().getString(R.string.add_remove_guardians));
        } else {
            mIsClove = false;
            mSubmitButton.setText(getResources().getString(R.string.add_remove_clovers));
        }
        mSubmitButton.setEnabled(true);

        mSearchEditText.setVisibility(View.GONE);
        view.findViewById(R.id.guardian_invite_top_ll).setVisibility(View.GONE);
        view.findViewById(R.id.guardian_invite_search_ll).setVisibility(View.GONE);


        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        mSubmitButton.setVisibility(View.GONE);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Shows the bar unless a swipe refresh already shows its spinner, then reloads from
        // storage and the server on every resume.
        setRefreshProgressVisible(true);
        reloadResponsibilities();
    }

    public void reloadResponsibilities() {
        // New lists drop the previous load's rows. Nulling the cached JSON means
        // fetchResponsibilities always posts to the server on this path.
        groupArrayList = new ArrayList<>();
        userClovers = new ArrayList<>();
        mMyCloverResponsibilitiesJsonObject = null;
        mMyResponsibilities = AppPreferences.getResponsibilities(getActivity());
        fetchResponsibilities();
    }


    @Override
    public void onStart() {
        // Registering before super.onStart and unregistering in onStop means bus events reach
        // onResponsibilitiesUpdated only while the fragment is started.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        // Cancelling by TAG keeps queued requests from running their callbacks against a stopped
        // fragment.
        RequestManager.getInstance().cancelAll(TAG);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        setRefreshProgressVisible(false);
        // Cancelled again here because the callbacks touch views that are about to be released.
        RequestManager.getInstance().cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setRefreshProgressVisible(boolean isForward) {
        // While the swipe spinner runs, the bar is left as it is in both directions, so this
        // method never adds a second indicator beside the spinner.
        if (swipeContainer.isRefreshing()) {
            return;
        }
        if (isForward) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    void showShortToast(String toastMessage) {
        // Any exception from building or showing the toast is swallowed, so a toast cannot break
        // the network callback that asked for it.
        try {

            Toast toast = makeToast(toastMessage, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception exp) {
            // toast failures are ignored
        }
    }

    private void sendSms(String mobileNumberString, String body) {

        // No sent or delivery intents are passed, so nothing reports whether the message went out.
        // The toast only confirms the hand-off to SmsManager.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(mobileNumberString, null, body, null, null);
        showShortToast(getString(R.string.sms_reminder_sent));
    }

    @Override
    public void reInviteNominee(String mobileNumberString) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "re_invite_guardian", getScreenName(), "fragment");
        // The share URL comes from preferences, with a built-in default. The stored user model's
        // name fills the first placeholder and the URL fills the second.
        String url = PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app");
        String body = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install SAFEAPP app at %s to accept the invite.", AppPreferences.getUserModel(getActivity()).getName(), url);
        sendSms(mobileNumberString, body);
    }

    private void fetchResponsibilities() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "fetch_my_responsiblities", getScreenName(), "fragment");
        // A cached response is applied straight away without a request. reloadResponsibilities
        // nulls the cache first, so that path always posts.
        if (mMyCloverResponsibilitiesJsonObject != null) {
            applyResponsibilitiesJson(mMyCloverResponsibilitiesJsonObject);
        } else {
            JSONObject jsonRequest = new JSONObject();
            try {

                // The body carries the stored user id and the mobile number from the stored user
                // model. If building it throws, the method logs and returns without sending a
                // request.
                jsonRequest.put("userId", mUserId);
                jsonRequest.put("phoneNo", AppPreferences.getUserModel(getActivity()).getMobileNumber());
            } catch (Exception exp) {
                Logger.e(TAG, exp.getMessage());
                return;
            }
            String url = RequestManager.getInstance().getUrl("getAllDependentCloveUserInvitees");
            ApiRequest jsonRequest1 = new ApiRequest(Request.Method.POST, url,
                    jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {
                    // A null body counts as a failure: the list is redrawn from whatever
                    // userClovers holds, the swipe spinner stops, and a generic error toast
                    // appears.
                    if (response != null) {
                        applyResponsibilitiesJson(response);
                    } else {
                        refreshList();
                        swipeContainer.setRefreshing(false);
                        makeToast(getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failure still redraws the list, which after a reload means the empty view,
                    // and stops both indicators before a message is chosen.
                    setProgressVisible(false);
                    refreshList();
                    swipeContainer.setRefreshing(false);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "fetch_my_responsiblities" + error.toString(), getScreenName(), "fragment");
                    try {
                        if (isAdded() && getActivity() != null) {

                            // This is an exact class comparison, so only NoConnectionError itself,
                            // not a subclass, gets the check-your-internet message; every other
                            // error gets the generic one.
                            if (error.getClass().equals(NoConnectionError.class)) {
                                showShortToast(getString(R.string.checkyourinternet));
                            } else {
                                showShortToast(getString(R.string.unexpected_error));
                            }
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
            // The tag lets onStop and onDestroyView cancel this request; the retry policy is the
            // shared one from RequestManager.
            jsonRequest1.setTag(TAG);
            jsonRequest1.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(jsonRequest1);
        }
    }

    private void refreshList() {
        try {
            // Runs from network callbacks that can arrive after the fragment is detached, hence
            // the isAdded guard. Any exception while drawing is printed and dropped.
            if (isAdded() && getActivity() != null) {
                if (userClovers.size() > 0) {
                    // A new adapter is built on every call instead of updating the old one, with
                    // this fragment passed for both of the last two arguments.
                    mAdapter = new SafetyRecyclerViewListAdapter(getActivity(), userClovers, ResponsibilitiesFragment.this, ResponsibilitiesFragment.this);
                    mRecyclerView.setAdapter(mAdapter);
                    mEmptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setText(getString(R.string.no_data_found));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Rebuilds userClovers from a server response and redraws. It is synchronized on the fragment
     * and reached both from the fetch callback and for a cached response.
     */
    private synchronized void applyResponsibilitiesJson(JSONObject jsonObject) {
        Logger.i(TAG, jsonObject.toString());
        // drop previously added responsibilities before adding them again
        Iterator<Object> iterator = userClovers.iterator();
        // Removing only MyResponsibilitiesModel entries keeps a second application of a response
        // from listing the same rows twice, while other row types stay in place.
        while (iterator.hasNext()) {
            if (iterator.next() instanceof MyResponsibilitiesModel) {
                iterator.remove();
            }
        }
        // Gson needs the TypeToken to keep the generic element type; without it the data list
        // would hold maps instead of MyResponsibilitiesModel objects.
        ApiResponse2<ArrayList<MyResponsibilitiesModel>> responsibilitiesResponse = gson.fromJson(jsonObject.toString(), new TypeToken<ApiResponse2<ArrayList<MyResponsibilitiesModel>>>() {
        }.getType());
        // Stored entries go in first. For example, 2 stored entries and 3 from the server give 5
        // rows, with the stored ones at positions 0 and 1.
        for (MyResponsibilitiesModel responsibility : mMyResponsibilities) {
            userClovers.add(responsibility);
        }
        Logger.d("UserClovers", userClovers.toString());
        mMyCloverResponsibilities = (ArrayList<MyResponsibilitiesModel>) responsibilitiesResponse.getData();
        if (mMyCloverResponsibilities != null) {
            if (mMyCloverResponsibilities.size() > 0) {
                for (int i = 0; i < mMyCloverResponsibilities.size(); i++) {
                    userClovers.add(mMyCloverResponsibilities.get(i));
                }
                Logger.d("UserClovers", userClovers.toString());
                // Only a non-empty server list is cached, so an empty or null answer is asked for
                // again on the next fetch.
                mMyCloverResponsibilitiesJsonObject = jsonObject;
            }
        }


        // Adds a "Clover To" group whenever rows exist and the group list does not hold exactly
        // two entries.
        if (userClovers.size() > 0 && groupArrayList.size() != 2) {
            group = new Group();
            group.setTitle("Clover To");
            groupArrayList.add(group);

        }
        if (myInviters == null) {
            myInviters = new ArrayList<>();
        }

        refreshList();

        swipeContainer.setRefreshing(false);
        if (getActivity() != null) {
            mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }
        setProgressVisible(false);
    }

    ArrayList<MyResponsibilitiesModel> mMyCloverResponsibilities = null;


    @Override
    public void onResponsibilityAccepted(MyResponsibilitiesModel myResponsibilities, boolean isNomination) {
        // Builds a tap event that carries the nominee's mobile number before the request, so the
        // tap is logged even if the request later fails.
        CloveNewAnalyticsEventModel cloveAnalyticsEventModel = new CloveNewAnalyticsEventModel();
        cloveAnalyticsEventModel.setParentScreenName("safety_net_dashboard");
        cloveAnalyticsEventModel.setScreenName("safety_net_guardian_to");
        cloveAnalyticsEventModel.setUiElementName("accept_button");
        cloveAnalyticsEventModel.setDescriptionKey("accept_safety_net_contact_invite");
        cloveAnalyticsEventModel.setSafetyContactNumber(myResponsibilities.nomineeMobileNumber);
        logEvent(CloveAnalyticsEvent.TAP, cloveAnalyticsEventModel);
        // The caller's isNomination picks either the nomination or the invitation endpoint, along
        // with its key names, in respondToInvite.
        respondToInvite(CloveCMNomineeAcceptStatus.ACCEPT, myResponsibilities, isNomination);
    }


    @Override
    public void onResponsibilityRejected(MyResponsibilitiesModel myResponsibilities) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "decline", getScreenName(), "fragment");
        // Rejection always passes isNomination false, so it goes to userInvitationStatus with
        // inviter and invitee keys.
        respondToInvite(CloveCMNomineeAcceptStatus.REJECT, myResponsibilities, false);
    }


    @Override
    public String getScreenName() {
        return "safety_net_guardian_to";
    }


    @Override
    public void reInviteSecondLevel(MySecondLevelInviteesModel mySecondLevelInvitees) {

    }

    private void onSubmitClicked() {

    }

    /**
     * Posts an accept or reject status for one responsibility. On an OK status it clears the
     * cached response and starts the responsibilities service.
     */
    private void respondToInvite(CloveCMNomineeAcceptStatus accepted, MyResponsibilitiesModel myResponsibilities, boolean isNomination) {


        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "accept_or_reject_invitation", getScreenName(), "fragment");
        JSONObject jsonRequest = new JSONObject();
        // The bar shows before the body is built; the success, failure, parse-error and
        // network-error paths below each hide it.
        setProgressVisible(true);
        try {
            // Nominations use cloveUserId and nomineeId, and invitations use inviterUserId and
            // inviteeUserId. Both fill them from the creator's user id and the nominee user id,
            // and both send the same status value.
            if (isNomination) {
                jsonRequest.put("cloveUserId", myResponsibilities.getCreator().getUserId());
                jsonRequest.put("nomineeId", myResponsibilities.getNomineeUserId());
                jsonRequest.put("acceptStatus", accepted.getValue());

            } else {
                jsonRequest.put("inviterUserId", myResponsibilities.getCreator().getUserId());
                jsonRequest.put("inviteeUserId", myResponsibilities.getNomineeUserId());
                jsonRequest.put("acceptStatus", accepted.getValue());
            }

        } catch (Exception exp) {
            Logger.e(TAG, exp.getMessage());
            return;
        }
        String url;
        if (isNomination) {
            url = RequestManager.getInstance().getUrl("userNominationStatus");
        } else {
            url = RequestManager.getInstance().getUrl("userInvitationStatus");
        }
        ApiRequest jsonRequest1 = new ApiRequest(Request.Method.POST, url,
                jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {


                try {
                    // A response without a status key throws into the catch below, which logs an
                    // analytics error and shows the same long toast as a non-OK status.
                    if (response.getString("status").equals("OK")) {
                        showShortToast(getString(R.string.invitation_accepted));
                        // Nulling the cached response makes the next fetch post to the server
                        // instead of reusing the old answer.
                        mMyCloverResponsibilitiesJsonObject = null;
                        AppPreferences.startResponsibilitiesService(getActivity());
                        setProgressVisible(false);
                    } else {
                        setProgressVisible(false);
                        Logger.i(TAG, "Error msg : " + response.getString("message"));
                        showLongToast(getString(R.string.server_udpate_error_msg));
                    }
                    // Runs for both OK and non-OK statuses and redraws the adapter built by the
                    // last refreshList.
                    mAdapter.notifyDataSetChanged();
                } catch (Exception exp) {
                    Logger.i(TAG, "Json exception error parsing response " + exp.toString());
                    setProgressVisible(false);
                    showLongToast(getString(R.string.server_udpate_error_msg));
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "accept_or_reject_invitation" + exp.toString(), getScreenName(), "fragment");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.i(TAG, error.toString());
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "accept_or_reject_invitation" + error.toString(), getScreenName(), "fragment");
                setProgressVisible(false);
                showLongToast(getString(R.string.server_udpate_error_msg));
            }
        });
        jsonRequest1.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(jsonRequest1);

    }

    /**
     * Draws a line drawable under each visible row, spanning the list's width inside its
     * horizontal padding, on top of the rows.
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;
        public SimpleDividerItemDecoration(Context context) {
            mDivider = context.getResources().getDrawable(R.drawable.line_divider);

        }
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts just past the row's bottom margin. For example, a row ending at
                // 200 px with a bottom margin of 8 and a 2 px drawable gets vertical bounds of 208
                // to 210.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }

        }

    }

    /**
     * Unlike setRefreshProgressVisible, this sets the bar even while the swipe spinner runs. It is
     * package-private so the listener classes in this package can call it.
     */
    void setProgressVisible(boolean visibility) {
        if (visibility) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same swallowing as showShortToast, but with a long duration; final so subclasses cannot
     * change it.
     */
    final void showLongToast(String toastMessage) {
        try {

            Toast toast = makeToast(toastMessage, Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception exp) {
            // toast failures are ignored
        }

    }

    /**
     * Otto calls this for each posted MyResponsibilitiesContainer while the fragment is
     * registered. The payload is not read; the list is rebuilt from storage and the server.
     */
    @Subscribe
    public void onResponsibilitiesUpdated(MyResponsibilitiesContainer myResponsibilitiesContainer) {
        reloadResponsibilities();

        // Posted after the reload starts, not after it finishes, so subscribers of
        // UpdateSafetyNotificationCount act while the fetch may still be pending.
        EventBus.getInstance().getBus().post(new UpdateSafetyNotificationCount());
    }

    @Override
    public void inviteNominee(MyNomineeModel myNominees) {
        sendNominationInvites(myNominees);
    }

    private ArrayList<MyNomineeModel> mExistingUserNominees;

    /**
     * Looks up the nominee's number on the server and texts a message chosen by the result. If the
     * lookup fails, an install link is sent only for a nominee with no action yet who is not
     * already known.
     */
    private void sendNominationInvites(final MyNomineeModel myNomineess) {
        // Maps each number to whether a message has been sent for it, starting with the nominee's
        // number set to false.
        final HashMap<String, Boolean> allListOfNominees = new HashMap<String, Boolean>();
        allListOfNominees.put(myNomineess.getNomineeMobileNumber(), false);
        HashMap<String, String> header = new HashMap<String, String>();
        // The body holds a contacts array with one object whose mobileNumber is the nominee's
        // number. The header map passed below stays empty.
        String url = RequestManager.getInstance().getUrl("user/lookup");
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            JSONObject contact = new JSONObject();
            contact.put("mobileNumber", myNomineess.getNomineeMobileNumber());
            array.put(contact);
            object.put("contacts", array);
        } catch (JSONException e) {
            // A failure here is only printed; the request is still sent with whatever the body
            // holds.
            e.printStackTrace();
        }
        ApiJsonRequestWithHeaders jsonRequest1 = new ApiJsonRequestWithHeaders(Request.Method.POST, url,
                object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                RegisteredUsers registeredUsers = new Gson().fromJson(response.toString(), RegisteredUsers.class);
                // When the lookup returns no users, this block is skipped and the fallback loop
                // below sends the install link.
                if (registeredUsers != null && registeredUsers.getData().getUsers().size() > 0) {
                    for (int i = 0; i < registeredUsers.getData().getUsers().size(); i++) {
                        // A user with an active safety net is asked to accept inside an app, while
                        // an inactive user gets the install link instead.
                        if (registeredUsers.getData().getUsers().get(i).getFeatureSet().getSafetyNet().isActive()) {
                            if (registeredUsers.getData().getUsers().get(i).getFeatureSet().getSafetyNet().getUserSessions() != null && registeredUsers.getData().getUsers().get(i).getFeatureSet().getSafetyNet().getUserSessions().size() > 0) {
                                // Sessions are sorted ascending by last connect date, so get(0)
                                // below names the app of the session with the smallest date value.
                                Collections.sort(registeredUsers.getData().getUsers().get(i).getFeatureSet().getSafetyNet().getUserSessions(), new Comparator<RegisteredUsers.DataBean.UsersBean.FeatureSetBean.SafetyNetBean.UserSessionsBean>() {
                                    @Override
                                    public int compare(RegisteredUsers.DataBean.UsersBean.FeatureSetBean.SafetyNetBean.UserSessionsBean o1, RegisteredUsers.DataBean.UsersBean.FeatureSetBean.SafetyNetBean.UserSessionsBean
                                            o2) {
                                        return o1.getLastConnectDate().compareTo(o2.getLastConnectDate());
                                    }
                                });
                                // isNominee equal to 1 selects the Safety Guardian wording; any
                                // other value selects the Safety Contact wording.
                                if (myNomineess.isNominee == 1) {
                                    String msg = String.format("Hi %s! I have nominated you as my Safety Guardian. Please accept the invite in %s app.", registeredUsers.getData().getUsers().get(i).getName(), registeredUsers.getData().getUsers().get(i).getFeatureSet().getSafetyNet().getUserSessions().get(0).getAppDisplayName());
                                    sendSms(registeredUsers.getData().getUsers().get(i).getMobileNumber(), msg);
                                } else {
                                    String msg = String.format("Hi %s! I have nominated you as my Safety Contact. Please accept the invite in %s app.", registeredUsers.getData().getUsers().get(i).getName(), registeredUsers.getData().getUsers().get(i).getFeatureSet().getSafetyNet().getUserSessions().get(0).getAppDisplayName());
                                    sendSms(registeredUsers.getData().getUsers().get(i).getMobileNumber(), msg);
                                }
                            } else {
                                // With no sessions, the message names a fixed app rather than a
                                // session's display name.
                                if (myNomineess.isNominee == 1) {
                                    String msg = String.format("Hi %s! I have nominated you as my Safety Guardian. Please accept the invite in %s app.", registeredUsers.getData().getUsers().get(i).getName(), "SAFEAPP");
                                    sendSms(registeredUsers.getData().getUsers().get(i).getMobileNumber(), msg);
                                } else {
                                    String msg = String.format("Hi %s! I have nominated you as my Safety Contact. Please accept the invite in %s app.", registeredUsers.getData().getUsers().get(i).getName(), "SAFEAPP");
                                    sendSms(registeredUsers.getData().getUsers().get(i).getMobileNumber(), msg);
                                }
                            }
                        } else {
                            String url = PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app");
                            if (myNomineess.isNominee == 1) {
                                String msg = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install SAFEAPP app at %s to accept the invite. ", registeredUsers.getData().getUsers().get(i).getName(), url);
                                sendSms(registeredUsers.getData().getUsers().get(i).getMobileNumber(), msg);
                            } else {
                                String msg = String.format("Hi %s! I have nominated you as my Safety Contact. Please install SAFEAPP app at %s to accept the invite. ", registeredUsers.getData().getUsers().get(i).getName(), url);
                                sendSms(registeredUsers.getData().getUsers().get(i).getMobileNumber(), msg);
                            }
                        }
                        // Marks the returned number as sent. Keys are matched as exact strings, so
                        // a returned number formatted differently from the nominee's adds a new
                        // key and leaves the original one false.
                        allListOfNominees.put(registeredUsers.getData().getUsers().get(i).getMobileNumber(), true);
                    }
                }
                    // Texts the install link, using the nominee's own name, to each number still
                    // false. For example, if the user comes back with exactly the nominee's
                    // number, the map reads true and this loop sends nothing.
                    Set<String> list = allListOfNominees.keySet();
                    for (String nominees : list) {
                        if (!allListOfNominees.get(nominees)) {
                            String url = PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app");
                            if (myNomineess.isNominee == 1) {
                                String msg = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install SAFEAPP app at %s to accept the invite. ", myNomineess.getNomineeName(), url);
                                sendSms(nominees, msg);
                            } else {
                                String msg = String.format("Hi %s! I have nominated you as my Safety Contact. Please install SAFEAPP app at %s to accept the invite. ", myNomineess.getNomineeName(), url);
                                sendSms(nominees, msg);
                            }

                        }
                    }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed lookup texts the install link only when the nominee's accept status is
                // NO_ACTION_YET and isExistingNominee finds no match; otherwise nothing is sent.
                if (myNomineess.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()
                        && !isExistingNominee(myNomineess.getNomineeMobileNumber())) {
                    String url = PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app");
                    if (myNomineess.isNominee == 1) {
                        String msg = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install SAFEAPP app at %s to accept the invite. ", myNomineess.getNomineeName(), url);
                        sendSms(myNomineess.getNomineeMobileNumber(), msg);
                    } else {
                        String msg = String.format("Hi %s! I have nominated you as my Safety Contact. Please install SAFEAPP app at %s to accept the invite. ", myNomineess.getNomineeName(), url);
                        sendSms(myNomineess.getNomineeMobileNumber(), msg);
                    }
                }
            }
        }, header);

        jsonRequest1.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(jsonRequest1);

    }

    /**
     * Returns false when the stored nominee list is null or empty; otherwise returns true on the
     * first entry whose number matches.
     */
    private boolean isExistingNominee(String numberString) {
        if (mExistingUserNominees != null && mExistingUserNominees.size() > 0) {
            for (MyNomineeModel modelObj : mExistingUserNominees) {
                // PhoneNumberUtils.compare matches loosely instead of comparing strings, so
                // differently formatted forms of the same number can count as equal.
                if (PhoneNumberUtils.compare(modelObj.getNomineeMobileNumber(), numberString)) {
                    return true;
                }
            }
        }
        return false;
    }
}
