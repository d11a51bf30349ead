/*
 * Keeps the app's foreground service running and routes incoming push messages and bus events to
 * the screens they concern. onCreate posts the ongoing notification, starts the contact loader and
 * registers with the event bus, which onDestroy undoes; each start command carrying the push
 * action runs onPushMessage. That method decodes the message type from the intent extras and then
 * shows a notification, hands panic types to handlePanicPush, or drops unknown types. Panic alerts
 * are fetched from the server and then opened through showPanicAlert, which stores them, or
 * through askToHelp, which does not.
 */
package lanvivel.commons.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import lanvivel.commons.commonsplash.CloveContactLoaderIntentService;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import lanvivel.commons.inbox.model.CloveCMMessageTypes;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.panicflow.DoNotPanicActivity;
import lanvivel.commons.panichandlernew.AllUserLocationApiResponse;
import lanvivel.commons.panichandlernew.ClovePanicPersistanceManager;
import lanvivel.commons.panichandlernew.PanicMasterData;
import lanvivel.commons.panichandlernew.WillingToHelpActivity;
import lanvivel.commons.smsmodule.PanicMessage;
import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import lanvivel.commons.inbox.InboxActivity;
import lanvivel.commons.inbox.NotificationActivity;
import lanvivel.commons.inbox.NotificationView;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.NominatedStatus;
import lanvivel.commons.inbox.model.SurveyModel;
import unnamed.InboxUpdateEvent;
import unnamed.NotificationHelper;
import unnamed.R;
import unnamed.RequestManager;

/**
 * The app's long-running network service. It runs in the foreground (it is started with
 * startForegroundService on O and later) and is restarted by the system when killed. Each start
 * of the service also reloads the phone's contacts into the session cache that the invite screens
 * read.
 */
