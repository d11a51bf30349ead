package com.lanvivel.android.clove.ble;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvivel.android.clove.ui.paniccancel.PanicButtonPressed;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.CreatePanicApiResponseData;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.ServerApiNames;
import lanvivel.commons.smsmodule.SmsEncryptUtils;
import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.BtConnectionEvent;
import unnamed.EventBus;
import unnamed.LocationHelper;
import unnamed.LocationMode;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

/**
 * The app's link to the paired watch. Screens bind to it (LocalBinder) to read the watch's state
 * and to send it commands.
 */
public class BluetoothHandlerService extends Service {

    /** Colours of the watch LED (red 3, green 2, blue 1 in the LED byte). */
    public enum LedColor {
        RED, GREEN, BLUE
    }

    /** LED modes (0 off, 1 on, 2 blink in the LED byte). */
    public enum LedMode {
        OFF, ON, BLINK
    }

    /** Hands the bound screens this service. */
    public class LocalBinder extends Binder {
        public BluetoothHandlerService getService() {
            return BluetoothHandlerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /** Last battery level the watch reported in percent, -1 before any reading. */
    private int batteryLevel = -1;
    private BtConnectionEvent.ConnectionState connectionState = BtConnectionEvent.ConnectionState.DISCONNECTED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int readBattery() {
        return batteryLevel;
    }

    public BtConnectionEvent.ConnectionState getConnectionState() {
        return connectionState;
    }

    // ---- Panic: the watch's SOS button --------------------------------------------------------

    private static final String TAG = "BluetoothHandlerService";
    /** The time the screens' countdown gives the user to cancel a press. */
    private static final long PANIC_CANCEL_TIMEOUT = 30 * 1000;
    /** First field of the panic SMS, the marker CloveSMSReceiver looks for. */
    private static final String PANIC_SMS_MARKER = "CLOVE_" + "d2hhdbmluZ29mdGhpcw";

    private boolean panicActive;
    private long panicStartTime;
    private final Handler panicHandler = new Handler(Looper.getMainLooper());
    /** Code of the panic raised on the server, null until it is raised. */
    private String raisedPanicCode;
    private boolean sendingLocation;

    private final Runnable raisePanic = new Runnable() {
        @Override
        public void run() {
            // A drill raises no real alert: the drill screen takes the press.
            if (!PreferenceHelper.get(BluetoothHandlerService.this, PrefKey.DRILL_MODE, false)) {
                createPanic();
            }
        }
    };

    private final LocationListener panicLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getInstance().getBus().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().getBus().unregister(this);
        panicHandler.removeCallbacks(raisePanic);
        stopSendingLocation();
        super.onDestroy();
    }

    /** Whether a panic press from the watch has not been stopped yet. */
    public boolean isPanicActive() {
        return panicActive;
    }

    /** When the watch's panic press came, in System.currentTimeMillis() time. */
    public long getPanicStartTime() {
        return panicStartTime;
    }

    /**
     * The watch's SOS button was pressed. The screens show the countdown from the press time
     * (PanicButtonPressed); unless stopPanic() comes first, the panic is raised when it runs out.
     */
    public void onPanicButtonPressed() {
        panicActive = true;
        panicStartTime = System.currentTimeMillis();
        panicHandler.removeCallbacks(raisePanic);
        panicHandler.postDelayed(raisePanic, PANIC_CANCEL_TIMEOUT);
        final PanicButtonPressed event = new PanicButtonPressed(panicStartTime);
        panicHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().getBus().post(event);
            }
        });
    }

    /** Ends the running panic (the user cancelled it, or the drill ended). */
    public void stopPanic() {
        panicActive = false;
        panicHandler.removeCallbacks(raisePanic);
        stopSendingLocation();
    }

    /**
     * The panic ended (cancelled with the security answer, or closed by a guardian): its location
     * is no longer sent.
     */
    @Subscribe
    public void onPanicEnd(CloveCMPanicEndMessage message) {
        if (raisedPanicCode != null && raisedPanicCode.equals(message.getPanicCode())) {
            stopPanic();
        }
    }

    /**
     * Raises the panic on the server from the last known position; the server alerts the network.
     * The panic code is kept for the cancel screen, the accepted guardians get the panic SMS and
     * the position is sent while the panic lasts.
     */
    private void createPanic() {
        LocationHelper.requestLocation(this, LocationMode.MODE_VERY_FREQUENT, panicLocationListener);
        sendingLocation = true;
        final Location location = LocationHelper.getLastLocation();
        final String userId = AppPreferences.getUserId(this);
        JSONObject params = new JSONObject();
        try {
            params.put("userID", userId);
            if (location != null) {
                params.put("latitude", String.valueOf(location.getLatitude()));
                params.put("longitude", String.valueOf(location.getLongitude()));
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }
        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl(ServerApiNames.API_CREATE_PANIC + userId), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ApiResponse2<CreatePanicApiResponseData> created = new Gson().fromJson(response.toString(),
                                new TypeToken<ApiResponse2<CreatePanicApiResponseData>>() {
                                }.getType());
                        if (!"OK".equals(created.getStatus()) || created.getData() == null) {
                            Logger.error(TAG, "Panic not created: " + created.getMessage());
                            return;
                        }
                        raisedPanicCode = created.getData().getPanicCode();
                        PreferenceHelper.put(BluetoothHandlerService.this, PrefKey.PANIC_CODE, raisedPanicCode);
                        sendPanicSms(raisedPanicCode, location);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Panic not created: " + error);
            }
        });
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /**
     * Texts "needyId,needyName,latitude,longitude,panicCode", encrypted, behind the panic marker
     * to every accepted guardian.
     */
    private void sendPanicSms(String panicCode, Location location) {
        String payload = String.format("%s,%s,%s,%s,%s", AppPreferences.getUserId(this),
                AppPreferences.getUserModel(this).getName(),
                location != null ? location.getLatitude() : 0.0, location != null ? location.getLongitude() : 0.0,
                panicCode);
        String text;
        try {
            text = PANIC_SMS_MARKER + "," + SmsEncryptUtils.encrypt(payload);
        } catch (Exception e) {
            Logger.error(TAG, "Panic SMS not sent: " + e);
            return;
        }
        for (MyNomineeModel nominee : AppPreferences.getNominees(this)) {
            if (nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                try {
                    SmsManager.getDefault().sendTextMessage(nominee.getNomineeMobileNumber(), null, text, null, null);
                } catch (Exception e) {
                    Logger.error(TAG, "Panic SMS to " + nominee.getNomineeName() + " failed: " + e);
                }
            }
        }
    }

    private void sendLocation(Location location) {
        JSONObject params = new JSONObject();
        try {
            params.put("userID", AppPreferences.getUserId(this));
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }
        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl(ServerApiNames.API_UPDATE_LOCATION), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Location not sent: " + error);
            }
        });
        RequestManager.getInstance().addToRequestQueue(request);
    }

    private void stopSendingLocation() {
        if (sendingLocation) {
            LocationHelper.stopLocationUpdates(this, panicLocationListener);
            sendingLocation = false;
        }
        raisedPanicCode = null;
    }
}
