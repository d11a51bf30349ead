package lanvivel.commons.fitnesscommons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvaria.android.titanwe.StandInServerRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanvivel.commons.model.server.UserDataModel;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.PreferenceHelper;
import unnamed.R;
import unnamed.RequestManager;

/** What the fitness tests share: signing in a server user, running the services the app starts, finding views. */
class FitnessTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    final Store store;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    FitnessTestSupport(StandInServerRule rule) {
        store = rule.server.store();
        // The fitness database is a process-wide helper; each test's app has a new database folder.
        ReflectionHelpers.setStaticField(FitnessDatabase.class, "mInstance", null);
    }

    Store.User user(String phone, String name) {
        synchronized (store) {
            Store.User u = store.addUser(phone, name);
            store.newSession(u);
            return u;
        }
    }

    /** The user as sign-up leaves them: the stored user model with id and session. */
    void signIn(Store.User u) {
        // Each user has a phone of their own: the other phone's answers still on their way are let
        // in (its services no longer start), then nothing of it stays in the preferences.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            while (shadowOf(app).getNextStartedService() != null) {
                // not run
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        PreferenceHelper.clearAll(app);
        RequestManager.reset();
        AppPreferences.saveUserModel(app, new Gson().fromJson("{\"id\":\"" + u.id + "\",\"name\":\"" + u.name
                + "\",\"mobileNumber\":\"" + u.mobileNumber + "\",\"code\":\"" + u.session + "\"}", UserDataModel.class));
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Stops the opened screens so that they leave the event bus. */
    void closeAll() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
    }

    /**
     * Lets the app's requests answer until done holds, meanwhile running each service the app
     * starts (the fitness and buddy syncs are started from a thread of their own).
     */
    boolean sync(BooleanSupplier done) {
        return StandInServerRule.await(() -> {
            // Lets the screen's clock move on too, so that layout passes and posted work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                start(i);
            }
            return done.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the toasts shown so far (the app's toasts carry their text in a custom view). */
    List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            out.add(((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        }
        return out;
    }

    /** The visible views under root that show text (for list rows and pages). */
    static List<TextView> texts(View root, String text) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            out.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return out;
    }
}
