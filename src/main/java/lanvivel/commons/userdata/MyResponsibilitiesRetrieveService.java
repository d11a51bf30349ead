/*
 * Fetches the current user's responsibilities list from the server and shares it with the app. On
 * creation the service shows a low-importance foreground notification. Each start reads the stored
 * user id and posts a request carrying it and the user's phone number. A successful reply is
 * parsed with Gson, saved to preferences and posted on the event bus inside a container. Success,
 * failure and a request body that cannot be built all end with stopSelf.
 */
package lanvivel.commons.userdata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.model.server.MyResponsibilitiesContainer;
import lanvivel.commons.model.server.MyResponsibilitiesModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

public class MyResponsibilitiesRetrieveService extends Service
{
    private static final String TAG = MyResponsibilitiesRetrieveService.class.getName();

    /**
     * A single Gson instance is reused for every response.
     */
    Gson gson = new Gson();
    String userId;
    private NotificationManager notificationManager;

    public MyResponsibilitiesRetrieveService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForegroundNotification();
    }

    private void startForegroundNotification()
    {
        // The manager is looked up once and kept for later calls.
        if (notificationManager == null)
        {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // From O the notification needs a channel. Creating it again with the same id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "TitanWeNotificationCannel";
            String channelName = getString(AppResources.string.titan_notification_fg_msg);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build();
            // startForeground needs a non-zero id; both branches use 1.
            startForeground(1, notification);
        }
        else
        {
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setAutoCancel(true)
                    .build();

            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Falls back to an empty string when no id is stored.
        userId = PreferenceHelper.getString(getApplicationContext(), PrefKey.USER_ID, "");
        // An empty id is only logged; the request is still sent with it.
        if (AppUtils.isNullOrEmpty(userId))
        {
            Logger.log(TAG, "Fetch Responsible for service, ignoring as User Id in preference is empty");
        }
        fetchResponsibilities();
        // START_STICKY asks the system to recreate the service after it is killed. Because the
        // intent is never read, a restart with a null intent runs the fetch again.
        return START_STICKY;
    }

    private void fetchResponsibilities()
    {
        JSONObject attributes = new JSONObject();
        try
        {
            attributes.put("userId", userId);
            attributes.put("phoneNo", AppPreferences.getUserModel(this).getMobileNumber());
        }
        catch (Exception e)
        {
            // If the request body cannot be built, no request is sent and the service stops.
            Logger.e(TAG, e.getMessage());
            stopSelf();
            return;
        }
        // The endpoint is looked up by name and the request is queued; Volley calls the listeners
        // later on the main thread.
        String url = RequestManager.getInstance().getUrl("getAllDependentCloveUser");
        ApiRequest request = new ApiRequest(Request.Method.POST, url, attributes,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(final JSONObject response)
                    {
                        // A null body counts as an error, so both listener paths end in stopSelf.
                        if (response != null)
                        {
                            handleResponse(response);
                        }
                        else
                        {
                            handleError("Server returned null as response");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(final VolleyError error)
                    {
                        handleError("volley Error : " + error.toString());
                    }
                });
        request.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /**
     * Handles success response from server and stores it in preference.
     *
     * @param response JSON response
     */
    @SuppressWarnings("unchecked")
    private void handleResponse(final JSONObject response)
    {
        Logger.log(TAG, response.toString());
        // The anonymous TypeToken subclass keeps the generic argument, so Gson can parse the full
        // ApiResponse2<ArrayList<MyResponsibilitiesModel>> shape.
        Type type = new TypeToken<ApiResponse2<ArrayList<MyResponsibilitiesModel>>>()
        {
        }.getType();
        ApiResponse2<ArrayList<MyResponsibilitiesModel>> result = gson.fromJson(response.toString(), type);
        ArrayList<MyResponsibilitiesModel> responses = (ArrayList) result.getData();
        // A reply without data leads to an empty list being saved and posted, so listeners get an
        // empty result instead of nothing.
        if (responses == null)
        {
            responses = new ArrayList<>();
        }
        // Saved before posting, so a subscriber that reads preferences when the event arrives sees
        // the new list.
        AppPreferences.saveResponsibilities(getApplicationContext(), responses);
        MyResponsibilitiesContainer container = new MyResponsibilitiesContainer(responses);
        EventBus.getInstance().getBus().post(container);

        // Stopping after one fetch also removes the foreground notification.
        stopSelf();
    }

    private void handleError(final String arg)
    {
        // The error text is appended directly to the event name sent to analytics.
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "getMyResponsiblities" + arg.toString(), "fetch_my_invitess", "service");
        Logger.log(TAG, "Error retrieving My Nominees : " + arg);
        stopSelf();
    }

    @Override
    public IBinder onBind(final Intent arg0)
    {
        // Binding is not supported; the service works only through start requests.
        return null;
    }
}
