/*
 * Runs as a foreground service that downloads the logged-in user's connection list and stores the
 * result in preferences. onCreate posts the ongoing notification first. onStartCommand then reads
 * the stored user id and either stops at once or queues a GET request. The response listener
 * parses the JSON, records which accepted connection belongs to the logged-in user, saves the
 * whole list and posts it on the event bus. The service stops itself right after queuing, so the
 * reply is handled only by the request listeners.
 */
package lanvivel.commons.thinkingaboutyou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

public class ConnectionListRetrieveService extends Service{

    private static final String TAG = ConnectionListRetrieveService.class.getCanonicalName();

    Gson gson = new Gson();
    /**
     * User id reread from preferences on each start and sent as a request header; it is the empty
     * string when none is stored.
     */
    String mUserId;

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground status is set up here, before any start command is handled.
        startForegroundNotification();
    }

    private NotificationManager notificationManager;
    /**
     * Builds and posts the persistent notification with id 1. On Android O and later a channel
     * must exist before the notification is built, so it is created first with low importance;
     * older versions use the builder without a channel.
     */
    private void startForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        String channelId = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = "TitanWeNotificationCannel";
            channelId = channelName;
            // Creating a channel that already exists does nothing, so this can run on every
            // create.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(AppResources.i.titan_notification_fg_msg), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder2 = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(AppResources.i.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), AppResources.h.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(AppResources.e.notificat)
                    .setContentText(getString(AppResources.i.titan_notification_fg_msg))
                    .setAutoCancel(true);
            Notification notification = builder2.build();
            //Start Service in Foreground
            startForeground(1, notification);
        }else{
            Notification.Builder builder1 = new Notification.Builder(this)
                    .setContentTitle(getString(AppResources.i.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), AppResources.h.ic_launcher_titanwe))
                    .setContentText(getString(AppResources.i.titan_notification_fg_msg))
                    .setSmallIcon(AppResources.e.notificat)
                    .setAutoCancel(true);
            Notification notification = builder1.build();
            //Start Service in Foreground
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reading the id on every start means a change in the stored id between starts is picked
        // up.
        mUserId = PreferenceHelper.getString(getApplicationContext(), PrefKey.USER_ID, "");

        // With an empty user id no request is made and the service stops itself.
        if (AppUtils.isNullOrEmpty(mUserId)) {
            Logger.log(TAG, "Fetch Nominee service, ignoring as User Id in preference is empty");
            stopSelf();
        } else {
            fetchConnectionList();
        }
        // START_STICKY asks the system to recreate the service if it is killed, which runs this
        // method again with a fresh read of the user id.
        return START_STICKY;
    }

    private void fetchConnectionList() {

        HashMap<String, String> headers = new HashMap<>();
        // The stored user id travels only in this header; the URL carries no user id.
        headers.put("x-clove-user-id", mUserId);
        // Get the connection list from server
        try {

            // GET to the connection endpoint with no body; the two listeners below run later, when
            // the reply is delivered, not inside this call.
            ApiJsonRequestWithHeaders connectionRequest = new ApiJsonRequestWithHeaders(Request.Method.GET,
                    RequestManager.getInstance().getUrl("thinkingAboutYou/connection"), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleConnectionResponse(response);
                }

                public void handleConnectionResponse(JSONObject response) {
                    Logger.log("jdoe", "Response " + response.toString());
                    if (response != null) {
                        // The TypeToken keeps the generic type, so Gson builds an ApiResponse2
                        // holding a TAUConnectionListContainer instead of raw maps.
                        ApiResponse2<TAUConnectionListContainer> connectionResponse = gson.fromJson(response.toString(),
                                new TypeToken<ApiResponse2<TAUConnectionListContainer>>() {
                                }.getType());
                        // Any status other than OK only logs the server message, and the stored
                        // connections stay as they were.
                        if (connectionResponse.getStatus().equals("OK")) {
                            ArrayList<TAUConnectionModel> connectionList = connectionResponse.getData().getConnections();
                            if (connectionList.size() > 0) {
                                // Each pass overwrites the saved connection. The final value is
                                // the first accepted connection whose user id matches the
                                // logged-in user, where the loop breaks, or null otherwise.
                                // Example: [accepted other user, accepted match] saves null, then
                                // the match, and sets the flag; a list holding only [not accepted]
                                // leaves null.
                                for (int i = 0; i < connectionList.size(); i++) {
                                    if (!connectionList.get(i).isAccepted()) {// If connection is not accepted
                                        AppPreferences.saveTauConnection(ConnectionListRetrieveService.this, null);
                                    } else {
                                        // The profile's user id is a string, so it is parsed to
                                        // int for the comparison; a non-numeric stored id throws
                                        // NumberFormatException here.
                                        if (connectionList.get(i).getUserId() == Integer.parseInt(AppPreferences.getUserModel(ConnectionListRetrieveService.this).getUserId())) {// Set current user connection to preference
                                            AppPreferences.saveTauConnection(ConnectionListRetrieveService.this, connectionList.get(i));
                                            // Only a match sets this flag, and this code never
                                            // clears it.
                                            AppPreferences.setThinkingAboutYou(ConnectionListRetrieveService.this, true);
                                            break;
                                        } else {
                                            AppPreferences.saveTauConnection(ConnectionListRetrieveService.this, null);
                                        }
                                    }
                                }
                            } else {
                                AppPreferences.saveTauConnection(ConnectionListRetrieveService.this, null);
                            }
                            // The full list is stored whether or not any entry matched.
                            AppPreferences.saveTauConnections(ConnectionListRetrieveService.this, connectionList);
                            EventBus.getInstance().getBus().post(new TAUConnectionListContainer(connectionList));
                        } else {
                            Logger.log(TAG, "Error: "+connectionResponse.getMessage());
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures are only logged, and nothing in preferences
                    // changes.
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                }
            }, headers);
            connectionRequest.setTag(TAG);

            RequestManager.getInstance().addToRequestQueue(connectionRequest);
        } catch (Exception e) {
            // A failure while building or queuing the request is logged, and the service still
            // stops below.
            Logger.log(TAG, "Exception : " + e.toString());
        }
        // Runs as soon as the request is queued, before any reply arrives.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
