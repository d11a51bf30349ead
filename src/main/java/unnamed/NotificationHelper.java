/*
 * Builds and posts Android notifications for inbox, safety-net, fitness and thinking-about-you
 * events. Some show methods first save an InboxMessageModel through InboxStore or a row in
 * FitnessDatabase. Most show methods build an Intent for the screen a tap opens, wrap it in a
 * one-shot PendingIntent and hand it to postNotificationWithIntent. showGenericMessage and
 * showNotification use postNotification instead, which builds its own fixed Intent. Both posting
 * methods share one channel id and the requestCounter, which each PendingIntent and each notify
 * call advances. The single instance is created eagerly and reached through getInstance.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.model.FitnessCheerEvent;
import lanvivel.commons.inbox.model.CloveCMMessageTypes;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.CloveInboxMessageTypes;
import lanvivel.commons.inbox.model.InboxMessageModel;
import lanvivel.commons.inbox.model.NominatedStatus;
import lanvivel.commons.tauwithnewdesign.ThinkingAboutYouWihtSlideLayout;

public class NotificationHelper {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static NotificationHelper instance = new NotificationHelper();

    /**
     * Serves as both the PendingIntent request code and the notification id, and it is incremented
     * on every use. Distinct ids make notifications stack instead of replacing each other; they
     * start above 1, the id of the services' foreground notifications, which would replace them.
     * Distinct request codes stop a new PendingIntent from matching an earlier one with the same
     * action but different extras.
     */
    private int requestCounter = 2;
    /**
     * Channel id for every notification; on Android O and later the channel is created under this
     * id before each post.
     */
    private String channelId = "TitanWeNotificationCannel";
    private NotificationHelper() {
    }

    public static synchronized NotificationHelper getInstance() {
        return instance;
    }

    /*
     * These are for showing notification message and saving that message
     */

    public void showGenericMessage(Context context, String name, String msg, long timeStamp) {


        // Stored as GENERIC_MESSAGE, so the inbox card has no Yes/No buttons. Saving comes before
        // posting, so the inbox already holds the message if posting throws.
        InboxMessageModel genericModel = new InboxMessageModel(msg, CloveInboxMessageTypes.GENERIC_MESSAGE, "", "", "", name, timeStamp);


        InboxStore.getInstance().saveMessage(context, genericModel);


        // name becomes the notification title and msg its text, because postNotification puts its
        // message argument in the content title and its title argument in the content text.
        postNotification(context, getNotificationIcon(), name, msg, CloveInboxMessageTypes.GENERIC_MESSAGE);
    }

    public void showNomineeAcceptRejectNotification(Context context, String name, String title, String message, CloveCMNomineeAcceptStatus nomineeAcceptStatus, long timeStamp) {


        // Here the message text is the third constructor argument, while the nominated and invited
        // variants pass it fourth.
        InboxMessageModel messageModel = new InboxMessageModel(title, CloveInboxMessageTypes.NOMINEE_ACCEPT_REJECT_MESSAGE, message, "", "", name, timeStamp);

        int frament_pos = 0;
        Intent resultIntent = new Intent("SafetyDashboard");
        // The frame_pos extra is 1 when the app type is 0, and 0 otherwise.
        if (AppPreferences.getAppType(context) == 0) {
            frament_pos = 1;
        } else {
            frament_pos = 0;
        }

        resultIntent.putExtra("frament_pos", frament_pos);

        // SINGLE_TOP reuses the target activity when it is already on top, delivering the intent
        // to onNewIntent instead of starting another copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);


        InboxStore.getInstance().saveMessage(context, messageModel);


        // The notification shows the sender name as its title and title as its text; message is
        // only stored in the inbox.
        postNotificationWithIntent(context, getNotificationIcon(), name, title, CloveInboxMessageTypes.NOMINEE_ACCEPT_REJECT_MESSAGE, resultPendingIntent);
    }

    public void showNominatedNotification(Context context, String name, String title, String message, NominatedStatus nominatedStatus, long timeStamp) {
        CloveInboxMessageTypes inboxMessageType = CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE;

        // Any status other than NOMINATED stores the message as generic, so its inbox card has no
        // Yes/No buttons. The notification is still posted with the nominated type.
        if (nominatedStatus != NominatedStatus.NOMINATED) {
            inboxMessageType = CloveInboxMessageTypes.GENERIC_MESSAGE;
        }

        InboxMessageModel messageModel = new InboxMessageModel(title, inboxMessageType, "", message, "", name, timeStamp);

        int frament_pos = 0;

        Intent resultIntent = new Intent("SafetyDashboard");
        if (AppPreferences.getAppType(context) == 0) {
            // This is the nominee rule shifted by one: app type 0 gives frament_pos 2, any other
            // type gives 1.
            frament_pos = 2;
        } else {
            frament_pos = 1;
        }

        resultIntent.putExtra("frament_pos", frament_pos);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);


        InboxStore.getInstance().saveMessage(context, messageModel);

        postNotificationWithIntent(context, getNotificationIcon(), name, title, CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE, resultPendingIntent);
    }

    public void showInvitedNotification(Context context, String name, String title, String message, long timeStamp) {
        // Stored as YOU_WERE_INVITED_MESSAGE, so the inbox card gets Yes/No buttons that report
        // through onReject.
        InboxMessageModel messageModel = new InboxMessageModel(title, CloveInboxMessageTypes.YOU_WERE_INVITED_MESSAGE, "", message, "", name, timeStamp);

        int frament_pos;
        Intent resultIntent = new Intent("SafetyDashboard");

        if (AppPreferences.getAppType(context) == 0) {
            frament_pos = 2;
        } else {
            frament_pos = 1;
        }

        resultIntent.putExtra("frament_pos", frament_pos);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);


        InboxStore.getInstance().saveMessage(context, messageModel);


        postNotificationWithIntent(context, getNotificationIcon(), name, title, CloveInboxMessageTypes.YOU_WERE_INVITED_MESSAGE, resultPendingIntent);

    }


    public void showNotification(Context context, String title, String name, String id) {
        // title becomes the content title and name the content text. No inbox entry is saved.
        postNotification(context, getNotificationIcon(), title, name, null);
    }

    /**
     * The tap opens whatever activity answers the fixed action set below. Each call uses
     * requestCounter twice, once as the request code and once as the notification id. For example,
     * a counter at 4 gives request code 4 and id 5, and leaves the counter at 6.
     */
    private void postNotification(Context context, int icon, String message, String title, CloveInboxMessageTypes inboxMessageHandle) {
        NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(icon);
        mBuilder.setColor(ContextCompat.getColor(context, AppResources.color.notification_icon_color));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.mipmap.ic_launcher_titanwe));
        mBuilder.setContentTitle(message);


        mBuilder.setContentText(title);

        // The default notification sound is set on the builder. On Android O and later, the
        // channel's settings decide the sound instead.
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        // BigTextStyle lets the text expand past one line when the notification is opened.
        mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
                .bigText(title));

        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent("CloveCloveNetDashBoardActivityIF");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is taken from requestCounter, so each notification from this method
        // carries its own PendingIntent with the same action and no extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; earlier versions ignore the builder's channel id.
        // Creating a channel whose id already exists keeps its current importance, so repeating
        // the call on every post does not reset it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Acme notification", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(requestCounter++, mBuilder.build());

    }

    /**
     * Sets up the builder like postNotification, but the caller supplies the tap PendingIntent.
     * Each call advances requestCounter once, for the notification id.
     */
    private void postNotificationWithIntent(Context context, int icon, String message, String title, CloveInboxMessageTypes inboxMessageHandle, PendingIntent intent) {
        NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.mipmap.ic_launcher_titanwe));
        mBuilder.setContentTitle(message);
        mBuilder.setColor(ContextCompat.getColor(context, AppResources.color.notification_icon_color));
        mBuilder.setContentText(title);

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
                .bigText(title));

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(intent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Acme notification", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(requestCounter++, mBuilder.build());

    }


    public void showInviteeAcceptRejectNotification(Context context, String name, String title, String message, long timeStamp) {

        // The invitee's answer is stored as generic, so its card has no buttons, while the
        // notification is posted with the invitee accept/reject type.
        InboxMessageModel messageModel = new InboxMessageModel(title, CloveInboxMessageTypes.GENERIC_MESSAGE, "", message, "", name, timeStamp);


        int frament_pos = 0;
        Intent resultIntent = new Intent("SafetyDashboard");
        // Same frament_pos rule as the nominee accept/reject case: 1 for app type 0, else 0.
        if (AppPreferences.getAppType(context) == 0) {
            frament_pos = 1;
        } else {
            frament_pos = 0;
        }

        resultIntent.putExtra("frament_pos", frament_pos);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);


        InboxStore.getInstance().saveMessage(context, messageModel);


        postNotificationWithIntent(context, getNotificationIcon(), name, title, CloveInboxMessageTypes.INVITEE_ACCEPT_REJECT_MESSAGE, resultPendingIntent);
    }

    /**
     * Nothing is saved to the inbox. The tap opens FitnessDashboardActivity with is_from_dashboard
     * set to true.
     */
    public void showFitnessAcceptRejectNotification(Context context, String title, String message) {
        Intent resultIntent = new Intent(context, FitnessDashboardActivity.class);
        resultIntent.putExtra("is_from_dashboard", true);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);
    }

    /**
     * Only the panic trail-mode type is saved to the inbox. Every handled type posts with the
     * fitness accept/reject type, and a type that matches no branch posts nothing.
     */
    public void showCloveCMNotification(Context context, String title, String message, CloveCMMessageTypes inboxMessageType, long timeStamp) {

        if (inboxMessageType == CloveCMMessageTypes.PANIC_USE_TRAIL_MODE_MESSAGE) {

            InboxMessageModel messageModel = new InboxMessageModel(message, CloveInboxMessageTypes.GENERIC_MESSAGE, "", "", "", title, timeStamp);

            InboxStore.getInstance().saveMessage(context, messageModel);

            // This intent targets the activity that answers the drillmode action, not a named
            // class.
            Intent resultIntent = new Intent("drillmode");
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);

        } else if (inboxMessageType == CloveCMMessageTypes.FITNESSBUDDY_REQUEST_PENDING_MESSAGE) {
            Intent resultIntent = new Intent(context, FitnessDashboardActivity.class);
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        } else if (inboxMessageType == CloveCMMessageTypes.FITNESSBUDDY_LESS_BUDDIES_MESSAGE) {

            Intent resultIntent = new Intent(context, FitnessDashboardActivity.class);
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        } else if (inboxMessageType == CloveCMMessageTypes.TAU_NOT_CONFIGURED_MESSAGE) {


            Intent resultIntent = new Intent(context, ThinkingAboutYouWihtSlideLayout.class);
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        } else if (inboxMessageType == CloveCMMessageTypes.SAFETYNET_LESS_NOMINEE_MESSAGE) {

            // The four safety-net types all open the SafetyDashboard action with is_from_dashboard
            // set, and none of them carries frament_pos, unlike the nominee and invite
            // notifications.
            Intent resultIntent = new Intent("SafetyDashboard");
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        } else if (inboxMessageType == CloveCMMessageTypes.SAFETYNET_LESS_INVITEE_MESSAGE) {

            Intent resultIntent = new Intent("SafetyDashboard");
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        } else if (inboxMessageType == CloveCMMessageTypes.SAFETYNET_NOMINEE_REQUEST_PENDING_MESSAGE) {

            Intent resultIntent = new Intent("SafetyDashboard");
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        } else if (inboxMessageType == CloveCMMessageTypes.SAFETYNET_INVITEE_REQUEST_PENDING_MESSAGE) {

            Intent resultIntent = new Intent("SafetyDashboard");
            resultIntent.putExtra("is_from_dashboard", true);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

            postNotificationWithIntent(context, getNotificationIcon(), title, message, CloveInboxMessageTypes.FITNESS_ACCEPT_REJECT_MESSAGE, resultPendingIntent);


        }
    }


    public void showFitnessCheerNotification(Context context, String senderId, String name, String title, String message) {


        // Each cheer is stored in FitnessDatabase, stamped with the current date string, and not
        // in InboxStore.
        String storedDate = AppUtils.formatCurrentDateTime();

        FitnessDatabase.getInstance().insertNotification(senderId, name, title, message, storedDate);


        // The event is posted after the insert, so subscribers told of a new cheer can already
        // read its row.
        EventBus.getInstance().getBus().post(new FitnessCheerEvent());


        Intent resultIntent = new Intent(context, FitnessDashboardActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        postNotificationWithIntent(context, getNotificationIcon(), name, message, CloveInboxMessageTypes.FITNESSBUDDY_CHEER_MESSAGE, resultPendingIntent);


    }

    public void showThinkingAboutYouNotification(Context context, String name, String msg) {

        Intent resultIntent = new Intent(context, ThinkingAboutYouWihtSlideLayout.class);
        // tau_pos is 0 here and 1 in the slide variant; both open the same activity.
        resultIntent.putExtra("tau_pos", 0);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        postNotificationWithIntent(context, getNotificationIcon(), name, msg, CloveInboxMessageTypes.THINKING_ABOUT_YOU, resultPendingIntent);
    }


    public void showThinkingAboutYouSlideNotification(Context context, String name, String msg) {

        Intent resultIntent = new Intent(context, ThinkingAboutYouWihtSlideLayout.class);

        resultIntent.putExtra("tau_pos", 1);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        postNotificationWithIntent(context, getNotificationIcon(), name, msg, CloveInboxMessageTypes.THINKING_ABOUT_YOU, resultPendingIntent);
    }


    public void showSmileBackNotification(Context context, String name, String msg) {


        // Unlike the other ThinkingAboutYouWihtSlideLayout intents, this one sets no SINGLE_TOP
        // flag, so a tap may start a new instance even when one is already on top.
        Intent resultIntent = new Intent(context, ThinkingAboutYouWihtSlideLayout.class);
        resultIntent.putExtra("tau_pos", 0);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCounter++, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        postNotificationWithIntent(context, getNotificationIcon(), name, msg, CloveInboxMessageTypes.SMILE_BACK, resultPendingIntent);
    }


    private int getNotificationIcon() {

        // From Lollipop on, Android draws small notification icons as a silhouette from their
        // alpha channel, so the white icon is used there and older versions get the other
        // drawable.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? AppResources.drawable.white_notification_icon : AppResources.drawable.notificat;
    }
}
