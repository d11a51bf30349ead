/*
 * Runs a full-screen alert that makes the phone easy to find: it plays the default ringtone at
 * maximum ring volume, blinks the camera flash on a 200 ms timer and loops two frame animations.
 * If the screen is off, it also wakes the device and shows over the lock screen. The alert ends on
 * a dismiss tap, a new intent, a PhoneLocatorEvent from the bus, or a 10-second timeout. Each of
 * these stops the animations, releases the camera and restores the saved ringer mode and volume
 * before finishing. onDestroy repeats that cleanup, clears BluetoothHandlerService.locatorToggled
 * and gives back the wake lock and keyguard lock.
 */
package com.lanvivel.android.clove.ui.features;

import com.squareup.otto.Subscribe;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.lanvivel.android.clove.model.PhoneLocatorEvent;
import com.renvaria.android.titanwe.R;

import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;

public class PhoneLocatorActivity extends CloveBaseActivity implements View.OnClickListener {

    RelativeLayout container;
    TextView dismissButton;
    TextView titleView;
    private String logTag = PhoneLocatorActivity.class.getName();
    /**
     * Current flash state, read by the blink runnable to decide whether to switch the torch on or
     * off next.
     */
    private boolean torchOn;
    private AnimationDrawable containerAnimation;
    private AnimationDrawable dismissAnimation;
    private Camera camera;
    private Camera.Parameters cameraParameters;
    /**
     * Main-thread handler that carries the self-reposting blink runnable; clearing its callbacks
     * is what stops the blinking.
     */
    final Handler flashHandler = new Handler();
    Animation blinkAnimation;
    /**
     * Carries the 10-second auto-close runnable; onDestroy clears it so it cannot run after the
     * screen is gone.
     */
    private Handler timeoutHandler;
    Ringtone ringtone;
    PowerManager.WakeLock wakeLock;
    /**
     * Ringer mode and ring volume captured before they are forced to maximum, and written back by
     * restoreVolume and onStop.
     */
    int savedRingerMode, savedVolume;
    private Uri ringtoneUri;
    private AudioManager audioManager;
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_locator_main);
        timeoutHandler = new Handler();
        container = (RelativeLayout) findViewById(R.id.locator_container_rl);
        // The backgrounds are set to animation resources so that getBackground can be cast to
        // AnimationDrawable below; that cast holds only while these drawables are animation lists.
        container.setBackgroundResource(R.drawable.phone_locator_animation);
        dismissButton = (TextView) findViewById(R.id.locator_dismiss_button);
        dismissButton.setBackgroundResource(R.drawable.dismiss_animation);
        titleView = (TextView) findViewById(R.id.locator_title_tv);

        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        titleView.startAnimation(blinkAnimation);
        dismissButton.setOnClickListener(this);
        containerAnimation = (AnimationDrawable) container.getBackground();
        // Makes both frame animations loop until stopAnimations stops them.
        containerAnimation.setOneShot(false);
        dismissAnimation = (AnimationDrawable) dismissButton.getBackground();
        dismissAnimation.setOneShot(false);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        // With the screen off, a wake lock and keyguard bypass are taken, and the timeout also
        // releases the wake lock; for example, an alert started with the screen off closes itself
        // 10000 ms later.
        if (!isScreenOn) {
            acquireWakeLock();
            timeoutHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (wakeLock != null) {
                        if (wakeLock.isHeld())
                            wakeLock.release();
                    }
                    stopAnimations();
                    releaseCamera();
                    restoreVolume();
                    BluetoothHandlerService.locatorToggled = false;
                    finish();
                }

            }, 10000);
        } else {
            timeoutHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopAnimations();
                    releaseCamera();
                    restoreVolume();
                    BluetoothHandlerService.locatorToggled = false;
                    finish();
                }
            }, 10000);
        }
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.LOCATE_PHONE,
                "Phone Locator Screen",
                getScreenName(),
                "activity");
        // Order matters: initFlashlight already starts blinking once the camera opens, and
        // startAnimations starts it again, but startFlashBlink clears pending callbacks first, so
        // only one blink loop runs.
        setupRingtone();
        initFlashlight();
        startAnimations();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A second launch of this screen ends the alert already running instead of restarting it.
        stopAnimations();
        restoreVolume();
        releaseCamera();
        finish();
        super.onNewIntent(intent);

    }

    @Override
    public void onClick(View view) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,
                "Dismissed Phone Locator Screen",
                getScreenName(),
                "activity");
        restoreVolume();
        stopAnimations();
        releaseCamera();
        finish();
        BluetoothHandlerService.locatorToggled = false;
    }

    /**
     * On the first call it looks up the default ringtone, saves the current mode and volume,
     * forces normal ringer mode at maximum ring volume and plays. On a later call it does the same
     * only when the ringtone is not playing. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change
     * itself silent.
     */
    private void setupRingtone() {

        if (ringtone == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);

            audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

            savedRingerMode = audioManager.getRingerMode();
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                    maxVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            ringtone.setStreamType(AudioManager.STREAM_RING);

            // AudioAttributes and Ringtone.setAudioAttributes exist only from API 21, so older
            // devices rely on the stream type set above.
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                ringtone.setAudioAttributes(aa);
            }
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }
        } else {
            if (!ringtone.isPlaying()) {
                audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

                savedRingerMode = audioManager.getRingerMode();
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        maxVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                ringtone.play();
            }
        }
    }

    /**
     * Acts only once a ringtone exists: it stops the sound, then writes back the mode and volume
     * saved when the ringtone was set up.
     */
    private void restoreVolume() {
        if (ringtone != null) {
            ringtone.stop();
            audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(savedRingerMode);
            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                    savedVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private void startAnimations() {
        containerAnimation.start();
        startFlashBlink();
        dismissAnimation.start();
    }

    private void stopAnimations() {
        // Clears the blink runnable so the torch stops toggling; turning the torch off is left to
        // releaseCamera.
        flashHandler.removeCallbacksAndMessages(null);
        containerAnimation.stop();
        dismissAnimation.stop();
    }

    /**
     * Opens the camera only on devices that report a flash; a failure to open is logged, and the
     * torch methods then do nothing because camera stays null.
     */
    private void initFlashlight() {

        try {
            if (getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

                try {
                    camera = Camera.open();
                    cameraParameters = camera.getParameters();
                    startFlashBlink();
                } catch (Exception e) {
                    Logger.e(logTag, "Cannot open camera");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a runnable that flips the torch and reposts itself every 200 ms, so the flash is on
     * for 200 ms and off for 200 ms, a 400 ms cycle.
     */
    private void startFlashBlink() {

        try {
            flashHandler.removeCallbacksAndMessages(null);
            flashHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (torchOn == true) {
                        turnTorchOff();
                    } else {
                        turnTorchOn();
                    }
                    flashHandler.postDelayed(this, 200);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the blink loop before switching the torch off, so no pending toggle can turn it back
     * on. camera is then released and set to null, so repeated calls do nothing more.
     */
    private void releaseCamera() {
        try {
            flashHandler.removeCallbacksAndMessages(null);
            turnTorchOff();
            if (camera != null) {
                camera.release();
                camera = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnTorchOn() {
        try {
            // Fresh parameters are read before each switch, and the torch stays on only while the
            // preview runs.
            if (camera != null && cameraParameters != null) {
                cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);
                camera.startPreview();
                torchOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnTorchOff() {
        try {
            if (camera != null && cameraParameters != null) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                camera.stopPreview();
                torchOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The keyguard is disabled, and
     * the window flags keep the screen on and show this activity over the lock screen. The locks
     * are given back in onDestroy or by the timeout.
     */
    public void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, logTag);
        wakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock(logTag);
        keyguardLock.disableKeyguard();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        });

    }

    @Subscribe
    public void onLocatorPressedAgain(PhoneLocatorEvent event) {
        stopAnimations();
        restoreVolume();
        releaseCamera();
        finish();
    }

    @Override
    public void onStart() {
        EventBus.getInstance().getBus().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        // Writes the saved ringer mode and volume back whenever the screen leaves view, even if it
        // will return.
        audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setRingerMode(savedRingerMode);
            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                    savedVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the pending auto-close runnable so it cannot act on this destroyed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        // The timeout no longer runs, so the alert ends here however the screen closed.
        stopAnimations();
        releaseCamera();
        restoreVolume();
        BluetoothHandlerService.locatorToggled = false;
        // Released only when still held, since the timeout may already have released it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "C27_PhoneIsHere";
    }
}
