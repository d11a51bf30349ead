/*
 * Shows the signed-in user's log entries in a RecyclerView, loaded from the server. onCreate sets
 * up the list and starts the first load. The GET callback parses the JSON with Gson, caches the
 * entries in AppPreferences and attaches a new LogListAdapter. onStop cancels requests tagged TAG
 * and unregisters from the event bus; if no adapter exists yet, a flag makes the next onStart load
 * again. Bus events refresh an existing adapter, and a smile-back looks up the cached entry at the
 * tapped position to build its request URL.
 */
package lanvivel.commons.thinkingaboutyou;

import com.squareup.otto.Subscribe;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import lanvivel.commons.CloveBaseActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.AppPreferences;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

public class ThinkingAboutYouLogActivity extends CloveBaseActivity implements SmileBackInterface {

    /**
     * TAG is both the screen name and the request tag, so the cancel in onStop removes only
     * requests queued by this activity.
     */
    private static final String TAG = ThinkingAboutYouLogActivity.class.getSimpleName();
    Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    Gson gson = new Gson();
    LogListAdapter mLogListAdapter;
    private ProgressBar mProgressBar;
    /**
     * False at creation, so the first onStart does not load twice; onCreate has already started
     * the load.
     */
    private boolean mReloadLogOnStart;

    ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> mModelList;


    @Override
    public String getScreenName() {
        return TAG;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thinking_about_you_log);
        mRecyclerView = (RecyclerView) findViewById(R.id.connection_list);
        mToolbar = (Toolbar) findViewById(R.id.tau_tool_bar);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mProgressBar = (ProgressBar) findViewById(R.id.tau_log_progressbar);

        setToolbarTitle(R.string.thinking_about_you);
        // The spinner is shown before the request is queued, and both the success and error
        // listeners hide it.
        showProgress(true);
        loadThinkingAboutYouLog();
    }


    private void loadThinkingAboutYouLog() {
        Map<String, String> headers = new HashMap<String, String>();
        // Both requests in this activity send the stored user id in this header.
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getId());
        try {
            String apiUrl = RequestManager.getInstance().getApiUrl("thinkingAboutYou/log");
            ApiJsonRequestWithHeaders apiRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, apiUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject response) {
                            Logger.log("jdoe", "Response " + response.toString());
                            if (null != response) {
                                showProgress(false);
                                ThinkingAboutYouLog thinkingAboutYouLog = gson.fromJson(response.toString(), ThinkingAboutYouLog.class);
                                // The cast needs getLogs to return an ArrayList; any other List
                                // type would throw ClassCastException.
                                ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logs = (ArrayList<ThinkingAboutYouLog.DataBean.LogsBean>) thinkingAboutYouLog.getData().getLogs();
                                // Cached so that sendSmileBack can map an adapter position back to
                                // an entry, so the cache must keep the adapter's order.
                                AppPreferences.saveTauLogs(ThinkingAboutYouLogActivity.this, logs);
                                mLogListAdapter = new LogListAdapter(ThinkingAboutYouLogActivity.this, logs, ThinkingAboutYouLogActivity.this, false);
                                mRecyclerView.setAdapter(mLogListAdapter);

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showProgress(false);
                            // No adapter is created on error, so the next onStop sets
                            // mReloadLogOnStart and the load is retried on the next start.
                            Logger.log(TAG, "Volley Error for fetching logs : " + error);
                        }
                    }, headers);
            apiRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(apiRequest);

        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    private void showProgress(boolean isShow) {
        if (isShow) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the bar from layout, not just from view.
            mProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means bus events reach this activity only
        // between start and stop.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
        // The flag is cleared before loading, so one stop leads to at most one reload.
        if (mReloadLogOnStart) {
            mReloadLogOnStart = false;
            showProgress(true);
            loadThinkingAboutYouLog();
        }
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        // A load cancelled here never creates an adapter, which is why the check below then asks
        // for a reload.
        RequestManager.getInstance().cancelPendingRequests((Object) TAG);
        // Once an adapter exists, the shown list is kept across stop and start and is not fetched
        // again.
        if (null == mLogListAdapter) {
            mReloadLogOnStart = true;
        }
        super.onStop();
    }

    @Subscribe
    public void onConnectionListUpdated(TAULogContainer tauLogContainer) {

        // Events that arrive before the first load has set an adapter are dropped.
        if (null != tauLogContainer && null != mLogListAdapter) {
            mLogListAdapter.updateLogList(tauLogContainer.getLogs());
        }
    }

    @Override
    public void onRemoveLogEntry(int position, int logId) {

    }

    @Override
    public void onSmileBack(int position) {
        // The spinner stays up until the smile-back request answers or fails.
        showProgress(true);
        sendSmileBack(position);

    }

    private void sendSmileBack(int position) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getId());
        try {
            // The position indexes the cached list; for position 2 the id of the third cached
            // entry forms "thinkingAboutYou/<id>/smileBack". An index beyond the cache throws, and
            // the catch below only logs it.
            String apiUrl = RequestManager.getInstance().getApiUrl("thinkingAboutYou/" + AppPreferences.getTauLogs(this).get(position).getId() + "/smileBack");
            ApiJsonRequestWithHeaders apiRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, apiUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject response) {
                            Logger.log("jdoe", "Response " + response.toString());
                            // Success only hides the spinner; the list itself is not reloaded
                            // here.
                            showProgress(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "Volley Error for smiback : " + error);
                            showProgress(false);
                        }
                    }, headers);
            apiRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(apiRequest);

        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }
}
