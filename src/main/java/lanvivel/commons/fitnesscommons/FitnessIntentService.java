/*
 * Runs a background fitness sync on a worker thread. Each handled intent reads the stored user id
 * and the local SQLite file path, then queues Volley requests that fetch step history, a summary,
 * default configuration and goals from the server, and upload locally recorded logs. Every request
 * except the configuration fetch carries the user id as a header, and every request uses the
 * shared retry policy. Responses arrive asynchronously and are parsed with Gson into preference
 * storage, so the calls in syncFitnessData are queued in order but their results are not. Whether
 * the database file exists decides between a first-run path (fetch a wider history window and fill
 * SQLite from it) and a repeat path (upload logs, make sure a goal exists, refresh history).
 */
package lanvivel.commons.fitnesscommons;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsClient;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsEventModel;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.fitnesscommons.model.FitnessDefaultData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.EventBus;
import unnamed.AppUtils;

public class FitnessIntentService extends IntentService {

    private static final String TAG = FitnessIntentService.class.getSimpleName();
    CloveCommonApplication.ApplicationType mAppType;
    /**
     * Database singleton assigned in onHandleIntent; uploadFitnessLogs reads from it, so it must
     * be set before syncFitnessData runs.
     */
    FitnessDatabase cloveFitnessDb = null;
    /**
     * Path of the local fitness database. Whether the file exists is the first-run flag. It is
     * re-read in several places, including inside the history callback, so the answer can change
     * during one sync.
     */
    File dbFile = null;
    Gson gson = new Gson();
    /**
     * User id from preferences, or an empty string when none is stored. It is sent as a request
     * header by every call except the configuration fetch.
     */
    String mUserId;

    private NotificationManager notificationManager;
    /**
     * Current goal list. syncFitnessData loads it from preferences, and the goals callback
     * replaces it with the server's list.
     */
    ArrayList<FitnessData> mGoalList = new ArrayList<>();
    /**
     * Id of the current goal; 0 means no goal has been saved yet.
     */
    private int goalId;

