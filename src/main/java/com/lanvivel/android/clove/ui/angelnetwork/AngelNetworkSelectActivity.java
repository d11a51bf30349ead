/*
 * Lets the user pick angel networks from a list. onCreate sets up the RecyclerView and starts a
 * two-step load. fetchNetworks gets every organization and its locations, then handleNetworks
 * strips out locked networks before calling fetchUserData. That request's result marks the
 * networks the user already accepted and creates the adapter. allNetworks, locations and
 * selectedNetworks are shared state filled by these callbacks. Clicks toggle entries in
 * selectedNetworks and pass the list back to the adapter, which exists only after both requests
 * succeed.
 */
package com.lanvivel.android.clove.ui.angelnetwork;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkAcceptedModel;
import lanvivel.commons.model.server.AngelNetworkGetAllApiModel;
import lanvivel.commons.model.server.AngelNetworkLocation;
import lanvivel.commons.model.server.AngelNetworksApiResponse;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.model.CloveUserDataApiResponse;
import com.lanvivel.android.clove.model.CloveUserDataModel;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AngelNetworkAdapter;
import unnamed.AngelNetworkClickListener;
import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;

public class AngelNetworkSelectActivity extends CloveBaseActivity implements AngelNetworkClickListener {
    private static final String TAG = AngelNetworkSelectActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * One parser instance serves both responses.
     */
    Gson gson = new Gson();

    @Override
    public String getScreenName() {
        return AngelNetworkSelectActivity.class.getName();
    }

    private Button submitButton;

    private TextView learnMoreView;

    AngelNetworkAdapter adapter;

