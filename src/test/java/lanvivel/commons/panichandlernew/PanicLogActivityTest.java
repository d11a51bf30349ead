/*
 * Runs one panic end to end against the rule's server and then checks the guardians' action log.
 * The first test seeds three users, has one nominate the other two, and has both accept. A panic
 * is then opened, both guardians record actions, and one of them closes it as rescued. The queued
 * pushes are delivered while the test listens on the event bus. The action list fetched for the
 * signed-in guardian is saved to preferences before PanicLogActivity is opened and laid out. The
 * second test opens the log with nothing saved and expects the empty-state view.
 */
package lanvivel.commons.panichandlernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.renvaria.android.titanwe.FcmStandIn;
import com.renvaria.android.titanwe.OtherPhone;
import com.renvaria.android.titanwe.StandInServerRule;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.UserDataModel;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.EventBus;
import unnamed.InboxStore;
import unnamed.R;

/** The end of a panic reaching a guardian by push, and the guardians' action log of that panic. */
@RunWith(RobolectricTestRunner.class)
public class PanicLogActivityTest {

    /**
     * Supplies the server whose store the first test seeds directly and whose endpoints its phones
     * call.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    /**
     * Filled only while this test is registered on the bus; the first test expects exactly one
     * entry.
     */
    private final List<CloveCMPanicEndMessage> ended = new ArrayList<>();

    /**
     * Otto calls this for each panic-end message posted between the test's register and unregister
     * calls.
     */
    @Subscribe
    public void onPanicEnd(CloveCMPanicEndMessage message) {
        ended.add(message);
    }

    /**
     * Launches the log as an intent carrying the "PanicUserName" extra would, then runs setup and
     * makes it visible so its views can be looked up.
     */
    private PanicLogActivity openLog(String needyName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanicLogActivity.class);
        intent.putExtra("PanicUserName", needyName);
        return Robolectric.buildActivity(PanicLogActivity.class, intent).setup().visible().get();
    }

    @Test
    public void finishedPanicIsAnnouncedAndItsActionsListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = rule.server.store();
        Store.User ravi, asha, meera;
        // Direct store edits hold the store's monitor, as every other direct store access in these
        // tests does.
        synchronized (store) {
            ravi = store.addUser("+919800000001", "Ravi");
            asha = store.addUser("+919812345678", "Asha");
            meera = store.addUser("+919800000003", "Meera");
            // Giving the device's own Firebase token to this user lets pushes addressed to her be
            // delivered to the app under test.
            asha.gcmRegKey = FirebaseInstanceId.getInstance().getToken();
        }
        // Signs the app in as the second user with a user model holding only her id and name.
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + asha.id + "\",\"name\":\"Asha\"}", UserDataModel.class));
        OtherPhone ravisPhone = new OtherPhone(rule.server, ravi.id), ashasPhone = new OtherPhone(rule.server, asha.id),
                meerasPhone = new OtherPhone(rule.server, meera.id);
        // The needy nominates both other users by their mobile numbers.
        ravisPhone.call("POST", ravi.id + "/usernominees", "{\"contacts\":[\"+919812345678\",\"+919800000003\"]}");
        // Each nominee answers with acceptStatus 1, so both take part in the panic as guardians.
        for (Store.User guardian : new Store.User[]{asha, meera}) {
            new OtherPhone(rule.server, guardian.id).call("POST", "userNominationStatus",
                    "{\"cloveUserId\":" + ravi.id + ",\"nomineeId\":" + guardian.id + ",\"acceptStatus\":1}");
        }
        String code;
        synchronized (store) {
            // The returned panic's code is what every later action, close and log request refers
            // to.
            code = store.createPanic(ravi.id, 12.97, 77.59, null).code;
        }
        ashasPhone.call("POST", "guardianActionDuringPanic", "{\"userID\":" + asha.id + ",\"panicCode\":\"" + code + "\",\"action\":\"CALLED_POLICE\"}");
        meerasPhone.call("POST", "guardianActionDuringPanic", "{\"userID\":" + meera.id + ",\"panicCode\":\"" + code + "\",\"action\":\"IS_DRIVING_TO_NEEDY\"}");
        // The close is sent by the third user with RESCUED, which is why the inbox text below
        // names her as the rescuer.
        meerasPhone.call("POST", "deletepanicscenario", "{\"userID\":" + meera.id + ",\"panicCode\":\"" + code + "\",\"rescueStatus\":\"RESCUED\"}");

        // Registering only around delivery means `ended` counts just the end messages produced by
        // this one delivery.
        EventBus.getInstance().getBus().register(this);
        FcmStandIn.deliver(rule.server);
        EventBus.getInstance().getBus().unregister(this);
        assertEquals(1, ended.size());
        assertEquals("Ravi's panic has ended: rescued by Meera", InboxStore.getInstance().getMessages(app).get(0).getMessage());

        // The panic screen keeps the actions it fetched for the log.
        AppPreferences.saveGuardianActions(app, new Gson().fromJson(ashasPhone.call("POST", "getActionsByGuardians",
                "{\"guardianUserID\":" + asha.id + ",\"panicCode\":\"" + code + "\"}"), GuardianActionApiResponse.class));
        // The activity reads the actions saved just above; only the needy's name comes through the
        // intent.
        PanicLogActivity log = openLog("Ravi");
        RecyclerView list = log.findViewById(R.id.logsRecyclerView);
        // A RecyclerView has no child views until it is measured and laid out; an exact 480 by 800
        // box gives room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(View.GONE, log.findViewById(R.id.noAction).getVisibility());
        // Row 0 is the signed-in guardian's own action, phrased as "You have…". Row 1 is the other
        // guardian's action, phrased with her name.
        assertEquals(2, list.getChildCount());
        assertEquals("You have called Police", ((TextView) list.getChildAt(0).findViewById(R.id.alert_msg)).getText().toString());
        assertEquals("Meera is driving to Ravi", ((TextView) list.getChildAt(1).findViewById(R.id.alert_msg)).getText().toString());
        // Only the 12-hour "hh:mm AM/PM" shape is checked, not the time itself.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void emptyLogSaysNoAction() {
        // This test saves no actions, so the screen shows the noAction view and hides the list.
        PanicLogActivity log = openLog("Ravi");
        assertEquals(View.VISIBLE, log.findViewById(R.id.noAction).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.logsRecyclerView).getVisibility());
    }
}
