package lanvivel.commons.fitnesscommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanvivel.commons.ShareOverlayService;
import lanvivel.commons.fitnesscommons.Adapters.FitnessNotificationListAdapter;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.ContactItem;
import unnamed.R;
import unnamed.ReinviteDialogFragment;

/** Job 29: inviting fitness buddies, answering invites, re-inviting, removing a buddy and cheering. */
@RunWith(RobolectricTestRunner.class)
public class FitnessBuddiesTest {

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    /**
     * Built fresh for each test; its constructor clears the fitness database singleton, so no
     * steps or notifications carry over from an earlier test.
     */
    private FitnessTestSupport t;
    private Store.User asha, bala, chitra;

    @Before
    public void setUp() {
        t = new FitnessTestSupport(rule);
        // All three users get an account and a server session up front; each test chooses whom to
        // sign in, and when.
        asha = t.user("+919812345678", "Asha");
        bala = t.user("+919812300001", "Bala Krishnan");
        chitra = t.user("+919812300002", "Chitra");
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys every activity opened through t, so that none stays
        // registered on the event bus into the next test.
        t.closeAll();
    }

    /**
     * Scans every buddy request for one sent by from to toPhone and returns the first match, or
     * null. The Store is shared with the server's threads, so it is read only while holding its
     * monitor. Numbers are compared with Store.samePhone, so a contact number written with spaces
     * can still match an account's number.
     */
    private Store.BuddyReq request(Store.User from, String toPhone) {
        synchronized (t.store) {
            for (Store.BuddyReq b : t.store.buddyReqs.values())
                if (b.fromUserId == from.id && Store.samePhone(b.toPhone, toPhone)) return b;
        }
        return null;
    }

    /**
     * Returns null while no request exists yet, which lets sync conditions wait for a request to
     * appear before its status is compared.
     */
    private String status(Store.User from, Store.User to) {
        Store.BuddyReq b = request(from, to.mobileNumber);
        return b == null ? null : b.status;
    }

    /**
     * Seeds a buddy request straight into the Store, bypassing the invite screen. The id is the
     * map size plus 100, so ids stay distinct only as long as no request is removed. created and
     * lastInvited share one fixed past timestamp, which the re-invite test later expects to
     * change.
     */
    private Store.BuddyReq addRequest(Store.User from, String toPhone, String toName, Store.User to, String status) {
        synchronized (t.store) {
            Store.BuddyReq b = new Store.BuddyReq();
            b.id = t.store.buddyReqs.size() + 100;
            b.fromUserId = from.id;
            b.toPhone = toPhone;
            b.toName = toName;
            // A null user stands for an invitee with no account, so toUserId stays null.
            b.toUserId = to == null ? null : to.id;
            b.status = status;
            b.created = b.lastInvited = "2024-01-01T08:00:00.000Z";
            b.inviteText = "Hi " + toName + "! Asha would like you as a fitness buddy.";
            t.store.buddyReqs.put(b.id, b);
            return b;
        }
    }

    /**
     * Seeds a goal and a fitness log of today's steps for u, so the dashboard can show progress
     * against the target. For example, target 10000 with 7600 steps is shown as 76% of the goal.
     * Goal ids are the map size plus 200.
     */
    private Store.Goal goal(Store.User u, int target, int stepsToday) {
        synchronized (t.store) {
            Store.Goal g = new Store.Goal();
            g.id = t.store.goals.size() + 200;
            g.userId = u.id;
            g.target = target;
            t.store.goals.put(g.id, g);
            Store.FitLog f = new Store.FitLog();
            f.userId = u.id;
            // Dated with the JVM's current date, so the log counts as today's steps.
            f.date = LocalDate.now().toString();
            f.steps = stepsToday;
            t.store.fitLogs.add(f);
            return g;
        }
    }

