/*
 * Shows the inbox messages held by InboxStore in a swipeable list and posts each accept or invite
 * decision to the server. onCreate builds the list and gives the adapter this activity as its
 * InboxListener. Between onStart and onStop the activity listens on the event bus, so each
 * InboxUpdateEvent reloads the adapter from the store, as does each new intent. onAccept and
 * onReject show the progress bar and post a JSON body naming the item's user, the current user and
 * a status code. A reply with status OK passes the row position and flag to the adapter; any other
 * outcome shows an error toast, and every outcome hides the progress bar again.
 */
package lanvivel.commons.inbox;

import com.squareup.otto.Subscribe;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.inbox.model.InboxMessageModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.EventBus;
import unnamed.InboxAdapter;
import unnamed.InboxListener;
import unnamed.InboxStore;
import unnamed.InboxUpdateEvent;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

public class InboxActivity extends CloveBaseActivity implements InboxListener {

    private static final String TAG = InboxActivity.class.getCanonicalName();
    private RecyclerView recyclerView;
    private InboxAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate from AppPreferences and sent as the second user field in every accept
     * and reject request.
     */
    private String currentUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inbox);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.inbox_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        currentUserId = AppPreferences.getUserId(getApplicationContext());

        // Runs before the list is built and clears the notification that launched this screen, if
        // the intent names one.
        cancelNotification();

        InboxStore.getInstance().getMessages(this);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets this activity as its InboxListener, the interface whose onAccept and
        // onReject are implemented below.
        adapter = new InboxAdapter(InboxStore.getInstance().getMessages(this), this);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Drag flags of 0 turn off reordering, so onMove is never used and only left or right swipes
     * reach onSwiped. The field is set when the activity object is constructed, before onCreate
     * attaches it.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            Logger.d("Robin", "Direction of swipe :" + swipeDir + " and position: " + viewHolder.getAdapterPosition());
            // A right swipe removes the message, any other swipe puts the row back
            if (swipeDir == ItemTouchHelper.RIGHT) {
                adapter.removeItem(viewHolder, recyclerView);
            } else {
                // Reporting the row as changed makes the RecyclerView rebind it, which clears the
                // swipe offset.
                adapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        }
    };

    private void setProgressVisible(boolean state) {
        if (state) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes null because the handler never reads its event, so a reused activity reloads its
        // list from the store.
        onInboxMessageUpdated(null);
    }

    private void cancelNotification() {

        // -1 is the default when the extra is absent, so only an explicit id cancels a
        // notification.
        final int id = getIntent().getIntExtra("notification-id-for-removal", -1);

        if (id != -1) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop pairs each start with one stop, so bus
        // events reach this screen only while it is started.
        EventBus.getInstance().getBus().register(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        EventBus.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void onInboxMessageUpdated(InboxUpdateEvent event) {

        // The adapter stays null until onCreate assigns it, so earlier calls do nothing. The items
        // are replaced with the store's current list and every row is redrawn, because the event
        // does not say which rows changed.
        if (adapter != null) {
            adapter.setItems(InboxStore.getInstance().getMessages(this));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccept(boolean state, InboxMessageModel item, int position) {
        setProgressVisible(true);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("cloveUserId", item.getUserId());
            requestBody.put("nomineeId", currentUserId);
            // true sends "1" and false sends "2".
            requestBody.put("acceptStatus", state ? "1" : "2");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        String nominateUrl = RequestManager.getInstance().getUrl("userNominationStatus");
        ApiRequest nominationReqObj = new ApiRequest(Request.Method.POST, nominateUrl, requestBody, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final JSONObject nominationResponse = (JSONObject) response;
                handleNominationResponse(nominationResponse);
            }

            public void handleNominationResponse(JSONObject nominationResponse) {
                try {
                    // getString throws when "status" is missing, and that goes to the catch below
                    // with the same toast as a non-OK reply. The adapter is told only after a
                    // confirmed OK.
                    if (nominationResponse.getString("status").equals("OK")) {
                        adapter.applyAcceptResult(position, state);

                        setProgressVisible(false);
                    } else {
                        setProgressVisible(false);
                        String errorMessage = nominationResponse.getString("message");
                        Logger.d(TAG, "Error msg : " + errorMessage);

                        String errorString = getString(R.string.server_udpate_error_msg);
                        showToast(errorString);
                    }
                } catch (Exception e) {
                    Logger.d(TAG,
                            "Json exception error parsing response "
                                    + e.toString());

                    setProgressVisible(false);
                    String errorString = getString(R.string.server_udpate_error_msg);
                    showToast(errorString);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, error.toString());
                setProgressVisible(false);
                String errorString = getString(R.string.server_udpate_error_msg);
                showToast(errorString);
            }
        });
        // Queued on the shared RequestManager. The callbacks arrive later, so the progress bar
        // stays visible until one of them hides it.
        RequestManager.getInstance().add(nominationReqObj);
    }

    @Override
    public void onReject(final boolean state, InboxMessageModel item, final int position) {
        setProgressVisible(true);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("inviterUserId", item.getUserId());
            requestBody.put("inviteeUserId", currentUserId);
            requestBody.put("acceptStatus", state ? "1" : "2");
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        String inviteUrl = RequestManager.getInstance().getUrl("userInvitationStatus");
        ApiRequest inviteReqObj = new ApiRequest(Request.Method.POST, inviteUrl, requestBody, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final JSONObject nominationResponse = (JSONObject) response;
                handleInvitationResponse(nominationResponse);
            }

            public void handleInvitationResponse(JSONObject invitationResponse) {
                try {
                    if (invitationResponse.getString("status").equals("OK")) {
                        adapter.applyInviteResult(position, state);

                        setProgressVisible(false);
                    } else {
                        setProgressVisible(false);
                        String errorString = getString(R.string.server_udpate_error_msg);
                        showToast(errorString);
                    }
                } catch (Exception e) {
                    Logger.d(TAG,
                            "Json exception error parsing response "
                                    + e.toString());

                    setProgressVisible(false);
                    String errorString = getString(R.string.server_udpate_error_msg);
                    showToast(errorString);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, error.toString());
                setProgressVisible(false);
                String errorString = getString(R.string.server_udpate_error_msg);
                showToast(errorString);
            }
        });
        RequestManager.getInstance().add(inviteReqObj);
    }

    /**
     * Any exception from makeToast or show is swallowed, so a toast problem cannot escape a
     * network callback.
     */
    private void showToast(String str) {
        try {
            int duration = Toast.LENGTH_LONG;
            Toast toastObj = makeToast(this, str, duration);
            toastObj.show();
        } catch (Exception exp_obj) {
        }
    }

    @Override
    public String getScreenName() {
        return "Inbox Activity";
    }
}