    public FitnessIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Promotes the service to the foreground once, at creation, before any intent is handled.
        showForegroundNotification();
    }

    private void showForegroundNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // From API 26 a notification needs a channel. Creating a channel whose id already exists
        // does not add a second one, so repeating this on every creation is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "TitanWeNotificationCannel";
            CharSequence name = getString(AppResources.string.titan_notification_fg_msg);
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            // Notification id 1 with a low-importance channel keeps the foreground notice quiet;
            // tapping it opens the splash pending intent.
            startForeground(1, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setAutoCancel(true).build());
        } else {
            // Before API 26 the builder takes no channel id; otherwise this notification matches
            // the one above.
            startForeground(1, new Notification.Builder(this).setContentTitle(getString(AppResources.string.app_name))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), AppResources.mipmap.ic_launcher_titanwe))
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setAutoCancel(true).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. The fields below are only filled here, so nothing else may
        // call syncFitnessData before this block has run.
        if (intent != null) {
            Logger.log(TAG, "FitnessIntentService onHandleIntent");

            // getDatabasePath only builds the path; it says nothing about whether the file exists,
            // which is checked later.
            dbFile = getApplicationContext().getDatabasePath("CloveFitnessDataManager");
            mAppType = SplashActivity.getAppType(this.getApplication());

            cloveFitnessDb = FitnessDatabase.getInstance();
            mUserId = PreferenceHelper.getPreference(getApplicationContext(), PrefKey.USER_ID, "");

            syncFitnessData();
        }
    }


    /**
     * Queues the sync requests in a fixed order: history first on a first run, then summary,
     * configuration only if none is saved, then the goal setup, log upload and history refresh
     * when the database exists, and finally goals. Each call only enqueues a request. For example,
     * on a first run the file is usually still missing at the second existence check, so only
     * summary, configuration, one history request and one goal request go out.
     */
    public void syncFitnessData() {

        if (!dbFile.exists()) {
            fetchFitnessHistory();
        }
        // The summary is refreshed on every run, whatever the database state.
        fetchFitnessSummary();

        // Configuration is fetched only while nothing is stored, so after one successful response
        // it is not requested again.
        if (AppPreferences.getFitnessDefaultData(this) == null) {
            fetchFitnessDefaultData();
        }

        Logger.log(TAG, "data base exits " + dbFile.exists());
        if (dbFile.exists()) {
            // A stored id other than 0 means a goal was already chosen or created, and the whole
            // goal block is skipped.
            goalId = PreferenceHelper.getPreference(getApplicationContext(), PrefKey.FITNESS_SAVED_GOAL_ID, 0);
            if (goalId == 0) {
                // This only queues a request. The list read on the next line comes from
                // preferences written by an earlier run, not from this request.
                fetchFitnessGoals();
                mGoalList = AppPreferences.getFitnessGoalList(getApplicationContext());
                if (AppUtils.isListEmpty(mGoalList)) {
                    // When no goal list is cached, a default goal is posted to the server instead.
                    createFitnessGoal();
                } else {
                    // The first cached goal becomes the current one. Saving its id makes later
                    // runs skip this block.
                    goalId = mGoalList.get(0).getGoalIdNumber();

                    PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FITNESS_SAVED_GOAL_ID, mGoalList.get(0).getGoalIdNumber());
                    PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FITNESS_TARGET_SET, mGoalList.get(0).getTarget());

                }
            }
            // Logs are uploaded before the history refresh is queued, so the server receives local
            // entries first in queue order.
            uploadFitnessLogs();
            fetchFitnessHistory();
        }
        // Goals are fetched on every run, so a run that had no stored goal id queues this request
        // twice.
        fetchFitnessGoals();
    }

    /**
     * Reads every stored row, recomputes each row's calories from its step count, and posts the
     * whole list as the "fitnessLogs" array. The response is only logged.
     */
    private void uploadFitnessLogs() {
        ArrayList<FitnessData> mFitnessData = cloveFitnessDb.getAllFitnessData();
        // If one calorie calculation throws, the loop stops there, but the upload below still goes
        // ahead with the values already set.
        try {
            if (!AppUtils.isListEmpty(mFitnessData)) {
                for (int i = 0; i < mFitnessData.size(); i++) {
                    FitnessData fitnessData = mFitnessData.get(i);
                    double calories = AppUtils.calculateBodyValue(fitnessData.getSteps(), this);
                    fitnessData.setCalories(calories);
                    mFitnessData.set(i, fitnessData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> header = new HashMap<>();
        header.put("x-clove-user-id", mUserId);

        try {
            // This flag is global to Volley, so debug logging stays on for the whole process after
            // the first upload.
            VolleyLog.DEBUG = true;
            JSONObject requestObject = new JSONObject();
            // Gson writes the list as JSON text, which is re-parsed into a JSONArray so it nests
            // as an array rather than a string. A null list serializes to "null", the JSONArray
            // constructor throws, and the catch below skips the upload.
            requestObject.put("fitnessLogs", new JSONArray(gson.toJson(mFitnessData)));
            Logger.log("dana", "json fitness log" + requestObject);
            String url = RequestManager.getInstance().getUrl("fitness/log");
            ApiJsonRequestWithHeaders postRequest = new ApiJsonRequestWithHeaders(Request.Method.POST, url, requestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);

                        }

                        public void handleResponse(JSONObject response) {
                            try {
                                // contains("OK") accepts any status text that includes OK. A
                                // missing status key throws and is caught.
                                if (response != null && response.getString("status").contains("OK")) {
                                    Logger.log(TAG, "Successful saving fitness histoy");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "volley Error : " + error.toString());
                            sendAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Saving Fitness History");

                        }
                    }, header);

            // Every request in this service uses the shared retry policy from RequestManager.
            postRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving target set : " + e.toString());


        }
    }


    /**
     * Requests WALK logs for a date window from AppUtils.getLastSixMonths. When the database
     * exists, only entry 0's range is used. Otherwise the window runs from entry 5's start to
     * entry 0's end. The sorted result is saved to preferences and, on a first run, copied into
     * SQLite.
     */
    public void fetchFitnessHistory() {
        HashMap<Integer, String[]> dateMap = AppUtils.getLastSixMonths();

        String fromDate;
        if (dbFile.exists()) {
            fromDate = dateMap.get(0)[0];
        } else {
            fromDate = dateMap.get(5)[0];
        }
        String toDate = dateMap.get(0)[1];

        Logger.log(TAG, "from date :"+fromDate + "to date :"+ toDate);
        // Adding request header params
        HashMap<String, String> header = new HashMap<>();
        header.put("x-clove-user-id", mUserId);

        try {
            // timeLog=false and the single WALK activity type narrow the query. The dates are
            // appended without URL encoding, so they must already be safe query text.
            String url = RequestManager.getInstance().getUrl("fitness/log")+  "?fromDate="+fromDate+"&toDate="+toDate+"&activityTypes=WALK&timeLog=false";

            ApiJsonRequestWithHeaders postRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);

                        }

                        public void handleResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // The whole envelope is parsed before the status is checked. A
                                    // parse failure falls into the catch below and nothing is
                                    // saved.
                                    ApiResponse2<ArrayList<FitnessData>> clovesForCategoryResponse =
                                                gson.fromJson(response.toString(), new
                                                        TypeToken<ApiResponse2<ArrayList<FitnessData>>>() {
                                                        }.getType());
                                    if (response.getString("status").contains("OK")) {
                                        ArrayList<FitnessData> fitnessDataArrayList = clovesForCategoryResponse.getData();
                                        // Sorts ascending by the createdDate string. String
                                        // comparison gives chronological order only while all
                                        // dates share one fixed-width format. A null date throws
                                        // and is caught.
                                        Collections.sort(fitnessDataArrayList, new Comparator() {
                                            @Override
                                            public int compare(Object o1, Object o2) {
                                                FitnessData s1 = (FitnessData) o1;
                                                FitnessData s2 = (FitnessData) o2;
                                                return s1.getCreatedDate().compareTo(s2.getCreatedDate());
                                            }
                                        });

                                        // The saved list is exactly what populateDatabaseFromList
                                        // reads back.
                                        AppPreferences.saveFitnessLog(getApplicationContext(), fitnessDataArrayList);
                                        // Only a missing database file is filled from the list.
                                        // Repeat runs refresh preferences and leave SQLite as it
                                        // is.
                                        if (!dbFile.exists()) {
                                            populateDatabaseFromList(getApplicationContext());
                                        }
                                        Logger.log(TAG, "Successful fetching fitness history");

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            } else {
                                AppUtils.showToast(getApplicationContext(), getString(AppResources.string.unexpected_error));
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "volley Error : " + error.toString());
                            sendAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Fetch Fitness History");


                        }
                    }, header);

            postRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving target set : " + e.toString());

        }
    }


    /**
     * Fetches the shared fitness configuration with a plain ApiRequest that carries no user
     * header. The result is stored only when the status is exactly "OK".
     */
    private void fetchFitnessDefaultData() {
        try {
            String url = RequestManager.getInstance().getUrl("fitness/config");
            Logger.log("dana", "data url"+url);
            ApiRequest getRequest = new ApiRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);

                        }

                        public void handleResponse(JSONObject response) {
                            if (response != null) {
                                Logger.log("dana", "json default data"+response.toString());

                                FitnessDefaultData fitnessDefaultResponse =
                                        gson.fromJson(response.toString(), new
                                                TypeToken<FitnessDefaultData>() {
                                                }.getType());
                                // contentEquals needs an exact "OK", unlike the contains checks
                                // used by the other callbacks.
                                if (fitnessDefaultResponse.getStatus().contentEquals("OK")) {
                                    AppPreferences.saveFitnessDefaultData(getApplicationContext(), fitnessDefaultResponse);
                                    Logger.log(TAG, "default data" + fitnessDefaultResponse);

                                } else {
                                    logFetchError("Server returned null as response");
                                }
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            logFetchError("Server returned null as response");
                            sendAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Fetch Fitness Default Data");

                        }
                    });

            getRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue( getRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception fetching fitness default data: " + e.toString());
        }
    }

    /**
     * Fetches a single FitnessData summary for the user and stores it in preferences. A parse
     * error or a null response shows the unexpected-error toast.
     */
    public void fetchFitnessSummary() {

        HashMap<String, String> header = new HashMap<>();
        header.put("x-clove-user-id", mUserId);

        try {
            String url = RequestManager.getInstance().getUrl("fitness/summary");

            ApiJsonRequestWithHeaders postRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);

                        }

                        public void handleResponse(JSONObject response) {
                            if (response != null) {
                                try {

                                    ApiResponse2<FitnessData> fitnessDefaultResponse =
                                            gson.fromJson(response.toString(), new
                                                    TypeToken<ApiResponse2<FitnessData>>() {
                                                    }.getType());
                                    // The status is read from the raw JSON, not from the parsed
                                    // object. A missing key throws into the catch, which shows the
                                    // toast.
                                    if (response.getString("status").contains("OK")) {
                                        FitnessData fitnessData = fitnessDefaultResponse.getData();
                                        AppPreferences.saveFitnessSummary(getApplicationContext(), fitnessData);
                                        Logger.log(TAG, "Successful fetch fitness summary" + fitnessData);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppUtils.showToast(getApplicationContext(),
                                            getString(AppResources.string.unexpected_error));
                                }
                            } else {
                                AppUtils.showToast(getApplicationContext(), getString(AppResources.string.unexpected_error));
                            }

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "volley Error : " + error.toString());
                            sendAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Fetch Fitness Summary");


                        }
                    }, header);

            postRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving target set : " + e.toString());
        }
    }


    private void logFetchError(String error) {
        Logger.log(TAG, "Error retrieving Fitness data : " + error);
    }

    /**
     * Logs an event with the given label under a fixed category and source. Any failure is only
     * logged, so analytics never interrupts the sync.
     */
    void sendAnalyticsEvent(CloveAnalyticsEvent event, String label) {
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics()
                    .logEvent(event.getEvent(), new CloveAnalyticsEventModel(label, "background_manage_fitness_data", "service").getBundle());
        } catch (Exception e) {
            Logger.log(TAG, "Firebase analytics failed");
        }
    }

    /**
     * get the list from preference manager and persist the data in sqlite
     */
    public static void populateDatabaseFromList(Context context) {

        // This empty list is replaced at once by the stored log; the stored value can be null.
        ArrayList<FitnessData> fitnessDataArrayList = new ArrayList<>();

        fitnessDataArrayList = AppPreferences.getFitnessLog(context);
        FitnessDatabase database = FitnessDatabase.getInstance();


        // A null or empty stored log inserts nothing and posts no event.
        if (fitnessDataArrayList != null && fitnessDataArrayList.size() > 0) {
            Collections.sort(fitnessDataArrayList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    FitnessData s1 = (FitnessData) o1;
                    FitnessData s2 = (FitnessData) o2;
                    return s1.getCreatedDate().compareTo(s2.getCreatedDate());
                }
            });
            Logger.log(TAG, " checkDatabaseCreatedOrNot fitness data" + fitnessDataArrayList);

            // Skips any entry whose day part, the text before "T" in createdDate, already appears
            // in the task_date column. Re-running therefore adds no duplicate days, and a second
            // entry for a day that is already in the table is skipped.
            for (int i = 0; i < fitnessDataArrayList.size(); i++) {
                // get only date
                if (!database.hasMatchingData("task_date", fitnessDataArrayList.get(i).getCreatedDate().split("T")[0]))
                    database.insertFitnessData(fitnessDataArrayList.get(i), true);
            }

            // Posts the earliest entry, index 0 after the ascending sort, even when every entry
            // was skipped as a duplicate.
            EventBus.getInstance().getBus().post(fitnessDataArrayList.get(0));
        }
    }

    /**
     * Fetches the user's WALK goals. On an "OK" status it saves the list, replaces mGoalList, and
     * makes the first goal current by storing its id and target.
     */
    private void fetchFitnessGoals() {

        HashMap<String, String> header = new HashMap<>();
        header.put("x-clove-user-id", mUserId);

        try {
            String url = RequestManager.getInstance().getUrl("fitness/goal?activityTypes=WALK");

            ApiJsonRequestWithHeaders postRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);

                        }

                        public void handleResponse(JSONObject response) {
                            if (response != null) {
                                try {

                                    ApiResponse2<ArrayList<FitnessData>> fitnessGoalResponse =
                                            gson.fromJson(response.toString(), new
                                                    TypeToken<ApiResponse2<ArrayList<FitnessData>>>() {
                                                    }.getType());
                                    if (response.getString("status").contains("OK")) {
                                        ArrayList<FitnessData> fitnessDataArrayList = fitnessGoalResponse.getData();
                                        AppPreferences.saveFitnessGoalList(getApplicationContext(), fitnessDataArrayList);
                                        mGoalList = fitnessDataArrayList;
                                        // An empty data list makes get(0) throw after the list has
                                        // already been saved and assigned. The catch then leaves
                                        // the goal id and target preferences unchanged.
                                        goalId = mGoalList.get(0).getGoalIdNumber();
                                        PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FITNESS_SAVED_GOAL_ID, mGoalList.get(0).getGoalIdNumber());
                                        PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FITNESS_TARGET_SET, mGoalList.get(0).getTarget());

                                        Logger.log(TAG, "Successful fetching fitness goal list");

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AppUtils.showToast(getApplicationContext(), getString(AppResources.string.unexpected_error));
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "volley Error : " + error.toString());
                            sendAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Fetch Fitness Goal");
                        }
                    }, header);

            postRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving target set : " + e.toString());

        }
    }

    /**
     * Posts a default goal: WALK measured in STEPS, a target of 10000 over 1 targeted day,
     * starting on the current date. All values are sent as strings.
     */
    private void createFitnessGoal() {
        HashMap<String, String> header = new HashMap<>();
        header.put("x-clove-user-id", mUserId);

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("activityType", "WALK");
            jsonData.put("activityBaseUnit", "STEPS");
            jsonData.put("targetedDays", "1");
            jsonData.put("target", "10000");
            jsonData.put("startDate", AppUtils.formatCurrentDate());


            Logger.log(TAG, "goal data" + jsonData);

            String url = RequestManager.getInstance().getUrl("fitness/goal");
            ApiJsonRequestWithHeaders postRequest = new ApiJsonRequestWithHeaders(Request.Method.POST, url, jsonData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);

                        }

                        public void handleResponse(JSONObject response) {
                            Logger.log(TAG, response.toString());

                            if (response != null) {
                                try {
                                    ApiResponse2<FitnessData> fitnessDefaultResponse =
                                            gson.fromJson(response.toString(), new
                                                    TypeToken<ApiResponse2<FitnessData>>() {
                                                    }.getType());
                                    if (response.getString("status").contains("OK")) {
                                        FitnessData fitnessData = fitnessDefaultResponse.getData();
                                        // The created goal's id and target go into the same
                                        // preferences the goal list uses. A non-zero id makes the
                                        // next sync skip goal creation.
                                        AppPreferences.saveFitnessGoalData(getApplicationContext(), fitnessData);

                                        PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FITNESS_SAVED_GOAL_ID, fitnessData.getGoalIdNumber());
                                        PreferenceHelper.savePreference(getApplicationContext(), PrefKey.FITNESS_TARGET_SET, fitnessData.getTarget());

                                        Logger.log(TAG, "fitness goal log :" + fitnessData);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log(TAG, "Server returned null as response");
                            sendAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Creating Fitness Goal");

                        }
                    }, header);

            postRequest.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(postRequest);

        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * IntentService destroys itself once its last intent has been handled, which can happen before
     * the queued responses arrive. Requests still queued under TAG are cancelled here.
     */
    @Override
    public void onDestroy() {
        RequestManager.getInstance().cancelAllRequests(TAG);
        stopSelf();
        super.onDestroy();
    }
}
