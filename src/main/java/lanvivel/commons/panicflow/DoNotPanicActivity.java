/*
 * Shows an incoming panic alert. It reads the PanicMessage from the launching intent, puts the SOS
 * fragment in the container, makes sure the nearby-device scan service runs with the panic code,
 * and raises an alert by waking the screen if it is off, looping an alarm at full music-stream
 * volume and vibrating. The hosted fragments call back through DoNotPanicFragmentListener: "tell
 * me what" silences the alarm and swaps in DontPanicFragment, and "show me" passes the message to
 * the next handler screen and finishes. The saved music volume is put back after ten seconds and
 * again in onStop, and the keyguard is re-enabled in onDestroy.
 */
package lanvivel.commons.panicflow;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.panichandlernew.NewPanicHandlerActivity;
import lanvivel.commons.secondlevelpanichandling.SecondLevelPanicHandlerActivity;
import lanvivel.commons.smsmodule.PanicMessage;

import unnamed.AppResources;
import unnamed.Logger;

public class DoNotPanicActivity extends CloveBaseActivity implements DoNotPanicFragmentListener {
    private static final String TAG = DoNotPanicActivity.class.getSimpleName();
    /**
     * Read from the "panic-message-key" extra. The fragments get it through getPanicMessage, and
     * the next screens receive it under the same key.
     */
    private PanicMessage mPanicMessage;
    private SosFragment mSosFragment;
    private DontPanicFragment mDontPanicFragment;
    private FragmentManager mFragmentManager;
    /**
     * Alarm player. It is set back to null once stopped and released, and both stop paths check
     * for null before touching it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * This and keyguardLock are set only by acquireWakeLock, which runs only when the screen was
     * off as the alert started.
     */
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Both handlers are created with the activity, so their delayed runnables run on the looper of
     * the thread that built it.
     */
    private Handler releaseWakeLock = new Handler();
    private Handler stopAlarm = new Handler();
    /**
     * Music-stream volume from before the alarm raised it. It is written back by the delayed
     * runnable in startAlarmSound and by onStop, and stays 0 if startAlarmSound fails before
     * reading it.
     */
    int volume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_no_panic);

        TextView testModeLabel = (TextView) findViewById(AppResources.id.mock_session_label);

        if (getIntent().hasExtra("panic-message-key"))
            mPanicMessage = (PanicMessage) getIntent().getSerializableExtra("panic-message-key");
        mFragmentManager = getSupportFragmentManager();
        mSosFragment = new SosFragment();
        mDontPanicFragment = new DontPanicFragment();

        // Test-mode messages show the mock-session label; all others hide it.
        if (mPanicMessage.isTestMode()) {
            testModeLabel.setVisibility(View.VISIBLE);
        } else {
            testModeLabel.setVisibility(View.GONE);
        }

        // The SOS fragment is always the first screen; DontPanicFragment appears only after
        // onTellMeWhatClicked.
        showSosFragment();

        ensureScanServiceRunning();
        startPanicAlert();
    }

    /**
     * Checks the running services for ScanNearByDeviceService by class name and calls startService
     * only when none matches, so a scan that is already running keeps the panic code it was
     * started with.
     */
    private void ensureScanServiceRunning() {

        boolean serviceRunning = false;
        //ensure service running
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, with no cap on the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (ScanNearByDeviceService.class.getName().equals(service.service.getClassName()))
            {
                serviceRunning = true;
            }
        }
        if (!serviceRunning)
        {
            Intent scanDeviceServiceIntent = new Intent(getBaseContext(), ScanNearByDeviceService.class);
            scanDeviceServiceIntent.putExtra("panic_code_extra", mPanicMessage.getPanicCode());
            startService(scanDeviceServiceIntent);
            Logger.log(TAG, "Service was not running .....started");
        }
    }

    /**
     * The wake lock is taken only when the screen was off and is released after 10 seconds. The
     * alarm is stopped after the same 10 seconds, while vibration lasts 3 seconds; the keyguard
     * stays disabled until onDestroy.
     */
    private void startPanicAlert() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn){
            acquireWakeLock();
            releaseWakeLock.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Release happens only while the lock is still held, because WakeLock.release
                    // throws on a lock that is not held.
                    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                }
            }, 10 * 1000);
        }
        startAlarmSound();
        // Scheduled even if startAlarmSound failed. The null and isPlaying checks make the
        // runnable do nothing then, or when onTellMeWhatClicked has already released the player.
        stopAlarm.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }, 10 * 1000);

        startVibration();

    }

    /**
     * commitAllowingStateLoss lets the replace go through even after the activity state has been
     * saved, instead of throwing.
     */
    private void showSosFragment() {
        mFragmentManager.beginTransaction()
                .replace(AppResources.id.activity_no_panic_fragment_container, mSosFragment, mSosFragment.getScreenName())
                .commitAllowingStateLoss();
    }

    private void showDontPanicFragment() {
        mFragmentManager.beginTransaction()
                .replace(AppResources.id.activity_no_panic_fragment_container, mDontPanicFragment, mDontPanicFragment.getScreenName())
                .commitAllowingStateLoss();
    }

    /**
     * Stops and releases the alarm the same way the 10-second timer does, logs the tap with the
     * needy id as the phone number, then swaps in the explanation fragment.
     */
    @Override
    public void onTellMeWhatClicked() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        CloveNewAnalyticsEventModel eventModel = new CloveNewAnalyticsEventModel();
        eventModel.setScreenName("panic_start_screen");
        eventModel.setUiElementName("tell_me_what_button");
        eventModel.setDescriptionKey("open_panic_warn_screen");
        eventModel.setPanicUserPhoneNumber(mPanicMessage.getNeedyId());
        logEvent2(CloveAnalyticsEvent.TAP, eventModel);
        showDontPanicFragment();
    }

    @Override
    public void onShowMeClicked() {
        // Second-level messages go to SecondLevelPanicHandlerActivity without an analytics event;
        // all others log a tap and open NewPanicHandlerActivity. Both branches pass the message
        // under the same key.
        if(mPanicMessage.isSecondLevel()) {
            Intent intent = new Intent(DoNotPanicActivity.this, SecondLevelPanicHandlerActivity.class);
            intent.putExtra("panic-message-key", mPanicMessage);
            startActivity(intent);
        }else
        {
            CloveNewAnalyticsEventModel eventModel = new CloveNewAnalyticsEventModel();
            eventModel.setScreenName("panic_warn_screen");
            eventModel.setUiElementName("show_me_button");
            eventModel.setDescriptionKey("open_panic_dashboard_screen");
            logEvent2(CloveAnalyticsEvent.TAP, eventModel);
            Intent intent = new Intent(DoNotPanicActivity.this, NewPanicHandlerActivity.class);
            intent.putExtra("panic-message-key", mPanicMessage);
            startActivity(intent);
            finish();
        }
        finish();
    }

    @Override
    public String getScreenName() {
        return "panic_start_screen";
    }

    /**
     * Restores the music volume saved in startAlarmSound whenever the activity stops, which covers
     * stopping before the 10-second restore has run.
     */
    @Override
    public void onStop() {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // keyguardLock is non-null only if acquireWakeLock ran, so the keyguard is re-enabled only
        // when this activity disabled it.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
        super.onDestroy();
    }

    @Override
    public PanicMessage getPanicMessage() {
        return mPanicMessage;
    }

    /**
     * FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. The
     * window flags keep it on and show the activity over the lock screen even after the wake lock
     * is released at 10 seconds.
     */
    public void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        wakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(TAG);
        keyguardLock.disableKeyguard();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        });
    }

    /**
     * Plays the asset police.mp3 in a loop after saving the current music-stream volume and
     * raising the stream to its maximum. It posts a restore of the saved volume 10 seconds later.
     */
    public void  startAlarmSound(){

        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("police.mp3");
            // The start offset and length are passed because an asset descriptor can point into a
            // larger file.
            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            mediaPlayer.prepare();

            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
            mediaPlayer.setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            // Looping keeps the sound going until the timer or the tap stops it.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
                    }
                }
            }, 10 * 1000);


        }catch (Exception e)
        {
            // Any failure, such as a missing asset or a failed prepare, is only printed. No sound
            // plays, and the stop checks skip the player because it is not playing.
            e.printStackTrace();
        }

    }

    /**
     * A single 3-second vibration, independent of the 10-second timers.
     */
    private void startVibration() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(3 * 1000);
    }
}
