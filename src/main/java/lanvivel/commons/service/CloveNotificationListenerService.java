package lanvivel.commons.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;

import java.util.ArrayList;

import lanvivel.commons.model.entities.NotificationType;
import unnamed.AppPreferences;
import unnamed.ContactItem;

/**
 * The app's notification listener. Once the user grants notification access (the home screen's
 * notification dialog asks for it), the system binds it and hands it the phone's notifications,
 * which the watch's notification profiles act on: the watch vibrates for every notification (ON),
 * for none (OFF), or for those whose sender, the notification's title, is a contact of the
 * profile's list by name or number.
 */
public class CloveNotificationListenerService extends NotificationListenerService {

    private static final int ALERT_MILLIS = 1000;

    private BluetoothHandlerService watchLink;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            watchLink = ((BluetoothHandlerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            watchLink = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, BluetoothHandlerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (watchLink != null && isForWatch(sbn.getNotification())) {
            watchLink.vibrateFor(ALERT_MILLIS);
        }
    }

    private boolean isForWatch(Notification notification) {
        if (AppPreferences.getNotificationType(this) == NotificationType.OFF) {
            return false;
        }
        ArrayList<ContactItem> contacts = AppPreferences.getSelectedNotifyContacts(this);
        if (contacts == null) {
            return true;
        }
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        String sender = title == null ? "" : title.toString().trim();
        for (ContactItem contact : contacts) {
            if (sender.equalsIgnoreCase(contact.getName()) || PhoneNumberUtils.compare(sender, contact.getPhoneNumber())) {
                return true;
            }
        }
        return false;
    }
}
