/*
 * Shows the connections in which the signed-in user is the recipient and lets the user accept,
 * reject or delete them. fetchConnections GETs the list and stores it in preferences;
 * loadConnections then reads it back and filters it by recipient id into mModelList, which backs
 * the adapter. The adapter calls onAccept, onReject and onDelete with a position in mModelList,
 * and each sends a request. While started, the activity is registered on the bus so that pushed
 * TAUConnectionListContainer events replace the shown list. onStop cancels pending requests and,
 * if nothing was loaded yet, marks a refetch for the next onStart.
 */
package lanvivel.commons.thinkingaboutyou;

import com.squareup.otto.Subscribe;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.EventBus;

/**
 * Implements ConnectionListInterface so the adapter's buttons reach onAccept, onReject and
 * onDelete.
 */
public class ConnectionListActivity extends CloveBaseActivity implements ConnectionListInterface {

    private static final String TAG = ConnectionListActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    Toolbar mToolbar;
    private ProgressBar mProgressBar;
    /**
     * Set in onStop when no adapter exists yet, meaning the first fetch never finished. onStart
     * then clears it and fetches again.
     */
    private boolean mReloadOnStart;
    /**
     * mConnectionModels holds every stored connection. mModelList holds only those addressed to
     * the user, and adapter positions index into it.
     */
    ArrayList<TAUConnectionModel> mConnectionModels, mModelList;
    Gson gson = new Gson();
    ThinkingAboutYouConnectionListAdapter mThinkingAboutYouConnectionListAdapter;


    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_connection_list);

        mRecyclerView = (RecyclerView) findViewById(AppResources.id.connection_list);
        mToolbar = (Toolbar) findViewById(AppResources.id.tau_tool_bar);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mProgressBar = (ProgressBar) findViewById(AppResources.id.connection_list_progressbar);
        mConnectionModels = new ArrayList<>();

        setToolbarTitle(AppResources.string.thinking_about_you);

        setProgressVisible(true);

        // The progress bar set just above stays visible until a fetch callback hides it.
        fetchConnections();
    }

    /**
     * Reads back what fetchConnections just saved instead of using the parsed list directly, and
     * builds a new adapter on each call.
     */
    private void loadConnections() {
        mConnectionModels = AppPreferences.getTauConnections(this);

        mModelList = connectionsToMe(mConnectionModels);
        mThinkingAboutYouConnectionListAdapter = new ThinkingAboutYouConnectionListAdapter(this, mModelList, this);
        mRecyclerView.setAdapter(mThinkingAboutYouConnectionListAdapter);
    }

    /** The connections whose recipient is the signed-in user. */
    private ArrayList<TAUConnectionModel> connectionsToMe(ArrayList<TAUConnectionModel> connections) {
        ArrayList<TAUConnectionModel> toMe = new ArrayList<>();
        for (int i = 0; i < connections.size(); i++) {
            // The user id is parsed as an int and compared numerically. For example, a user id of
            // "42" keeps connections whose recipient id is 42. A non-numeric id throws
            // NumberFormatException.
            if (connections.get(i).getRecipientId() == Integer.parseInt(AppPreferences.getUserModel(this).getUserId())) {
                toMe.add(connections.get(i));
            }
        }
        return toMe;
    }

    private void fetchConnections() {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());

        try {
            String url = RequestManager.getInstance().buildUrl("thinkingAboutYou/connection");

            ApiJsonRequestWithHeaders volleyRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Logger.log("alex", "Response " + response.toString());

                    if (response != null) {
                        // Hidden for any non-null response, before the status is checked.
                        setProgressVisible(false);

                        ApiResponse2 responseObject = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<TAUConnectionListContainer>>() {
                        }.getType());

                        if (responseObject.getStatus().equals("OK")) {
                            TAUConnectionListContainer res = (TAUConnectionListContainer) responseObject.getData();
                            // This local list only goes to preferences; the field of the same name
                            // is filled by loadConnections from what was saved.
                            ArrayList<TAUConnectionModel> mConnectionModels = res.getConnections();

                            AppPreferences.saveTauConnections(ConnectionListActivity.this, mConnectionModels);

                            loadConnections();
                        } else {
                            // A non-OK status is only logged, and the shown list is left
                            // unchanged.
                            Logger.log(TAG, "Error: " + responseObject.getMessage());
                        }

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Logger.log(TAG, "Volley Error for removing user : " + error);
                    // Network errors only hide the progress bar and log; the user sees no message.
                    setProgressVisible(false);
                }
            }, headers);
            volleyRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(volleyRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }

    }

    private void setProgressVisible(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccept(int position) {
        setProgressVisible(true);
        // The status becomes the last URL segment; for connection 7 this requests
        // thinkingAboutYou/connection/7/accept.
        respondToConnection(position, "accept");
    }

    @Override
    public void onReject(int position) {
        setProgressVisible(true);

        respondToConnection(position, "reject");
    }

    @Override
    public void onDelete(int position) {
        setProgressVisible(true);
        deleteConnection(position);
    }

    @Override
    public void onStart() {
        // Registers before super.onStart, so bus events are delivered for as long as the activity
        // is started.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
        if (mReloadOnStart) {
            mReloadOnStart = false;
            setProgressVisible(true);
            fetchConnections();
        }
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        // Drops every pending request tagged by this screen, including accept, reject and delete
        // calls still in flight.
        RequestManager.getInstance().cancelAll(TAG);
        if (null == mThinkingAboutYouConnectionListAdapter) {
            mReloadOnStart = true;
        }
        super.onStop();
    }

    @Subscribe
    public void onConnectionListUpdated(TAUConnectionListContainer container) {
        mModelList = connectionsToMe(container.getConnections());
        mThinkingAboutYouConnectionListAdapter.setContacts(mModelList);
    }

    private void respondToConnection(final int pos, final String status) {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());

        try {
            // pos indexes mModelList, the filtered list the adapter shows, not mConnectionModels.
            final TAUConnectionModel model = mModelList.get(pos);
            String url = RequestManager.getInstance().buildUrl("thinkingAboutYou/connection/" + model.getConnectionId() + "/" + status);

            ApiJsonRequestWithHeaders volleyRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Logger.log("alex", "Response " + response.toString());
                    setProgressVisible(false);
                    // Only a rejected connection leaves the list; an accepted one stays and is not
                    // refreshed.
                    if (status.equalsIgnoreCase("reject")) {
                        mModelList.remove(model);
                        mThinkingAboutYouConnectionListAdapter.notifyDataSetChanged();
                    }
                    // Appends "ed" to the status: "accept" gives "Request accepted" and "reject"
                    // gives "Request rejected".
                    makeToast(ConnectionListActivity.this, "Request " + status + "ed", Toast.LENGTH_LONG).show();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Logger.log(TAG, "Volley Error for removing user : " + error);
                    setProgressVisible(false);
                }
            }, headers);
            volleyRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(volleyRequest);

        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    private void deleteConnection(final int pos) {

        HashMap<String, String> headers = new HashMap<String, String>();
        final TAUConnectionModel model = mModelList.get(pos);
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());

        try {
            // Sends a DELETE to the connection's own URL, for example
            // thinkingAboutYou/connection/7, with no status segment.
            String url = RequestManager.getInstance().buildUrl("thinkingAboutYou/connection/" + model.getConnectionId());

            ApiJsonRequestWithHeaders volleyRequest = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Logger.log("alex", "Response " + response.toString());
                    setProgressVisible(false);

                    // Removes the captured model by object rather than by pos, then redraws the
                    // whole list.
                    mModelList.remove(model);
                    mThinkingAboutYouConnectionListAdapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressVisible(false);
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                    // Unlike accept and reject, a failed delete shows a generic error toast.
                    makeToastFromResource(ConnectionListActivity.this, AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();
                }
            }, headers);
            volleyRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(volleyRequest);

        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }
}