public class CloveNetService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26; from there the builder must name one, and
        // showSurveyNotification reuses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "TitanWeNotificationCannel";
            // Creating a channel whose id already exists only updates its name, so repeating this
            // on each onCreate is allowed.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.titan_notification_fg_msg), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        // After startForegroundService the service must call startForeground promptly, or the
        // system stops the app; the id must be non-zero.
        startForeground(1, builder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.titan_notification_fg_msg))
                .setContentIntent(AppUtils.createSplashPendingIntent(this))
                .setSmallIcon(R.drawable.notificat)
                .build());

        // On O and later the loader is also started as a foreground service, and the platform then
        // expects it to call startForeground itself.
        Intent contactLoader = new Intent(this, CloveContactLoaderIntentService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(contactLoader);
        } else {
            startService(contactLoader);
        }
        // Registering last means the @Subscribe handlers such as onPanicMessage are connected only
        // once the foreground notification is up.
        EventBus.getInstance().getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it can pass a null intent, so null is checked
        // before the action is read.
        if (intent != null && ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onPushMessage(intent.getExtras());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the bus from delivering events to a destroyed service.
        EventBus.getInstance().getBus().unregister(this);
        super.onDestroy();
    }

    // ---- Panic alerts from SMS and push -------------------------------------------------------

    private static final String TAG = "CloveNetService";

    /** A panic SMS (posted by CloveSMSReceiver) raises the alarm. */
    @Subscribe
    public void onPanicMessage(PanicMessage panicMessage) {
        showPanicAlert(this, panicMessage);
    }

    /** Keeps the alert among the pending ones (shown again on the home screen) and opens the alarm. */
    static void showPanicAlert(Context context, PanicMessage panicMessage) {
        ClovePanicPersistanceManager.getInstance().addPanicMessage(context, panicMessage);
        Intent intent = new Intent(context, DoNotPanicActivity.class);
        intent.putExtra("panic-message-key", panicMessage);
        // NEW_TASK is required because the context can be a Service or another non-Activity
        // context, from which startActivity otherwise throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Handles a panic push; its text is the panic code. An alert to a guardian (or, forwarded, to
     * a contact of the second level) raises the alarm with the panic's details from the server; a
     * request to a nearby user asks whether they will help; the end of a panic closes its screens.
     * Returns false for a message that is not about a panic.
     */
    public static boolean handlePanicPush(final Context context, final CloveCMMessageTypes type, final String panicCode) {
        // Three alert types share one path: each needs the panic's details from the server first,
        // and fetchPanic tells them apart by type.
        switch (type) {
            case PANIC_ALERT_MESSAGE:
            case PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL:
            case PANIC_GET_LOCATION_MESSAGE:
                fetchPanic(context, type, panicCode);
                return true;
            case PANIC_END_MESSAGE:
                // Ending removes the stored pending alert and posts CloveCMPanicEndMessage on the
                // bus for whichever screens subscribe; no network call is made.
                ClovePanicPersistanceManager.getInstance().removePanicMessage(context, panicCode);
                EventBus.getInstance().getBus().post(new CloveCMPanicEndMessage(panicCode));
                return true;
            default:
                // False lets the caller handle the message another way.
                return false;
        }
    }

    private static void fetchPanic(final Context context, final CloveCMMessageTypes type, final String panicCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("panicCode", panicCode);
            params.put("userID", AppPreferences.getUserId(context));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }
        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl("getalllocation"), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Gson maps the whole reply into AllUserLocationApiResponse; only a status equal
                // to the string OK with data present goes on, and any other reply just logs the
                // server's message.
                AllUserLocationApiResponse panic = new Gson().fromJson(response.toString(), AllUserLocationApiResponse.class);
                if (!"OK".equals(panic.getStatus()) || panic.getData() == null) {
                    // The panic ended before its alert arrived.
                    Logger.info(TAG, "Panic " + panicCode + ": " + panic.getMessage());
                    return;
                }
                PanicMasterData master = panic.getData().getPanicMasterData();
                // A location request goes to a nearby user, so it skips the stored alert and only
                // asks whether they will help.
                if (type == CloveCMMessageTypes.PANIC_GET_LOCATION_MESSAGE) {
                    askToHelp(context, panicCode, master);
                    return;
                }
                // Latitude and longitude are turned into strings with String.valueOf, for example
                // 12.5 becomes "12.5", as this constructor takes them.
                PanicMessage panicMessage = new PanicMessage(String.valueOf(master.getLatitude()),
                        String.valueOf(master.getLongitude()), panicCode, master.getUserId(),
                        master.getNeedyProfile().getName(), master.isTestMode(), alarmTime(master.getTimeStamp()),
                        master.getNeedyProfile().getDpUrl());
                // Only the second-level alert type sets this true; a direct guardian alert sets it
                // false.
                panicMessage.setSecondLevel(type == CloveCMMessageTypes.PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL);
                showPanicAlert(context, panicMessage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Panic " + panicCode + " not fetched: " + error);
            }
        });
        // The request is queued and the method returns at once; the alert opens later, from the
        // response listener.
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /** Asks a nearby user, with their distance to the needy when this phone knows its position. */
    private static void askToHelp(Context context, String panicCode, PanicMasterData master) {
        Intent intent = new Intent(context, WillingToHelpActivity.class);
        intent.putExtra("panic-code", panicCode);
        // getLastKnownLocation reads only the cached GPS fix and can return null when there is
        // none; the extra is then left out and the screen gets no distance.
        Location here = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (here != null) {
            // distanceBetween writes the metres into results[0]; a one-element array is enough,
            // since bearings are written only into longer arrays.
            float[] distance = new float[1];
            Location.distanceBetween(here.getLatitude(), here.getLongitude(), master.getLatitude(),
                    master.getLongitude(), distance);
            intent.putExtra("distance-to-needy-in-meters", distance[0]);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The alarm time the server gives (UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'); now if it can't be read. */
    private static long alarmTime(String timeStamp) {
        // The quoted Z is a literal, not a zone, so the zone comes from setTimeZone; a stamp
        // ending in .123Z is read as UTC with its milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse throws on a null or unreadable stamp, and the catch then falls back to the
            // current time, so the alarm still shows with a time.
            return format.parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    // ---- push messages -------------------------------------------------------------------------

    /**
     * Action of the intent that hands a received push (FCM data message) to this service; the
     * message's data are the intent's string extras: messageType (a CloveCMMessageTypes number),
     * senderId, senderName, text, timeStamp (ms) and, by type, status, panicCode or survey (JSON).
     */
    public static final String ACTION_PUSH_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Shows the message through NotificationHelper; a Thinking About You message also refreshes the
     * stored log (TAULogRetrieveService). Messages kept in the inbox also refresh an open inbox and
     * are shown in NotificationActivity, whose Continue opens the inbox. Panic alerts, location and
     * health checks and update checks are not handled here.
     */
    private void onPushMessage(Bundle data) {
        // messageType is a position in CloveCMMessageTypes.values(), so the enum's order must
        // match the sender's numbering; a missing or non-numeric value throws
        // NumberFormatException and an out-of-range one ArrayIndexOutOfBoundsException.
        CloveCMMessageTypes type = CloveCMMessageTypes.values()[Integer.parseInt(data.getString("messageType"))];
        // A missing sender or text defaults to an empty string; status has no default, because
        // only some types read it.
        String senderId = data.getString("senderId", "");
        String senderName = data.getString("senderName", "");
        String text = data.getString("text", "");
        String status = data.getString("status");
        // timeStamp must be present and numeric, in milliseconds; Long.parseLong throws otherwise.
        long timeStamp = Long.parseLong(data.getString("timeStamp"));
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        // Starts true; branches for messages the inbox does not keep set it false, and an unknown
        // type returns before the inbox step.
        boolean keptInInbox = true;
        switch (type) {
            case GENERIC_MESSAGE:
                notificationHelper.showGenericMessage(this, senderName, text, timeStamp);
                break;
            case NOMINEE_ACCEPT_REJECT_MESSAGE:
                notificationHelper.showNomineeAcceptRejectNotification(this, senderName, text, senderId,
                        CloveCMNomineeAcceptStatus.values()[Integer.parseInt(status)], timeStamp);
                break;
            case INVITEE_ACCEPT_REJECT_MESSAGE:
                notificationHelper.showInviteeAcceptRejectNotification(this, senderName, text, senderId, timeStamp);
                break;
            case YOU_WERE_NOMINATED_REMOVED_MESSAGE:
                notificationHelper.showNominatedNotification(this, senderName, text, senderId,
                        NominatedStatus.valueOf(status), timeStamp);
                break;
            case YOU_WERE_INVITED_REMOVED_MESSAGE:
                // Only NOMINATED gets the invite notification, and any other status falls back to
                // the generic one; valueOf throws on a null or unknown name.
                if (NominatedStatus.valueOf(status) == NominatedStatus.NOMINATED) {
                    notificationHelper.showInvitedNotification(this, senderName, text, senderId, timeStamp);
                } else {
                    notificationHelper.showGenericMessage(this, senderName, text, timeStamp);
                }
                break;
            case PANIC_ALERT_MESSAGE:
            case PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL:
            case PANIC_GET_LOCATION_MESSAGE:
                handlePanicPush(this, type, data.getString("panicCode"));
                keptInInbox = false;
                break;
            // Unlike the alerts, the end message is also shown and kept in the inbox, so
            // keptInInbox stays true.
            case PANIC_END_MESSAGE:
                handlePanicPush(this, type, data.getString("panicCode"));
                notificationHelper.showGenericMessage(this, senderName, text, timeStamp);
                break;
            // Shown like the reminders below, but with keptInInbox still true it also reaches the
            // inbox.
            case PANIC_USE_TRAIL_MODE_MESSAGE:
                notificationHelper.showCloveCMNotification(this, senderName, text, type, timeStamp);
                break;
            case FITNESSBUDDY_REQUEST_PENDING_MESSAGE:
            case FITNESSBUDDY_LESS_BUDDIES_MESSAGE:
            case TAU_NOT_CONFIGURED_MESSAGE:
            case SAFETYNET_LESS_NOMINEE_MESSAGE:
            case SAFETYNET_LESS_INVITEE_MESSAGE:
            case SAFETYNET_NOMINEE_REQUEST_PENDING_MESSAGE:
            case SAFETYNET_INVITEE_REQUEST_PENDING_MESSAGE:
                notificationHelper.showCloveCMNotification(this, senderName, text, type, timeStamp);
                keptInInbox = false;
                break;
            case FITNESSBUDDY_ACCEPT_REJECT_REQUEST_MESSAGE:
            case FITNESSBUDDY_NEW_REQUEST_MESSAGE:
            case FITNESSBUDDY_UNFRIEND_MESSAGE:
                notificationHelper.showFitnessAcceptRejectNotification(this, senderName, text);
                keptInInbox = false;
                break;
            case FITNESSBUDDY_CHEER_MESSAGE:
                notificationHelper.showFitnessCheerNotification(this, senderId, senderName, status, text);
                keptInInbox = false;
                break;
            case THINKING_ABOUT_YOU:
                notificationHelper.showThinkingAboutYouNotification(this, senderName, text);
                AppPreferences.startTauLogService(this);
                keptInInbox = false;
                break;
            case THINKINGABOUTYOU_ACCEPT_REJECT_MESSAGE:
            case TAU_NEW_REQUEST_MESSAGE:
                notificationHelper.showThinkingAboutYouSlideNotification(this, senderName, text);
                keptInInbox = false;
                break;
            case SMILE_BACK:
                notificationHelper.showSmileBackNotification(this, senderName, text);
                keptInInbox = false;
                break;
            case SURVEY_QUESTION_MESSAGE:
                showSurveyNotification(data.getString("survey"));
                keptInInbox = false;
                break;
            default:
                // Any type not listed is dropped here, with no notification and no inbox refresh.
                return;
        }
        if (keptInInbox) {
            EventBus.getInstance().getBus().post(new InboxUpdateEvent());
            Intent dialogIntent = new Intent(this, NotificationActivity.class);
            dialogIntent.putExtra("notification_title", senderName);
            dialogIntent.putExtra("notification_message", text);
            // The inbox intent travels as a Parcelable extra and is not started here.
            dialogIntent.putExtra("navigation_intent", new Intent(this, InboxActivity.class));
            // NEW_TASK is required because a Service starts this activity.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        }
    }

    /**
     * Keeps the survey for the home screen's survey dialog and posts it as notification 0 (the id
     * that NotificationView and the dialog cancel); tapping it opens NotificationView.
     */
    private void showSurveyNotification(String survey) {
        // The raw JSON is stored and the shown count reset to zero before the survey is parsed for
        // display.
        AppPreferences.saveSurvey(this, survey);
        AppPreferences.setSurveyed(this, true);
        AppPreferences.setSurveyShownCount(this, 0);
        SurveyModel surveyModel = new Gson().fromJson(survey, SurveyModel.class);
        Intent surveyIntent = new Intent(this, NotificationView.class);
        surveyIntent.putExtra("survey", surveyModel);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later survey replace the extras of the
        // earlier pending intent instead of adding another; FLAG_IMMUTABLE stops the holder from
        // filling in the intent.
        PendingIntent surveyPendingIntent = PendingIntent.getActivity(this, 0, surveyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the channel id that onCreate creates; on O and later a notification on a channel
        // that does not exist is not shown.
        notificationManager.notify(0, new NotificationCompat.Builder(this, "TitanWeNotificationCannel")
                .setSmallIcon(R.drawable.white_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(surveyModel.getText())
                .setAutoCancel(true)
                .setContentIntent(surveyPendingIntent)
                .build());
    }
}
