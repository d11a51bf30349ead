/*
 * Exercises what happens on the responders' phones while a panic is open. Each test starts from a
 * PanicWorld holding a needy, a guardian related with 1 and a contact related with 0. It also has
 * a panic already open for the needy and a created CloveNetService. Inputs reach the app from
 * outside by several routes: SMS PDUs go to CloveSMSReceiver, queued pushes go to
 * CloveNetService.handlePanicPush, and other users act through OtherPhone HTTP calls or direct
 * store edits under the store's lock. Tests then give the app time with idleFor or
 * PanicWorld.runFor and poll the outcome with StandInServerRule.await. The helper `open` records
 * every screen it opens so tearDown can take each one down.
 */
package lanvivel.commons.panichandlernew;

import static com.renvaria.android.titanwe.PanicWorld.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renvaria.android.titanwe.OtherPhone;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lanvivel.commons.inbox.model.CloveCMMessageTypes;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.panicflow.DoNotPanicActivity;
import lanvivel.commons.secondlevelpanichandling.SecondLevelPanicHandlerActivity;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.smsmodule.CloveSMSReceiver;
import lanvivel.commons.smsmodule.PanicMessage;
import lanvivel.commons.smsmodule.SmsEncryptUtils;
import stubs.server.Store;
import unnamed.R;

