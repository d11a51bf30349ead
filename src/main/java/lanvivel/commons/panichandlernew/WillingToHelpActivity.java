/*
 * Alerts the current user that someone nearby needs help and records whether they will respond.
 * onCreate reads the panic code and distance from the intent, shows the message and calls
 * startAlert. startAlert wakes the screen if it is off, plays a looping alarm and vibrates.
 * Delayed handlers release the wake lock and stop the alarm after 10 seconds, and any button press
 * stops the alarm early. Yes, No and Maybe post the answer through submitResponse, and a
 * successful reply closes the screen, either at once or when its dialog is dismissed. onStop
 * cancels pending requests and onDestroy restores the keyguard.
 */
package lanvivel.commons.panichandlernew;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.Logger;
import unnamed.RequestManager;

public class WillingToHelpActivity extends CloveBaseActivity implements View.OnClickListener {
    private static final String TAG = "WillingToHelpActivity";
    private Button mYesButton;
    private Button mNoButton;
    private Button mMaybeButton;
    private TextView mMessageTv;
    private Button mStopAlarmButton;

    private String mPanicCode;
    private ProgressBar mProgressBar;
    private MediaPlayer mediaPlayer;
    private String mUserId;
    private String mMessageString;
    /**
     * Distance from the intent, in meters; it is used only to build the message.
     */
    private float mDistanceToNeedyInMeters;

