/*
 * Uploads the device's FCM registration id for the current user and keeps trying until the server
 * accepts it. onCreate moves the service to the foreground. onStartCommand then settles userId and
 * regId from the intent or from preferences, clears any pending retry or connectivity receiver,
 * and starts uploadFcmRegId. The Volley listeners send an OK status to markUploadSuccess, which
 * records the success and stops the service, and send failures to handleUploadError. That method
 * either posts a one-minute retry on handler or, when offline, registers networkReceiver to
 * restart the upload once connectivity returns; onDestroy tears both down.
 */
package lanvivel.commons.firebaseservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

/**
 * Foreground service that PUTs the FCM registration id for a user to the server. While a network
 * is up it retries every minute; while offline it waits for a connectivity broadcast. It stops
 * itself after an "OK" status, or at once when no user id or registration id is available.
 */
public class UploadFcmRegIdToServer extends Service {
    /**
     * Set only while the service waits offline for connectivity, and null otherwise. Every place
     * that unregisters it also resets it to null, because unregistering a receiver that is no
     * longer registered throws IllegalArgumentException.
     */
    private BroadcastReceiver networkReceiver = null;
    private NotificationManager notificationManager;
    /**
     * Kept across start commands: when onStartCommand gets a null intent, the values from the
     * previous start are reused.
     */
    private String userId;

    private String regId;
    /**
     * Handler used to schedule retries of the registration id upload
     */
    private Handler handler = new Handler();
    private final int maxRetries = 60;
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first onStartCommand, so the upload and its
        // retries happen while the service holds a foreground notification.
        startForegroundNotification();
    }

    private void startForegroundNotification(){
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // From API 26 a notification needs a channel, and the Builder constructor that takes a
        // channel id exists only from that level. Creating a channel that already exists only
        // updates it. FitnessCloversRetrieveService uses the same channel id and notification id
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "TitanWeNotificationCannel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(AppResources.string.titan_notification_fg_msg),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(UploadFcmRegIdToServer.this, CHANNEL_ID)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(UploadFcmRegIdToServer.this))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);
        } else {
            Notification notification = new Notification.Builder(UploadFcmRegIdToServer.this)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(UploadFcmRegIdToServer.this))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            userId = intent.getStringExtra("userid");
            regId = intent.getStringExtra("fcm-reg-key");
        }
        // If either extra is missing, both ids are reloaded together from preferences with
        // empty-string defaults, so an id from the intent is never paired with a stored one.
        if (userId == null || regId == null) {
            regId = PreferenceHelper.getString(getBaseContext(), PrefKey.FCM_REGISTRATION_ID, "");
            userId = PreferenceHelper.getString(getBaseContext(), PrefKey.USER_ID, "");

            // This only logs; the stop for missing ids happens after the cleanup below.
            if(AppUtils.isNullOrEmpty(userId) || AppUtils.isNullOrEmpty(regId)) {
                Logger.log("ACME_NET", "Either user id or reg id is not available in service or preference, upload regid service is quitting. " + regId + ", " + userId);
            }
        }
        // A repeated start cancels any pending one-minute retry and drops the waiting receiver, so
        // only one retry chain runs per service instance.
        handler.removeCallbacksAndMessages(null);
        if (networkReceiver != null) {
            getBaseContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        if (!AppUtils.isNullOrEmpty(userId) && !AppUtils.isNullOrEmpty(regId))
            uploadFcmRegId();
        else
            stopSelf();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the ids from its extras come back.
        return START_REDELIVER_INTENT;
    }

    /**
     * Sends {"gcmRegKey": regId} as a PUT to usersgcmupdate/<userId> through the shared request
     * queue and returns at once; the outcome arrives later in the listeners. A failure while
     * building the body or the request goes through handleUploadError and joins the same retry
     * path as a network error.
     */
    private void uploadFcmRegId() {
        JSONObject fcmReg = new JSONObject();
        try {
            fcmReg.put("gcmRegKey", regId);
            ApiRequest regIdUpdateRequest = new ApiRequest(Request.Method.PUT, RequestManager.getInstance().buildUrl("usersgcmupdate/" + userId),
                    fcmReg,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.info("ACME_NET", "Result of " + "GCM key update to server" + response.toString());
                            if (response != null) {
                                try {
                                    // A missing status key throws JSONException and is handled as
                                    // an upload error. A status that is neither OK nor ERROR leads
                                    // to neither a stop nor a retry.
                                    if(response.getString("status").equals("OK")) {
                                        markUploadSuccess();
                                    } else if(response.getString("status").equals("ERROR")) {
                                        handleUploadError("Server Returned Error");
                                    }
                                } catch (JSONException e) {
                                    handleUploadError(e.toString());
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleUploadError("error : " + error.toString());
                }
            });
            RequestManager.getInstance().addToRequestQueue(regIdUpdateRequest);
        } catch (Exception e) {
            handleUploadError("Exception while upload FCM Key to acme server" + e.toString());
        }
    }

    /**
     * The flag is saved before stopSelf; onDestroy then clears any queued retry and receiver.
     */
    private void markUploadSuccess() {
        PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FCM_REGISTRATION_TO_SERVER_OK, Boolean.TRUE);
        stopSelf();
    }

    /**
     * Example: a timeout while online posts one retry 60 seconds later. The same timeout while
     * offline cancels pending retries and waits for a connectivity broadcast instead.
     */
    private void handleUploadError(String error) {
        Logger.log("ACME_NET", "GCM Upload error: "+error);
        if (isNetworkAvailable()) {
            scheduleRetry();
        } else {
            handler.removeCallbacksAndMessages(null);
            registerNetworkReceiver();
        }
    }

    /**
     * Connectivity is checked again because it may have returned since handleUploadError looked;
     * if so, a timed retry is scheduled instead of a receiver. Any earlier receiver is
     * unregistered before it is replaced, so at most one is registered at a time.
     */
    private void registerNetworkReceiver() {
        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
        if (isConnected) {
            scheduleRetry();
        } else {
            if (networkReceiver != null) {
                getBaseContext().unregisterReceiver(networkReceiver);
            }
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
                    if (isConnected) {
                        // The receiver unregisters itself here, so only one upload starts per
                        // return of connectivity.
                        getBaseContext().unregisterReceiver(this);
                        networkReceiver = null;
                        uploadFcmRegId();
                    }
                }
            };
            // The receiver is registered on the base context, the same context used for every
            // unregister call in this class; the two must match.
            getBaseContext().registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * postDelayed adds a new callback without removing older ones. Pending callbacks are cleared
     * only by onStartCommand, the offline branch of handleUploadError and onDestroy.
     */
    private void scheduleRetry() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadFcmRegId();
            }
        }, 60 * 1000);//Retry in 1 min
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
     * The same three-part test is repeated in registerNetworkReceiver and in its receiver.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    @Override
    public void onDestroy() {
        // Removing queued callbacks keeps a pending retry from calling uploadFcmRegId after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (networkReceiver != null) {
            getBaseContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
