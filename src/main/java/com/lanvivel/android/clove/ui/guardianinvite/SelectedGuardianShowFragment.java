/*
 * Shows the user's clover network as a two-group expandable list and lets the user answer
 * nominations or re-send invites by SMS. When the view is created, stored nominees and invitees
 * become group 0, "My Clover", and two requests start. The second-level network response appends
 * its entries to group 0. The dependent-invitees response builds group 1, "Me Clover", from cached
 * responsibilities plus server data, and only then attaches the ExpandListAdapter. Accept and
 * reject callbacks from the list post a nomination status to the server, and the submit button is
 * forwarded to the host activity.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import com.squareup.otto.Subscribe;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.angelsui.NewAngelsWhoInvitedMeFragmentListener;
import lanvivel.commons.angelsui.ResponsibleForFragmentListener;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyInvitersModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesContainer;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.MySecondLevelInviteesModel;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.ui.guardianinvitees.InviteeDataModel;
import com.lanvivel.android.clove.ui.guardianinvitees.SecondLevelNetworkApiResponse;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ListResponse;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.AppUtils;

/**
 * Serves as the callback target for list rows through the implemented listener interfaces, and is
 * passed twice to ExpandListAdapter as those handlers.
 */
public class SelectedGuardianShowFragment extends BaseFragment
        implements NewAngelsWhoInvitedMeFragmentListener, ResponsibleForFragmentListener, CloveReInviteInterface {

    /**
     * Used both as the log tag and as the Volley request tag, so cancelAll(TAG) in onStop and
     * onDestroyView drops the pending requests tagged with it.
     */
    static final String TAG = "SelectedGuardianShowFragment";
    private ExpandableListView mExpandListview;
    private ProgressBar mProgressBar;
    private SelectedGuardianInviteFragmentInteractionListener mListener;
    private EditText mSearchEditText;
    private Button mSubmitButton;
    String mUserId;
    /**
     * Holds whichever Group was built last; each group keeps its own list reference, so
     * reassigning this field does not change groups already in groupArrayList.
     */
    Group group;
    Gson gson = new Gson();
    /**
     * Holds the cached responsibilities from preferences until handleResponsibilities copies them
     * and then replaces this field with the server list.
     */
    ArrayList<MyResponsibilitiesModel> mMyResponsibilities = new ArrayList<>();
    /**
     * Index 0 is "My Clover" from loadLocalClovers and index 1 is "Me Clover" from
     * handleResponsibilities; addSecondLevelInvitees looks up group 0 by index.
     */
    ArrayList<Group> groupArrayList = new ArrayList<>();
    ArrayList<MyResponsibilitiesModel> mMyResponsibilities1;
    /**
     * Scratch list reused for each group; the group keeps the list it was given, so creating a new
     * list here later leaves the earlier group intact.
     */
    ArrayList<MyNomineeModel> userClovers;
    ArrayList<MyInvitersModel> myInviters;
    ArrayList<ContactItem> mContacts;
    ShowSelectedGuardianAdapterNew mShowContactsAdapter;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // An empty id is only logged and loading goes on; loadDependentInvitees sends whatever
        // value was read here.
        mUserId = PreferenceHelper.getString(AppContext.getAppContext(), PrefKey.USER_ID, "");
        if (AppUtils.isNullOrEmpty(mUserId)) {
            Logger.log(TAG, "Fetch Responsible for service, ignoring as User Id in preference is empty");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_guardian_invite_withexplist, container, false);
        // Reset on every view creation so a recreated view starts with no groups from the previous
        // one.
        groupArrayList = new ArrayList<>();

        mExpandListview = (ExpandableListView) v.findViewById(R.id.guardian_invite_lv_contacts);
        mProgressBar = (ProgressBar) v.findViewById(R.id.contacts_progress_bar);
        mSearchEditText = (EditText) v.findViewById(R.id.guardian_invite_et_searchcontacts);
        mSubmitButton = (Button) v.findViewById(R.id.guardian_invite_submit_button);




        if(AppPreferences.getNominees(getActivity()).size() >= 0)
        {
            mSubmitButton.setText(getResources().getString(R.string.add_remove_clovers));

        }
        else {
            mSubmitButton.setText(getResources().getString(R.string.add_remove_guardians));
        }

        mSubmitButton.setEnabled(true);
        // This screen only lists the network, so the search field and its surrounding bars are
        // hidden.
        mSearchEditText.setVisibility(View.GONE);

        v.findViewById(R.id.guardian_invite_top_ll).setVisibility(View.GONE);
        v.findViewById(R.id.guardian_invite_search_ll).setVisibility(View.GONE);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });



        // The progress bar stays visible until a response or error handler hides it.
        setLoading(true);

        // The second-level response appends to the "My Clover" group from loadLocalClovers,
        // whichever response comes first.
        loadSecondLevelNetwork();
        // Runs synchronously here, so group 0 already exists in groupArrayList by the time
        // addSecondLevelInvitees reads it by index.
        loadLocalClovers();
        loadDependentInvitees();
        return v;
    }

    /**
     * Builds group 0 from the stored nominees with every stored invitee appended, which the list
     * accepts as MyNomineeModel, and caches the stored responsibilities for handleResponsibilities
     * to merge later.
     */
    private void loadLocalClovers()
    {
        userClovers = new ArrayList<>();
        userClovers = AppPreferences.getNominees(getActivity()) ;

        for(MyInviteesModel aModel: AppPreferences.getInvitees(getActivity()))
        {
            userClovers.add(aModel);
        }

        group = new Group();
        group.setTitle("My Clover");
        group.setList(userClovers);



        groupArrayList.add(group);

        mMyResponsibilities = AppPreferences.getResponsibilities(getActivity());
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means the @Subscribe methods receive bus
        // events only while the fragment is started.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the nested listener, otherwise attaching fails at once with a
        // RuntimeException instead of failing later on the submit click.
        if (context instanceof SelectedGuardianInviteFragmentInteractionListener) {
            mListener = (SelectedGuardianInviteFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GuardianInviteFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the progress bar and cancels tagged requests so their handlers do not run against
        // the views of a destroyed layout.
        setLoading(false);
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; submitSelection dereferences it, so it must only run while attached.
        mListener = null;
    }

    /**
     * Behaves the same as setProgressVisible; both only toggle mProgressBar between VISIBLE and
     * GONE.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception from building or showing the toast is swallowed, so a toast failure never
     * escapes a response handler.
     */
    private void showShortToast(String msg) {
        try {
            makeToast(msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            //ignore
        }
    }


    private void submitSelection() {
        mListener.onSelectionSubmitted();
    }

    /**
     * Sends one text with no sent or delivery intents, so the toast confirms only that sending was
     * requested, not that it arrived.
     */
    private void sendSmsReminder(String mobileNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(mobileNumber, null, message, null, null);
        showShortToast("Reminder Message sent !");
    }

    /**
     * The template's two %s slots are filled in order with the user's stored name and the share
     * URL, which falls back to the default link when no URL is stored in preferences.
     */
    @Override
    public void reInviteNominee(String contact) {
        String messageToSend = "Hi %s! I have nominated you as my Safety Guardian. Please install SAFECIRCLE app at %s to accept the invite.";
        String refferrName = AppPreferences.getUserModel(getActivity()).getName();
        messageToSend = String.format(messageToSend, refferrName, PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app"));
        sendSmsReminder(contact,messageToSend);
    }

    private void loadSecondLevelNetwork()
    {
        setLoading(true);
        // The user id is passed as a path segment of a GET request, with no request body.
        String url = RequestManager.getInstance().getUrl("getMySecondLevelNetwork/" + AppPreferences.getUserId(getActivity()));
        Logger.log("url", " " + url);

        // Initialize a new ApiRequest
        ApiRequest myReq = new ApiRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    // Hides the progress bar, then on status "OK" appends the data to group 0; any
                    // other status logs the server message and shows a generic error toast.
                    public void handleResponse(JSONObject response) {
                        setLoading(false);
                        if (response != null) {
                            SecondLevelNetworkApiResponse apiResponse = gson.fromJson(response.toString(), SecondLevelNetworkApiResponse.class);
                            if (apiResponse.getStatus().equals("OK")) {
                                addSecondLevelInvitees(apiResponse);
                            } else {
                                Logger.log(TAG,"Error in getMySecondLevelNetwork/ "+apiResponse.getMessage());
                                makeToast(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            makeToast(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        Logger.log(TAG, "volley Error : " + error.toString());
                        // Fragment.getString needs an attached fragment, so an error arriving
                        // after detach only logs.
                        if (getActivity() == null) {
                            return;
                        }
                        // The class is matched exactly, so only a NoConnectionError itself gets
                        // the connection message and every other error gets the generic one.
                        if (error.getClass().equals(NoConnectionError.class)) {
                            showShortToast(getString(R.string.checkyourinternet));
                        } else {
                            showShortToast(getString(R.string.unexpected_error));
                        }

                    }

                }
        );

// Set the tag on the request.
        myReq.setTag(TAG);

// Add the request to the RequestQueue.
        RequestManager.getInstance().addToRequestQueue(myReq);

    }


    /**
     * Converts each returned InviteeDataModel with toSecondLevelInvitee and appends it to group
     * 0's list; for example 3 local entries plus 2 returned ones give 5 rows under "My Clover".
     */
    private void addSecondLevelInvitees(SecondLevelNetworkApiResponse apiResponse) {

        ArrayList<InviteeDataModel> allData = (ArrayList<InviteeDataModel>) apiResponse.getData();

        ArrayList<MyNomineeModel> myClovers = groupArrayList.get(0).getList();
        for(int i = 0;i < allData.size();i++)
        {
            myClovers.add(allData.get(i).toSecondLevelInvitee(allData.get(i)));
        }
        // If the adapter is not attached yet, nothing needs notifying: the items are already in
        // group 0 when handleResponsibilities builds the adapter, and the only adapter set on this
        // list is an ExpandListAdapter.
        if (mExpandListview.getExpandableListAdapter() != null) {
            ((ExpandListAdapter) mExpandListview.getExpandableListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Posts {"userId": mUserId} with the shared retry policy; the success path leaves hiding the
     * progress bar to handleResponsibilities.
     */
    private void loadDependentInvitees() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("userId", mUserId);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            // A failed put returns before any request is queued.
            return;
        }

        String url = RequestManager.getInstance().getUrl("getAllDependentCloveUserInvitees");
        ApiRequest myReq = new ApiRequest(Request.Method.POST,
                url,
                requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null) {
                            handleResponsibilities(response);
                        } else {
                            makeToast("Server returned null as response", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setProgressVisible(false);
                        if (getActivity() == null) {
                            return;
                        }
                        if (error.getClass().equals(NoConnectionError.class)) {
                            showShortToast(getString(R.string.checkyourinternet));
                        } else {
                            showShortToast(getString(R.string.unexpected_error));
                        }

                    }

                }
        );

        myReq.setRetryPolicy(RequestManager.retryPolicy);
        RequestManager.getInstance().addToRequestQueue(myReq);
    }

    /**
     * Builds group 1 with cached entries first and server entries after, for example 2 cached plus
     * 3 from the server give 5 rows, then attaches a new adapter over both groups.
     */
    private void handleResponsibilities(JSONObject response) {
        Logger.log(TAG, response.toString());

        // A TypeToken keeps the generic element type so Gson can build
        // ListResponse<MyResponsibilitiesModel> instead of a raw list of maps.
        Type listType = new TypeToken<ListResponse<MyResponsibilitiesModel>>() {
        }.getType();
        ListResponse<MyResponsibilitiesModel> apiResponse = gson.fromJson(response.toString(), listType);

        userClovers = new ArrayList<>();

        for(MyResponsibilitiesModel aModel: mMyResponsibilities)
        {
            userClovers.add(aModel);
        }

        // Replaced only after the cached entries were copied above, so the merged list holds both
        // sets.
        mMyResponsibilities = (ArrayList<MyResponsibilitiesModel>) apiResponse.getData();



        for(int i = 0; i< mMyResponsibilities.size(); i++)
        {
            userClovers.add(mMyResponsibilities.get(i));
        }

        group = new Group();
        group.setTitle("Me Clover");
        group.setList(userClovers);

        groupArrayList.add(group);

        setProgressVisible(false);

        if (myInviters == null) {
            myInviters = new ArrayList<>();
        }

        // A fresh adapter over the whole groupArrayList is created each time this handler runs, so
        // both groups and any second-level entries already appended are shown.
        ExpandListAdapter expandListAdapter = new ExpandListAdapter(getActivity(),groupArrayList,this,this);
        mExpandListview.setAdapter(expandListAdapter);

    }

    @Subscribe
    public void onResponsibilitiesUpdated(final MyResponsibilitiesContainer myResponsibilitiesContainer) {
    }

    @Subscribe
    public void onNomineesUpdated(final ArrayList<MyNomineeModel> myNomineesContainer) {
    }

    /**
     * Accept and reject both go through updateNomineeStatus and differ only in the status value
     * sent.
     */
    @Override
    public void onResponsibilityAccepted(final MyResponsibilitiesModel myResponsibilitiesModel, boolean moveToInvitees) {
        updateNomineeStatus(CloveCMNomineeAcceptStatus.ACCEPT, myResponsibilitiesModel);
    }

    @Override
    public void onResponsibilityRejected(final MyResponsibilitiesModel myResponsibilitiesModel) {
        updateNomineeStatus(CloveCMNomineeAcceptStatus.REJECT, myResponsibilitiesModel);
    }

    /**
     * Posts the row creator's id as cloveUserId, the nominee id and the status value; on "OK" the
     * stored network is refreshed through AppPreferences.
     */
    private void updateNomineeStatus(final CloveCMNomineeAcceptStatus status, MyResponsibilitiesModel model) {
        final JSONObject requestJSON = new JSONObject();
        setProgressVisible(true);
        try {
            requestJSON.put("cloveUserId", model.getCreator().getId());
            requestJSON.put("nomineeId", model.getNomineeUserId());
            requestJSON.put("acceptStatus", status.getValue());

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }

        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "status" or "message" key throws here and is caught below, giving
                    // the same error toast as a non-OK status.
                    if (response.getString("status").equals("OK")) {
                        showShortToast("Successfully updated");
                        AppPreferences.refreshNetwork(getActivity());
                        setProgressVisible(false);
                    } else {
                        setProgressVisible(false);
                        Logger.log(TAG, "Error msg : " + response.getString("message"));
                        showLongToast(getString(R.string.server_udpate_error_msg));

                    }
                } catch (Exception e) {
                    Logger.log(TAG, "Json exception error parsing response " + e.toString());
                    setProgressVisible(false);
                    showLongToast(getString(R.string.server_udpate_error_msg));
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log(TAG, error.toString());
                setProgressVisible(false);
                // Also checks isAdded, because getString below needs the fragment attached.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                if (error.getClass().equals(NoConnectionError.class)) {
                    showShortToast(getString(R.string.checkyourinternet));
                } else {
                    showShortToast(getString(R.string.unexpected_error));
                }
            }
        };

        String url = RequestManager.getInstance().getUrl("userNominationStatus");
        ApiRequest myReq = new ApiRequest(Request.Method.POST,
                url,
                requestJSON,
                listener,
                errorListener
        );
        // Tagged so it is cancelled along with the other tagged requests in onStop and
        // onDestroyView.
        myReq.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(myReq);
    }

    private void setProgressVisible(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same as showShortToast but with the long duration, and it also swallows any failure.
     */
    final void showLongToast(String msg) {
        try {
            makeToast(msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            //ignore
        }
    }
    @Override
    public void reInviteSecondLevel(MySecondLevelInviteesModel aModel) {

    }

    /**
     * An interface for events on this fragment
     */
    public interface SelectedGuardianInviteFragmentInteractionListener {
        /**
         * Called when the submit button is clicked; what follows is up to the host activity.
         */
        void onSelectionSubmitted();
    }
}