    /** The fitness dashboard on its buddies page (as the home card and the buddy pushes open it), once the buddy sync has answered. */
    private ExpandableListView openBuddiesPage(Store.User who) {
        // Closing first destroys the previous user's screens, and signIn replaces the stored user,
        // so the page opens as who.
        t.closeAll();
        t.signIn(who);
        // The is_from_dashboard extra opens the dashboard on its buddies page, which is item 1 of
        // its pager, as FitnessTrackingTest also checks.
        FitnessDashboardActivity screen = t.open(FitnessDashboardActivity.class,
                new Intent(t.app, FitnessDashboardActivity.class).putExtra("is_from_dashboard", true));
        ExpandableListView list = screen.findViewById(R.id.buddies_recycler_view);
        // Waits until the buddy sync has written the accepted-buddies preference and the list has
        // an adapter; the assert fails the test if the wait times out.
        assertTrue(t.sync(() -> AppPreferences.getAcceptedFitnessClovers(t.app) != null && list.getExpandableListAdapter() != null));
        return list;
    }

    /** The group titles with the names shown in each, as the manage list holds them. */
    private static List<String> groups(ExpandableListView list) {
        // Builds one "group: name" string per child row, in group order and then child order. A
        // group with no rows adds nothing, so an empty result means the list has no rows at all.
        // Each child view is inflated anew with a null convertView rather than read from the
        // screen.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                TextView name = a.getChildView(g, c, false, null, list).findViewById(R.id.clover_name_tv);
                out.add(a.getGroup(g) + ": " + name.getText());
            }
        }
        return out;
    }

    /** Opens a group of the list (closing the others, as on a small screen) and taps a button of its row, e.g. "Accept". */
    private void tap(ExpandableListView list, String group, String button) {
        // Collapses every group first, so only the target group's rows are shown and the first
        // matching visible button belongs to it.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) list.collapseGroup(g);
        list.expandGroup(indexOf(list, group));
        // Waits for the expanded rows to be laid out. The result is not asserted, so if the button
        // never appears, get(0) below fails instead.
        t.sync(() -> !FitnessTestSupport.texts(list, button).isEmpty());
        FitnessTestSupport.texts(list, button).get(0).performClick();
    }

    private static int indexOf(ExpandableListView list, String group) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            if (group.equals(list.getExpandableListAdapter().getGroup(g))) return g;
        // A missing group fails with the titles currently present, which makes a wrong group name
        // easy to spot.
        throw new AssertionError("no group " + group + " in " + groups(list));
    }

    @Test
    public void invitesTwoBuddiesOfWhomOneAcceptsAndOneRejects() {
        t.signIn(asha);
        // Feeds the invite screen its contacts through AppSessionHolder after granting
        // READ_CONTACTS. The first contact's number contains spaces, yet the request must still
        // match the account with that number.
        shadowOf(t.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppSessionHolder.getInstance().setContacts(new ArrayList<>(Arrays.asList(
                new ContactItem("1", "Bala", "+91 98123 00001", 0L), new ContactItem("2", "Chitra", "+919812300002", 1L))));
        FitnessNewCloversInvitesActivity invite = t.open(FitnessNewCloversInvitesActivity.class,
                new Intent(t.app, FitnessNewCloversInvitesActivity.class));
        RecyclerView contacts = invite.findViewById(R.id.buddies_invite_lv_contacts);
        // Selects both contact rows, then submits a single invite covering both of them.
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();
        invite.findViewById(R.id.buddies_invite_submit_button).performClick();

        // Both requests must reach the Store before their statuses are compared.
        assertTrue(t.sync(() -> status(asha, bala) != null && status(asha, chitra) != null));
        assertEquals("PENDING", status(asha, bala));
        // The inviter's page lists each pending invite under Invites sent, using the name from the
        // contact list.
        assertEquals(List.of("Invites sent: Bala", "Invites sent: Chitra"), groups(openBuddiesPage(asha)));

        ExpandableListView balaList = openBuddiesPage(bala);
        assertEquals(List.of("Invites received: Asha"), groups(balaList));
        // Accepting on the invitee's page must turn the server request to ACCEPTED and move the
        // row under My buddies.
        tap(balaList, "Invites received", "Accept");
        assertTrue(t.sync(() -> "ACCEPTED".equals(status(asha, bala))));
        assertTrue(t.sync(() -> groups(balaList).equals(List.of("My buddies: Asha"))));

        ExpandableListView chitraList = openBuddiesPage(chitra);
        tap(chitraList, "Invites received", "Reject");
        assertTrue(t.sync(() -> "REJECTED".equals(status(asha, chitra))));
        // Once an invite is rejected, the invitee's page has no rows left at all.
        assertTrue(t.sync(() -> groups(chitraList).isEmpty()));

        // Back on the inviter's page only the accepted buddy remains, now shown with the account
        // name rather than the contact name, and the rejected invite is gone.
        assertEquals(List.of("My buddies: Bala Krishnan"), groups(openBuddiesPage(asha)));
    }

    @Test
    public void reinvitesAPendingBuddyAndRemovesAnAcceptedOne() {
        // Seeds a pending invite to a number with no account and an accepted buddy, so each of the
        // two groups has one row.
        addRequest(asha, "+919812399999", "Devi", null, "PENDING");
        Store.BuddyReq buddy = addRequest(asha, bala.mobileNumber, "Bala", bala, "ACCEPTED");
        ExpandableListView list = openBuddiesPage(asha);
        assertEquals(List.of("Invites sent: Devi", "My buddies: Bala Krishnan"), groups(list));

        tap(list, "Invites sent", "Re-invite");
        // The re-invite is seen on the server as lastInvited moving off the seeded timestamp.
        assertTrue(t.sync(() -> !"2024-01-01T08:00:00.000Z".equals(request(asha, "+919812399999").lastInvited)));
        // The list's context is the dashboard activity, which hosts the re-invite dialog fragment
        // under a tag taken from a string resource.
        FragmentActivity screen = (FragmentActivity) list.getContext();
        assertTrue(t.sync(() -> screen.getSupportFragmentManager().findFragmentByTag(t.app.getString(R.string.re_invite_dialog)) instanceof ReinviteDialogFragment));
        // Re-invited by WhatsApp, with the chat head that leads back to the app.
        ((ReinviteDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(t.app.getString(R.string.re_invite_dialog)))
                .getDialog().findViewById(R.id.select_whatsapp).performClick();
        // The click only records the service start; getNextStartedService returns that intent
        // without running the service.
        assertEquals(ShareOverlayService.class.getName(), shadowOf(t.app).getNextStartedService().getComponent().getClassName());

        // Polls the seeded BuddyReq object itself, since removal updates the same instance held in
        // the Store's map.
        tap(list, "My buddies", "Remove");
        assertTrue(t.sync(() -> "UNFRIENDED".equals(buddy.status)));
        assertTrue(t.sync(() -> groups(list).equals(List.of("Invites sent: Devi"))));
        // The removed buddy is told through a queued push of type FITNESSBUDDY_UNFRIEND_MESSAGE.
        assertTrue(t.store.pushOutbox.stream().anyMatch(p -> p.toUserId == bala.id && p.type.equals("FITNESSBUDDY_UNFRIEND_MESSAGE")));
    }

    @Test
    public void cheersABuddyWhoSeesTheCheerAndBothSeeEachOthersGoal() {
        // Seeds an accepted pair and a goal of 10000 steps for each of them, with 7600 and 2000
        // steps logged today.
        addRequest(asha, bala.mobileNumber, "Bala", bala, "ACCEPTED");
        Store.Goal balaGoal = goal(bala, 10000, 7600);
        goal(asha, 10000, 2000);

        // Asha's fitness home shows her buddy's goal; 76% of it asks for a cheer.
        t.signIn(asha);
        // Opened with no extra, the dashboard shows its home page with the buddy card.
        Activity home = t.open(FitnessDashboardActivity.class, new Intent(t.app, FitnessDashboardActivity.class));
        TextView cheer = home.findViewById(R.id.cheer_text);
        // 7600 of 10000 steps gives the 76% checked below. The card's label uses the name stored
        // on the request, while the cheer dialog uses the account name.
        assertTrue(t.sync(() -> "Cheer Bala".equals(cheer.getText().toString())));
        assertEquals("7600 steps today", ((TextView) home.findViewById(R.id.buddy_goal_tv)).getText().toString());
        assertEquals("76% of the goal", ((TextView) home.findViewById(R.id.text_progress)).getText().toString());

        home.findViewById(R.id.cheer_button).performClick();
        // The cheer button opens a dialog, taken here as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Great going, Bala Krishnan! You are almost there.",
                ((TextView) dialog.findViewById(R.id.cheer_dialog_tv2)).getText().toString());
        dialog.findViewById(R.id.cheer_dialog_button).performClick();

        // After the confirming toast, the Store's cheers list must hold a CHEER event from the
        // sender to the buddy, with the buddy's goal id as a string in ref.
        assertTrue(t.sync(() -> t.toasts().contains("Cheer sent")));
        Store.Event sent = t.store.cheers.get(0);
        assertEquals(asha.id, sent.fromUserId);
        assertEquals(bala.id, sent.toUserId);
        assertEquals("CHEER", sent.type);
        assertEquals(String.valueOf(balaGoal.id), sent.ref);

        // On Bala's phone the push handler stores the pushed cheer; his buddies screen, opened from
        // his fitness home, shows it and Asha's goal.
        Store.Event push = t.store.pushOutbox.stream().filter(p -> p.toUserId == bala.id).findFirst().get();
        // The push queued for the buddy supplies the sender id and the ref; all screens are then
        // closed and the buddy is signed in on what acts as his own phone.
        t.closeAll();
        t.signIn(bala);
        // Inserts the cheer into the local notification table by hand, with the sender's id, name,
        // the ref, the cheer text and a display time string.
        FitnessDatabase.getInstance().insertNotification(String.valueOf(push.fromUserId), asha.name, push.ref, sent.text, "01-Jan, 08:00");
        Activity balaHome = t.open(FitnessDashboardActivity.class, new Intent(t.app, FitnessDashboardActivity.class));
        // The buddy's home card names the sender, whose goal stands at 2000 of 10000 steps, with a
        // Nudge label instead of Cheer.
        assertTrue(t.sync(() -> "Nudge Asha".equals(((TextView) balaHome.findViewById(R.id.cheer_text)).getText().toString())));
        // Tapping the card's title records an intent with is_from_cheer_notification set, and that
        // intent is then opened by hand.
        balaHome.findViewById(R.id.title_layout).performClick();
        Intent buddies = shadowOf(balaHome).getNextStartedActivity();
        assertTrue(buddies.getBooleanExtra("is_from_cheer_notification", false));
        Activity screen = t.open(FitnessCloversSlidingLayoutActivity.class, buddies);
        // Each text must appear exactly once among the visible views: the stored cheer in the
        // notification list, and the sender's steps and nudge label in the buddy list.
        assertEquals(1, FitnessTestSupport.texts(screen.findViewById(R.id.notification_recycler_view), sent.text).size());
        assertEquals(1, FitnessTestSupport.texts(screen.findViewById(R.id.buddy_recycler_view), "2000 steps today").size());
        assertEquals(1, FitnessTestSupport.texts(screen.findViewById(R.id.buddy_recycler_view), "Nudge Asha").size());

        // Removing the cheer, undoing that and removing it again leaves nothing stored.
        RecyclerView notes = screen.findViewById(R.id.notification_recycler_view);
        FitnessNotificationListAdapter adapter = (FitnessNotificationListAdapter) notes.getAdapter();
        adapter.removeNotification(notes.findViewHolderForAdapterPosition(0), notes);
        // Idling the main looper for 100 ms lets the snackbar appear before its undo action is
        // clicked, and lets the undo re-insert the row before the second removal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        adapter.removeNotification(notes.findViewHolderForAdapterPosition(0), notes);
        // The count is read right after the second removal, with no idling in between.
        assertEquals(0, FitnessDatabase.getInstance().getAllNotifications().size());
    }
}
