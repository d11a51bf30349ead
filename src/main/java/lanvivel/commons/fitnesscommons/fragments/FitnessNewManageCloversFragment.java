/*
 * Builds the buddy management screen as an expandable list with up to three groups, in this order:
 * invites received, invites sent, and accepted buddies. A group appears only if it has entries.
 * loadBuddyLists rebuilds the header list and the header-to-children map from preferences;
 * onResume and the bus handler onCloversLogUpdated both call it and then show either the list or
 * the empty layout. The adapter calls back through FitnessManageCloversListInterface to accept,
 * reject or reinvite, to cancel a sent invite, or to unfriend. Each of these sends a Volley
 * request tagged with TAG, shows the progress bar until a response or error arrives, and on
 * success restarts the clovers service so that stored data is refreshed.
 */
package lanvivel.commons.fitnesscommons.fragments;

import com.squareup.otto.Subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.fitnesscommons.Adapters.FitnessCloversExpandableListAdapter;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.FitnessManageCloversListInterface;
import lanvivel.commons.fitnesscommons.FitnessNewCloversInvitesActivity;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.model.entities.WhatsOverlayType;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;
import unnamed.RequestManager;
import unnamed.ReinviteDialogFragment;

public class FitnessNewManageCloversFragment extends BaseFragment implements FitnessManageCloversListInterface {

    /**
     * The tag is the manage-buddy screen name, taken from a throwaway instance; every request
     * below is tagged with it.
     */
    private static String TAG = FitnessNewManageCloversFragment.newInstance().getScreenName();
    private ProgressBar mProgressBar;
    View view;

    ExpandableListView mCloverRecyclerView;
    private FitnessCloversExpandableListAdapter mFitnessCloversListAdapter;
    String mUserId;
    private Button mAddClovers;
    LinearLayout noCloverLayout;
    Gson gson = new Gson();

    /**
     * Aggregate of all three groups, rebuilt by loadBuddyLists and used only to decide whether the
     * empty layout is shown. Removals in the cancel handlers keep it in step with the groups.
     */
    ArrayList<FitnessCloverData> mBuddiesList = new ArrayList<>();
    /**
     * The same list instances are cleared and refilled on every load, and are put into
     * listDataChild as the children of their groups. Removing an element here therefore also
     * removes it from the group the adapter sees.
     */
    ArrayList<FitnessCloverData> mBuddiesRecivedList = new ArrayList<>();
    ArrayList<FitnessCloverData> mBuddiesSentList = new ArrayList<>();
    private WindowManager mWindowManager;
    private View mOverlayHead;
    private ImageView mAddBuddies;
    /**
     * Keyed by the localized header text, so lookups must use the same string resources that
     * loadBuddyLists uses for listDataHeader.
     */
    HashMap<String, List<FitnessCloverData>> listDataChild;
    List<String> listDataHeader;
    private int lastExpandedGroup = -1;

    /**
     * Creates new instance and returns it to the caller
     *
     * @return new instance
     */
    public static FitnessNewManageCloversFragment newInstance() {
        return new FitnessNewManageCloversFragment();
    }