    /**
     * Two separate handlers schedule the 10-second wake lock release and the 10-second alarm stop.
     */
    private Handler releaseWakeLock = new Handler();
    private Handler stopAlarm = new Handler();
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept so that onDestroy can re-enable the keyguard disabled in acquireWakeLock.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_willing_to_help);

        mYesButton = (Button) findViewById(AppResources.id.willing_to_help_yes_button);
        mNoButton = (Button) findViewById(AppResources.id.willing_to_help_no_button);
        mMaybeButton = (Button) findViewById(AppResources.id.willing_to_help_maybe_button);
        mMessageTv = (TextView) findViewById(AppResources.id.willing_to_help_tv);
        mProgressBar = (ProgressBar) findViewById(AppResources.id.willing_to_help_progress_bar);
        mStopAlarmButton = (Button) findViewById(AppResources.id.willing_to_help_stop_alarm_button);

        mYesButton.setOnClickListener(this);
        mNoButton.setOnClickListener(this);
        mMaybeButton.setOnClickListener(this);
        mStopAlarmButton.setOnClickListener(this);

        mUserId = AppPreferences.getUserId(getApplicationContext());

        Intent intent = getIntent();
        mPanicCode = intent.getStringExtra("panic-code");
        // A missing distance extra defaults to 1000, which falls into the kilometre branch below
        // and is reported as 1 km rather than in meters.
        mDistanceToNeedyInMeters = intent.getFloatExtra("distance-to-needy-in-meters", 1000);

        mMessageString = getString(AppResources.string.willing_to_help_message);

        // Below 1000 m the value is shown in meters; otherwise it is divided by 1000, so 450 stays
        // 450 "meters" and 2500 becomes 2.5 "kms". The message format receives the number and the
        // unit text in that order.
        if (mDistanceToNeedyInMeters < 1000) {
            mMessageTv.setText(String.format(mMessageString, mDistanceToNeedyInMeters, "meters"));
        } else {
            mMessageTv.setText(String.format(mMessageString, (mDistanceToNeedyInMeters/1000), "kms"));
        }

        startAlert();
    }

    private void startAlert() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is taken only when the screen is off; with the screen on, the alert uses
        // only sound and vibration.
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn) {
            acquireWakeLock();
            // Releases the wake lock after 10 seconds so the screen can turn off again; the isHeld
            // check skips a lock that is no longer held.
            releaseWakeLock.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(wakeLock!=null&&wakeLock.isHeld()){
                        wakeLock.release();
                    }
                }
            }, 10000);

        }

        playAlarmSound();
        // The alarm loops, so this delayed stop ends it after 10 seconds if no button has been
        // pressed.
        stopAlarm.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAlarmSound();
            }
        },10000);
        vibratePhone();
    }
    public void acquireWakeLock(){
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL and SCREEN_BRIGHT together with ACQUIRE_CAUSES_WAKEUP turn the screen on at full
        // brightness, rather than only keeping the CPU awake. The keyguard is then disabled so
        // that the prompt is visible without unlocking.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        wakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(TAG);
        keyguardLock.disableKeyguard();

        // Window flags are added on the UI thread. They turn the screen on, show the activity over
        // the lock screen and keep the screen on while it is visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
    /**
     * Creates a new player on each call and plays the bundled police.mp3 asset on a loop. Any
     * failure, such as a missing asset or a prepare error, is only printed, and the alert
     * continues without sound.
     */
    public void playAlarmSound() {
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd= this.getAssets().openFd("police.mp3");

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Uses the music stream's maximum volume, not its current level, as the player volume.
            float currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            mediaPlayer.setVolume(currentVolume, currentVolume);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates once, for 3000 ms.
     */
    private void vibratePhone() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(3000);
    }

    @Override
    public void onClick(View v) {
        // Every button stops the alarm first, so in the stop-alarm branch below the second call
        // finds no player and does nothing.
        stopAlarmSound();
        if (v.getId() == AppResources.id.willing_to_help_yes_button) {
            acceptHelp();
        } else if (v.getId() == AppResources.id.willing_to_help_no_button) {
            rejectHelp();
        } else if (v.getId() == AppResources.id.willing_to_help_maybe_button) {
            respondMaybe();
        } else if (v.getId() == AppResources.id.willing_to_help_stop_alarm_button) {
            stopAlarmSound();
        }
    }

    /**
     * Stops and releases the player only while it is playing, then nulls it, so the delayed stop
     * and later button presses have no effect.
     */
    private void stopAlarmSound() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void rejectHelp() {
        submitResponse(CloveCMNomineeAcceptStatus.REJECT);
    }

    private void acceptHelp() {
        submitResponse(CloveCMNomineeAcceptStatus.ACCEPT);

    }

    private void respondMaybe() {
        // Treat this same as Accept.
        submitResponse(CloveCMNomineeAcceptStatus.ACCEPT);
    }

    /**
     * Sends the user id, panic code and status value as a JSON POST to the
     * "cloveUserAcceptsToHelp" endpoint, and shows the progress bar until a reply or an error
     * arrives. The request is tagged with TAG so that onStop can cancel it.
     */
    private void submitResponse(final CloveCMNomineeAcceptStatus status) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("cloveNetUserId", mUserId);
            postParams.put("panicCode", mPanicCode);
            postParams.put("acceptStatus", status.getValue());
        } catch (Exception e) {
            Logger.log(TAG, "Error creating JSON Object");
            makeToastFromResource(this, AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
        }

        setProgressVisible(true);
        String endpoint = RequestManager.getInstance().getEndpoint("cloveUserAcceptsToHelp");
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, endpoint, postParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setProgressVisible(false);
                        if (response != null) {
                            try {
                                // A "status" of "OK" shows the confirmation dialog; for any status
                                // other than ACCEPT (in this class only REJECT) a toast is also
                                // shown and the activity finishes at once. Any other server status
                                // logs the message, shows a toast and finishes.
                                if(response.getString("status").equals("OK")){
                                    showMessageDialog(getString(AppResources.string.response_recorded),
                                            getString(AppResources.string.your_response_is_recorded_you_will_be_contacted));
                                    if(status != CloveCMNomineeAcceptStatus.ACCEPT){
                                        makeToastFromResource(WillingToHelpActivity.this, AppResources.string.your_response_is_recorded, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }else {
                                    Logger.log(TAG, "Error msg : " + response.getString("message"));
                                    makeToastFromResource(WillingToHelpActivity.this, AppResources.string.server_udpate_error_msg, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (Exception e1) {
                                // A reply with no "status" or "message" key ends up here: the
                                // error toast is shown, but the activity stays open.
                                makeToastFromResource(WillingToHelpActivity.this, AppResources.string.server_udpate_error_msg, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            makeToastFromResource(WillingToHelpActivity.this, AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // After a network or server error the activity stays open, so the user can
                        // press a button again.
                        setProgressVisible(false);
                        Logger.log(TAG, "volley Error : " + error.toString());
                        makeToastFromResource(WillingToHelpActivity.this, AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
                    }
                });

        apiRequest.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(apiRequest);
    }

    private void setProgressVisible(boolean b) {
        if (b) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onStop() {
        // Cancels any queued or in-flight request tagged with TAG when the screen stops.
        RequestManager.getInstance().cancelPendingRequests(TAG);
        super.onStop();
    }
    @Override
    public void onDestroy() {
        // Restores the lock screen disabled in acquireWakeLock. The field is null when the screen
        // was already on, because the lock is only taken when the screen is off.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
        super.onDestroy();
    }
    /**
     * Tapping OK or dismissing the dialog in any other way finishes the activity, so a confirmed
     * ACCEPT closes the screen once the user acknowledges it. Because the dialog is cancelable,
     * back or an outside touch also closes the screen.
     */
    private void showMessageDialog(String title, String message) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WillingToHelpActivity.this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(true);
        alertBuilder.setNeutralButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WillingToHelpActivity.this.finish();
                    }
                });
        alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WillingToHelpActivity.this.finish();
            }
        });
        AlertDialog okAlertDialog = alertBuilder.create();
        okAlertDialog.show();
    }
}
