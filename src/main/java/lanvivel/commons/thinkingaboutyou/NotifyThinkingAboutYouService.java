/*
 * Posts the user's "thinking about you" signal to the server each time an intent arrives, if that
 * preference is on. onCreate promotes the service to the foreground with a low-importance
 * notification before any intent is handled. The handler builds a JSON body with the last known
 * coordinates, an optional address and a custom message, then queues a POST with a user-id header.
 * Coordinates and provider flags are instance fields, so they carry over between intents handled
 * by the same instance. The request is fire-and-forget: success is ignored and failures are only
 * logged.
 */
package lanvivel.commons.thinkingaboutyou;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.LocationHelper;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiJsonRequestWithHeaders;

public class NotifyThinkingAboutYouService extends IntentService {

    String TAG = NotifyThinkingAboutYouService.class.getName();
    /**
     * Provider flags, overwritten on every request that gets past the permission check.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Sent as-is in the body. They change only when a usable fix exists, so a request with no fix
     * sends 0.0 or whatever an earlier intent left here.
     */
    double latitude = 0.0;
    double longitude = 0.0;

    private NotificationManager notificationManager;

    public NotifyThinkingAboutYouService() {
        // IntentService uses this name for its worker thread.
        super("ThinkingAboutYou");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on the main thread before any onHandleIntent call, so the foreground notification
        // is up before work starts.
        startForegroundNotification();
    }


    private void startForegroundNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Newer devices get a channel-bound builder,
        // and older ones use the channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(AppResources.string.titan_notification_fg_msg);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("TitanWeNotificationCannel", channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            // Notification id 1 is also the id TAULogRetrieveService uses for its foreground
            // notification.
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
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. The intent's contents are not read; the preference alone
        // decides whether a request is sent.
        if (AppPreferences.isThinkingAboutYou(this))
            requestThinkingAboutYou();
    }

    private void requestThinkingAboutYou() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());
        try {
            JSONObject jsonObject = new JSONObject();
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Without fine or coarse location permission the method returns and nothing is sent.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.
                            ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The GPS fix takes priority. The network location is used only when there is no GPS
            // fix at all.
            Location locationGPS = LocationHelper.getLastGpsFix(this, lm);
            Location locatioNetWork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // If a GPS fix exists but the GPS provider is off, neither branch sets coordinates.
            // For example, a GPS fix plus network enabled still leaves the coordinates untouched.
            if (locationGPS != null) {
                if (gps_enabled) {
                    latitude = locationGPS.getLatitude();
                    longitude = locationGPS.getLongitude();
                }
            } else if (locatioNetWork != null) {
                if (network_enabled) {
                    latitude = locatioNetWork.getLatitude();
                    longitude = locatioNetWork.getLongitude();
                }
            }
            // The address text is sent only when location sharing is on and the GPS provider is
            // enabled. Every other case sends an empty string.
            if (AppPreferences.isLocationShared(this)) {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    jsonObject.put("location", AppPreferences.getAddress(this));
                else
                    jsonObject.put("location", "");
            } else
                jsonObject.put("location", "");
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("text", AppPreferences.getCustomTayMessage(getApplicationContext()));
            Logger.log(TAG, "Requesting data: " + jsonObject);
            String endPoints = RequestManager.getInstance().getUrl("thinkingAboutYou");

            ApiJsonRequestWithHeaders jsonObjReq = new ApiJsonRequestWithHeaders(Request.Method.POST,
                    endPoints, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Nothing to do on success
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Volley Error for notify tau: " + error);

                }
            }, headers);
            // Tagging with the class name lets queued requests be cancelled as a group through
            // Volley's cancelAll(tag).
            jsonObjReq.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(jsonObjReq);

        } catch (Exception e) {
            // JSON and location errors raised in the try are logged and swallowed, so the intent
            // finishes without a request.
            Logger.log(TAG, "Exception : " + e.toString());
        }

    }
}
