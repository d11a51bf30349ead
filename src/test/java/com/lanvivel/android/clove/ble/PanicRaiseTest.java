/*
 * Tests the SOS flow from the needy user's phone against a server store kept by StandInServerRule,
 * through the PanicWorld helper. setUp creates the user and a related guardian, signs both in,
 * fixes the phone's network location and creates, but does not start, the watch link service. Each
 * test calls onPanicButtonPressed directly and moves the main looper's clock with idleFor. Work
 * that reaches the server is polled with StandInServerRule.await, and the store is read under its
 * own monitor. The tests cover a raise after the countdown, a retry after the server refuses, a
 * cancel by slider during the countdown, and a later cancel that must pick the guardian from
 * offered contacts.
 */
package com.lanvivel.android.clove.ble;

import static com.renvaria.android.titanwe.PanicWorld.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvivel.android.clove.ui.drillmode.DrillModeActivity;
import com.lanvivel.android.clove.ui.paniccancel.PanicCancelActivity;
import com.renvaria.android.titanwe.PanicWorld;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;

import lanvivel.commons.smsmodule.SmsEncryptUtils;
import stubs.server.Store;
import unnamed.AppSessionHolder;
import unnamed.ContactItem;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

/**
 * The needy's side of an SOS: the watch's button press, the countdown in which it can be
 * cancelled, the panic raised on the stand-in server with the SMS to the guardians and the
 * location sent, and the later cancel that asks which contact is the guardian.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicRaiseTest {

    /**
     * The rule runs the server that PanicWorld is built on; its store holds the users and panics
     * asserted below.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private PanicWorld world;
    private Store.User me;
    private Store.User guardian;
    private ServiceController<BluetoothHandlerService> watchLink;
    private BluetoothHandlerService watch;
    private ActivityController<?> screen;

    @Before
    public void setUp() {
        world = new PanicWorld(rule);
        me = world.user("+919812345678", "Asha", null, null);
        // Only the guardian gets coordinates; the needy user's position comes from the phone
        // location set below.
        guardian = world.user("+919812345601", "Ravi", 12.98, 77.60);
        world.relate(me, guardian, 1);
        world.signIn(me, guardian);
        // These network-provider coordinates are the ones expected later in the panic's lat and in
        // the decrypted SMS.
        world.phoneAt(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946);
        // The service is created only, never started; the tests press the panic button through its
        // method instead.
        watchLink = Robolectric.buildService(BluetoothHandlerService.class).create();
        watch = watchLink.get();
    }

    @After
    public void tearDown() {
        // Only the slider and cancel tests open a screen, so screen is null otherwise.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        watchLink.destroy();
        // AppSessionHolder is a singleton; clearing its contacts keeps the cancel test's six
        // contacts out of later tests.
        AppSessionHolder.getInstance().setContacts(null);
    }

    private Store.Panic activePanic() {
        // The store is read under its monitor, the same lock the tests take when they change users
        // or create panics.
        synchronized (world.store) {
            return world.store.activePanic(me.id);
        }
    }

    @Test
    public void buttonPressRaisesThePanicWithSmsAndLocation() throws Exception {
        watch.onPanicButtonPressed();
        // At 29000 ms no panic exists; 1500 ms later (30500 in all) one does, so the countdown
        // ends between those two times.
        idleFor(29000);
        assertNull("raised only when the countdown is over", activePanic());

        idleFor(1500);
        // The saved PANIC_CODE appears only once the server has answered, so it is polled rather
        // than checked once.
        assertTrue(StandInServerRule.await(() -> !PreferenceHelper.get(world.app, PrefKey.PANIC_CODE, "").isEmpty()));
        Store.Panic panic = activePanic();
        assertEquals(panic.code, PreferenceHelper.get(world.app, PrefKey.PANIC_CODE, ""));
        assertEquals(12.9716, panic.lat, 1e-9);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(guardian.mobileNumber, sms.getDestinationAddress());
        // Split with limit 2 keeps every comma after the first inside parts[1]. That matters
        // because the decrypted payload is itself comma-separated as id, name, lat, lon and panic
        // code.
        String[] parts = sms.getText().split(",", 2);
        assertEquals("CLOVE_d2hhdbmluZ29mdGhpcw", parts[0]);
        assertEquals(me.id + ",Asha,12.9716,77.5946," + panic.code, SmsEncryptUtils.decrypt(parts[1]));

        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(12.975);
        moved.setLongitude(77.601);
        moved.setTime(System.currentTimeMillis());
        // A new fix delivered to the LocationManager's listeners must be forwarded to the server,
        // where the active panic's coordinates change to 12.975, 77.601.
        shadowOf((LocationManager) world.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        assertTrue(StandInServerRule.await(() -> activePanic().lat == 12.975));
        assertEquals(77.601, activePanic().lon, 1e-9);
    }

    @Test
    public void panicTheServerDidNotRaiseIsRaisedAgainAfterTheCountdown() {
        LocationManager locations = (LocationManager) world.app.getSystemService(Context.LOCATION_SERVICE);
        Store.User known;
        synchronized (world.store) {
            // The user is removed from the store so that the server refuses the panic. The removed
            // entry is kept to be put back later.
            known = world.store.users.remove(me.id);
        }
        watch.onPanicButtonPressed();
        idleFor(30500);
        // After a refused raise, no location listener may remain registered.
        assertTrue("no location sent for a panic the server refused",
                StandInServerRule.await(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty()));
        assertNull(activePanic());

        synchronized (world.store) {
            // Once the user is restored, another 30500 ms lets a second countdown run, and this
            // time the panic and SMS both arrive.
            world.store.users.put(me.id, known);
        }
        idleFor(30500);
        assertTrue(StandInServerRule.await(() -> activePanic() != null
                && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertEquals(guardian.mobileNumber, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void slidingWithinTheCountdownCancelsThePanic() {
        // Binding to the service hands back this test's service instance, so the drill screen
        // talks to the same object that raises the panic.
        shadowOf(world.app).setComponentNameAndServiceForBindService(
                new ComponentName(world.app, BluetoothHandlerService.class), watch.onBind(null));
        screen = Robolectric.buildActivity(DrillModeActivity.class).setup();
        idleFor(100);

        watch.onPanicButtonPressed();
        // Two seconds into the countdown the dialog shows 26 to 28 seconds left; the range allows
        // for how the timer rounds.
        idleFor(2000);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        assertTrue(((TextView) countdown.findViewById(R.id.panic_cancel_seconds_left_tv)).getText().toString()
                .matches("2[6-8] seconds left to cancel the SOS"));

        ((SeekBar) countdown.findViewById(R.id.panic_cancel_seekbar)).setProgress(100);
        // Dragging the seek bar to 100 closes the dialog and ends the panic at once.
        assertFalse(countdown.isShowing());
        assertFalse(watch.isPanicActive());

        // Waiting past the full countdown proves the cancel held: no panic is stored and no SMS is
        // sent.
        idleFor(30000);
        assertTrue(world.store.panics.isEmpty());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void cancellingLaterNeedsTheGuardiansName() {
        Store.Panic panic;
        synchronized (world.store) {
            // The panic is created straight in the store (the last argument is null), so the test
            // starts with an active panic and no countdown.
            panic = world.store.createPanic(me.id, 12.97, 77.59, null);
        }
        // The stored PANIC_CODE ties the cancel screen to this panic.
        PreferenceHelper.put(world.app, PrefKey.PANIC_CODE, panic.code);
        // Six contacts are given and the guardian's number matches the first. The question dialog
        // lists five of them.
        AppSessionHolder.getInstance().setContacts(new ArrayList<>(Arrays.asList(
                new ContactItem("1", "Ravi", guardian.mobileNumber, 1L), new ContactItem("2", "Bina", "+919800000002", 2L),
                new ContactItem("3", "Chitra", "+919800000003", 3L), new ContactItem("4", "Dev", "+919800000004", 4L),
                new ContactItem("5", "Esha", "+919800000005", 5L), new ContactItem("6", "Farid", "+919800000006", 6L))));
        screen = Robolectric.buildActivity(PanicCancelActivity.class).setup();
        PanicCancelActivity activity = (PanicCancelActivity) screen.get();

        // All five non-guardian names are accepted here, so whichever of them is offered first is
        // clicked and gives a wrong answer.
        answer(activity, "Bina", "Chitra", "Dev", "Esha", "Farid");
        assertEquals("Wrong answer", securityAnswer(activity, R.id.security_answer).getText().toString());
        // Closing after a wrong answer leaves the panic active and the activity open.
        securityAnswer(activity, R.id.close_btn).performClick();
        idleFor(100);
        assertTrue(activePanic() != null);
        assertFalse(activity.isFinishing());

        // Only the guardian's name is accepted this time; answer throws if it is not among the
        // five offered.
        answer(activity, "Ravi");
        // The server flips active to false asynchronously, so this is polled.
        assertTrue(StandInServerRule.await(() -> !panic.active));
        assertEquals("FALSE_ALARM", panic.rescueStatus);
        assertTrue(StandInServerRule.await(() -> "Safety mode cancelled successfully".equals(PanicWorld.latestToast())));
        assertEquals("Correct answer", securityAnswer(activity, R.id.security_answer).getText().toString());
        securityAnswer(activity, R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Aborts the SOS and picks the first offered name among the given ones. */
    private void answer(PanicCancelActivity activity, String... names) {
        // The abort button opens the question as a DialogFragment tagged "CancelPanicDialog",
        // found below by that tag.
        activity.findViewById(R.id.abort_button).performClick();
        idleFor(100);
        DialogFragment question = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CancelPanicDialog");
        RecyclerView options = question.getDialog().findViewById(R.id.recycler_contactlist);
        // RecyclerView creates its rows only during layout, so it is measured 1000 px wide and up
        // to 4000 px tall, then laid out, before counting children.
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        options.layout(0, 0, 1000, 4000);
        assertEquals(5, options.getChildCount());
        // Rows are scanned in order and the first with a matching name is clicked; the loop
        // returns after that single click.
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = options.getChildAt(i).findViewById(R.id.guardian_option);
            if (Arrays.asList(names).contains(option.getText().toString())) {
                option.performClick();
                idleFor(100);
                return;
            }
        }
        throw new AssertionError("none of " + Arrays.toString(names) + " offered");
    }

    private TextView securityAnswer(PanicCancelActivity activity, int id) {
        // The result dialog is tagged "SecurityAnswerDialog"; a missing fragment fails here
        // instead of with a null pointer below.
        DialogFragment result = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SecurityAnswerDialog");
        assertNotNull(result);
        return result.getDialog().findViewById(id);
    }
}
