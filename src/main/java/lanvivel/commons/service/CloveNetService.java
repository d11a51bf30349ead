package lanvivel.commons.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import lanvivel.commons.commonsplash.CloveContactLoaderIntentService;

import unnamed.AppUtils;
import unnamed.R;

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

        Intent contactLoader = new Intent(this, CloveContactLoaderIntentService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(contactLoader);
        } else {
            startService(contactLoader);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
