/*
 * Lets the user pick networks to join. It fetches all organizations, then the user's record,
 * merges the user's accepted networks into the list and shows them through AngelNetworkAdapter
 * with a shared selection list. Loading is a chain: loadAngelNetworks calls
 * handleNetworksResponse, which calls loadUserData, whose response reaches populateUserNetworks,
 * and only that last step builds the adapter. Tapping a row may change the selection and opens
 * CorporateGroupActivity; returning from it with the matching request code restarts the whole
 * chain. Submit sends the selected ids in one PUT and, on an OK status, asks the host activity to
 * refresh through AngelNetworkFragmentListener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkAcceptRejectAPIInput;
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
import com.lanvivel.android.clove.ui.angelnetwork.CorporateGroupActivity;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AngelNetworkSelectFragment extends BaseFragment implements AngelNetworkClickListener {

    private static final String TAG = "kn";
    private RecyclerView recyclerView;
    Gson gson = new Gson();
    /**
     * This list is shared by reference with the adapter, and both the row ticks and the submit
     * request read it. populateUserNetworks clears and refills it on every load.
     */
    ArrayList<AngelNetwork> selectedNetworks = new ArrayList<>();
    /**
     * Holds the public networks from the last fetch, plus any private networks the user has
     * accepted, which populateUserNetworks appends.
     */
    ArrayList<AngelNetwork> networks;
    private AngelNetworkFragmentListener listener;
    private ProgressBar progressBar;
    private RecyclerView.LayoutManager layoutManager;
    private Button submitButton;
    private TextView startSelectingView;
    private TextView noDataView;
    private ArrayList<AngelNetworkLocation> locations;
    AngelNetworkAdapter adapter;
    private TextView learnMoreView;
    /**
     * Holds the private networks split off from the fetched list. They return to the list only
     * through the user's accepted organizations.
     */
    private ArrayList<AngelNetwork> acceptedNetworks;
    /**
     * onActivityResult compares against this value, so only returns from screens started here
     * trigger a reload.
     */
    private int requestCode = 200;


    public static AngelNetworkSelectFragment newInstance() {
        return new AngelNetworkSelectFragment();
    }

    public AngelNetworkSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fetch started below fills the list asynchronously, and its callbacks touch the views
        // found by initViews, so initViews must run first.
        View view = inflater.inflate(R.layout.fragment_angel_network_select, container, false);
        initViews(view);

        loadAngelNetworks();

        // The submit button is offered only while the conversation wizard is not done.
        if (!AppPreferences.isConversationWizardDone(getActivity())) {
            submitButton.setVisibility(View.VISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
        }

        return view;
    }

    private void initViews(View view) {
        progressBar = (ProgressBar)view.findViewById(R.id.angel_nw_progress_bar);
        submitButton = (Button) view.findViewById(R.id.angel_nw_submit_button);
        recyclerView = (RecyclerView) view.findViewById(R.id.angel_nw_lv);
        noDataView = (TextView)view.findViewById(R.id.no_data);
        learnMoreView = (TextView)view.findViewById(R.id.angel_nw_tv_learnmore);
        startSelectingView = (TextView)view.findViewById(R.id.start_selecting_clover_network);


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });
        submitButton.setEnabled(true);
        // A fixed size lets the RecyclerView skip re-measuring itself when item contents change.
        recyclerView.setHasFixedSize(true);

        // The prompt to start selecting appears only before the conversation wizard is done,
        // matching the submit button's rule.
        if (AppPreferences.isConversationWizardDone(getActivity())) {
            startSelectingView.setVisibility(View.GONE);
        } else {
            startSelectingView.setVisibility(View.VISIBLE);
        }

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

    }

    private void submitSelection() {

        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,
                "send_safety_network_invite",
                "C19_SelectCloverNetwork_FTU",
                "fragment");

        Gson gson = new Gson();
        String string = "";
        // Joins the selected ids with commas and sends them, along with the user id and an ACCEPT
        // status, as a PUT to acceptRejectOrganization. Example: ids 4 and 9 give "4,9".
        if (selectedNetworks != null) {
            for (AngelNetwork angelNetwork : selectedNetworks) {
                string = string + angelNetwork.getId();
                if (selectedNetworks.indexOf(angelNetwork) < selectedNetworks.size() - 1) {
                    string += ",";
                }
            }


            AngelNetworkAcceptRejectAPIInput angelNetworkGetAllApiModel = new AngelNetworkAcceptRejectAPIInput(
                    AppPreferences.getUserId(getActivity()),
                    string,
                    AngelNetworkAcceptRejectAPIInput.STATUS.ACCEPT
            );

            try {
                // The request body is the Gson JSON of the input model. A failure building the
                // JSONObject lands in the outer catch and shows the generic error toast.
                JSONObject jsonObject = new JSONObject(gson.toJson(angelNetworkGetAllApiModel));

                showProgress(true);

                String url = RequestManager.getInstance().getUrl("acceptRejectOrganization");

                ApiRequest apiRequest = new ApiRequest(Request.Method.PUT, url, jsonObject, new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        JSONObject jsonObject = (JSONObject) o;
                        handleResponse(jsonObject);
                    }

                    public void handleResponse(JSONObject response) {
                        showProgress(false);
                        if (response != null) {
                            try {
                                // Any status containing OK counts as success. A missing status
                                // field throws inside getString and is caught below, which shows
                                // the generic error.
                                if (response.getString("status").contains("OK")) {
                                    makeToast("Update Successful", Toast.LENGTH_SHORT).show();
                                    // On success, the refresh is handed to the host activity
                                    // through the listener set in onAttach.
                                    listener.refreshNetworks();
                                }
                            } catch (Exception e) {
                                makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        Logger.log(TAG, "volley Error : " + error.toString());

                        makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();

                    }
                });

                // Tagging with TAG lets onDestroyView cancel this request along with the loads.
                apiRequest.setTag(TAG);
                RequestManager.getInstance().addToRequestQueue(apiRequest);

            } catch (Exception e) {
                makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            }

        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement AngelNetworkFragmentListener; attaching to any other context
        // throws.
        if (context instanceof AngelNetworkFragmentListener) {
            listener = (AngelNetworkFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AngelNetworkFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so this fragment stops holding the detached host activity.
        listener = null;
    }

    private void loadUserData() {
        showProgress(true);

        // Fetches the current user's record. Its accepted organizations decide which networks
        // start out selected.
        String url = RequestManager.getInstance().getUrl("users/" + AppPreferences.getUserId(getActivity().getApplicationContext()));

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject response) {
                if (response != null) {
                    CloveUserDataApiResponse responseModel = gson.fromJson(response.toString(), CloveUserDataApiResponse.class);
                    // On success the progress bar stays visible until populateUserNetworks hides
                    // it after building the list.
                    populateUserNetworks(responseModel.getData());
                } else {
                    showProgress(false);
                    makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                Logger.log(TAG, "volley Error : " + error.toString());
                // A failure here shows the empty view but keeps the submit button visible. A
                // failed organization fetch hides the button instead.
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);

                // Toasts need an attached activity, so a response arriving after detach only
                // updates the views.
                if (!isAdded() || getActivity() == null) return;
                // Only an exact NoConnectionError gets the connectivity message; every other error
                // class gets the generic one.
                if (error.getClass().equals(NoConnectionError.class)) {
                    showToast(getString(R.string.checkyourinternet));
                } else {
                    showToast(getString(R.string.unexpected_error));
                }
            }


        });
        apiRequest.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(apiRequest);
    }

    private void showToast(String s) {
        makeToast(s, Toast.LENGTH_SHORT).show();
    }

    private void populateUserNetworks(CloveUserDataModel data) {
        // Rebuilds the selection from the server's data on every load, so picks that were never
        // submitted are dropped.
        selectedNetworks.clear();
        if (networks != null) {
            // networks is set only by the organization fetch, which is what starts this load.
            AppPreferences.saveUserModel(getActivity(), data);
            List<AngelNetworkAcceptedModel> acceptedNetworks = data.getOrganizationAccepted();
            if (acceptedNetworks != null && acceptedNetworks.size() != 0) {
                // Each accepted organization is matched by id against the listed networks. A
                // listed match that is not private becomes selected. An unlisted one is added to
                // both the list and the selection, but only when its own network is private.
                // Example: accepted ids 2 (public, listed) and 8 (private, split off earlier)
                // select both and append 8 to the list.
                for (AngelNetworkAcceptedModel anam : acceptedNetworks) {
                    AngelNetwork temp = findNetwork(anam);
                    if (temp != null) {
                        if (!temp.isPrivate())
                            selectedNetworks.add(temp);
                    } else {
                        if (anam.getNetwork().isPrivate()) {
                            selectedNetworks.add(anam.getNetwork());
                            networks.add(anam.getNetwork());
                        }
                    }
                }
            }

            // A new adapter is built on each load so it holds the current list references.
            if (networks.size() > 0) {
                adapter = new AngelNetworkAdapter(getActivity(), networks, locations, selectedNetworks, this);
                recyclerView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                // The corporate description view may be absent from the layout, so it is hidden
                // only when found.
                if (getView().findViewById(R.id.corporate_desc) != null)
                    getView().findViewById(R.id.corporate_desc).setVisibility(View.GONE);

                if (!AppPreferences.isConversationWizardDone(getActivity())) {
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    submitButton.setVisibility(View.GONE);
                }

            } else { // no network found
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                if (getView().findViewById(R.id.corporate_desc) != null)
                    getView().findViewById(R.id.corporate_desc).setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            }

            recyclerView.setAdapter(adapter);
            showProgress(false);

        } else {
            makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear search by id. Returns null when the accepted network is not among the listed
     * networks.
     */
    private AngelNetwork findNetwork(AngelNetworkAcceptedModel anam) {
        for (AngelNetwork an : networks) {
            if (an.getId() == anam.getNetwork().getId()) {
                return an;
            }
        }
        return null;
    }

    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        showProgress(false);
        // Cancelling every request tagged TAG stops late responses from touching views that are
        // being destroyed.
        RequestManager.getInstance().cancelAll(TAG);
        super.onDestroyView();
    }

    private void loadAngelNetworks() {
        showProgress(true);

        String url = RequestManager.getInstance().getUrl("getallorganization");

        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject response) {
                showProgress(false);
                if (response != null) {
                    // Gson maps the whole response onto the API model, and handleNetworksResponse
                    // then continues the load chain.
                    AngelNetworksApiResponse responseModel = gson.fromJson(response.toString(), AngelNetworksApiResponse.class);
                    handleNetworksResponse(responseModel);
                } else {
                    makeToastFromResource(R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                Logger.log(TAG, "volley Error : " + error.toString());
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                // Without the organization list nothing can be submitted, so the submit button is
                // hidden.
                submitButton.setVisibility(View.GONE);

                if (!isAdded() || getActivity() == null) return;
                if (error.getClass().equals(NoConnectionError.class)) {
                    showToast(getString(R.string.checkyourinternet));
                } else {
                    showToast(getString(R.string.unexpected_error));
                }
            }


        });
        apiRequest.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(apiRequest);
    }

    private void handleNetworksResponse(AngelNetworksApiResponse responseModel) {
        // Both casts require the response data to be an AngelNetworkGetAllApiModel whose lists are
        // ArrayLists; anything else throws ClassCastException.
        networks = (ArrayList<AngelNetwork>) ((AngelNetworkGetAllApiModel) responseModel.getData()).getNetworks();
        locations = (ArrayList<AngelNetworkLocation>) ((AngelNetworkGetAllApiModel) responseModel.getData()).getLocations();
        acceptedNetworks=new ArrayList<>();
        // Private networks are moved out of the list, so only those the user has accepted come
        // back in populateUserNetworks. Example: fetched ids 1, 2 (private) and 3 leave 1 and 3
        // listed.
        for(AngelNetwork net:networks){
            if(net.isPrivate()){
                acceptedNetworks.add(net);
            }
        }
        networks.removeAll(acceptedNetworks);

        // The user's data is fetched only after these lists are in place, because
        // populateUserNetworks matches against them.
        loadUserData();

    }

    @Override
    public void onNetworkClicked(AngelNetwork network) {

        // There are three outcomes. A selected public network is deselected and opened with
        // subscribe "0". A selected private network stays selected and is opened with "-1". An
        // unselected network is selected and opened with "1". In each case the intent carries the
        // selection after that change.
        if (selectedNetworks.contains(network)) {
            if (!network.isPrivate()) {
                selectedNetworks.remove(network);
                submitButton.setEnabled(true);
                Intent intent = new Intent(getActivity(), CorporateGroupActivity.class);
                intent.putExtra("nw", network);
                intent.putExtra("subscribe", "0");
                intent.putExtra("network", selectedNetworks);
                startActivityForResult(intent, requestCode);
            } else {
                //show corporate nw details
                Intent intent = new Intent(getActivity(), CorporateGroupActivity.class);
                intent.putExtra("nw", network);
                intent.putExtra("subscribe", "-1");
                intent.putExtra("network", selectedNetworks);
                startActivityForResult(intent, requestCode);
            }
        } else {
            // pick up the details and give choice to select or unselect
            selectedNetworks.add(network);
            submitButton.setEnabled(true);
            Intent intent = new Intent(getActivity(), CorporateGroupActivity.class);
            intent.putExtra("nw", network);
            intent.putExtra("subscribe", "1");
            intent.putExtra("network", selectedNetworks);
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the result code, returning from the details screen reloads the organizations
        // and user data, so the list shows the server's state rather than local taps.
        if (requestCode == this.requestCode) {
            loadAngelNetworks();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getScreenName() {
        return "safety_net_corporate_network";
    }

    /**
     * The host activity implements this; refreshNetworks is called after a successful submit.
     */
    public interface AngelNetworkFragmentListener {
        void refreshNetworks();
    }
}