/**
 * The responders' side of an SOS against the stand-in server: a guardian alerted by the panic SMS
 * follows the needy and acts, a contact of the second level follows a forwarded panic to
 * its end, a nearby user says whether they will help, and the nearby-device report runs
 * while the panic lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicResponseTest {

    /**
     * Provides the server behind PanicWorld, OtherPhone calls and the raw HTTP request in the
     * willing-to-help test.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private PanicWorld world;
    private Store.User needy;
    private Store.User guardian;
    private Store.User contact;
    /**
     * Opened in setUp for every test; its code goes into the SMS and pushes, and tests read its
     * forwardedTo, actions and nearbyDevices as the server updates them.
     */
    private Store.Panic panic;
    /**
     * Only created, never started; tearDown destroys it after the screens.
     */
    private ServiceController<CloveNetService> netService;
    /**
     * Holds every controller built through `open`, in opening order, so tearDown can pause, stop
     * and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        world = new PanicWorld(rule);
        needy = world.user("+919812345678", "Asha", 12.9716, 77.5946);
        guardian = world.user("+919812345601", "Ravi", 12.9800, 77.6000);
        contact = world.user("+919812345602", "Chitra", 12.9900, 77.6100);
        // The two relations differ only in the last argument. Later tests expect the guardian and
        // the contact both in the responder list, and only the contact among those a forward
        // reaches.
        world.relate(needy, guardian, 1);
        world.relate(needy, contact, 0);
        synchronized (world.store) {
            // Opening the panic straight in the store means each test begins mid-panic without
            // going through the needy's app.
            panic = world.store.createPanic(needy.id, 12.9716, 77.5946, null);
        }
        netService = Robolectric.buildService(CloveNetService.class).create();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        netService.destroy();
    }

    /**
     * `setup()` drives the activity to resumed; `idleFor(100)` then lets work queued during
     * startup run before the activity is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idleFor(100);
        return controller.get();
    }

    /** The screen the last step started, checked to be of the given type. */
    private Intent started(Class<?> type) {
        // The start can happen after this call begins, so it is polled. `peek` leaves the intent
        // queued, and `getNextStartedActivity` then removes it so the next `started` sees the
        // following launch.
        assertTrue(StandInServerRule.await(() -> shadowOf(world.app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(world.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The alarm for the given alert, through "tell me what" and "show me" to the screen it leads to. */
    private Intent throughTheAlarm(Intent alarm) {
        // Opens the alarm screen, taps "tell me", waits, taps "show me", and returns the intent
        // that last tap launched, so callers can check or open the target screen.
        DoNotPanicActivity alert = open(DoNotPanicActivity.class, alarm);
        alert.findViewById(R.id.fragment_sos_tellme_button).performClick();
        idleFor(100);
        alert.findViewById(R.id.fragment_dontpanic_show_me_button).performClick();
        return shadowOf(alert).getNextStartedActivity();
    }

    /** One text, in as many parts as given, as a long SMS arrives. */
    private void deliverSms(String from, String... parts) throws Exception {
        // Each part becomes its own PDU from the same sender, and all of them arrive in one
        // broadcast, as the parts of a long SMS do.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = OtherPhone.smsPdu(from, parts[i]);
        }
        new CloveSMSReceiver().onReceive(world.app, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
    }

    /** The push the server queued for the user, handed to the app as the push service would. */
    private void deliverPush(Store.User to, String type) {
        // The whole outbox is scanned and the last match is kept, so with several pushes of one
        // type the newest is delivered.
        Store.Event push = null;
        synchronized (world.store) {
            for (Store.Event e : world.store.pushOutbox) {
                if (e.toUserId == to.id && e.type.equals(type)) {
                    push = e;
                }
            }
        }
        assertNotNull(type + " for " + to.name, push);
        // The push type string must be a CloveCMMessageTypes constant, or valueOf throws. The test
        // also requires handlePanicPush to return true.
        assertTrue(CloveNetService.handlePanicPush(world.app, CloveCMMessageTypes.valueOf(push.type), push.text));
    }

    private static void layOut(RecyclerView list) {
        // The width is exact and the height is at most 4000, so every row of these short lists
        // gets a view that can be read by index.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
    }

    private static GoogleMap map(FragmentActivity activity, int fragmentId) {
        // getMapAsync reports through a callback, so the map is caught in a reference and
        // idleFor(10) gives it a chance to arrive. If it has not arrived, null is returned, and
        // the surrounding await simply calls `map` again.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(map::set);
        idleFor(10);
        return map.get();
    }

    @Test
    public void guardianFollowsTheNeedyFromThePanicSmsAndActs() throws Exception {
        world.signIn(guardian);
        world.phoneAt(LocationManager.GPS_PROVIDER, 12.9800, 77.6000);
        // The body after the fixed prefix is the encrypted "id,name,lat,lon,code" of the needy,
        // which the receiver must decrypt to raise the alarm.
        deliverSms(needy.mobileNumber, "CLOVE_d2hhdbmluZ29mdGhpcw," + SmsEncryptUtils.encrypt(
                needy.id + ",Asha,12.9716,77.5946," + panic.code));

        Intent alarm = started(DoNotPanicActivity.class);
        assertEquals("Asha", ((PanicMessage) alarm.getSerializableExtra("panic-message-key")).getNeedyName());
        NewPanicHandlerActivity handler = open(NewPanicHandlerActivity.class, throughTheAlarm(alarm));
        TextView needyDetails = handler.findViewById(R.id.panic_handler_user_details_tv);
        // The handler first describes the needy as having sounded the alarm, before any movement
        // is seen.
        assertTrue(StandInServerRule.await(() -> needyDetails.getText().toString().contains("Sounded Alarm")));

        synchronized (world.store) {
            // Moving the needy 0.0044° north in the store must show up after the next poll as a
            // "MOVING" status and a marker at the new latitude.
            world.store.setLocation(needy.id, 12.9760, 77.5946);
        }
        idleFor(10000);
        assertTrue(StandInServerRule.await(() -> needyDetails.getText().toString().startsWith("MOVING")));
        assertTrue(StandInServerRule.await(() -> map(handler, R.id.panic_handler_map_fragment).getMarkers().stream()
                .anyMatch(m -> m.getPosition().latitude == 12.9760)));
        TextView driveTime = handler.findViewById(R.id.panic_action_drive_time_tv);
        // The drive-time line must read like "12 mins (1.3 km)": whole minutes, then kilometres
        // with one decimal.
        assertTrue(StandInServerRule.await(() -> driveTime.getText().toString().matches("\\d+ mins \\(\\d+\\.\\d km\\)")));

        handler.findViewById(R.id.panic_action_drive).performClick();
        // Drive opens navigation to the needy's latest store position; 12.9760 prints as 12.976 as
        // a double.
        assertEquals("google.navigation:q=12.976,77.5946", shadowOf(handler).getNextStartedActivity().getDataString());
        handler.findViewById(R.id.panic_action_alert_contacts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        // Confirming the alert both forwards the panic to the contact and records a second action,
        // after the drive action recorded by the tap above.
        assertTrue(StandInServerRule.await(() -> panic.forwardedTo.contains(contact.id) && panic.actions.size() == 2));
        assertEquals("IS_DRIVING_TO_NEEDY", panic.actions.get(0).action);
        assertEquals("ALERTED_ANGELS", panic.actions.get(1).action);
        // The forward queues a second-level push for the contact whose text is the panic code.
        assertTrue(world.store.pushOutbox.stream().anyMatch(e -> e.toUserId == contact.id
                && e.type.equals("PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL") && e.text.equals(panic.code)));

        idleFor(10000);
        RecyclerView log = handler.findViewById(R.id.logsRecyclerView);
        assertTrue(StandInServerRule.await(() -> log.getAdapter().getItemCount() == 2));
        layOut(log);
        // The guardian's own drive action is listed in the second person, with the needy's name.
        assertEquals("You are driving to Asha",
                ((TextView) log.getChildAt(0).findViewById(R.id.alert_msg)).getText().toString());

        // Chitra's phone reports Asha's watch nearby: Ravi's map shows Asha roughly there, poll after poll.
        synchronized (world.store) {
            // The needy's device address is set so the report below matches it.
            needy.cloveDeviceBleId = "A4:C1:38:00:00:01";
        }
        // The contact's phone reports that address from 12.99, 77.61, which is the contact's
        // position rather than the needy's.
        new OtherPhone(rule.server, contact.id).call("POST", "panic/nearByDevice", "{\"panicCode\":\"" + panic.code
                + "\",\"latitude\":\"12.99\",\"longitude\":\"77.61\",\"devices\":[{\"address\":\"A4:C1:38:00:00:01\"}]}");
        PanicWorld.runFor(20000);
        // The map marks a circle centred on the reporting phone's position, and a dialog built
        // from `appromate_msg` followed by the needy's name tells the guardian.
        assertTrue(StandInServerRule.await(() -> map(handler, R.id.panic_handler_map_fragment).getCircles().stream()
                .anyMatch(c -> c.getCenter().latitude == 12.99 && c.getCenter().longitude == 77.61)));
        assertEquals(String.format(handler.getString(R.string.appromate_msg), "Asha") + " Asha",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.appro_msg)).getText().toString());
        // The approximate-location dialog leaves the handler screen running.
        assertFalse(handler.isFinishing());
    }

    @Test
    public void panicSmsInTwoPartsRaisesTheAlarm() throws Exception {
        world.signIn(guardian);
        String text = "CLOVE_d2hhdbmluZ29mdGhpcw," + SmsEncryptUtils.encrypt(needy.id + ",Asha,12.9716,77.5946," + panic.code);
        // Splitting at character 40 makes two PDUs, so the receiver must join the parts before it
        // can decrypt the panic code checked below.
        deliverSms(needy.mobileNumber, text.substring(0, 40), text.substring(40));
        Intent alarm = started(DoNotPanicActivity.class);
        assertEquals(panic.code, ((PanicMessage) alarm.getSerializableExtra("panic-message-key")).getPanicCode());
    }

    @Test
    public void panicSmsThatIsNotEncryptedRaisesNoAlarm() throws Exception {
        world.signIn(guardian);
        // The same fields only Base64-encoded, without SmsEncryptUtils, must start no screen at
        // all.
        deliverSms(needy.mobileNumber, "CLOVE_d2hhdbmluZ29mdGhpcw," + Base64.encodeToString(
                (needy.id + ",Asha,12.9716,77.5946," + panic.code).getBytes(), Base64.NO_WRAP));
        idleFor(100);
        assertNull(shadowOf(world.app).peekNextStartedActivity());
    }

    @Test
    public void secondLevelContactFollowsTheForwardedPanicUntilTheNeedyIsRescued() {
        Store.User friend = world.user("+919812345603", "Dev", 12.9950, 77.6200);
        world.signIn(friend);
        synchronized (world.store) {
            // The forward and the push are set up the way the server's forwarding creates them,
            // without a guardian's action.
            panic.forwardedTo.add(friend.id);
            world.store.push(friend.id, "PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL", panic.code);
        }
        deliverPush(friend, "PANIC_ALERT_MESSAGE_FOR_SECOND_LEVEL");

        Intent alarm = started(DoNotPanicActivity.class);
        // The second-level flag is what sends "show me" to SecondLevelPanicHandlerActivity instead
        // of the guardian's handler.
        assertTrue(((PanicMessage) alarm.getSerializableExtra("panic-message-key")).isSecondLevel());
        Intent follow = throughTheAlarm(alarm);
        assertEquals(SecondLevelPanicHandlerActivity.class.getName(), follow.getComponent().getClassName());
        SecondLevelPanicHandlerActivity handler = open(SecondLevelPanicHandlerActivity.class, follow);
        idleFor(10000);
        // The follower's map shows a single marker for the needy.
        assertTrue(StandInServerRule.await(() -> map(handler, R.id.second_level_panic_handler_map_fragment)
                .getMarkers().size() == 1));

        synchronized (world.store) {
            // Closing the panic as RESCUED by the guardian must reach the follower on a later poll
            // as a dialog naming both people; its OK button ends the screen.
            world.store.closePanic(panic, "RESCUED", guardian);
        }
        idleFor(10000);
        assertTrue(StandInServerRule.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_tv) != null));
        Dialog rescued = ShadowDialog.getLatestDialog();
        assertEquals("Panic of Asha was rescued by Ravi",
                ((TextView) rescued.findViewById(R.id.dialog_message_tv)).getText().toString());
        rescued.findViewById(R.id.ok_close_button).performClick();
        assertTrue(handler.isFinishing());
    }

    @Test
    public void nearbyUserAnswersWillingToHelp() throws Exception {
        Store.User passerby = world.user("+919812345604", "Esha", 12.9745, 77.5946);
        world.signIn(passerby);
        world.phoneAt(LocationManager.GPS_PROVIDER, 12.9745, 77.5946);
        synchronized (world.store) {
            // The panic from setUp is closed first, so the createPanic request below opens a fresh
            // one that activePanic then returns.
            world.store.closePanic(panic, "FALSE_ALARM", needy);
        }
        HttpURLConnection needysPhone = (HttpURLConnection) new URL(rule.server.baseUrl() + "createPanic/" + needy.id)
                .openConnection();
        needysPhone.setRequestMethod("POST");
        assertEquals(200, needysPhone.getResponseCode());
        Store.Panic raised = world.store.activePanic(needy.id);
        deliverPush(passerby, "PANIC_GET_LOCATION_MESSAGE");

        Intent ask = started(WillingToHelpActivity.class);
        WillingToHelpActivity willing = open(WillingToHelpActivity.class, ask);
        // The passerby is 0.0029° of latitude south of the needy. At about 111.2 km per degree
        // that is about 322 m, hence the "3xx.x meters" pattern.
        assertTrue(((TextView) willing.findViewById(R.id.willing_to_help_tv)).getText().toString()
                .matches("Someone 3\\d\\d\\.\\d meters away from you needs help\\. Will you help\\?"));
        willing.findViewById(R.id.willing_to_help_yes_button).performClick();
        // Tapping yes must make the server record 1 for the passerby in the new panic's
        // volunteers, and list them among its responders as "VL".
        assertTrue(StandInServerRule.await(() -> Integer.valueOf(1).equals(raised.volunteers.get(passerby.id))));
        synchronized (world.store) {
            assertEquals("VL", world.store.responders(raised).get(passerby.id));
        }
    }

    @Test
    public void nearbyDevicesAreReportedWhileThePanicLasts() {
        world.signIn(guardian);
        world.phoneAt(LocationManager.GPS_PROVIDER, 12.9800, 77.6000);
        // Bluetooth is switched on before the service starts, and the start intent carries the
        // panic code to report under.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<ScanNearByDeviceService> scan = Robolectric.buildService(ScanNearByDeviceService.class,
                new Intent().putExtra("panic_code_extra", panic.code)).create().startCommand(0, 1);

        idleFor(10000);
        assertTrue(StandInServerRule.await(() -> !panic.nearbyDevices.isEmpty()));
        assertEquals("BLUETOOTH", panic.nearbyDevices.get(0).get("scanType").getAsString());
        // The first report is a Bluetooth scan tagged with the phone's own latitude, set to 12.98
        // above.
        assertEquals(12.98, panic.nearbyDevices.get(0).get("latitude").getAsDouble(), 1e-9);

        synchronized (world.store) {
            world.store.closePanic(panic, "RESCUED", guardian);
        }
        // After the panic is closed, six minutes of run time are given, and the service must have
        // stopped itself by then.
        PanicWorld.runFor(6 * 60 * 1000);
        assertTrue(StandInServerRule.await(() -> shadowOf(scan.get()).isStoppedBySelf()));
    }

    @Test
    public void contactsWhoseForwardFailedCanBeAlertedAgain() {
        world.signIn(guardian);
        NewPanicHandlerActivity handler = open(NewPanicHandlerActivity.class, new Intent().putExtra("panic-message-key",
                new PanicMessage("12.9716", "77.5946", panic.code, String.valueOf(needy.id), "Asha", false, 0, "")));
        RecyclerView responders = handler.findViewById(R.id.panic_handler_list_recycler_view);
        assertTrue(StandInServerRule.await(() -> responders.getAdapter() != null && responders.getAdapter().getItemCount() == 2));
        // The server is stopped only after the responder list has loaded, so every forward below
        // fails. Each failed forward must still show and then close its progress dialog, and the
        // second round shows that a failed forward can be tried again.
        rule.server.stop();
        for (int attempt = 0; attempt < 2; attempt++) {
            handler.findViewById(R.id.panic_action_alert_contacts).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
            Dialog forwarding = ShadowDialog.getLatestDialog();
            assertTrue(forwarding instanceof ProgressDialog);
            assertTrue(StandInServerRule.await(() -> !forwarding.isShowing()));
        }
    }

    @Test
    public void callRefusedUnderNdncOffersTheDirectDial() {
        world.signIn(guardian);
        synchronized (world.store) {
            // Marking the contact's number DND makes the server refuse the call. The refusal
            // dialog must then offer call_directly, which dials the contact's number with
            // ACTION_CALL.
            world.store.setDnd(contact.mobileNumber, "DND");
        }
        NewPanicHandlerActivity handler = open(NewPanicHandlerActivity.class, new Intent().putExtra("panic-message-key",
                new PanicMessage("12.9716", "77.5946", panic.code, String.valueOf(needy.id), "Asha", false, 0, "")));
        RecyclerView responders = handler.findViewById(R.id.panic_handler_list_recycler_view);
        assertTrue(StandInServerRule.await(() -> responders.getAdapter() != null && responders.getAdapter().getItemCount() == 2));
        layOut(responders);
        for (int i = 0; i < responders.getChildCount(); i++) {
            View row = responders.getChildAt(i);
            // Rows are matched by the name shown, because their order in the list is not relied
            // on.
            if ("Chitra".contentEquals(((TextView) row.findViewById(R.id.panic_handler_list_name_tv)).getText())) {
                row.performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.user_info_call_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_button).performClick();
        assertTrue(StandInServerRule.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.call_directly) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.call_directly).performClick();
        Intent dial = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + contact.mobileNumber, dial.getDataString());
    }
}
