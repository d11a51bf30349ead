/*
 * Drives the watch link service under Robolectric against a simulated CloveWatch whose address is
 * saved as the user's paired watch. One Otto subscriber appends every connection state, battery
 * level and device-info event to a shared list that the assertions read. The link is started the
 * way a boot starts it, and the paused main looper is idled after each action so that posted
 * callbacks run. The first test walks one connection through battery, device info, vibration,
 * panic and going out of range. The second checks that a watch tap opens and closes the phone
 * locator only while the "locator" flag is set.
 */
package com.lanvivel.android.clove.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanvivel.android.clove.OnBootReceiverCloveOnly;
import com.lanvivel.android.clove.ui.dashboard.FindPhoneOverlayActivity;
import com.lanvivel.android.clove.ui.features.PhoneLocatorActivity;
import com.renvaria.android.titanwe.R;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lanvivel.commons.model.server.UserDataModel;
import stubs.watch.CloveWatch;
import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.BatteryLevelEvent;
import unnamed.BleDeviceInfoEvent;
import unnamed.BtConnectionEvent;
import unnamed.EventBus;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;

/** The link to the paired watch (state, battery, device info, vibration) and find-my-phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerServiceTest {

    private Application app;
    private CloveWatch watch;
    /**
     * The subscriber fills this list and the tests read it; each step clears it first, so that an
     * exact list comparison sees only that step's events.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Each event kind is reduced to one comparable value: the state enum, the level as an Integer,
     * or the fixed string "device info". This lets lists and sets of mixed events be compared
     * directly.
     */
    private final Object subscriber = new Object() {
        @Subscribe
        public void on(BtConnectionEvent event) {
            events.add(event.getState());
        }

        @Subscribe
        public void on(BatteryLevelEvent event) {
            events.add(event.getLevel());
        }

        @Subscribe
        public void on(BleDeviceInfoEvent event) {
            events.add("device info");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        watch = new CloveWatch("A4:C1:38:00:00:01", "Clove_1_A1");
        // Only id and cloveDeviceBleId are set in the JSON, and the latter is the watch's address,
        // so the saved user model names this watch as the paired one.
        AppPreferences.saveUserModel(app, new Gson().fromJson(
                "{\"id\":\"7\",\"cloveDeviceBleId\":\"" + watch.address() + "\"}", UserDataModel.class));
        // The field is static, so it is reset here to keep one test's open locator from carrying
        // into the next.
        BluetoothHandlerService.locatorToggled = false;
        // The bus is a singleton, so tearDown must unregister this subscriber; otherwise a
        // subscriber left from an earlier test would keep adding to its own list.
        EventBus.getInstance().getBus().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().getBus().unregister(subscriber);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs everything due by then;
        // idle(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The link as a boot starts it. */
    private BluetoothHandlerService startAfterBoot() {
        // The receiver gets the boot intent directly, and Robolectric only records the service
        // start. That recorded intent is then used to create and start the service with flags 0
        // and start id 1.
        new OnBootReceiverCloveOnly().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothHandlerService.class.getName(), start.getComponent().getClassName());
        BluetoothHandlerService service = Robolectric.buildService(BluetoothHandlerService.class, start)
                .create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    @Test
    public void afterBootTheLinkReportsTheWatchAndVibratesIt() {
        BluetoothHandlerService service = startAfterBoot();

        assertTrue(watch.isConnected());
        assertEquals(BtConnectionEvent.ConnectionState.CONNECTED, service.getConnectionState());
        // Connected first; the battery and the device information follow in the watch's service order.
        assertEquals(BtConnectionEvent.ConnectionState.CONNECTED, events.get(0));
        // Battery and device info are compared as a set because their order follows the watch's
        // service order. 80 is the level the watch reports at this point.
        assertEquals(Set.of(80, "device info"), new HashSet<>(events.subList(1, events.size())));
        Analytics info = Analytics.getActiveInstance(app);
        assertNotNull(info);
        assertEquals(watch.model, info.getModelNumber());
        assertEquals(watch.serial, info.getSerialNumber());
        assertEquals(watch.firmware, info.getFirmwareVersion());
        assertEquals(watch.hardware, info.getDeviceVersion());
        assertEquals(watch.address(), info.getBtMacAddress());
        events.clear();
        // readBattery returns the known level at once, and idling then delivers the fresh reading
        // as a single event.
        assertEquals(80, service.readBattery());
        idle(0);
        assertEquals(List.of(80), events);   // the watch was asked again

        events.clear();
        // A battery change from the watch reaches both the bus and the Analytics singleton. 15 is
        // checked in both places.
        watch.setBattery(15);
        idle(0);
        assertEquals(List.of(15), events);
        assertEquals(15, Analytics.getInstance().getBatteryLevel());

        // Vibrating for 300 ms writes alert level 0x01 at once. Idling exactly 300 ms more reaches
        // the moment it is written back to 0x00.
        service.vibrateFor(300);
        idle(0);
        assertEquals(Byte.valueOf((byte) 0x01), watch.alertLevel());
        idle(300);
        assertEquals(Byte.valueOf((byte) 0x00), watch.alertLevel());

        // Three taps are a panic press, which lasts until the app stops it.
        watch.tap(3);
        idle(0);
        assertTrue(service.isPanicActive());
        // The panic start time is taken from the wall clock, so it has to lie within 5000 ms of
        // now.
        assertTrue(System.currentTimeMillis() - service.getPanicStartTime() < 5000);
        service.stopPanic();
        assertFalse(service.isPanicActive());

        events.clear();
        // Leaving range yields exactly one DISCONNECTED event, and the service's own state agrees
        // with it.
        watch.goOutOfRange();
        idle(0);
        assertEquals(List.of(BtConnectionEvent.ConnectionState.DISCONNECTED), events);
        assertEquals(BtConnectionEvent.ConnectionState.DISCONNECTED, service.getConnectionState());
    }

    @Test
    public void aTapOnTheWatchRingsThePhoneOnlyWithFindMyPhoneOn() {
        // The home tile's first use shows how the feature works, once.
        ActivityController<FindPhoneOverlayActivity> overlay = Robolectric.buildActivity(FindPhoneOverlayActivity.class).setup();
        // Setting up the overlay already turns FIRST_TIME_PHONE_OVERLAY (default true) to false,
        // so the overlay shows only on first use.
        assertFalse(PreferenceHelper.get(app, PrefKey.FIRST_TIME_PHONE_OVERLAY, true));
        overlay.get().findViewById(R.id.overlay_layout).performClick();
        assertTrue(overlay.get().isFinishing());

        startAfterBoot();
        watch.tap(1);
        idle(0);
        // The locator flag is still unset, so a tap starts no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceHelper.setFlag(app, "locator", true);   // as the home tile turns it on
        watch.tap(1);
        idle(0);
        Intent raised = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneLocatorActivity.class.getName(), raised.getComponent().getClassName());
        // The locator is started from a service context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((raised.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The phone's ringtone, as the media player finds it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ring volume starts at 2. Opening the locator raises it to the stream maximum, and
        // the second tap must restore 2.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        ActivityController<PhoneLocatorActivity> locator = Robolectric.buildActivity(PhoneLocatorActivity.class, raised).setup();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

        // A second tap on the watch closes it and puts the ring volume back.
        watch.tap(1);
        idle(0);
        assertTrue(locator.get().isFinishing());
        assertFalse(BluetoothHandlerService.locatorToggled);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The locator is driven through its full lifecycle so its teardown runs within this test.
        locator.pause().stop().destroy();
    }
}
