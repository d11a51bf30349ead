package lanvivel.commons.clovenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvaria.android.titanwe.OtherPhone;
import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.userdata.MyNomineessRetrieveService;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.Navigator;
import unnamed.R;

/** "My net", opened from the home screen's network tile: one's circle as the server has it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloveNetworkActivityTest.PlaceGeocoder.class)
public class CloveNetworkActivityTest {

    /** The platform's geocoding service, answering one place for any position. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.getDefault());
            place.setSubLocality("Koramangala");
            place.setLocality("Bengaluru");
            return Collections.singletonList(place);
        }
    }

    /**
     * Starts a fresh server before the test and points the app's base-URL setting at it, so both
     * the app's requests and OtherPhone's reach the same store.
     */
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    @Test
    public void showsTheGuardiansFromTheServerAndKeepsTheUsersPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = rule.server.store();
        Store.User asha, ravi, meera;
        // Users are added while holding the store's monitor, as the other helpers do for every
        // store change.
        synchronized (store) {
            asha = store.addUser("+919812345678", "Asha");
            ravi = store.addUser("+919800000001", "Ravi");
            meera = store.addUser("+919800000003", "Meera");
        }
        // The app's cached user gets only an id and a name, decoded by Gson from a JSON literal;
        // the id must match the store's user.
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + asha.id + "\",\"name\":\"Asha\"}", UserDataModel.class));
        // Asha names two guardians (from her invite screen); one of them accepts.
        new OtherPhone(rule.server, asha.id).call("POST", asha.id + "/usernominees",
                "{\"contacts\":[{\"name\":\"Ravi\",\"phoneNumber\":\"+919800000001\"},{\"name\":\"Meera\",\"phoneNumber\":\"+919800000003\"}]}");
        // Only the first guardian accepts (acceptStatus 1), sending as that user. The second never
        // answers, yet the wait below expects two cached nominees, so the cache also holds the one
        // still pending.
        new OtherPhone(rule.server, ravi.id).call("POST", "userNominationStatus",
                "{\"cloveUserId\":" + asha.id + ",\"nomineeId\":" + ravi.id + ",\"acceptStatus\":1}");
        // The service's request is answered asynchronously. await keeps idling the main looper for
        // up to 10 s until both entries are cached.
        Robolectric.buildService(MyNomineessRetrieveService.class).create().startCommand(0, 1);
        assertTrue(StandInServerRule.await(() -> AppPreferences.getNominees(app).size() == 2));

        // Gives the screen a position: both location permissions, GPS enabled and a last known
        // fix. The shadowed geocoder answers the same place for any coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.93);
        fix.setLongitude(77.62);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The home screen's network tile.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity stands in for the home screen. getNextStartedActivity returns the intent
        // the navigation call started, and the screen is built from that same intent so its extras
        // carry over.
        Navigator.openNetwork(home);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(CloveNetworkActivity.class.getName(), opened.getComponent().getClassName());
        CloveNetworkActivity screen = Robolectric.buildActivity(CloveNetworkActivity.class, opened).setup().get();

        assertEquals("My Net", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Add more guardians to make your safety network stronger.",
                ((TextView) screen.findViewById(R.id.safety_stenght_status_msg)).getText().toString());
        CircularView circle = screen.findViewById(R.id.circcularview);
        // One picture per guardian, loaded from the server.
        assertTrue(StandInServerRule.await(() -> circle.bitmaps != null && circle.imageCount == 2));
        // Lays out and draws the view at a fixed 600 by 600 off screen. The next check expects two
        // child views, one per loaded picture.
        circle.layout(0, 0, 600, 600);
        circle.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));
        assertEquals(2, circle.getChildCount());
        // Geocoding can finish after the screen is up, so the stored address is also waited for.
        assertTrue(StandInServerRule.await(() -> "Koramangala, Bengaluru".equals(AppPreferences.getAddress(app))));
    }
}
