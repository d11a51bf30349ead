package com.renvaria.android.titanwe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.UserDataModel;
import stubs.server.Store;
import unnamed.AppPreferences;

/**
 * The people of the panic tests on the stand-in server and this phone's side of them: who is
 * signed in, their guardians as the app caches them, their position.
 */
public class PanicWorld {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Store store;

    public PanicWorld(StandInServerRule rule) {
        store = rule.server.store();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    /** A registered user with a session, at the given position (null: none known). */
    public Store.User user(String phone, String name, Double lat, Double lon) {
        synchronized (store) {
            Store.User u = store.addUser(phone, name);
            store.newSession(u);
            if (lat != null) {
                store.setLocation(u.id, lat, lon);
            }
            return u;
        }
    }

    /** owner invited member as guardian (isNominee 1) or safety contact (0), who accepted. */
    public Store.Relation relate(Store.User owner, Store.User member, int isNominee) {
        synchronized (store) {
            Store.Relation r = new Store.Relation();
            r.id = 1000 + store.relations.size();
            r.ownerId = owner.id;
            r.phone = member.mobileNumber;
            r.name = member.name;
            r.isNominee = isNominee;
            r.acceptStatus = 1;
            r.nomineeUserId = member.id;
            store.relations.put(r.id, r);
            return r;
        }
    }

    /** Signs u in on this phone, with the given guardians cached as the guardian sync leaves them. */
    public void signIn(Store.User u, Store.User... guardians) {
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + u.id + "\",\"code\":\"" + u.session
                + "\",\"name\":\"" + u.name + "\",\"mobileNumber\":\"" + u.mobileNumber + "\"}", UserDataModel.class));
        List<String> nominees = new ArrayList<>();
        for (Store.User g : guardians) {
            nominees.add("{\"nomineeId\":" + g.id + ",\"nomineeCloveUserId\":" + g.id + ",\"nomineeContactNumber\":\""
                    + g.mobileNumber + "\",\"nomineeName\":\"" + g.name + "\",\"acceptStatus\":1,\"isNominee\":1}");
        }
        ArrayList<MyNomineeModel> cached = new Gson().fromJson("[" + String.join(",", nominees) + "]",
                new TypeToken<ArrayList<MyNomineeModel>>() {
                }.getType());
        AppPreferences.saveNominees(app, cached);
    }

    /** The phone's last fix from the given provider (GPS or network). */
    public void phoneAt(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(provider, true);
        shadowOf(manager).setLastKnownLocation(provider, location);
    }

    /** The text of the latest (custom-view) toast, null when none was shown. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(unnamed.R.id.toast_text)).getText().toString();
    }

    /**
     * Lets the clock run on in one-second steps with a short real pause between them, so that the
     * stand-in server's answers arrive while it runs (what a phone's own timers then do).
     */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 1000) {
            idleFor(1000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the main looper's clock run on (countdowns, polls). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