    /**
     * When this page becomes visible and there are unseen fitness notifications, the stored count
     * is reset to zero and the dashboard's static badge view is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (AppPreferences.getFitnessNotificationCount(AppContext.getContext()) > 0) {
                AppPreferences.setFitnessNotificationCount(getActivity(), 0);
                FitnessDashboardActivity.cloversNotification.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getScreenName() {
        return Screen.fit_social_manage_buddy.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The user id defaults to "" when not stored. An empty id is only logged here, and later
        // requests still send it in the x-clove-user-id header, which is also compared against
        // request sender ids in loadBuddyLists.
        mUserId = PreferenceHelper.getString(AppContext.getContext(), PrefKey.USER_ID, "");
        if (AppUtils.isNullOrEmpty(mUserId)) {
            Logger.log(TAG, "Fetch Responsible for service, ignoring as User Id in preference is empty");
        }

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fitness_manage_clovers_fragment, container, false);
        mCloverRecyclerView = (ExpandableListView) view.findViewById(R.id.buddies_recycler_view);
        noCloverLayout = (LinearLayout) view.findViewById(R.id.no_clover_layout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mAddClovers = (Button) view.findViewById(R.id.buddies_add_button);
        mAddClovers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                            .setScreenName2(Screen.fit_social_manage_buddy.toString())
                            .setUiElementName2(UiElement.add_buddy_button.toString())
                            .setDescriptionKey2(Description.open_fit_social_buddy_invite.toString()));

                    Intent intent = new Intent(getActivity(), FitnessNewCloversInvitesActivity.class);
                    startActivity(intent);
                } else {
                    makeToastFromResource(R.string.checkyourinternet, Toast.LENGTH_LONG).show();
                }

            }
        });

        // The host must be a FitnessDashboardActivity. When it was opened from the network screen,
        // the add button is clicked in code, so the invites screen opens at once, subject to the
        // same network check and analytics event as a real tap.
        FitnessDashboardActivity activity = (FitnessDashboardActivity) getActivity();
        if (activity.isFromNetworkScreen) {
            mAddClovers.performClick();
        }


        // Logs which group was toggled by matching the header text against the three string
        // resources. Expansion state is read before the list toggles, so tapping an expanded group
        // logs the hide description. Returning false lets the list carry out its normal expand or
        // collapse.
        mCloverRecyclerView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                String description = "";
                String uiElementName = "";
                String head = listDataHeader.get(groupPosition);
                // An unrecognized header leaves description and element name as empty strings, and
                // the event is still logged.
                if (head.equalsIgnoreCase(view.getResources().getString(R.string.fitness_invites_recieved))) {
                    description = expandableListView.isGroupExpanded(groupPosition) ? Description.hide_invites_received.toString() : Description.show_invites_received.toString();
                    uiElementName = UiElement.toggle_invites_received_button.toString();
                } else if (head.equalsIgnoreCase(view.getResources().getString(R.string.fitness_invites_sent))) {
                    description = expandableListView.isGroupExpanded(groupPosition) ? Description.hide_invites_sent.toString() : Description.show_invites_sent.toString();
                    uiElementName = UiElement.toggle_invites_sent_button.toString();
                } else if (head.equalsIgnoreCase(view.getResources().getString(R.string.fitness_invites_clovers))) {
                    uiElementName = UiElement.toggle_my_buddy_button.toString();
                    description = expandableListView.isGroupExpanded(groupPosition) ? Description.hide_my_buddies.toString() : Description.show_my_buddies.toString();
                }
                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                                .setScreenName2(Screen.fit_social_manage_buddy.toString())
                                        .setDescriptionKey2(description)
                                        .setUiElementName2(uiElementName)
                );
                return false;

            }
        });


        return view;
    }

    @Override
    public void onStart() {
        EventBus.getDefault().getBus().register(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load both the individual buddies and their requests!
        loadBuddyLists();

        // A new adapter is built on each resume when there is data, and the received-invites group
        // is opened by finding its header's index. When everything is empty, only the empty layout
        // is shown and the list's adapter is left as it was.
        if (AppUtils.isListEmpty(mBuddiesList)) {
            noCloverLayout.setVisibility(View.VISIBLE);
        } else {
            noCloverLayout.setVisibility(View.GONE);
            mFitnessCloversListAdapter = new FitnessCloversExpandableListAdapter(getActivity(), listDataHeader, listDataChild, this);
            mCloverRecyclerView.setAdapter(mFitnessCloversListAdapter);
            if (listDataChild.containsKey(getResources().getString(R.string.fitness_invites_recieved))) {
                mCloverRecyclerView.expandGroup(listDataHeader.indexOf(getResources().getString(R.string.fitness_invites_recieved)));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().getBus().unregister(this);
        super.onStop();
    }

    /**
     * Otto subscriber for buddy-list updates. The argument is ignored and the lists are rebuilt
     * from preferences. Unlike onResume, this reuses an existing adapter through updateData, and
     * it re-expands the received group whenever that group exists.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onCloversLogUpdated(ArrayList<FitnessCloverData> cloverData) {
        loadBuddyLists();
        if (AppUtils.isListEmpty(mBuddiesList)) {
            noCloverLayout.setVisibility(View.VISIBLE);
        } else {
            noCloverLayout.setVisibility(View.GONE);
        }
        if (mFitnessCloversListAdapter == null) {
            mFitnessCloversListAdapter = new FitnessCloversExpandableListAdapter(getActivity(), listDataHeader, listDataChild, this);
            mCloverRecyclerView.setAdapter(mFitnessCloversListAdapter);
            if (listDataChild.containsKey(getResources().getString(R.string.fitness_invites_recieved))) {
                mCloverRecyclerView.expandGroup(listDataHeader.indexOf(getResources().getString(R.string.fitness_invites_recieved)));
            }
        } else {
            mFitnessCloversListAdapter.updateData(listDataHeader, listDataChild);
            if (listDataChild.containsKey(getResources().getString(R.string.fitness_invites_recieved))) {
                mCloverRecyclerView.expandGroup(listDataHeader.indexOf(getResources().getString(R.string.fitness_invites_recieved)));
            }
        }
    }

    /**
     * Sorts stored requests into sent and received invites, and takes accepted buddies from a
     * separate stored list. Only requests with status "PENDING" and a non-null recipient name are
     * kept. If the sender id, as a string, equals mUserId, the request counts as sent; otherwise
     * it counts as received. For example, with mUserId "42", a pending request from user 42 goes
     * to sent, and one from user 7 goes to received; an "ACCEPTED" request goes to neither. Any
     * exception is logged and leaves whatever was built so far.
     */
    private void loadBuddyLists() {
        try {
            // New header and map objects are created on every load, so an adapter holding the
            // previous ones does not see the new grouping until it is rebuilt or given updateData.
            listDataHeader = new ArrayList<String>();
            listDataChild = new HashMap<String, List<FitnessCloverData>>();

            if (!AppUtils.isListEmpty(mBuddiesList)) {
                mBuddiesList.clear();
            }
            if (!AppUtils.isListEmpty(mBuddiesSentList)) {
                mBuddiesSentList.clear();
            }
            if (!AppUtils.isListEmpty(mBuddiesRecivedList)) {
                mBuddiesRecivedList.clear();
            }
            ArrayList<FitnessCloverData> requestList = AppPreferences.getFitnessClovers(AppContext.getContext());
            ArrayList<FitnessCloverData> cloverList = AppPreferences.getAcceptedFitnessClovers(AppContext.getContext());
            if (!AppUtils.isListEmpty(requestList)) {
                for (int i = 0, requestListSize = requestList.size(); i < requestListSize; i++) {
                    if (String.valueOf(requestList.get(i).getFromUserId()).equals(mUserId)
                            && requestList.get(i).getRequestStatus().equals("PENDING") && requestList.get(i).getToCloverName() != null) {
                        mBuddiesSentList.add(requestList.get(i));
                    } else if (!String.valueOf(requestList.get(i).getFromUserId()).equals(mUserId)
                            && requestList.get(i).getRequestStatus().equals("PENDING") && requestList.get(i).getToCloverName() != null) {
                        mBuddiesRecivedList.add(requestList.get(i));
                    }
                }
            }
            // The order in which headers are added fixes the group order on screen: received, then
            // sent, then buddies.
            if (!AppUtils.isListEmpty(mBuddiesRecivedList)) {
                listDataHeader.add(getString(R.string.fitness_invites_recieved));
                listDataChild.put(getString(R.string.fitness_invites_recieved), mBuddiesRecivedList);
                mBuddiesList.addAll(mBuddiesRecivedList);
            }
            if (!AppUtils.isListEmpty(mBuddiesSentList)) {
                listDataHeader.add(getString(R.string.fitness_invites_sent));
                listDataChild.put(getString(R.string.fitness_invites_sent), mBuddiesSentList);
                mBuddiesList.addAll(mBuddiesSentList);
            }

            if (!AppUtils.isListEmpty(cloverList)) {
                listDataHeader.add(getString(R.string.fitness_invites_clovers));
                listDataChild.put(getString(R.string.fitness_invites_clovers), cloverList);
                mBuddiesList.addAll(cloverList);
            }
        } catch (Exception e) {
            Logger.log(TAG, "Error in updating clover log");
        }
    }