    /**
     * Starts empty, is filled from the user's accepted organizations, then changes with clicks;
     * the adapter receives this same list object.
     */
    ArrayList<AngelNetwork> selectedNetworks = new ArrayList<>();
    private ArrayList<AngelNetwork> allNetworks;
    private ArrayList<AngelNetworkLocation> locations;
    /**
     * Networks flagged locked in the full list; kept only so they can be removed from allNetworks.
     */
    private ArrayList<AngelNetwork> lockedNetworks;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_angel_network_select);
        initViews();

        fetchNetworks();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.angel_nw_progress_bar);
        submitButton = (Button) findViewById(R.id.angel_nw_submit_button);
        recyclerView = (RecyclerView) findViewById(R.id.angel_nw_lv);
        learnMoreView = (TextView) findViewById(R.id.angel_nw_tv_learnmore);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Must run after handleNetworks has set allNetworks, and is only called from there; it GETs
     * users/<user id> and parses the body as CloveUserDataApiResponse.
     */
    private void fetchUserData() {

        showProgress(true);

        String url = RequestManager.getInstance().getUrl("users/" + AppPreferences.getUserId(getApplicationContext()));

        ApiRequest userRequest = new ApiRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleUserResponse(response);
            }

            public void handleUserResponse(JSONObject response) {
                showProgress(false);
                if (response != null) {
                    CloveUserDataApiResponse userDataApiResponse = gson
                            .fromJson(response.toString(), CloveUserDataApiResponse.class);
                    handleUserData(userDataApiResponse.getData());
                } else {
                    makeToastFromResource(AngelNetworkSelectActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showProgress(false);
                try {
                    Logger.log(TAG, "volley Error : " + volleyError.toString());
                    // Exact class match, so only NoConnectionError itself gets the connectivity
                    // message; every other failure, subclasses included, shows the generic error.
                    if ((volleyError.getClass().equals(NoConnectionError.class))) {
                        showToast(getString(R.string.checkyourinternet));
                    } else {
                        showToast(getString(R.string.unexpected_error));
                    }
                } catch (Exception e) {
                }
            }
        });

        RequestManager.getInstance().addToRequestQueue(userRequest);

    }

    private void showToast(String msg) {
        makeToast(AngelNetworkSelectActivity.this, msg, Toast.LENGTH_SHORT).show();

    }

    private void handleUserData(CloveUserDataModel cloveUserDataModel) {
        // Without the network list there is nothing to show, so the screen closes instead of
        // building an adapter.
        if (allNetworks == null) {
            makeToastFromResource(this,R.string.unexpected_error,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The fetched user model is stored in preferences before any matching, whatever its
        // accepted list holds.
        AppPreferences.saveUserModel(this, cloveUserDataModel);
        if (cloveUserDataModel.getOrganizationAccepted() != null && cloveUserDataModel.getOrganizationAccepted().size() != 0) {
            // Accepted networks found in allNetworks are selected using the list's own object.
            // Locked networks were stripped earlier, so they are not found; they are added from
            // the accepted model to both lists. Accepted networks that are neither found nor
            // locked are skipped. E.g. all {A, B, L locked} became {A, B}; accepted {B, L} gives
            // selected {B, L} and all {A, B, L}.
            for(AngelNetworkAcceptedModel model : cloveUserDataModel.getOrganizationAccepted()) {
                AngelNetwork specialNetwork = findNetwork(model);
                if(specialNetwork != null){
                    selectedNetworks.add(specialNetwork);
                } else if(model.getNetwork().isLocked()){
                    selectedNetworks.add(model.getNetwork());
                    allNetworks.add(model.getNetwork());
                }
            }
        }

        adapter = new AngelNetworkAdapter(this, allNetworks, locations, selectedNetworks, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Linear search by id over allNetworks; returns the first match or null, so entries sharing an
     * id resolve to the earliest one.
     */
    private AngelNetwork findNetwork(AngelNetworkAcceptedModel accepted) {
        for(AngelNetwork network : allNetworks) {
            if(network.getId() == accepted.getNetwork().getId()){
                return network;
            }
        }
        return null;
    }

    /**
     * GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * First request of the chain; only its success handler leads to the user-data request, so if
     * it fails no adapter is created.
     */
    private void fetchNetworks() {

        showProgress(true);

        String url = RequestManager.getInstance().getUrl("getallorganization");

        ApiRequest networksRequest = new ApiRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleNetworksResponse(response);
            }

            public void handleNetworksResponse(JSONObject response) {
                showProgress(false);
                // A null body shows the error toast and stops the chain; fetchUserData does not
                // run.
                if (response != null) {
                    AngelNetworksApiResponse angelNetworksApiResponse = gson
                            .fromJson(response.toString(), AngelNetworksApiResponse.class);
                    handleNetworks(angelNetworksApiResponse);
                } else {
                    makeToastFromResource(AngelNetworkSelectActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showProgress(false);
                Logger.log(TAG, "volley Error : " + volleyError.toString());
                makeToastFromResource(AngelNetworkSelectActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            }
        });

        RequestManager.getInstance().addToRequestQueue(networksRequest);

    }

    private void handleNetworks(AngelNetworksApiResponse angelNetworksApiResponse) {
        // Both lists come from the same payload cast to the get-all model; a cast does not copy,
        // so removing locked entries below changes the parsed list itself.
        allNetworks = (ArrayList<AngelNetwork>) ((AngelNetworkGetAllApiModel) angelNetworksApiResponse.getData()).getNetworks();
        locations = (ArrayList<AngelNetworkLocation>) ((AngelNetworkGetAllApiModel) angelNetworksApiResponse.getData()).getLocations();

        // These networks cannot be removed by the user
        lockedNetworks = new ArrayList<AngelNetwork>();
        for(AngelNetwork network : allNetworks){
            if(network.isLocked()){
                lockedNetworks.add(network);
            }
        }
        // removeAll drops each element equal to a locked one, so a locked network reappears later
        // only if the user has accepted it.
        allNetworks.removeAll(lockedNetworks);

        // Chained here so the user's selections are matched against the finished network list.
        fetchUserData();
    }

    /**
     * Toggles a network: a selected unlocked one is removed, a selected locked one stays and shows
     * a toast, an unselected one is added; contains and remove rely on AngelNetwork's equality.
     */
    @Override
    public void onNetworkClicked(AngelNetwork network) {
        if (selectedNetworks.contains(network)) {
            if (!network.isLocked()) { // cannot remove locked networks
                selectedNetworks.remove(network);
            } else {
                makeToast(this, "Cannot be removed", Toast.LENGTH_LONG).show();
            }
        } else {
            selectedNetworks.add(network);
        }

        // Passes the current selection back to the adapter after every click, whether or not it
        // changed.
        adapter.setSelectedNetworks(selectedNetworks);

    }
}
