/*
 * Runs as a foreground started service. Each start command reads the stored user id and, if it is
 * present, queues a GET to the log endpoint. The response is parsed with Gson, reversed, saved to
 * preferences, and posted on the event bus as a TAULogContainer. The post is skipped when the
 * start intent marked the request as coming from the smile flow. stopSelf is called right after
 * queuing, not from the response callbacks. An empty user id stops the service without making a
 * request.
 */
package lanvivel.commons.thinkingaboutyou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.EventBus;
import unnamed.AppUtils;

/*
Service to make the network call to fetch the Thinking about you log.
*/
public class TAULogRetrieveService extends Service {
    private static final String TAG = TAULogRetrieveService.class.getName();
    /**
     * Re-read from preferences on each start command, and sent as the user-id header.
     */
    String mUserId;
    /**
     * Updated only when the start intent carries the extra, so otherwise it keeps the value from
     * an earlier start command.
     */
    boolean isFromSmile;
    /**
     * A single Gson instance is reused for every response.
     */
    Gson gson = new Gson();
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    /**
     * Same notification id, channel and content as NotifyThinkingAboutYouService, so both services
     * share one low-importance channel.
     */
    private void startForegroundNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(AppResources.string.titan_notification_fg_msg);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("TitanWeNotificationCannel", channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(1, new Notification.Builder(this, "TitanWeNotificationCannel")
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            AppResources.mipmap.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build());
        } else {
            startForeground(1, new Notification.Builder(this)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            AppResources.mipmap.ic_launcher_titanwe))
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setAutoCancel(true)
                    .build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mUserId = PreferenceHelper.getString(getApplicationContext(), PrefKey.USER_ID, "");
        // The intent can be null when the system restarts a sticky service, so the extra is read
        // only for a non-null intent that has it.
        if (intent != null && intent.hasExtra("isFrromSmile"))
            isFromSmile = intent.getBooleanExtra("isFrromSmile", false);

        if (AppUtils.isNullOrEmpty(mUserId)) {
            Logger.log(TAG, "Fetch TAU service, ignoring as User Id in preference is empty");
            stopSelf();
        } else {

            fetchThinkingAboutYouLog();
        }
        // START_STICKY asks the system to recreate the service if it is killed. That path can
        // deliver a null intent.
        return START_STICKY;
    }

    private void fetchThinkingAboutYouLog() {

        HashMap<String, String> headers = new HashMap<>();
        // The header is added only when a user model exists, but its value comes from the USER_ID
        // preference, not from the model.
        if (AppPreferences.getUserModel(this) != null)
            headers.put("x-clove-user-id", mUserId);
        try {
            String endPoints = RequestManager.getInstance().getUrl("thinkingAboutYou/log");
            ApiJsonRequestWithHeaders jsonObjReq = new ApiJsonRequestWithHeaders(Request.Method.GET,
                    endPoints, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Logger.log("devuser", "Response " + jsonObject.toString());
                    if (jsonObject != null) {
                        // Maps the whole response onto ThinkingAboutYouLog and takes data.logs,
                        // stored through a raw ArrayList cast. The try around the request does not
                        // cover this callback, which runs when the response is delivered.
                        ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logs = (ArrayList) gson.fromJson(jsonObject.toString(), ThinkingAboutYouLog.class).getData().getLogs();
                        // Reverses in place, so [a, b, c] is saved and posted as [c, b, a].
                        Collections.reverse(logs);
                        AppPreferences.saveTauLogs(TAULogRetrieveService.this, logs);
                        // Smile-flow starts only refresh the stored logs, with no bus event.
                        if (!isFromSmile)
                            EventBus.getInstance().getBus().post(new TAULogContainer(logs));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                }
            }, headers);
            jsonObjReq.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(jsonObjReq);

        } catch (Exception e) {
            // Only building or queuing the request can land here. Network failures go to
            // onErrorResponse instead.
            Logger.log(TAG, "Exception : " + e.toString());
            logRetrieveError(e.toString());
        }
        // Runs on every path, including right after queuing, so the service does not wait for the
        // response.
        stopSelf();
    }

    /**
     * Logs the error and stops the service. On the exception path stopSelf is then called again at
     * the end of fetchThinkingAboutYouLog.
     */
    private void logRetrieveError(String error) {

        Logger.log(TAG, "Error retrieving Log : " + error);
        stopSelf();
    }
}
