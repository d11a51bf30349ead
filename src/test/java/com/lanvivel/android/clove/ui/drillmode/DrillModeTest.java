/*
 * Drives the drill screen against the rule's test server. Each test signs a user in with one
 * related guardian, and it binds the watch's BluetoothHandlerService so that a simulated watch
 * press reaches the screens. It then checks the DRILL_MODE preference, the server store and the
 * activities that were started. setUp builds the world, the users and the session contacts.
 * tearDown closes every screen that open recorded, destroys the service and clears the session
 * contacts, so no state carries into the next test. Tests that drive lifecycle steps by hand
 * destroy their own controllers and leave them out of screens.
 */
package com.lanvivel.android.clove.ui.drillmode;

import static com.renvaria.android.titanwe.PanicWorld.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import lanvivel.commons.inbox.model.CloveCMMessageTypes;
import lanvivel.commons.panicflow.DoNotPanicActivity;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.smsmodule.PanicMessage;
import lanvivel.commons.model.server.MyNomineeModel;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.ContactItem;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

/**
 * The drill: the guardians are picked and the server starts a mock session, the watch
 * press opens the drill screen instead of raising an alert, and ending it ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class DrillModeTest {

    /**
     * Gives PanicWorld its server in setUp. The static StandInServerRule.await returns a boolean,
     * and each test asserts on it to wait for server-side effects.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private PanicWorld world;
    private Store.User me;
    private Store.User guardian;
    private ServiceController<BluetoothHandlerService> watchLink;
    /**
     * Holds the controllers opened through open, plus the recreated screen in the second test, so
     * that tearDown can close them. Controllers that a test destroys itself are kept out of this
     * list.
     */
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        world = new PanicWorld(rule);
        me = world.user("+919812345678", "Asha", 12.9716, 77.5946);
        guardian = world.user("+919812345601", "Ravi", 12.98, 77.60);
        world.relate(me, guardian, 1);
        // Two contacts are set, but drillFromStartToEnd expects the drill list to show a single
        // row, the related guardian, so the second contact must not appear there.
        AppSessionHolder.getInstance().setContacts(new ArrayList<>(Arrays.asList(
                new ContactItem("1", "Ravi", guardian.mobileNumber, 1L), new ContactItem("2", "Bina", "+919800000002", 2L))));
        // Creates the watch service by hand and registers its binder for the service's
        // ComponentName. Any activity that binds to BluetoothHandlerService then gets this
        // instance, and tests can call onPanicButtonPressed on it directly.
        watchLink = Robolectric.buildService(BluetoothHandlerService.class).create();
        shadowOf(world.app).setComponentNameAndServiceForBindService(
                new ComponentName(world.app, BluetoothHandlerService.class), watchLink.get().onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Runs pause, stop and destroy in the order the activity lifecycle requires, starting
            // from the resumed state that setup or resume left.
            screen.pause().stop().destroy();
        }
        watchLink.destroy();
        // AppSessionHolder is a singleton that outlives this test instance, so its contacts are
        // reset here.
        AppSessionHolder.getInstance().setContacts(null);
    }

    /**
     * setup takes the activity through create, start, resume and visible. The controller is
     * recorded for tearDown, and idleFor(100) runs before the caller reads any views.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idleFor(100);
        return controller.get();
    }

    @Test
    public void drillFromStartToEnd() {
        world.signIn(me, guardian);
        DrillModeActivity drill = open(DrillModeActivity.class, new Intent("drillmode"));
        // Agreeing shows the guardian picker. A RecyclerView creates no child rows until it is
        // measured and laid out, so the list is forced to 1000 pixels wide and at most 2000 high
        // before its children are read.
        drill.findViewById(R.id.agree_button).performClick();
        idleFor(100);
        RecyclerView guardians = drill.findViewById(R.id.recycler_mock_contacts);
        guardians.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        guardians.layout(0, 0, 1000, 2000);
        assertEquals(1, guardians.getChildCount());
        assertEquals("Ravi", ((TextView) guardians.getChildAt(0).findViewById(R.id.guardian_name_tv)).getText().toString());
        guardians.getChildAt(0).findViewById(R.id.contact_guardian_selected_iv).performClick();
        drill.findViewById(R.id.submit_button).performClick();

        // DRILL_MODE turning true marks the end of the submit round trip. At that point the store
        // must hold an active panic for the user, flagged as a test, with the guardian among its
        // responders.
        assertTrue(StandInServerRule.await(() -> PreferenceHelper.get(world.app, PrefKey.DRILL_MODE, false)));
        Store.Panic mock = world.store.activePanic(me.id);
        assertTrue(mock.test);
        assertEquals("TM", world.store.responders(mock).get(guardian.id));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Delivers the panic push the way the guardian's phone receives it, keyed by the mock
        // panic's code. It must start DoNotPanicActivity with a PanicMessage in test mode.
        CloveNetService.handlePanicPush(world.app, CloveCMMessageTypes.PANIC_ALERT_MESSAGE, mock.code);
        assertTrue(StandInServerRule.await(() -> shadowOf(world.app).peekNextStartedActivity() != null));
        Intent guardiansAlarm = shadowOf(world.app).getNextStartedActivity();
        assertEquals(DoNotPanicActivity.class.getName(), guardiansAlarm.getComponent().getClassName());
        assertTrue(((PanicMessage) guardiansAlarm.getSerializableExtra("panic-message-key")).isTestMode());

        // A watch press while the drill screen is up must start an activity for a result with
        // request code 12. Robolectric only records started activities, so the test opens
        // DrillPanicActivity itself from the recorded intent.
        watchLink.get().onPanicButtonPressed();
        idleFor(100);
        ShadowActivity.IntentForResult mockPanic = shadowOf(drill).getNextStartedActivityForResult();
        assertEquals(12, mockPanic.requestCode);
        DrillPanicActivity panicScreen = open(DrillPanicActivity.class, mockPanic.intent);
        idleFor(1000);
        assertTrue(((TextView) panicScreen.findViewById(R.id.expiry_time)).getText().toString().startsWith("09:5"));

        // Ending asks for confirmation in a dialog. Pressing yes finishes the panic screen at
        // once, while the server-side close is awaited.
        panicScreen.findViewById(R.id.end_botton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_yes).performClick();
        assertTrue(panicScreen.isFinishing());
        // The preference is read with a default of true, so this wait succeeds only once the key
        // is explicitly false, and not while it is missing.
        assertTrue(StandInServerRule.await(() -> !mock.active && !PreferenceHelper.get(world.app, PrefKey.DRILL_MODE, true)));
        assertEquals("TEST_ENDED", mock.rescueStatus);

        // Hands the drill screen the result the panic screen returns, which must finish it and
        // leave the watch service with no active panic. Idling 31 seconds before the last check
        // lets any delayed alert show up in the store.
        shadowOf(drill).receiveResult(mockPanic.intent, Activity.RESULT_OK, null);
        assertTrue(drill.isFinishing());
        assertFalse(watchLink.get().isPanicActive());
        idleFor(31000);
        assertNull("no real alert after a drill", world.store.activePanic(me.id));
    }

    @Test
    public void drillEndedWhileItsScreenIsRecreatedRaisesNoAlert() {
        world.signIn(me, guardian);
        // Sets the flag directly, so the screen starts as if a server session had already begun
        // and the picker and submit steps are skipped.
        PreferenceHelper.put(world.app, PrefKey.DRILL_MODE, true);
        ActivityController<DrillModeActivity> drill = Robolectric.buildActivity(DrillModeActivity.class, new Intent("drillmode")).setup();
        idleFor(100);
        watchLink.get().onPanicButtonPressed();
        idleFor(100);
        ShadowActivity.IntentForResult mockPanic = shadowOf(drill.get()).getNextStartedActivityForResult();
        assertEquals(12, mockPanic.requestCode);

        // The drill ends while the screen below is gone (the phone turned, say): the new screen
        // gets the result before its service is bound again.
        PreferenceHelper.put(world.app, PrefKey.DRILL_MODE, false);
        drill.pause().stop().destroy();
        // Only create and start run, so the result below reaches the new screen before resume, the
        // order the comment above describes. The screen is added to screens because tearDown must
        // close it.
        ActivityController<DrillModeActivity> recreated = Robolectric.buildActivity(DrillModeActivity.class, new Intent("drillmode")).create().start();
        screens.add(recreated);
        shadowOf(recreated.get()).receiveResult(mockPanic.intent, Activity.RESULT_OK, null);
        recreated.resume();
        idleFor(31000);
        assertTrue(recreated.get().isFinishing());
        assertFalse(watchLink.get().isPanicActive());
        assertNull("no real alert after a drill", world.store.activePanic(me.id));
    }

    @Test
    public void leavingBeforeTheServerAnswersLeavesThePhoneOutOfTheDrill() {
        world.signIn(me, guardian);
        ActivityController<DrillModeActivity> drill = Robolectric.buildActivity(DrillModeActivity.class, new Intent("drillmode")).setup();
        idleFor(100);
        drill.get().findViewById(R.id.agree_button).performClick();
        idleFor(100);
        RecyclerView guardians = drill.get().findViewById(R.id.recycler_mock_contacts);
        guardians.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        guardians.layout(0, 0, 1000, 2000);
        guardians.getChildAt(0).findViewById(R.id.contact_guardian_selected_iv).performClick();
        drill.get().findViewById(R.id.submit_button).performClick();
        // Destroys the screen right after submit, while the request may still be in flight.
        drill.pause().stop().destroy();

        // First waits until the server has opened the panic, so the request has definitely arrived
        // before the reply is let through.
        assertTrue(StandInServerRule.await(() -> world.store.activePanic(me.id) != null));
        // The answer reaches the phone after the screen has gone.
        PanicWorld.runFor(100000);
        // Read with a default of false, so the key must be absent or false after the late reply.
        assertFalse(PreferenceHelper.get(world.app, PrefKey.DRILL_MODE, false));
    }

    @Test
    public void drillNeedsAGuardianWhoAccepted() {
        world.signIn(me, guardian);
        ArrayList<MyNomineeModel> pending = AppPreferences.getNominees(world.app);
        // Sets the first saved nominee's accept status to 0 before the screen opens, so no
        // guardian counts as accepted.
        pending.get(0).setAcceptStatus(0);
        AppPreferences.saveNominees(world.app, pending);
        DrillModeActivity drill = open(DrillModeActivity.class, new Intent("drillmode"));
        drill.findViewById(R.id.agree_button).performClick();
        idleFor(100);
        assertEquals("None of your guardians has accepted yet", PanicWorld.latestToast());
        // The picker is never inflated, so the list id is not found in the screen.
        assertNull(drill.findViewById(R.id.recycler_mock_contacts));
    }
}
