/*
 * Covers two things. First, the boot broadcast must start the background services that are not
 * reported as running, a connectivity broadcast must start nothing while both are listed as
 * running, and CloveNetService's start command must start the contact loader. Second, the three
 * retrieve services must fill the user's nominees, invitees and responsibilities from relations
 * seeded in the rule's store. startedServices idles the main looper and then drains the shadow
 * application's queue of started services, so each call reports only the starts since the previous
 * call.
 */
package lanvivel.commons.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lanvivel.commons.commonsplash.CloveContactLoaderIntentService;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.userdata.MyInviteesRetrieveService;
import lanvivel.commons.userdata.MyNomineessRetrieveService;
import lanvivel.commons.userdata.MyResponsibilitiesRetrieveService;
import stubs.server.Store;
import unnamed.AppPreferences;

/** The services that keep the user's data fresh, and their restart when the phone boots. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> startedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns and yields null once the queue is
        // empty, which is what ends the loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Only the service component is filled in. setServices uses these entries to make the named
     * services appear running in ActivityManager.
     */
    private static ActivityManager.RunningServiceInfo running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        return info;
    }

    @Test
    public void bootRestartsTheServicesThatAreNotRunning() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> started = startedServices();
        assertTrue(started.contains(CloveNetService.class.getName()));
        assertTrue(started.contains(BluetoothHandlerService.class.getName()));

        // With both services now listed as running, the connectivity broadcast must cause no new
        // start, so an empty list is expected.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(List.of(running(CloveNetService.class), running(BluetoothHandlerService.class)));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(List.of(), startedServices());

        // startCommand(0, 1) runs onStartCommand with no flags and start id 1. The contact loader
        // must be the only service started as a result.
        Robolectric.buildService(CloveNetService.class).create().startCommand(0, 1);
        assertEquals(List.of(CloveContactLoaderIntentService.class.getName()), startedServices());
    }

    @Test
    public void syncStoresTheUsersNetwork() {
        Store store = rule.server.store();
        Store.User me, guardian, ward;
        synchronized (store) {
            me = store.addUser("+919812345678", "Asha");
            guardian = store.addUser("+919811111111", "Ravi");
            ward = store.addUser("+919822222222", "Meera");
            // Four relations are seeded. Three come from the user: a guardian on a registered
            // number who accepted, a guardian who took no action, and a safety contact. The fourth
            // is one in which another user names the user as guardian. The expected result is two
            // nominees (one accepted, one with no action), one invitee and one responsibility
            // created by the other user.
            relation(store, 1, me.id, guardian.mobileNumber, 1, 1);
            relation(store, 2, me.id, "+919833333333", 1, 0);
            relation(store, 3, me.id, "+919844444444", 0, 0);
            relation(store, 4, ward.id, me.mobileNumber, 1, 0);
        }
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + me.id + "\",\"name\":\"Asha\",\"mobileNumber\":\""
                + me.mobileNumber + "\"}", UserDataModel.class));

        Robolectric.buildService(MyNomineessRetrieveService.class).create().startCommand(0, 1);
        Robolectric.buildService(MyInviteesRetrieveService.class).create().startCommand(0, 1);
        Robolectric.buildService(MyResponsibilitiesRetrieveService.class).create().startCommand(0, 1);

        // The three services fill their lists independently, so the test waits until all three
        // sizes match before checking the contents.
        assertTrue(StandInServerRule.await(() -> AppPreferences.getNominees(app).size() == 2
                && AppPreferences.getInvitees(app).size() == 1 && AppPreferences.getResponsibilities(app).size() == 1));
        assertEquals(1, AppPreferences.countAcceptedNominees(app));
        assertEquals(1, AppPreferences.countNoActionNominees(app));
        assertEquals("+919844444444", AppPreferences.getInvitees(app).get(0).getNomineeMobileNumber());
        assertEquals(String.valueOf(ward.id), AppPreferences.getResponsibilities(app).get(0).getCreator().getId());
    }

    /** An invitation from owner to phone as the server keeps it (isNominee 1 guardian, 0 safety contact). */
    private static void relation(Store store, long id, long owner, String phone, int isNominee, int acceptStatus) {
        Store.Relation r = new Store.Relation();
        r.id = id;
        r.ownerId = owner;
        r.phone = phone;
        r.isNominee = isNominee;
        r.acceptStatus = acceptStatus;
        // The store's user id is filled in only when the phone belongs to a stored user, and left
        // null otherwise. Callers invoke this inside their synchronized block.
        Store.User nominee = store.userByPhone(phone);
        r.nomineeUserId = nominee == null ? null : nominee.id;
        store.relations.put(id, r);
    }
}
