/*
 * Exercises the safety dashboard end to end. Each test seeds users and relations in the server's
 * store, signs a user in through AppPreferences, and opens CloveSafetyDashboardActivity on one tab
 * through the "SafetyDashboard" intent. It then drives the views of the tab fragments and asserts
 * on the store, the SMS messages sent and the toasts shown. Robolectric records started services
 * without running them, so runSyncServices runs the four retrieve services by hand. The call
 * method lets a test act as another user's phone against the same server. Every read or write of
 * store is synchronized on the store object, the same object the server works on.
 */
package com.lanvivel.android.clove.ui.newfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.lanvivel.android.clove.ui.angelnetwork.CorporateGroupActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.userdata.AngelNetworkRetrieveService;
import lanvivel.commons.userdata.MyInviteesRetrieveService;
import lanvivel.commons.userdata.MyNomineessRetrieveService;
import lanvivel.commons.userdata.MyResponsibilitiesRetrieveService;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;

/**
 * The safety network from the home screen's safety entry (the "SafetyDashboard" intent): inviting
 * guardians and safety contacts, answering being named, managing one's network, organisations and
 * the map.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetworkTest {

    /**
     * Supplies the server: rule.server.store() is the shared data and baseUrl() the address that
     * call sends requests to.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private Application app;
    /** The dashboard under test; its tab pages are shared by every dashboard, so it is closed after each test. */
    private ActivityController<CloveSafetyDashboardActivity> controller;
    private Store store;
    private Store.User asha, bala, chitra;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = rule.server.store();
        // Adds the users under the store's lock, as every store access in this class does.
        synchronized (store) {
            asha = store.addUser("+919812345670", "Asha");
            bala = store.addUser("+919812345671", "Bala");
            chitra = store.addUser("+919812345672", "Chitra");
        }
        // Grants the contacts, SMS and location permissions up front, so no screen stops at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the last recorded SMS, so that lastSms returns null until this test sends one;
        // the invite picker test asserts exactly that.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Installs three phone contacts. The first two use the numbers of the second and third
        // store users, and the third has no account.
        PhoneContacts.install("Bala", "+919812345671", "Chitra", "+919812345672", "Devi", "+919812345673");
        AppSessionHolder.getInstance().setContacts(null);
        // Registers a created watch service's binder for its ComponentName, so a screen that binds
        // BluetoothHandlerService receives this instance.
        BluetoothHandlerService watch = Robolectric.buildService(BluetoothHandlerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothHandlerService.class), watch.onBind(null));
    }

    @After
    public void closeDashboard() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Signs the user in as sign-up leaves the app: user model, session, number, onboarding done. */
    private void signIn(Store.User user) {
        String session;
        synchronized (store) {
            session = store.newSession(user);
        }
        // Builds the user model as JSON holding the user's id, a fresh session code, the name and
        // the number, and Gson parses it into UserDataModel for AppPreferences. The names and
        // numbers used here contain no quotes, so plain concatenation yields valid JSON.
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + user.id + "\",\"code\":\"" + session
                + "\",\"name\":\"" + user.name + "\",\"mobileNumber\":\"" + user.mobileNumber + "\"}", UserDataModel.class));
        AppPreferences.savePhoneNumber(app, user.mobileNumber);
        AppPreferences.setConversationWizardDone(app, true);
    }

    /** Opens the safety screen the way the home tile and the notifications do, on the given tab. */
    private CloveSafetyDashboardActivity openDashboard(int tab) {
        // Tests pass tab 0 for the map, 1 for My Guardians, 2 for requests to be a guardian and 3
        // for organisations.
        Intent intent = new Intent("SafetyDashboard").setPackage(app.getPackageName()).putExtra("which-tab-to-open", tab);
        // Resolving through the package manager checks that the manifest maps the action to the
        // dashboard. The component is then set explicitly before Robolectric builds the activity.
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        assertEquals(CloveSafetyDashboardActivity.class.getName(), target.getClassName());
        controller = Robolectric.buildActivity(CloveSafetyDashboardActivity.class, intent.setComponent(target)).setup();
        runSyncServices();
        return controller.get();
    }

    /** Runs the background sync services the app started (on a device the system runs them). */
    private void runSyncServices() {
        // Drains the started services within a 300 ms window. Each retrieve service found is
        // created and given startCommand with flags 0 and start id 1, and every match pushes the
        // deadline 300 ms further out. A sync that starts another sync is therefore followed until
        // 300 ms pass with no match.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                StandInServerRule.await(() -> true);
                continue;
            }
            // A started intent with no component gives an empty name, which matches none of the
            // four classes, so that intent is dropped.
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            for (Class<? extends Service> sync : new Class[]{MyNomineessRetrieveService.class,
                    MyInviteesRetrieveService.class, MyResponsibilitiesRetrieveService.class, AngelNetworkRetrieveService.class}) {
                if (sync.getName().equals(name)) {
                    Robolectric.buildService(sync, started).create().startCommand(0, 1);
                    end = System.currentTimeMillis() + 300;
                }
            }
        }
    }

    /** The view of the dashboard's tab at position. */
    private static View tab(CloveSafetyDashboardActivity dashboard, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id plus ":" plus
        // the position, so the page fragment is looked up by that tag.
        return dashboard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.safty_editpager + ":" + position).getView();
    }

    /** The text of the app's last toast (the app's toasts have their own view). */
    private static String toastText() {
        // Returns null when no toast was shown. Otherwise it reads R.id.toast_text from the
        // toast's own view rather than a standard toast text.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void await(String what, BooleanSupplier condition) {
        // The what text becomes the failure message when the condition never holds.
        assertTrue(what, StandInServerRule.await(condition));
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // Fixes the list at 1000 by 4000 pixels and lays it out, so the adapter binds rows as
        // children. Only rows that fit in that height exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The row of the list whose text view textId shows text (case ignored), or null. */
    private static View row(RecyclerView list, int textId, String text) {
        // Lays the list out again before scanning, so rows added since the last layout are bound.
        // Only child views are searched, and the first match is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            if (tv != null && tv.getText().toString().equalsIgnoreCase(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Calls the stand-in server as the given user (what that user's own phone would send). */
    private String call(Store.User as, String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(rule.server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String session;
            synchronized (store) {
                session = as.session != null ? as.session : store.newSession(as);
            }
            c.setRequestProperty("x-clove-session-id", session);
            // A body is written only for non-null json, encoded as UTF-8. setDoOutput has to come
            // before getOutputStream.
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws an IOException for an error status, so a refused request fails
            // the test here as an AssertionError.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The owner names the people (name, number pairs) as guardians (isNominee 1) or safety contacts. */
    private void name(Store.User owner, int isNominee, String... people) {
        // The arguments alternate name and number and must come in pairs. With two pairs the body
        // holds two objects separated by one comma, for example {"contacts":[{…},{…}]}.
        StringBuilder contacts = new StringBuilder();
        for (int i = 0; i < people.length; i += 2) {
            contacts.append(i == 0 ? "" : ",").append("{\"name\":\"").append(people[i])
                    .append("\",\"phoneNumber\":\"").append(people[i + 1]).append("\"}");
        }
        // isNominee 1 posts to the owner's usernominees path, and any other value posts to
        // invitePeople for the owner.
        call(owner, "POST", isNominee == 1 ? owner.id + "/usernominees" : "invitePeople/" + owner.id,
                "{\"contacts\":[" + contacts + "]}");
    }

    /**
     * Returns the first relation owned by owner whose phone matches under Store.samePhone, or
     * null. If several match, the map's iteration order decides which one.
     */
    private Store.Relation relation(Store.User owner, String phone) {
        synchronized (store) {
            for (Store.Relation r : store.relations.values()) {
                if (r.ownerId == owner.id && Store.samePhone(r.phone, phone)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The tests pass 1 to get guardians and 0 to get safety contacts.
     */
    private List<Store.Relation> relationsOf(Store.User owner, int isNominee) {
        List<Store.Relation> out = new ArrayList<>();
        synchronized (store) {
            for (Store.Relation r : store.relations.values()) {
                if (r.ownerId == owner.id && r.isNominee == isNominee) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** Opens the invite from the My Guardians tab and sends it for one contact, as guardian or safety contact. */
    private void invite(CloveSafetyDashboardActivity dashboard, String contact, int toggleId) {
        // The invite screen fills wizard_fragment_area_rl. If an earlier invite left it visible,
        // back closes it first so that the My Guardians button can open a fresh one.
        View invite = dashboard.findViewById(R.id.wizard_fragment_area_rl);
        if (invite.getVisibility() == View.VISIBLE) {
            dashboard.onBackPressed();
        }
        tab(dashboard, 1).findViewById(R.id.guardian_invite_submit_button).performClick();
        // Contacts load after the button press, so this waits until the list exists and shows the
        // contact.
        await("contacts shown", () -> invite.findViewById(R.id.guardian_invite_lv_contacts) != null
                && row(list(invite, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, contact) != null);
        // toggleId chooses the role: contact_guardian_selected_iv invites a guardian, and
        // contact_angel_selected_iv invites a safety contact.
        row(list(invite, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, contact).findViewById(toggleId).performClick();
        invite.findViewById(R.id.guardian_invite_submit_button).performClick();
    }

    /** The last SMS the phone sent: {number, text}, or null. */
    private static String[] lastSms() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms == null ? null : new String[]{sms.getDestinationAddress(), sms.getText()};
    }

    @Test
    public void invitesTwoGuardiansAndASafetyContactFromThePhoneContacts() {
        signIn(asha);
        CloveSafetyDashboardActivity dashboard = openDashboard(1);

        invite(dashboard, "Bala", R.id.contact_guardian_selected_iv);
        // Waits until the store has the relation and an SMS has been sent, then checks where it
        // went and that it mentions the guardian role.
        await("Bala invited", () -> relationsOf(asha, 1).size() == 1 && lastSms() != null);
        assertEquals(bala.mobileNumber, lastSms()[0]);
        assertTrue(lastSms()[1].contains("Safety Guardian"));
        assertEquals(dashboard.getString(R.string.guardians_invited_success), toastText());

        invite(dashboard, "Chitra", R.id.contact_guardian_selected_iv);
        // Checks the destination of the last SMS, so the first invite's message cannot satisfy
        // this wait.
        await("Chitra invited", () -> relationsOf(asha, 1).size() == 2 && chitra.mobileNumber.equals(lastSms()[0]));
        assertEquals(2, AppPreferences.getNominees(app).size());

        // Then Devi, who has no account yet, as a safety contact.
        invite(dashboard, "Devi", R.id.contact_angel_selected_iv);
        await("Devi invited", () -> relationsOf(asha, 0).size() == 1 && "+919812345673".equals(lastSms()[0]));
        assertTrue(lastSms()[1].contains("Safety Clover"));
        // Inviting a safety contact must leave the two guardians unchanged.
        assertEquals(2, relationsOf(asha, 1).size());
        // The saved invitees hold only the safety contact.
        assertEquals(1, AppPreferences.getInvitees(app).size());
    }

    @Test
    public void acceptsBeingAGuardianAndDeclinesBeingASafetyContact() {
        // Before sign-in, two other users name the same person through the server, one as a
        // guardian and one as a safety contact.
        name(asha, 1, "Bala", bala.mobileNumber);
        name(chitra, 0, "Bala", bala.mobileNumber);
        signIn(bala);
        CloveSafetyDashboardActivity dashboard = openDashboard(2);
        View guardianTo = tab(dashboard, 2);
        await("requests listed", () -> row(list(guardianTo, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Asha") != null
                && row(list(guardianTo, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Chitra") != null);
        // Exactly two adapter items, so neither request is listed twice.
        assertEquals("each request once", 2, list(guardianTo, R.id.guardian_invite_lv_contacts).getAdapter().getItemCount());

        // The action button accepts a request, while tapping the status text declines one, as the
        // next step does.
        row(list(guardianTo, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Asha")
                .findViewById(R.id.contact_item_action_button).performClick();
        await("accepted", () -> relation(asha, bala.mobileNumber).acceptStatus == 1
                && dashboard.getString(R.string.invitation_accepted).equals(toastText()));

        row(list(guardianTo, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Chitra")
                .findViewById(R.id.contact_item_status_text_tv).performClick();
        await("declined", () -> relation(chitra, bala.mobileNumber).acceptStatus == 2);
        // Declining the second request leaves the first one accepted.
        assertEquals(1, relation(asha, bala.mobileNumber).acceptStatus);
    }

    @Test
    public void showsTheNetworkWithItsSecondLevelAndRemovesAndReinvites() {
        Store.User esha;
        synchronized (store) {
            esha = store.addUser("+919812345674", "Esha");
        }
        name(asha, 1, "Bala", bala.mobileNumber, "Chitra", chitra.mobileNumber);
        name(asha, 0, "Devi", "+919812345673");
        // The first guardian accepts through userNominationStatus and then names a safety contact
        // of their own. That safety contact must appear in the signed-in user's list as a second
        // level.
        call(bala, "POST", "userNominationStatus", "{\"cloveUserId\":\"" + asha.id + "\",\"nomineeId\":\"" + bala.id + "\",\"acceptStatus\":1}");
        name(bala, 0, "Esha", esha.mobileNumber);
        signIn(asha);
        CloveSafetyDashboardActivity dashboard = openDashboard(1);
        View guardians = tab(dashboard, 1);
        await("network listed", () -> row(list(guardians, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Esha") != null
                && row(list(guardians, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Devi") != null);
        RecyclerView network = list(guardians, R.id.guardian_invite_lv_contacts);
        // Four items: two guardians, one safety contact and the guardian's own safety contact.
        assertEquals(4, network.getAdapter().getItemCount());
        // An accepted guardian gets no remind button.
        assertEquals(View.GONE, row(network, R.id.contact_name_tv, "Bala").findViewById(R.id.contact_item_action_button).getVisibility());

        // Chitra has not answered: remind her.
        row(network, R.id.contact_name_tv, "Chitra").findViewById(R.id.contact_item_action_button).performClick();
        assertEquals(chitra.mobileNumber, lastSms()[0]);
        assertTrue(lastSms()[1].startsWith("Hi Asha! I have nominated you as my Safety Guardian."));

        // Then take her and Devi out: the icon turns into a delete icon, a second tap removes.
        View chitraIcon = row(network, R.id.contact_name_tv, "Chitra").findViewById(R.id.contact_guardian_selected_iv);
        chitraIcon.performClick();
        chitraIcon.performClick();
        // The relation must leave the store and the row must leave the list.
        await("guardian removed", () -> relation(asha, chitra.mobileNumber) == null
                && row(list(guardians, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Chitra") == null);
        // The row is found again from a fresh layout, because the removal rebinds the list.
        View deviIcon = row(list(guardians, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Devi")
                .findViewById(R.id.contact_guardian_selected_iv);
        deviIcon.performClick();
        deviIcon.performClick();
        await("safety contact removed", () -> relation(asha, "+919812345673") == null);
        // The accepted guardian and that guardian's own safety contact remain.
        assertNotNull(relation(asha, bala.mobileNumber));
        assertNotNull(relation(bala, esha.mobileNumber));
    }

    @Test
    public void subscribesToAnOrganisationAndUnsubscribes() {
        Store.Org campus;
        synchronized (store) {
            campus = store.addOrg("Campus Watch", false);
        }
        signIn(asha);
        CloveSafetyDashboardActivity dashboard = openDashboard(3);
        View networks = tab(dashboard, 3);
        await("organisations listed", () -> row(list(networks, R.id.angel_nw_lv), R.id.network_name_tv, "Campus Watch") != null);

        // Runs the same steps twice. First the organisation is not subscribed and the button reads
        // Subscribe, then it is subscribed and the button reads Unsubscribe.
        for (String action : new String[]{"Subscribe", "Unsubscribe"}) {
            row(list(networks, R.id.angel_nw_lv), R.id.network_name_tv, "Campus Watch").performClick();
            // Tapping a row starts an activity for a result, and the recorded intent is opened as
            // CorporateGroupActivity.
            Intent info = shadowOf(dashboard).getNextStartedActivityForResult().intent;
            CorporateGroupActivity group = Robolectric.buildActivity(CorporateGroupActivity.class, info).setup().get();
            ShadowWebView page = shadowOf((WebView) group.findViewById(R.id.org_details));
            // The details are loaded into the WebView as data with a base URL, and that data must
            // contain the organisation's name.
            await("info page shown", () -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("Campus Watch"));
            TextView button = group.findViewById(R.id.sub_unsub);
            assertEquals(action, button.getText().toString());
            button.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(action + " answered", group::isFinishing);
            synchronized (store) {
                // After Subscribe the user's accepted organisations hold the id; after Unsubscribe
                // they do not.
                assertEquals(action.equals("Subscribe"), asha.acceptedOrgs.contains(campus.id));
            }
            // Back on the list, it is loaded again from the server and shows the new choice.
            RecyclerView.Adapter before = list(networks, R.id.angel_nw_lv).getAdapter();
            shadowOf(dashboard).receiveResult(info, Activity.RESULT_OK, null);
            // A reload is detected by a new adapter instance on the list, so a rebind on the same
            // adapter would not count.
            await("list reloaded", () -> list(networks, R.id.angel_nw_lv).getAdapter() != before);
            // subscribeLayout is VISIBLE after subscribing and INVISIBLE after unsubscribing.
            assertEquals(action.equals("Subscribe") ? View.VISIBLE : View.INVISIBLE,
                    row(list(networks, R.id.angel_nw_lv), R.id.network_name_tv, "Campus Watch").findViewById(R.id.subscribeLayout).getVisibility());
        }
    }

    @Test
    public void showsTheNetworkAroundOnTheMap() {
        name(asha, 1, "Bala", bala.mobileNumber);
        name(asha, 0, "Chitra", chitra.mobileNumber);
        // The guardian accepts through userNominationStatus and the safety contact through
        // userInvitationStatus, each endpoint with its own field names.
        call(bala, "POST", "userNominationStatus", "{\"cloveUserId\":\"" + asha.id + "\",\"nomineeId\":\"" + bala.id + "\",\"acceptStatus\":1}");
        call(chitra, "POST", "userInvitationStatus", "{\"inviterUserId\":\"" + asha.id + "\",\"inviteeUserId\":\"" + chitra.id + "\",\"acceptStatus\":1}");
        synchronized (store) {
            store.setLocation(bala.id, 12.9800, 77.5900);
            store.setLocation(chitra.id, 12.9716, 77.6100);
        }
        // Gives the phone a last known network location for the map's own position.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        signIn(asha);
        CloveSafetyDashboardActivity dashboard = openDashboard(0);

        // The map fragment is a child of page 0's fragment, so it is found through that page's
        // child fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.safty_editpager + ":0")
                .getChildFragmentManager().findFragmentById(R.id.dashboard_map_fragment);
        // A one-element array lets the callback store the map, because captured locals must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // Three markers are expected. The test checks positions for only the two stored locations.
        await("nearby people marked", () -> map[0] != null && map[0].getMarkers().size() == 3);
        List<String> positions = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) {
            // Double-to-string drops trailing zeros, so 12.9800 prints as "12.98" and 77.6100 as
            // "77.61", which is what the contains checks expect.
            positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        assertTrue(positions.toString(), positions.contains("12.98,77.59"));
        assertTrue(positions.toString(), positions.contains("12.9716,77.61"));
        // The label is the no_of_clovers text followed directly by 2, the two people who accepted.
        assertEquals(dashboard.getString(R.string.no_of_clovers) + 2,
                ((TextView) tab(dashboard, 0).findViewById(R.id.num_clovers)).getText().toString());
    }

    @Test
    public void invitePickerRefusesPeopleAlreadyInTheNetworkAndNumbersItCannotRead() {
        name(asha, 1, "Bala", bala.mobileNumber);
        // Reinstalls the contacts with one more whose number the picker must refuse.
        PhoneContacts.install("Bala", "+919812345671", "Chitra", "+919812345672", "Devi", "+919812345673", "Eve", "12345678");
        signIn(asha);
        CloveSafetyDashboardActivity dashboard = openDashboard(1);
        tab(dashboard, 1).findViewById(R.id.guardian_invite_submit_button).performClick();
        View invite = dashboard.findViewById(R.id.wizard_fragment_area_rl);
        await("contacts shown", () -> invite.findViewById(R.id.guardian_invite_lv_contacts) != null
                && row(list(invite, R.id.guardian_invite_lv_contacts), R.id.contact_name_tv, "Eve") != null);
        RecyclerView contacts = list(invite, R.id.guardian_invite_lv_contacts);

        // Picking someone who is already a guardian only shows already_guardian_clover.
        row(contacts, R.id.contact_name_tv, "Bala").findViewById(R.id.contact_guardian_selected_iv).performClick();
        assertEquals(dashboard.getString(R.string.already_guardian_clover), toastText());

        row(contacts, R.id.contact_name_tv, "Eve").findViewById(R.id.contact_guardian_selected_iv).performClick();
        // Submitting with the refused number shows invalid_phone_number2 formatted with that
        // number. No guardian is added beyond the one named before, and no SMS is sent.
        invite.findViewById(R.id.guardian_invite_submit_button).performClick();
        assertEquals(dashboard.getString(R.string.invalid_phone_number2, "12345678"), toastText());
        assertEquals(1, relationsOf(asha, 1).size());
        assertNull(lastSms());
    }

    @Test
    public void userWithoutANetworkIsSentToTheSafetyOnboarding() {
        signIn(asha);
        // With the wizard flag false, the dashboard must start OnBoardActivity and finish itself.
        AppPreferences.setConversationWizardDone(app, false);
        CloveSafetyDashboardActivity dashboard = openDashboard(0);
        assertEquals("com.lanvivel.android.clove.ui.onboard.OnBoardActivity",
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }
}
