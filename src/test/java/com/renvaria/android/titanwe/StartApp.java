package com.renvaria.android.titanwe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;
import unnamed.RequestManager;

/**
 * "Start" the app under Robolectric without writing a test:
 *   mvn -q test-compile exec:java      (mainClass/classpathScope set in the pom)
 * Launches the MAIN/LAUNCHER activity of the manifest, follows activities it starts
 * (splash -> main), prints the resumed activity and its visible texts and writes
 * target/screens/<Activity>.png. Not picked up by `mvn test` (no *Test name, nested class).
 * The stand-in server is started first on a free localhost port and the app's base-URL setting
 * points at it.
 */
public class StartApp {

    public static void main(String[] args) {
        // real pixels need Robolectric's native graphics, whose pinned runtime has no Linux Arm library
        if (!System.getProperty("os.arch").contains("aarch64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        StandInServer server = StandInServer.start(0);
        System.setProperty("start.baseUrl", server.baseUrl());
        System.out.println("stand-in server: " + server.baseUrl());
        Result result = new JUnitCore().run(Launch.class);
        server.stop();
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(RequestManager.SETTINGS, Context.MODE_PRIVATE).edit()
                    .putString(RequestManager.BASE_URL_SETTING, System.getProperty("start.baseUrl")).commit();
            RequestManager.reset();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity for " + app.getPackageName());
            }
            ActivityController<? extends Activity> controller = null;
            for (int hop = 0; intent != null && hop < 5; hop++) {   // follow splash -> next activity
                if (controller != null) {
                    controller.pause().stop();
                }
                System.out.println("start: " + intent.getComponent().getClassName());
                Class<? extends Activity> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(cls, intent).setup();
                // run posted tasks; -Dstart.idleMs=3000 also runs tasks delayed up to 3 s (splash timers)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("start.idleMs", 0)));
                intent = shadowOf(controller.get()).getNextStartedActivity();
                if (intent != null && (intent.getComponent() == null
                        || !app.getPackageName().equals(intent.getComponent().getPackageName()))) {
                    System.out.println("(not following " + intent + ")");
                    intent = null;
                }
            }

            Collection<Activity> resumed =
                    ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
            for (Activity activity : resumed) {
                System.out.println("resumed: " + activity.getClass().getName());
                printTexts(activity.getWindow().getDecorView(), "  ");
                System.out.println("screenshot: " + save(pixelCopy(activity), activity.getClass().getSimpleName()));
            }
        }

        private static void printTexts(View v, String indent) {
            if (!v.isShown()) {
                return;
            }
            if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                if (text != null && text.length() > 0) {
                    System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    printTexts(g.getChildAt(i), indent);
                }
            }
        }

        /** Hardware-rendered copy of the activity window (NATIVE graphics; draws elevation shadows). */
        private static Bitmap pixelCopy(Activity activity) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            AtomicInteger result = new AtomicInteger(-1);
            PixelCopy.request(activity.getWindow(), bitmap, result::set, new Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
            return bitmap; // PixelCopy.SUCCESS == result.get() where native graphics run
        }

        /** Writes the bitmap as PNG to target/screens/NAME.png. */
        private static java.io.File save(Bitmap bitmap, String name) throws java.io.IOException {
            java.io.File dir = new java.io.File("target/screens");
            dir.mkdirs();
            java.io.File file = new java.io.File(dir, name + ".png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        }
    }
}