    private void setProgressVisible(boolean visibility) {
        if (visibility) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Adapter callback for a received or sent invite; forwards the action string, for example an
     * accept, a reject or "reinvite", to the server call.
     */
    @Override
    public void updateRequest(int itemPosition, int requestId, String action, FitnessCloverData fitnessCloverData) {
        performBuddyAction(itemPosition, requestId, action, fitnessCloverData);
    }

    /**
     * Adapter callback for withdrawing a sent invite; the position is the row index within the
     * sent-invites group.
     */
    @Override
    public void deleteSentRequest(int position, int requestId) {
        cancelBuddyRequest(position, requestId);
    }

    /**
     * Adapter callback for removing an accepted buddy; the position is the row index within the
     * buddies group.
     */
    @Override
    public void unfriend(int position, int requestId) {
        cancelBuddy(position, requestId);
    }

    /**
     * Sends a GET to fitness/buddy/request/{requestId}/{action}. For "reinvite"
     * (case-insensitive), the query sendInviteSms=false is appended; for example, id 17 gives
     * ".../request/17/reinvite?sendInviteSms=false". On success the clovers service is restarted,
     * and for a reinvite a dialog is shown with the invitee's mobile number and invite text. Local
     * lists are not edited here; they change when the refreshed data arrives through the bus or on
     * the next resume.
     */
    private void performBuddyAction(final int position, int requestId, final String action, final FitnessCloverData fitnessCloverData) {
        Logger.log(TAG, "action :" + action);
        setProgressVisible(true);
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("x-clove-user-id", mUserId);
        try {
            String url;
            if (action.equalsIgnoreCase("reinvite")) {
                url = RequestManager.getInstance().buildUrl("fitness/buddy/request") + "/" + requestId + "/" + action + "?sendInviteSms=false";
            } else {
                url = RequestManager.getInstance().buildUrl("fitness/buddy/request") + "/" + requestId + "/" + action;
            }
            ApiJsonRequestWithHeaders postBuddyRes = new ApiJsonRequestWithHeaders(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject jsonObject) {
                            Logger.log(TAG, "accepted request" + jsonObject.toString());
                            AppPreferences.startFitnessCloversService(getActivity());
                            setProgressVisible(false);
                            if (action.equalsIgnoreCase("reinvite")) {
                                Logger.log(TAG, "reinvite ");
                                ReinviteDialogFragment fragment = ReinviteDialogFragment.newInstance();
                                fragment.setReminderDetails(fitnessCloverData.getToUserMobileNumber(), fitnessCloverData.getInviteText(), WhatsOverlayType.FITNESS_BUDDIES);
                                fragment.show(getFragmentManager(), getString(R.string.re_invite_dialog));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "Volley Error for handling user : " + error);
                            // On failure only logging and hiding the progress bar happen; the
                            // stored data is not refreshed.
                            logLegacyEvent(CloveAnalyticsEvent.API_ERROR, "Handle Fitness Clover Request" + error.toString(), getScreenName(), "fragment");
                            setProgressVisible(false);
                        }
                    }, headerParams
            );
            // Tagged so that requests can be matched by TAG in RequestManager.
            postBuddyRes.setTag(TAG);
            RequestManager.getInstance().add(postBuddyRes);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }

    }

    /**
     * Sends a DELETE to fitness/buddy/{requestId}. A response whose status is exactly "OK" removes
     * the row at the given position from the buddies group, and removes the same object from the
     * aggregate list. It then tells the adapter to redraw, restarts the clovers service, and
     * deletes stored notifications from that sender. Any other status shows a generic error toast.
     */
    private void cancelBuddy(final int position, final int requestId) {
        setProgressVisible(true);
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("x-clove-user-id", mUserId);
        try {
            String url = RequestManager.getInstance().buildUrl("fitness/buddy") + "/" + requestId;
            ApiJsonRequestWithHeaders deleteFriend = new ApiJsonRequestWithHeaders(Request.Method.DELETE,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject jsonObject) {
                            Logger.log(TAG, jsonObject.toString());

                            ApiResponse2<FitnessCloverData> resp = gson.fromJson(jsonObject.toString(),
                                    new TypeToken<ApiResponse2<FitnessCloverData>>() {
                                    }.getType());

                            if (resp.getStatus().contentEquals("OK")) {
                                FitnessCloverData res = resp.getData();
                                // The buddies group is the stored list put into the map by
                                // loadBuddyLists, so removing by position changes exactly the list
                                // the adapter renders.
                                FitnessCloverData removed = listDataChild.get(getString(R.string.fitness_invites_clovers)).remove(position);
                                mBuddiesList.remove(removed);
                                mFitnessCloversListAdapter.notifyDataSetChanged();
                                AppPreferences.startFitnessCloversService(AppContext.getContext());
                                deleteBuddyRecord(String.valueOf(requestId));

                                Logger.log(TAG, "Buddies cancel request log :" + res.getRequestStatus());
                            } else {
                                Logger.log(TAG, "Error in fitness/buddy/request " + resp.getMessage());
                                makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                            }
                            setProgressVisible(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "Volley Error for removing user : " + error);
                            // The service is restarted on an error as well, so stored buddy data
                            // is refreshed even when the delete fails.
                            AppPreferences.startFitnessCloversService(AppContext.getContext());
                            logLegacyEvent(CloveAnalyticsEvent.API_ERROR, "Unfriend Fitness Clover" + error.toString(), getScreenName(), "fragment");
                            setProgressVisible(false);
                        }
                    }, headerParams
            );
            deleteFriend.setTag(TAG);
            RequestManager.getInstance().add(deleteFriend);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }

    }

    /**
     * Sends a DELETE to fitness/buddy/request/{requestId}. An "OK" response removes the row at the
     * given position from the sent-invites list, which is also the sent group's child list in the
     * map, and from the aggregate list. The adapter is then notified and the clovers service
     * restarted. Unlike cancelBuddy, no notification records are deleted, and an error does not
     * restart the service.
     */
    private void cancelBuddyRequest(final int position, final int requestId) {
        setProgressVisible(true);
        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("x-clove-user-id", mUserId);

        Logger.log(TAG, "request id : " + requestId);
        try {
            String url = RequestManager.getInstance().buildUrl("fitness/buddy/request") + "/" + requestId;
            ApiJsonRequestWithHeaders postBuddyRes = new ApiJsonRequestWithHeaders(Request.Method.DELETE,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject jsonObject) {
                            Logger.log(TAG, jsonObject.toString());

                            ApiResponse2<FitnessCloverData> resp = gson.fromJson(jsonObject.toString(),
                                    new TypeToken<ApiResponse2<FitnessCloverData>>() {
                                    }.getType());

                            if (resp.getStatus().contentEquals("OK")) {
                                FitnessCloverData res = resp.getData();
                                // The position must index the sent-invites group, because that
                                // list is the one removed from here.
                                FitnessCloverData removed = mBuddiesSentList.remove(position);
                                mBuddiesList.remove(removed);
                                mFitnessCloversListAdapter.notifyDataSetChanged();
                                AppPreferences.startFitnessCloversService(AppContext.getContext());

                                Logger.log(TAG, "Buddies cancel request log :" + res.getRequestStatus());
                            } else {
                                Logger.log(TAG, "Error in fitness/buddy/request " + resp.getMessage());
                                makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                            }
                            setProgressVisible(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "Volley Error for removing user : " + error);
                            logLegacyEvent(CloveAnalyticsEvent.API_ERROR, "Cancel Fitness Clover Request" + error.toString(), getScreenName(), "fragment");
                            setProgressVisible(false);
                        }
                    }, headerParams
            );
            postBuddyRes.setTag(TAG);
            RequestManager.getInstance().add(postBuddyRes);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }

    }


    /**
     * Removes notifications stored in the fitness database for the given id, which cancelBuddy
     * passes as the request id in string form.
     */
    public void deleteBuddyRecord(String requestId) {
        FitnessDatabase.getInstance().deleteNotificationsFromSender(requestId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
