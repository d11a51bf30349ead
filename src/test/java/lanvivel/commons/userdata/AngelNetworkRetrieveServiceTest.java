/*
 * Seeds the server behind StandInServerRule, runs AngelNetworkRetrieveService under Robolectric
 * and checks what the sync leaves in AppPreferences. The first test adds a user, two orgs and one
 * accepted org, saves a local user model with that user's id, starts the service, then waits for
 * accepted networks to appear. The second test stops the server first and expects the service to
 * stop itself.
 */
package lanvivel.commons.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.Gson;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanvivel.commons.model.server.UserDataModel;
import stubs.server.Store;
import unnamed.AppPreferences;

/** The angel-network sync that the splash starts: the catalogue and the user's accepted networks. */
@RunWith(RobolectricTestRunner.class)
public class AngelNetworkRetrieveServiceTest {

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    @Test
    public void storesCatalogueAndAcceptedNetworks() {
        Application app = RuntimeEnvironment.getApplication();
        Store store = rule.server.store();
        Store.User user;
        Store.Org campus;
        // The store belongs to the running server, so it is filled while holding its lock.
        synchronized (store) {
            user = store.addUser("+919812345678", "Asha");
            campus = store.addOrg("Campus", false);
            store.addOrg("Acme Corp", true);
            user.acceptedOrgs.add(campus.id);
        }
        // The service finds the user through this saved model, so its id must match the store's
        // user.
        AppPreferences.saveUserModel(app, new Gson().fromJson(
                "{\"id\":\"" + user.id + "\",\"name\":\"Asha\"}", UserDataModel.class));

        Robolectric.buildService(AngelNetworkRetrieveService.class).create().startCommand(0, 1);

        // The sync runs asynchronously; await gives false, failing the test, if the accepted list
        // never arrives.
        assertTrue(StandInServerRule.await(() -> AppPreferences.getUserModel(app).getOrganizationAccepted() != null));
        // Both orgs count, whatever their boolean flag.
        assertEquals(2, AppPreferences.getAngelNetworks(app).size());
        assertEquals(campus.id, AppPreferences.getUserModel(app).getOrganizationAccepted().get(0).getNetwork().getId());
    }

    @Test
    public void stopsWhenTheCatalogueCannotBeFetched() {
        // With the server down, the catalogue request fails.
        rule.server.stop();
        AngelNetworkRetrieveService service = Robolectric.buildService(AngelNetworkRetrieveService.class).create().startCommand(0, 1).get();
        assertTrue(StandInServerRule.await(() -> shadowOf(service).isStoppedBySelf()));
    }
}
