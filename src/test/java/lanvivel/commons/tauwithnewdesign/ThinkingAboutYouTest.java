package lanvivel.commons.tauwithnewdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.renvaria.android.titanwe.FcmStandIn;
import com.renvaria.android.titanwe.R;
import com.renvaria.android.titanwe.PhoneContacts;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.thinkingaboutyou.ChooseContactsForThinkingAboutYou;
import lanvivel.commons.thinkingaboutyou.ConnectionListRetrieveService;
import lanvivel.commons.thinkingaboutyou.TAULogRetrieveService;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.PreferenceHelper;

/**
 * Thinking About You between three users of the stand-in server, each in turn signed in on the
 * device: the screen the home tile, drawer and push open (ThinkingAboutYouWihtSlideLayout, tab
 * "tau_pos"), the contact picker it starts, and the syncs the app runs in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThinkingAboutYouTest.Places.class)
public class ThinkingAboutYouTest {

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private Application app;
    private Store store;
    private Store.User asha, bala, chitra;
    /**
     * Controllers of the activities opened by openTauFrom, choose and the picker-failure test,
     * kept so that closeAll can destroy them in order and then empty the list.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** The geocoder's answer for any position. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static because Robolectric creates the shadow instances itself, so tests can only reach
         * it through the class; setUp resets it so that one test's address does not carry into the
         * next.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the same list for any coordinates and any maxResults, so an empty list means
            // no address is found.
            return found;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = rule.server.store();
        // Users are added while holding the store's monitor, as the other seeding helpers also do.
        synchronized (store) {
            asha = store.addUser("+919812345678", "Asha");
            bala = store.addUser("+919812345679", "Bala");
            chitra = store.addUser("+919812345670", "Chitra");
        }
        // Without these grants the contact picker and the location fix would be denied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The two device contacts carry Bala's and Chitra's server numbers with spaces. The picker
        // checks wait for exactly two rows, so this count must stay in step with them.
        PhoneContacts.install("Bala", "+91 98123 45679", "Chitra", "+91 98123 45670");
        // The session holder is a singleton that outlives a single test, so its contact list is
        // cleared here.
        AppSessionHolder.getInstance().setContacts(null);
        Places.found = new ArrayList<>();
        // The GPS provider is enabled so that the later simulateLocation call reaches the app's
        // listener.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    // ---- partner and connections ----------------------------------------------------------------

    @Test
    public void choosingPartnersSendsRequestsThatTheOtherSideAcceptsOrRejects() {
        signIn(asha);
        ThinkingAboutYouWihtSlideLayout tau = openTau(null);
        // On the Messages tab, the add button starts the picker rather than opening anything in
        // place.
        messages(tau).findViewById(R.id.add_tau_clover).performClick();
        // Robolectric only records the started intent; choose builds the picker from it.
        Intent picker = shadowOf(tau).getNextStartedActivity();
        assertEquals(ChooseContactsForThinkingAboutYou.class.getName(), picker.getComponent().getClassName());
        // Chitra is chosen first and Bala second, and the assertions show that the later choice
        // becomes the current connection.
        choose(picker, "Chitra");
        choose(picker, "Bala");
        assertEquals("two requests, Bala the current one", 2, store.tauConns.size());
        Store.TauConn toChitra = conn(chitra), toBala = conn(bala);
        assertTrue(toBala.current && !toChitra.current);
        assertEquals("PENDING", toBala.status);

        // Asha's own requests can only be withdrawn.
        View row = row(specialTo(openTau(1)), 0);
        assertEquals("Chitra", text(row, R.id.contact_name_tv));
        // A request the user sent shows only the delete control, not the accept and reject icons.
        assertShown(row, R.id.contact_delete_layout);
        assertHidden(row, R.id.contact_guardian_selected_layout);

        // The guardian icon accepts the request; answerAs signs in as Bala, which closes Asha's
        // screens.
        answerAs(bala, R.id.contact_guardian_selected_iv);
        assertTrue(StandInServerRule.await(() -> "Request accepted".equals(toast())));
        assertEquals("ACCEPTED", toBala.status);

        // The angel icon rejects the request, and the list it returns is used to check the
        // placeholder row.
        RecyclerView list = answerAs(chitra, R.id.contact_angel_selected_iv);
        assertTrue(StandInServerRule.await(() -> "Request rejected".equals(toast())));
        assertEquals("REJECTED", toChitra.status);
        // With no request left, the list shows one placeholder row instead of being empty.
        assertEquals("No pending requests", text(row(list, 0), R.id.note_tv));

        // Back on Asha's phone the next sync makes Bala her partner; Chitra is no longer listed.
        signIn(asha);
        // Only the sync brings the accepted connection into Asha's preferences.
        sync();
        tau = openTau(null);
        // The send controls appear only once a partner exists.
        assertShown(messages(tau), R.id.new_post_config);
        assertEquals("Bala", text(messages(tau), R.id.name));
        list = specialTo(tau);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bala", text(row(list, 0), R.id.contact_name_tv));
    }

    @Test
    public void removingARequestAndThePartner() {
        // Both connections are created as accepted and current, then the one to Chitra is turned
        // back into a pending, non-current request.
        Store.TauConn c = connect(asha, bala), request = connect(asha, chitra);
        request.status = "PENDING";
        request.current = false;
        signIn(asha);
        sync();
        ThinkingAboutYouWihtSlideLayout tau = openTau(null);

        // The request to Chitra is withdrawn from the Special-to list.
        RecyclerView list = specialTo(tau);
        // Row order is not fixed, so the row index is chosen by the name in the first row.
        View row = row(list, "Chitra".equals(text(row(list, 0), R.id.contact_name_tv)) ? 0 : 1);
        row.findViewById(R.id.contact_delete_btn).performClick();
        // Withdrawing needs the confirmation dialog; the server is contacted only after the
        // confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(StandInServerRule.await(() -> "Request rejected".equals(toast())));
        assertEquals("REJECTED", request.status);
        assertEquals("Bala", text(row(list, 0), R.id.contact_name_tv));
        assertEquals(1, list.getAdapter().getItemCount());

        // Bala is removed from the Messages tab.
        messages(tau).findViewById(R.id.profile_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("bala", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        dialog.findViewById(R.id.remove).performClick();
        assertEquals("Do you want to remove bala as your special one?",
                ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();

        // Awaited because removing the partner calls the server asynchronously after the confirm
        // button is pressed.
        assertTrue(StandInServerRule.await(() -> !store.tauConns.containsKey(c.id)));
        assertTrue(StandInServerRule.await(() -> messages(tau).findViewById(R.id.pre_config_layout).getVisibility() == View.VISIBLE));
        // After removal the stored current connection has id 0, which the screen treats as having
        // no partner.
        assertEquals(0, AppPreferences.getTauConnection(app).getConnectionId());
        assertTrue(StandInServerRule.await(() -> AppPreferences.getTauConnections(app).size() == 1));
    }

    @Test
    public void withNobodyChosenTheScreenAsksForSomeoneInsteadOfSending() {
        signIn(asha);
        ThinkingAboutYouWihtSlideLayout tau = openTau(null);
        // No connection has been seeded or synced, so the add button is the only way forward.
        assertShown(messages(tau), R.id.add_tau_clover);
        assertEquals("Choose your special one", text(messages(tau), R.id.add_tau_clover));
        assertHidden(messages(tau), R.id.new_post_config);
        // Both tabs hide the send controls, and the Special-to tab shows its own unconfigured
        // layout.
        assertHidden(fragment(tau, MyConnectionListFragment.class).getView(), R.id.new_post_config);
        assertShown(fragment(tau, MyConnectionListFragment.class).getView(), R.id.unconfigured_layout);
    }

    @Test
    public void choosingAPartnerWithoutTheServerSaysItFailed() {
        signIn(asha);
        ActivityController<ChooseContactsForThinkingAboutYou> c = Robolectric.buildActivity(
                ChooseContactsForThinkingAboutYou.class, new Intent(app, ChooseContactsForThinkingAboutYou.class)).setup();
        open.add(c);
        RecyclerView contacts = c.get().findViewById(R.id.notify_contacts_lv);
        // Both contacts must have loaded before the server stops, so that the failure hits the
        // confirm request rather than the contact load.
        assertTrue(StandInServerRule.await(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() == 2));
        rule.server.stop();
        row(contacts, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(StandInServerRule.await(() -> app.getString(R.string.unexpected_error).equals(toast())));
        // Unlike the success path in choose, the picker stays open after the error toast.
        assertFalse(c.get().isFinishing());
    }

    // ---- send and log ---------------------------------------------------------------------------

    @Test
    public void sendsNoteAndPlaceThatThePartnerSmilesBackAt() {
        connect(asha, bala);
        signIn(asha);
        sync();
        // Set before the screen opens, so the coming location fix resolves to this address.
        Places.found = Collections.singletonList(place("Indiranagar", "Bengaluru"));
        ThinkingAboutYouWihtSlideLayout sender = openTau(null);
        // The ActivityManager is made to list CloveNetService as running, as it would be after the
        // splash starts it.
        netServiceRunning(sender);

        messages(sender).findViewById(R.id.msg_layout).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.tay_custom_message)).setText("Missing you at lunch");
        edit.findViewById(R.id.save).performClick();
        assertEquals("Missing you at lunch", text(messages(sender), R.id.tay_msg));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.64);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The resolved address is stored as sub-locality, then a comma, then locality.
        assertTrue(StandInServerRule.await(() -> "Indiranagar, Bengaluru".equals(AppPreferences.getAddress(app))));

        messages(sender).findViewById(R.id.msg_send).performClick();
        // The server holds Bala's copy of the message, with the note, the place and the raw
        // latitude.
        assertTrue(StandInServerRule.await(() -> logOf(bala).size() == 1));
        Store.TauLog received = logOf(bala).get(0);
        assertEquals("Missing you at lunch", received.text);
        assertEquals("Indiranagar, Bengaluru", received.location);
        assertEquals(12.97, received.lat, 1e-9);
        // Asha's local log fills in asynchronously once the send has succeeded.
        assertTrue(StandInServerRule.await(() -> AppPreferences.getTauLogs(app).size() == 1));
        assertEquals("Indiranagar, Bengaluru", text(row(logList(sender), 0), R.id.receiverLocationName));

        // The push brings it to Bala under Asha's name; its notification opens the log, where Bala smiles back.
        signIn(bala);
        synchronized (store) {
            bala.gcmRegKey = FirebaseInstanceId.getInstance().getToken();
        }
        assertEquals(1, FcmStandIn.deliver(rule.server));
        // Handling the push starts the log retrieval service, which is then run here as the system
        // would run it.
        runStartedService(TAULogRetrieveService.class);
        assertTrue(StandInServerRule.await(() -> !AppPreferences.getTauLogs(app).isEmpty()));
        Notification pushed = notificationSaying("Missing you at lunch");
        assertEquals("Asha", pushed.extras.getString(Notification.EXTRA_TITLE));
        // The screen is opened from the intent saved inside the notification's PendingIntent, in
        // the same way as a tap on the notification.
        View message = row(logList(openTauFrom(shadowOf(pushed.contentIntent).getSavedIntent())), 0);
        assertEquals("Asha is \"Thinking About You\"", text(message, R.id.senderName));
        assertEquals("Missing you at lunch", text(message, R.id.incoming_msg));
        // On the receiving side the place is shown with a trailing full stop.
        assertEquals("Indiranagar, Bengaluru.", text(message, R.id.locationName));
        // Tapping the like state on Bala's side records a SMILE reaction on Asha's copy on the
        // server.
        message.findViewById(R.id.outgoing_like_state).performClick();
        assertTrue(StandInServerRule.await(() -> "SMILE".equals(logOf(asha).get(0).reaction)));

        // Asha's phone is told by a push under Bala's name.
        signIn(asha);
        synchronized (store) {
            // Bala's key is cleared so that the device token is registered to Asha alone.
            bala.gcmRegKey = null;
            asha.gcmRegKey = FirebaseInstanceId.getInstance().getToken();
        }
        FcmStandIn.deliver(rule.server);
        assertEquals("Bala", notificationSaying("Bala smiled back at you").extras.getString(Notification.EXTRA_TITLE));
        runService(TAULogRetrieveService.class);
        assertTrue(StandInServerRule.await(() -> !AppPreferences.getTauLogs(app).isEmpty()
                && AppPreferences.getTauLogs(app).get(0).getReaction() != null));
        // Tab 0 is the log, where the reaction appears as a line of its own.
        assertEquals("Bala smiled back", text(row(logList(openTau(0)), 0), R.id.incoming_liked_msg));
    }

    @Test
    public void sharingOffSendsNoPlaceAndFailuresRestoreTheSendButton() {
        connect(asha, bala);
        signIn(asha);
        sync();
        // A saved address exists, so an empty location in the sent message can only come from the
        // sharing toggle.
        AppPreferences.saveAddress(app, "Indiranagar, Bengaluru");
        ThinkingAboutYouWihtSlideLayout tau = openTau(null);
        netServiceRunning(tau);
        View screen = messages(tau);
        // The toggle switches sharing off, shows a toast and stores the choice.
        screen.findViewById(R.id.share_location_iv).performClick();
        assertEquals("Your location will not be shared", toast());
        assertFalse(AppPreferences.isLocationShared(app));

        screen.findViewById(R.id.msg_send).performClick();
        assertTrue(StandInServerRule.await(() -> logOf(bala).size() == 1));
        assertEquals("", logOf(bala).get(0).location);
        // With no custom note saved, the default text is sent.
        assertEquals("Thinking of you!", logOf(bala).get(0).text);
        // The app has its answer before the server goes away.
        assertTrue(StandInServerRule.await(() -> screen.findViewById(R.id.msg_send).getVisibility() == View.VISIBLE));

        // The server is stopped only after the first send has finished.
        rule.server.stop();
        screen.findViewById(R.id.msg_send).performClick();
        // While a send is in flight the button is hidden. The failure brings it back, shows the
        // error toast and hides the progress view.
        assertHidden(screen, R.id.msg_send);
        assertTrue(StandInServerRule.await(() -> screen.findViewById(R.id.msg_send).getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.unexpected_error), toast());
        assertHidden(screen, R.id.send_progress);
    }

    @Test
    public void deletesOneEntryThenClearsTheLog() {
        connect(asha, bala);
        // Each call adds two copies of the same message, one for the sender and one for the
        // recipient.
        synchronized (store) {
            message(asha, bala, 1);
            message(asha, bala, 2);
        }
        signIn(asha);
        // Runs the retrieval directly so that the local log holds both of Asha's copies before the
        // screen opens.
        runService(TAULogRetrieveService.class);
        assertTrue(StandInServerRule.await(() -> AppPreferences.getTauLogs(app).size() == 2));
        ThinkingAboutYouWihtSlideLayout tau = openTau(0);
        TAUActivitiesFragment messages = fragment(tau, TAUActivitiesFragment.class);
        RecyclerView list = logList(tau);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newest first", "message 2", text(row(list, 0), R.id.outgoing_msg));

        // The swipe callback is called directly rather than through a gesture; a right swipe on
        // row 0 deletes message 2.
        messages.swipeCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        // Only Asha's copy of message 2 is deleted on the server; Bala's copies are left in place.
        assertTrue(StandInServerRule.await(() -> logOf(asha).size() == 1));
        assertEquals("message 1", logOf(asha).get(0).text);
        assertTrue(StandInServerRule.await(() -> list.getAdapter().getItemCount() == 1));
        assertEquals("message 1", text(row(list, 0), R.id.outgoing_msg));

        // Clear-all deletes Asha's copies on the server and starts the retrieval service.
        messages.getView().findViewById(R.id.clear_all).performClick();
        assertTrue(StandInServerRule.await(() -> logOf(asha).isEmpty()));
        assertEquals("Bala keeps her copies", 2, logOf(bala).size());
        runStartedService(TAULogRetrieveService.class);
        // Once the log is empty, the list still reports one row while the stored log is empty.
        assertTrue(StandInServerRule.await(() -> logList(tau).getAdapter().getItemCount() == 1
                && AppPreferences.getTauLogs(app).isEmpty()));
        // With the log empty, the clear-all control is hidden.
        assertHidden(messages.getView(), R.id.clear_all);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The device now belongs to the given user: the app's stored data is that user's only. */
    private void signIn(Store.User user) {
        // The previous user's screens are closed before that user's preferences are wiped.
        closeAll();
        PreferenceHelper.clearAll(app);
        // The user model is built from a JSON object with just an id, a name and a mobile number.
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + user.id + "\",\"name\":\""
                + user.name + "\",\"mobileNumber\":\"" + user.mobileNumber + "\"}", UserDataModel.class));
    }

    /** Opens the screen the way the home tile and drawer (no extra) or a push (tau_pos) do. */
    private ThinkingAboutYouWihtSlideLayout openTau(Integer tauPos) {
        Intent intent = new Intent(app, ThinkingAboutYouWihtSlideLayout.class);
        // A null tab leaves the extra out entirely, as the home tile and drawer do.
        if (tauPos != null) {
            intent.putExtra("tau_pos", tauPos);
        }
        return openTauFrom(intent);
    }

    /** The posted notification with the given text. */
    private Notification notificationSaying(String text) {
        // Matches on the notification's body text; get() throws when no posted notification
        // carries that text.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> text.equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
    }

    /** Opens the screen from the given intent, e.g. a notification's. */
    private ThinkingAboutYouWihtSlideLayout openTauFrom(Intent intent) {
        // setup() runs the activity through create, start and resume.
        ActivityController<ThinkingAboutYouWihtSlideLayout> c =
                Robolectric.buildActivity(ThinkingAboutYouWihtSlideLayout.class, intent).setup();
        open.add(c);
        settle();
        // The result of the wait is ignored, so a slow list load does not fail the test here; the
        // callers' own assertions catch it.
        StandInServerRule.await(() -> c.get().findViewById(R.id.connection_list_progressbar).getVisibility() != View.VISIBLE);
        return c.get();
    }

    /** Picks the named contact in the contact picker and confirms; the picker closes when the server took it. */
    private void choose(Intent picker, String name) {
        ActivityController<ChooseContactsForThinkingAboutYou> c =
                Robolectric.buildActivity(ChooseContactsForThinkingAboutYou.class, picker).setup();
        open.add(c);
        RecyclerView contacts = c.get().findViewById(R.id.notify_contacts_lv);
        assertTrue(StandInServerRule.await(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() == 2));
        // Assumes exactly two rows: if row 0 does not carry the name, row 1 is taken.
        int i = name.equals(text(row(contacts, 0), R.id.contact_name_tv)) ? 0 : 1;
        row(contacts, i).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The picker finishes only when the server has accepted the choice, so this also waits for
        // the request to complete.
        assertTrue(StandInServerRule.await(() -> c.get().isFinishing()));
        assertEquals("You have selected " + name, toast());
        // After a successful choice the app starts the connection retrieval service, which is run
        // here so the local connection list is up to date.
        runStartedService(ConnectionListRetrieveService.class);
    }

    /** The user, after the app's sync, opens the request on the Special-to tab and taps accept or reject. */
    private RecyclerView answerAs(Store.User user, int button) {
        signIn(user);
        sync();
        RecyclerView list = specialTo(openTau(1));
        View request = row(list, 0);
        assertEquals("Asha", text(request, R.id.contact_name_tv));
        // An incoming request shows both the accept and reject icons, and no delete control.
        assertShown(request, R.id.contact_guardian_selected_layout);
        assertShown(request, R.id.contact_angel_selected_layout);
        assertHidden(request, R.id.contact_delete_layout);
        request.findViewById(button).performClick();
        return list;
    }

    private Store.TauConn connect(Store.User from, Store.User to) {
        synchronized (store) {
            Store.TauConn c = new Store.TauConn();
            // Ids count up from 500 by the number of connections already stored, so the third
            // connection created gets id 502.
            c.id = 500 + store.tauConns.size();
            c.senderId = from.id;
            c.recipientId = to.id;
            c.recipientPhone = to.mobileNumber;
            c.recipientName = to.name;
            // New connections start as accepted and current; tests that need a request change
            // these two fields afterwards.
            c.status = "ACCEPTED";
            c.current = true;
            c.createdAt = "2024-05-01T10:00:00.000Z";
            store.tauConns.put(c.id, c);
            return c;
        }
    }

    /** Both copies of a message sent n minutes after 10:00. */
    private void message(Store.User from, Store.User to, int n) {
        // Pass 0 creates the sender's copy and pass 1 the recipient's, with owner and peer
        // swapped. Both copies share the message id 600 plus n.
        for (int type = 0; type < 2; type++) {
            Store.TauLog l = new Store.TauLog();
            // Log ids follow the store size: for message 1 and then message 2, the copies get ids
            // 700, 701, 702 and 703.
            l.id = 700 + store.tauLogs.size();
            l.messageId = 600 + n;
            l.ownerId = type == 0 ? from.id : to.id;
            l.peerId = type == 0 ? to.id : from.id;
            l.type = type;
            l.text = "message " + n;
            l.location = "";
            // The minute field is n padded to two digits, so message 2 is sent two minutes after
            // message 1 and sorts as the newer one.
            l.createdAt = String.format(Locale.US, "2024-05-01T10:%02d:00.000Z", n);
            store.tauLogs.put(l.id, l);
        }
    }

    private Store.TauConn conn(Store.User to) {
        synchronized (store) {
            for (Store.TauConn c : store.tauConns.values()) {
                // The user's id is boxed so that it is compared with the connection's recipient id
                // by value, and a connection with no recipient never matches.
                if (Long.valueOf(to.id).equals(c.recipientId)) {
                    return c;
                }
            }
        }
        // Returns null when no connection is addressed to the user.
        return null;
    }

    private List<Store.TauLog> logOf(Store.User user) {
        // A new list filled under the store's monitor, in the store's iteration order, holding
        // only the copies the user owns.
        List<Store.TauLog> logs = new ArrayList<>();
        synchronized (store) {
            for (Store.TauLog l : store.tauLogs.values()) {
                if (l.ownerId == user.id) {
                    logs.add(l);
                }
            }
        }
        return logs;
    }

    /** The connection sync that the home screen and pushes start. */
    private void sync() {
        runService(ConnectionListRetrieveService.class);
        // The result is ignored; this only waits for the connections to reach the preferences.
        StandInServerRule.await(() -> !AppPreferences.getTauConnections(app).isEmpty());
    }

    /** The app's long-running service, started by the splash, is up. */
    private void netServiceRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CloveNetService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private void runService(Class<? extends Service> service) {
        // The service is built with its default intent, flags 0 and start id 1, so it gets no
        // extras from the app.
        Robolectric.buildService(service).create().startCommand(0, 1);
    }

    /** Runs the service the app just started, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedService(Class<? extends Service> service) {
        // Only an intent whose component names the wanted service class matches.
        Predicate<Intent> wanted = i -> i != null && service.getName().equals(i.getComponent().getClassName());
        Intent[] found = new Intent[1];
        // Polls the started services one at a time and discards every one that does not match. The
        // one-element array carries the last polled intent out of the lambda.
        assertTrue(StandInServerRule.await(() -> wanted.test(found[0] = shadowOf(app).getNextStartedService())));
        // The service is built from the intent the app started, so any extras it carried reach the
        // service.
        Robolectric.buildService(service, found[0]).create().startCommand(0, 1);
    }

    private static Address place(String subLocality, String locality) {
        // The shadow geocoder returns this address for any location fix.
        Address a = new Address(Locale.getDefault());
        a.setSubLocality(subLocality);
        a.setLocality(locality);
        return a;
    }

    private void settle() {
        // Runs main-looper tasks posted during setup that fall within the next 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void closeAll() {
        for (ActivityController<?> c : open) {
            // Each controller is paused, stopped and destroyed in that order, as it would be when
            // the screen is left.
            c.pause().stop().destroy();
        }
        open.clear();
    }

    private static <T extends Fragment> T fragment(ThinkingAboutYouWihtSlideLayout tau, Class<T> type) {
        // Returns the first attached fragment of the requested type; when there is none, it fails
        // with an AssertionError that names the type.
        for (Fragment f : tau.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View messages(ThinkingAboutYouWihtSlideLayout tau) {
        return fragment(tau, TAUActivitiesFragment.class).getView();
    }

    private static RecyclerView logList(ThinkingAboutYouWihtSlideLayout tau) {
        return messages(tau).findViewById(R.id.connection_list);
    }

    private static RecyclerView specialTo(ThinkingAboutYouWihtSlideLayout tau) {
        return fragment(tau, MyConnectionListFragment.class).getView().findViewById(R.id.connection_list);
    }

    /** The row at the position, after laying the list out. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds no view holders until it has been measured and laid out. The fixed
        // 1080 by 1920 size gives room for the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Fails with the row position in the message when no holder is bound at that position.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The text of the app's latest toast (its own toast layout). */
    private static String toast() {
        Toast latest = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise it reads the text view from the
        // app's custom toast layout.
        return latest == null ? null : text(latest.getView(), R.id.toast_text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertShown(View parent, int id) {
        // Passes only when the view and every parent up to and including the given root are
        // visible.
        assertTrue(parentsVisible(parent.findViewById(id), parent));
    }

    private static void assertHidden(View parent, int id) {
        // Passes when the view or any parent up to the root is not VISIBLE, so hiding a container
        // counts as hiding the view.
        assertFalse(parentsVisible(parent.findViewById(id), parent));
    }

    /** True when the view and every parent up to root are VISIBLE. */
    private static boolean parentsVisible(View v, View root) {
        // Walks up from the view, stopping after the root has been checked.
        for (View x = v; x != null; x = x == root ? null : (View) x.getParent()) {
            if (x.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }
}
