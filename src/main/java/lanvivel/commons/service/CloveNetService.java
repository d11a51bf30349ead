package lanvivel.commons.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;

import lanvivel.commons.inbox.InboxActivity;
import lanvivel.commons.inbox.NotificationActivity;
import lanvivel.commons.inbox.NotificationView;
import lanvivel.commons.inbox.model.CloveCMMessageTypes;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.inbox.model.NominatedStatus;
import lanvivel.commons.inbox.model.SurveyModel;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.InboxUpdateEvent;
import unnamed.NotificationHelper;
import unnamed.R;

/**
 * The app's long-running network service. It runs in the foreground (it is started with
 * startForegroundService on O and later) and is restarted by the system when killed.
 */
public class CloveNetService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "TitanWeNotificationCannel";
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.titan_notification_fg_msg), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(1, builder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.titan_notification_fg_msg))
                .setContentIntent(AppUtils.createSplashPendingIntent(this))
                .setSmallIcon(R.drawable.notificat)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onPushMessage(intent.getExtras());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---- push messages -------------------------------------------------------------------------

    /**
     * Action of the intent that hands a received push (FCM data message) to this service; the
     * message's data are the intent's string extras: messageType (a CloveCMMessageTypes number),
     * senderId, senderName, text, timeStamp (ms) and, by type, status, panicCode or survey (JSON).
     */
    public static final String ACTION_PUSH_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Shows the message through NotificationHelper. Messages kept in the inbox also refresh an open
     * inbox and are shown in NotificationActivity, whose Continue opens the inbox. Panic alerts,
     * location and health checks and update checks are not handled here.
     */
    private void onPushMessage(Bundle data) {
        CloveCMMessageTypes type = CloveCMMessageTypes.values()[Integer.parseInt(data.getString("messageType"))];
        String senderId = data.getString("senderId", "");
        String senderName = data.getString("senderName", "");
        String text = data.getString("text", "");
        String status = data.getString("status");
        long timeStamp = Long.parseLong(data.getString("timeStamp"));
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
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
                if (NominatedStatus.valueOf(status) == NominatedStatus.NOMINATED) {
                    notificationHelper.showInvitedNotification(this, senderName, text, senderId, timeStamp);
                } else {
                    notificationHelper.showGenericMessage(this, senderName, text, timeStamp);
                }
                break;
            case PANIC_END_MESSAGE:
                EventBus.getInstance().getBus().post(new CloveCMPanicEndMessage(data.getString("panicCode")));
                notificationHelper.showGenericMessage(this, senderName, text, timeStamp);
                break;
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
                return;
        }
        if (keptInInbox) {
            EventBus.getInstance().getBus().post(new InboxUpdateEvent());
            Intent dialogIntent = new Intent(this, NotificationActivity.class);
            dialogIntent.putExtra("notification_title", senderName);
            dialogIntent.putExtra("notification_message", text);
            dialogIntent.putExtra("navigation_intent", new Intent(this, InboxActivity.class));
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        }
    }

    /**
     * Keeps the survey for the home screen's survey dialog and posts it as notification 0 (the id
     * that NotificationView and the dialog cancel); tapping it opens NotificationView.
     */
    private void showSurveyNotification(String survey) {
        AppPreferences.saveSurvey(this, survey);
        AppPreferences.setSurveyed(this, true);
        AppPreferences.setSurveyShownCount(this, 0);
        SurveyModel surveyModel = new Gson().fromJson(survey, SurveyModel.class);
        Intent surveyIntent = new Intent(this, NotificationView.class);
        surveyIntent.putExtra("survey", surveyModel);
        PendingIntent surveyPendingIntent = PendingIntent.getActivity(this, 0, surveyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, new NotificationCompat.Builder(this, "TitanWeNotificationCannel")
                .setSmallIcon(R.drawable.white_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(surveyModel.getText())
                .setAutoCancel(true)
                .setContentIntent(surveyPendingIntent)
                .build());
    }
}
