/*
 * Refreshes buddy data for the stored user with three GET requests run strictly one after another:
 * accepted buddies' walking goals, then buddy requests, then accepted buddies. Each request
 * carries the user id in a request header. The success and error listeners of one step both start
 * the next, so a failed request does not break the chain. Parsed results are saved through
 * AppPreferences, and the sorted goals and the accepted list are also posted on the event bus. The
 * final step stops the service on success or failure, and the service stays in the foreground
 * while the chain runs.
 */
package lanvivel.commons.fitnesscommons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import lanvivel.commons.analytics.CloveAnalyticsClient;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsEventModel;
import lanvivel.commons.fitnesscommons.model.FitnessAcceptedCloversGoalData;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.fitnesscommons.model.FitnessCloversRequestLogsData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

/**
 * Service that fetches the accepted buddies' goals, the buddy requests and the accepted buddies and stores them
 */

public class FitnessCloversRetrieveService extends Service {

    private static final String TAG = FitnessCloversRetrieveService.class.getName();

    /**
     * Holds the buddy request list from the most recent OK response in fetchManagedBuddies; it is
     * null until then.
     */
    ArrayList<FitnessCloverData> buddiesData;
    /**
     * One Gson instance is reused by every response listener in this service.
     */
    Gson gson = new Gson();
    /**
     * Read from preferences at every start and sent in the user-id header of each of the three
     * requests; it is an empty string when no user id is stored.
     */
    String mUserId;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
    }

    /**
     * Same channel and notification setup as the FCM upload service, including notification id 1.
     * On API 26 and later the channel is created or updated before the Builder that takes its id.
     */
    private void startForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "TitanWeNotificationCannel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(AppResources.string.titan_notification_fg_msg),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(FitnessCloversRetrieveService.this, CHANNEL_ID)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(FitnessCloversRetrieveService.this))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setAutoCancel(true)
                    .build();
            startForeground(1, notification);
        } else {
            Notification notification = new Notification.Builder(FitnessCloversRetrieveService.this)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(FitnessCloversRetrieveService.this))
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
        mUserId = PreferenceHelper.getString(getApplicationContext(), PrefKey.USER_ID, "");
        // The empty case is only logged before the fetch chain begins.
        if (AppUtils.isNullOrEmpty(String.valueOf(mUserId))) {
            Logger.log(TAG, "Fetch Nominee service, ignoring as User Id in preference is empty");
        }
        fetchAcceptedGoals();
        // After the process is killed, the system may restart the service with a null intent. The
        // intent is never read here, so such a restart simply runs the chain again with the stored
        // user id.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * First step: requests goals for the WALK activity type. On an OK status the goals are copied,
     * sorted, written back into the result, saved and posted. For any parsed response, and on an
     * error, it then moves on to fetchManagedBuddies. If building the request throws, the
     * exception is logged and the later steps are not started.
     */
    private void fetchAcceptedGoals() {

        HashMap<String ,String> headers = new HashMap<>();
        headers.put("x-clove-user-id",mUserId);

        try {
            String url = RequestManager.getInstance().buildServiceUrl("fitness/buddy/goal?activityTypes=WALK");

            ApiJsonRequestWithHeaders allBuddiesGoalsRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log(TAG, response.toString());
                            FitnessAcceptedCloversGoalData result = gson.fromJson(response.toString(), FitnessAcceptedCloversGoalData.class);
                            if (result.getStatus().contentEquals("OK")){

                                // The goals are copied into a new ArrayList so the sort works on a
                                // list this code owns; the sorted list then replaces the original
                                // in the result.
                                ArrayList<FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean> buddiesGoalsBeans = new ArrayList<>();
                                buddiesGoalsBeans.addAll(result.getData().getBuddiesGoals());

                                if (!AppUtils.isListEmpty(buddiesGoalsBeans)){
                                    // Comparing o2 to o1 puts higher WALK progress first: progress
                                    // values 40, 75 and 10 end up ordered 75, 40, 10. Every entry
                                    // must have a WALK goal with a non-null progress, or the
                                    // comparison throws.
                                    Collections.sort(buddiesGoalsBeans, new Comparator<FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean>() {
                                        @Override
                                        public int compare(FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean o1, FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean o2) {

                                            // descending
                                            return o2.getGoalForActivity("WALK").getProgress().compareTo(o1.getGoalForActivity("WALK").getProgress());
                                        }
                                    });
                                }

                                result.getData().setBuddiesGoals(buddiesGoalsBeans);


                                // Saving before posting means anything that reads the stored goals
                                // after the event sees the same sorted data.
                                AppPreferences.saveAcceptedCloversGoal(getApplicationContext(), result);
                                EventBus.getInstance().getBus().post(result);

                            }
                            // Reached for every parsed response, OK or not, so the chain continues
                            // even when the status is not OK.
                            fetchManagedBuddies();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Error retrieving accepted Buddies goals: " + error);
                    // The error path also advances the chain, then records an API_ERROR analytics
                    // event tagged with this step.
                    fetchManagedBuddies();
                    logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Fetching Accepted Clovers Goal");

                }
            } ,headers);
            // All three requests use the shared default retry policy, so Volley may resend a
            // request before the error listener is called.
            allBuddiesGoalsRequest.setRetryPolicy(RequestManager.defaultRetryPolicy);
            RequestManager.getInstance().addToRequestQueue(allBuddiesGoalsRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    private void fetchManagedBuddies() {

        HashMap<String ,String> headers = new HashMap<>();
        headers.put("x-clove-user-id",mUserId);

        try {
            String url = RequestManager.getInstance().buildServiceUrl("fitness/buddy/request");
            ApiJsonRequestWithHeaders fetchBuddiesRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log(TAG, response.toString());
                            // The next request is queued before this response is parsed, so the
                            // third step still runs even if parsing throws.
                            fetchMyAcceptedBuddies();

                            // The TypeToken subclass keeps the generic type
                            // ApiResponse2<FitnessCloversRequestLogsData>, which Gson cannot
                            // recover from a plain class literal because of type erasure.
                            ApiResponse2<FitnessCloversRequestLogsData> result = gson.fromJson(response.toString(),
                                    new TypeToken<ApiResponse2<FitnessCloversRequestLogsData>>() {
                                    }.getType());

                            if (result.getStatus().contentEquals("OK")) {
                                buddiesData = result.getData().getBuddyRequests();

                                AppPreferences.saveFitnessClovers(getApplicationContext(), buddiesData);

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Error retrieving manage Buddies : " + error);
                    fetchMyAcceptedBuddies();
                    logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Manage Clovers List");

                }
            } ,headers);
            fetchBuddiesRequest.setRetryPolicy(RequestManager.defaultRetryPolicy);
            RequestManager.getInstance().addToRequestQueue(fetchBuddiesRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Last step: fetches the accepted buddies, saves and posts them on an OK status, then stops
     * the service.
     */
    private void fetchMyAcceptedBuddies() {
        HashMap<String ,String> headers = new HashMap<>();
        headers.put("x-clove-user-id",mUserId);

        try {
            String url = RequestManager.getInstance().buildServiceUrl("fitness/buddy");
            ApiJsonRequestWithHeaders updateMyBuddiesRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log(TAG, response.toString());

                            ApiResponse2<FitnessCloversRequestLogsData> result = gson.fromJson(response.toString(),
                                    new TypeToken<ApiResponse2<FitnessCloversRequestLogsData>>() {
                                    }.getType());
                            if (result.getStatus().contentEquals("OK")) {
                                AppPreferences.saveAcceptedFitnessClovers(getApplicationContext(), result.getData().getAcceptedBuddies());
                                EventBus.getInstance().getBus().post(result.getData().getAcceptedBuddies());
                            }

                            // Both listeners of this step call stopSelf, so the service ends once
                            // the chain completes, whatever the outcome.
                            stopSelf();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log(TAG, "Error retrieving My Accepted Buddies : " + error.toString());
                    logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Fetching Accepted Clovers");
                    stopSelf();
                }
            } ,headers);
            updateMyBuddiesRequest.setRetryPolicy(RequestManager.defaultRetryPolicy);
            RequestManager.getInstance().addToRequestQueue(updateMyBuddiesRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }

    }

    /**
     * Logs the event with screenName and two fixed labels that mark it as coming from this
     * background service. Any exception is caught and only logged, so analytics cannot interrupt
     * the fetch chain.
     */
    void logAnalyticsEvent(CloveAnalyticsEvent event, String screenName) {
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(event.getEvent(),
                    new CloveAnalyticsEventModel(screenName, "background_manage_fitness_clovers", "service").getBundle());
        } catch (Exception e) {
            Logger.log(TAG, "Firebase analytics failed");
        }
    }

}
