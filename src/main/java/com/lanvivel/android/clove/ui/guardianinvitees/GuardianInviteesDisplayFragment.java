/*
 * Shows the user's guardians, each with its second-level invitees, in an expandable list. When the
 * view is created, it takes guardians from AppPreferences. If none are cached, it shows progress,
 * starts the nominee service and waits for onNomineesReceived on the event bus; otherwise it goes
 * straight to a GET for the second-level network. A response with status "OK" builds a new
 * ExpandableGuardianInviteeAdapter from the guardians and the returned invitees. mNomineesPending
 * and mWasStopped let onStart restart the guardian load when the fragment stopped while waiting,
 * and requests are tagged so onDestroyView can cancel them.
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

import com.squareup.otto.Subscribe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.model.server.MyNomineeModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.RequestManager;

public class GuardianInviteesDisplayFragment extends BaseFragment implements OnSecondLevelInviteeClick {

    private static final String TAG = "GuardianInviteesDisplayFragment";

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Parses the network response JSON into SecondLevelNetworkApiResponse.
     */
    Gson gson = new Gson();

    ArrayList<MyNomineeModel> mGuardians;
    ProgressBar mProgressBar;
    ExpandableGuardianInviteeAdapter mGuardianInviteeAdapter;
    ExpandableListView mGuardianInviteeListView;
    /**
     * True from starting the nominee service until nominees arrive or the load restarts.
     */
    boolean mNomineesPending;
    /**
     * Set in onStop and cleared at the start of each loadGuardians call.
     */
    boolean mWasStopped;



    public GuardianInviteesDisplayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_guardian_invitees, container, false);

        // Views are bound before loading because the load may show the progress bar at once.
        initViews(rootView);
        loadGuardians();

        return rootView;

    }

    private void initViews(View view) {

        mProgressBar = (ProgressBar) view.findViewById(R.id.guardian_invitees_progress_bar);
        mGuardianInviteeListView = (ExpandableListView) view.findViewById(R.id.guardian_invitees_elv);

    }

    @Override
    public void onStart() {
        // Events are only delivered between register here and unregister in onStop. Example: the
        // service is started, the user leaves (mWasStopped becomes true), and the nominees are
        // posted while unregistered; on return both flags are true, so loading runs again.
        EventBus.getInstance().getBus().register(this); // register this EventHandler with our EventBus
        if (mWasStopped && mNomineesPending) {
            loadGuardians();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        mWasStopped = true;
        super.onStop();
    }

    private void showProgress(boolean on) {
        if (on) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        showProgress(false);
        // Drops queued or in-flight requests tagged with TAG, so no response handler runs against
        // the destroyed views.
        RequestManager.getInstance().cancelPendingRequests(TAG);
        super.onDestroyView();
    }

    /**
     * check if guardian information is available
     * in preferences, otherwise request it.
     */
    private void loadGuardians() {

        // Both flags are reset so that a finished or restarted load does not trigger another retry
        // in onStart.
        mWasStopped = false;
        mNomineesPending = false;
        //check from preferences
        mGuardians = AppPreferences.getNominees(getActivity());

        //if information not available load it
        if (mGuardians == null || mGuardians.size() == 0) {
            //get guardians, once we have got them we can populate our second level network
            //via event bus onNomineesReceived()
            showProgress(true);
            mNomineesPending = true;
            // The result comes back through the bus in onNomineesReceived, not as a return value.
            AppPreferences.startMyNomineesService(getActivity());

        }
        //else load second level network
        else {
            loadSecondLevelNetwork();
        }
    }

    /**
     * Otto calls this for events posted as this list type while the fragment is registered.
     * Progress is hidden in all three outcomes: null gives an error toast, an empty list asks the
     * user to nominate a guardian, and otherwise the network is loaded.
     */
    @Subscribe
    public void onNomineesReceived(ArrayList<MyNomineeModel> nominees) {

        mGuardians = nominees;
        mNomineesPending = false;
        showProgress(false);

        if (mGuardians == null) {
            makeToast(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
        } else if (mGuardians.size() == 0) {
            makeToast("Please ensure you have at least one Guardian Nominated", Toast.LENGTH_LONG).show();
        } else {
            loadSecondLevelNetwork();
        }
    }

    private void loadSecondLevelNetwork() {
        // Stays visible until the response or error listener hides it.
        showProgress(true);

        // The endpoint path ends with the current user's id from preferences.
        String url = RequestManager.getInstance().buildUrl("getMySecondLevelNetwork/" + AppPreferences.getUserId(getActivity()));
        ApiRequest request = new ApiRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);

                    }

                    public void handleResponse(JSONObject response) {
                        showProgress(false);


                        if (response != null) {
                            SecondLevelNetworkApiResponse responseObject = gson.fromJson(response.toString(), SecondLevelNetworkApiResponse.class);

                            // Only the exact status "OK" shows invitees; any other status is
                            // logged with the server message and shown as an error.
                            if (responseObject.getStatus().equals("OK")) {
                                showInvitees(responseObject);
                            } else {
                                Logger.log(TAG, "Error in getMySecondLevelNetwork/ " + responseObject.getMessage());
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
                        showProgress(false);
                        Logger.log(TAG, "volley Error : " + error.toString());
                        makeToast(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                    }
                });
        // This tag is what onDestroyView cancels by.
        request.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(request);
    }

    private void showInvitees(SecondLevelNetworkApiResponse secondLevelNetworkApiResponse) {
        ArrayList<InviteeDataModel> invitees = secondLevelNetworkApiResponse.getData();
        // A new adapter is built on each successful load, and it pairs invitees with mGuardians by
        // nominee id.
        mGuardianInviteeAdapter = new ExpandableGuardianInviteeAdapter(getActivity(), mGuardians, invitees, this);
        mGuardianInviteeListView.setAdapter(mGuardianInviteeAdapter);
        showProgress(false);
    }

    @Override
    public void onInviteeClick(InviteeDataModel inviteeDataModel) {

    }
}
