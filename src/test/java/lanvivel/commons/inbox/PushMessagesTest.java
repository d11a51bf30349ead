package lanvivel.commons.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.renvaria.android.titanwe.FcmStandIn;
import com.renvaria.android.titanwe.OtherPhone;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import lanvivel.commons.model.server.UserDataModel;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.InboxAdapter;
import unnamed.InboxStore;
import unnamed.R;

/**
 * Server messages reaching the phone by push (the FCM stand-in hands them to CloveNetService):
 * the notification, the inbox where requests are answered, the other features' screens and the
 * survey.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * The recipient's number, used to create her account and also as the contact named in each of
     * the sender's requests.
     */
    private static final String ASHA = "+919812345678";

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private Application app;
    private Store store;
    private Store.User ravi;
    private Store.User asha;
    private OtherPhone ravisPhone;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        store = rule.server.store();
        String session;
        // Both accounts, their sessions and the push token are set up in one block while holding
        // the Store's lock.
        synchronized (store) {
            ravi = store.addUser("+919800000001", "Ravi");
            store.newSession(ravi);
            asha = store.addUser(ASHA, "Asha");
            ravisPhone = new OtherPhone(rule.server, ravi.id);
            session = store.newSession(asha);
            // What the app's push-token upload leaves on the server.
            asha.gcmRegKey = FirebaseInstanceId.getInstance().getToken();
        }
        // The stored model's code field carries the recipient's session returned by newSession,
        // and the JSON is turned into a UserDataModel through Gson.
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + asha.id + "\",\"name\":\"Asha\",\"code\":\""
                + session + "\",\"mobileNumber\":\"" + ASHA + "\"}", UserDataModel.class));
    }

    private List<Notification> notifications() {
        // Reads every notification the shadow manager holds, which can include ones posted by
        // earlier tests.
        ShadowNotificationManager manager =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        return manager.getAllNotifications();
    }

    /** Continue in the NotificationActivity the push opened; returns the inbox it leads to. */
    private RecyclerView continueToInbox(String message) {
        // The push started NotificationActivity; its intent is taken from the application's queue
        // of started activities, and the activity is then built by hand.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
        NotificationActivity dialogScreen = Robolectric.buildActivity(NotificationActivity.class, shown).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's title is the sender's name in upper case and its message the push text;
        // Continue must finish the activity and start the inbox.
        assertEquals("RAVI", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click run before the activity's finishing state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogScreen.isFinishing());
        Intent next = shadowOf(dialogScreen).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), next.getComponent().getClassName());
        return showInbox(next);
    }

    private RecyclerView showInbox(Intent intent) {
        // visible() attaches the window, and layOut then sizes the list, so the RecyclerView
        // creates its row views and getChildAt can find them.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, intent).setup().visible().get();
        RecyclerView list = inbox.findViewById(R.id.inbox_recycler_view);
        layOut(list);
        return list;
    }

    /**
     * Measures and lays out the list at exactly 480 by 800 pixels; it is called again after the
     * adapter changes so that rows are bound afresh.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Returns the first relation owned by the sender with the given isNominee flag, or null. The
     * tests pass 1 for a nomination and 0 for an invitation.
     */
    private Store.Relation relation(int isNominee) {
        synchronized (store) {
            for (Store.Relation r : store.relations.values()) {
                if (r.ownerId == ravi.id && r.isNominee == isNominee) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void nominationIsShownKeptInTheInboxAndAcceptedThere() throws IOException {
        // The sender nominates the recipient, and delivery must hand over exactly one push.
        ravisPhone.call("POST", ravi.id + "/usernominees", "{\"contacts\":[{\"name\":\"Asha\",\"phoneNumber\":\"" + ASHA + "\"}]}");
        assertEquals(1, FcmStandIn.deliver(rule.server));

        // The newest: earlier tests' notifications can still be listed.
        Notification shown = notifications().get(notifications().size() - 1);
        // The title is the sender's name as stored, and the notification's content intent carries
        // the SafetyDashboard action.
        assertEquals("Ravi", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ravi has nominated you as a Safety Guardian", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SafetyDashboard", shadowOf(shown.contentIntent).getSavedIntent().getAction());

        RecyclerView inbox = continueToInbox("Ravi has nominated you as a Safety Guardian");
        // The inbox holds one row, whose Yes button is visible while the request is still open.
        View row = inbox.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_yes).getVisibility());
        row.findViewById(R.id.button_yes).performClick();

        // Accepting sets the nomination relation's acceptStatus to 1; the row's text then ends
        // with You Accepted and its Yes button is gone.
        assertTrue(StandInServerRule.await(() -> relation(1).acceptStatus == 1));
        assertTrue(StandInServerRule.await(() -> ((TextView) inbox.getChildAt(0).findViewById(R.id.message_text))
                .getText().toString().endsWith("You Accepted")));
        assertEquals(View.GONE, inbox.getChildAt(0).findViewById(R.id.button_yes).getVisibility());
        synchronized (store) {
            // The answer queues a push back to the sender of type NOMINEE_ACCEPT_REJECT_MESSAGE,
            // expected as the first entry in pushOutbox.
            assertEquals("NOMINEE_ACCEPT_REJECT_MESSAGE", store.pushOutbox.get(0).type);
            assertEquals(ravi.id, store.pushOutbox.get(0).toUserId);
        }
    }

    @Test
    public void invitationIsDeclinedInTheInbox() throws IOException {
        // An invitation makes a relation with isNominee 0, and No must set its acceptStatus to 2
        // and end the row's text with You Rejected.
        ravisPhone.call("POST", "invitePeople/" + ravi.id, "{\"contacts\":[{\"name\":\"Asha\",\"phoneNumber\":\"" + ASHA + "\"}]}");
        FcmStandIn.deliver(rule.server);

        RecyclerView inbox = continueToInbox("Ravi has added you to the safety network as a Safety Clover");
        inbox.getChildAt(0).findViewById(R.id.button_no).performClick();

        assertTrue(StandInServerRule.await(() -> relation(0).acceptStatus == 2));
        assertTrue(StandInServerRule.await(() -> ((TextView) inbox.getChildAt(0).findViewById(R.id.message_text))
                .getText().toString().endsWith("You Rejected")));
    }

    /** A row removed from the inbox leaves the next one answering its own request. */
    @Test
    public void answerAfterARemovedRowGoesToItsOwnRequest() throws IOException {
        // An invitation and then a nomination give two pushes, and the newer nomination is listed
        // first.
        ravisPhone.call("POST", "invitePeople/" + ravi.id, "{\"contacts\":[{\"name\":\"Asha\",\"phoneNumber\":\"" + ASHA + "\"}]}");
        ravisPhone.call("POST", ravi.id + "/usernominees", "{\"contacts\":[{\"name\":\"Asha\",\"phoneNumber\":\"" + ASHA + "\"}]}");
        assertEquals(2, FcmStandIn.deliver(rule.server));
        RecyclerView inbox = showInbox(new Intent(app, InboxActivity.class));
        assertEquals("Ravi has nominated you as a Safety Guardian",
                ((TextView) inbox.getChildAt(0).findViewById(R.id.message_text)).getText().toString());

        ((InboxAdapter) inbox.getAdapter()).removeItem(inbox.findViewHolderForAdapterPosition(0), inbox);
        // After the nomination row is removed and the list is laid out again, position 0 holds the
        // invitation. Its Yes must update the invitation relation and leave the nomination's
        // acceptStatus at 0.
        layOut(inbox);
        inbox.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_yes).performClick();
        assertTrue(StandInServerRule.await(() -> relation(0).acceptStatus == 1));
        assertEquals(0, relation(1).acceptStatus);
    }

    /** The server refuses (the nomination was withdrawn meanwhile): the row keeps its buttons. */
    @Test
    public void refusedAnswerKeepsTheRequestOpen() throws IOException {
        ravisPhone.call("POST", ravi.id + "/usernominees", "{\"contacts\":[{\"name\":\"Asha\",\"phoneNumber\":\"" + ASHA + "\"}]}");
        FcmStandIn.deliver(rule.server);
        RecyclerView inbox = continueToInbox("Ravi has nominated you as a Safety Guardian");
        synchronized (store) {
            // Emptying the relations makes the server refuse the answer, as if the nomination had
            // been withdrawn.
            store.relations.clear();
        }

        inbox.getChildAt(0).findViewById(R.id.button_yes).performClick();

        // The refusal shows the app's server-update error in the custom toast view, and the Yes
        // button stays visible.
        assertTrue(StandInServerRule.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.server_udpate_error_msg),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(View.VISIBLE, inbox.getChildAt(0).findViewById(R.id.button_yes).getVisibility());
    }

    /** A withdrawn nomination is kept as a plain message: no Yes/No in the inbox. */
    @Test
    public void withdrawnNominationHasNoAnswerButtons() throws IOException {
        ravisPhone.call("POST", ravi.id + "/usernominees", "{\"contacts\":[{\"name\":\"Asha\",\"phoneNumber\":\"" + ASHA + "\"}]}");
        // The removal passes the recipient's number in the x-clove-mobileNumber header; the
        // nomination and the removal each produce a push.
        ravisPhone.call("DELETE", "removeNominee/" + ravi.id, null, "x-clove-mobileNumber", ASHA);
        assertEquals(2, FcmStandIn.deliver(rule.server));

        // The removal is the newest message: the dialog and the first inbox row show it without a
        // visible Yes button, while InboxStore keeps both messages.
        RecyclerView inbox = continueToInbox("Ravi has removed you from the safety network");
        assertEquals(2, InboxStore.getInstance().getMessages(app).size());
        assertEquals("Ravi has removed you from the safety network",
                ((TextView) inbox.getChildAt(0).findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.GONE, inbox.getChildAt(0).findViewById(R.id.button_yes).getVisibility());
    }

    @Test
    public void openInboxShowsMessagesAsTheyArrive() throws IOException {
        // The inbox is opened before any push exists. This invitation sends the contact as a bare
        // number string, and after delivery and a new layout pass, the open list shows its row
        // with No visible.
        RecyclerView inbox = showInbox(new Intent(app, InboxActivity.class));
        assertEquals(0, inbox.getChildCount());

        ravisPhone.call("POST", "invitePeople/" + ravi.id, "{\"contacts\":[\"" + ASHA + "\"]}");
        FcmStandIn.deliver(rule.server);

        layOut(inbox);
        assertEquals(1, inbox.getChildCount());
        assertEquals(View.VISIBLE, inbox.getChildAt(0).findViewById(R.id.button_no).getVisibility());
    }

    @Test
    public void fitnessAndThinkingAboutYouMessagesOpenTheirScreens() throws IOException {
        // A fitness buddy request and a thinking-about-you configuration each push a notification.
        // Their content intents open the fitness dashboard and the thinking-about-you screen, the
        // latter with tau_pos 1.
        ravisPhone.call("POST", "fitness/buddy/request", "{\"requests\":[{\"name\":\"Asha\",\"mobileNumber\":\"" + ASHA + "\"}]}");
        ravisPhone.call("POST", "thinkingAboutYou/config", "{\"recipientName\":\"Asha\",\"recipientMobileNumber\":\"" + ASHA
                + "\",\"shareLocation\":true,\"makeCurrentConfig\":true}");
        assertEquals(2, FcmStandIn.deliver(rule.server));

        List<Notification> shown = notifications();
        Intent fitness = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("lanvivel.commons.fitnesscommons.FitnessDashboardActivity", fitness.getComponent().getClassName());
        assertEquals("Ravi would like you as a fitness buddy", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tau = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        assertEquals("lanvivel.commons.tauwithnewdesign.ThinkingAboutYouWihtSlideLayout", tau.getComponent().getClassName());
        assertEquals(1, tau.getIntExtra("tau_pos", -1));
        // Neither is kept in the inbox, so no inbox dialog opens.
        assertEquals(0, InboxStore.getInstance().getMessages(app).size());
        // A null here means no NotificationActivity was started for either push.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void surveyIsAnsweredInNotificationView() {
        Store.Survey survey;
        // Adding a survey queues its push. On delivery the surveyed flag is set, and the
        // notification opens NotificationView with the question and both options.
        synchronized (store) {
            survey = store.addSurvey("Do you feel safer with the app?", "Yes", "Not yet");
        }
        FcmStandIn.deliver(rule.server);

        Notification shown = notifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationView.class.getName(), open.getComponent().getClassName());
        assertTrue(AppPreferences.isSurveyed(app));
        NotificationView view = Robolectric.buildActivity(NotificationView.class, open).setup().get();
        assertEquals("Do you feel safer with the app?", ((TextView) view.findViewById(R.id.question)).getText().toString());
        TextView notYet = view.findViewById(R.id.no_button);
        assertEquals("Not yet", notYet.getText().toString());

        // Choosing the second option finishes the screen and posts an answer whose ref is the
        // survey id and whose text is "2"; the surveyed flag is then cleared.
        notYet.performClick();

        assertTrue(view.isFinishing());
        assertTrue(StandInServerRule.await(() -> !AppPreferences.isSurveyed(app)));
        synchronized (store) {
            assertEquals(String.valueOf(survey.id), store.surveyAnswers.get(0).ref);
            assertEquals("2", store.surveyAnswers.get(0).text);
            assertEquals(asha.id, store.surveyAnswers.get(0).fromUserId);
        }
    }
}
