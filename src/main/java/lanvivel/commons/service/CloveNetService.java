package lanvivel.commons.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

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
        EventBus.getInstance().getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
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
        switch (type) {
            case PANIC_ALERT_MESSAGE:
            case PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL:
            case PANIC_GET_LOCATION_MESSAGE:
                fetchPanic(context, type, panicCode);
                return true;
            case PANIC_END_MESSAGE:
                ClovePanicPersistanceManager.getInstance().removePanicMessage(context, panicCode);
                EventBus.getInstance().getBus().post(new CloveCMPanicEndMessage(panicCode));
                return true;
            default:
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
                AllUserLocationApiResponse panic = new Gson().fromJson(response.toString(), AllUserLocationApiResponse.class);
                if (!"OK".equals(panic.getStatus()) || panic.getData() == null) {
                    // The panic ended before its alert arrived.
                    Logger.info(TAG, "Panic " + panicCode + ": " + panic.getMessage());
                    return;
                }
                PanicMasterData master = panic.getData().getPanicMasterData();
                if (type == CloveCMMessageTypes.PANIC_GET_LOCATION_MESSAGE) {
                    askToHelp(context, panicCode, master);
                    return;
                }
                PanicMessage panicMessage = new PanicMessage(String.valueOf(master.getLatitude()),
                        String.valueOf(master.getLongitude()), panicCode, master.getUserId(),
                        master.getNeedyProfile().getName(), master.isTestMode(), alarmTime(master.getTimeStamp()),
                        master.getNeedyProfile().getDpUrl());
                panicMessage.setSecondLevel(type == CloveCMMessageTypes.PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL);
                showPanicAlert(context, panicMessage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Panic " + panicCode + " not fetched: " + error);
            }
        });
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /** Asks a nearby user, with their distance to the needy when this phone knows its position. */
    private static void askToHelp(Context context, String panicCode, PanicMasterData master) {
        Intent intent = new Intent(context, WillingToHelpActivity.class);
        intent.putExtra("panic-code", panicCode);
        Location here = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (here != null) {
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
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
