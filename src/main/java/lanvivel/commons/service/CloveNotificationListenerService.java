package lanvivel.commons.service;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener. Once the user grants notification access (the home screen's
 * notification dialog asks for it), the system binds it and hands it the phone's notifications,
 * which the watch's notification profiles act on.
 */
public class CloveNotificationListenerService extends NotificationListenerService {
}
