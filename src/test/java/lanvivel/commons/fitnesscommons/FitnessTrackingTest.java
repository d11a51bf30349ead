package lanvivel.commons.fitnesscommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvaria.android.titanwe.StandInServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import lanvivel.commons.fitnesscommons.model.FitnessData;
import unnamed.AppPreferences;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

import stubs.server.Store;

/** Job 28: steps from the watch into the phone's database and the server, goals, summary and charts. */
@RunWith(RobolectricTestRunner.class)
public class FitnessTrackingTest {

    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private FitnessTestSupport t;
    private Store.User asha;

    @Before
    public void setUp() {
        t = new FitnessTestSupport(rule);
        asha = t.user("+919812345678", "Asha");
        t.signIn(asha);
    }

    @After
    public void tearDown() {
        t.closeAll();
    }

    private Store.FitLog serverLog(LocalDate day) {
        synchronized (t.store) {
            for (Store.FitLog f : t.store.fitLogs) if (f.userId == asha.id && f.date.equals(day.toString())) return f;
        }
        return null;
    }

    @Test
    public void logsTheWatchStepsOfADayToTheDatabaseAndTheServer() {
        // What the watch service does with a reading of today's steps.
        FitnessDashboardActivity.saveCurrentSteps(t.app, 4200);

        assertEquals(4200, FitnessDatabase.getInstance().getLatestFitnessData().getSteps());
        assertTrue(t.sync(() -> serverLog(LocalDate.now()) != null));
        assertEquals(4200, serverLog(LocalDate.now()).steps);
    }

    /** Today's steps synced, the default goal made on the server, and the fitness dashboard open on its home page. */
    private FitnessDashboardActivity openDashboardWithSteps(int steps) {
        FitnessDashboardActivity.saveCurrentSteps(t.app, steps);
        assertTrue(t.sync(() -> PreferenceHelper.get(t.app, PrefKey.FITNESS_SAVED_GOAL_ID, 0) != 0
                && AppPreferences.getFitnessDefaultData(t.app) != null));
        return t.open(FitnessDashboardActivity.class, new Intent(t.app, FitnessDashboardActivity.class));
    }

    /** Opens the stats and goal dialog from the profile card, fills it in and saves. */
    private void saveStats(FitnessDashboardActivity screen, String weight, String height, String steps) {
        screen.findViewById(R.id.user_edit_iv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_weight_et)).setText(weight);
        ((EditText) dialog.findViewById(R.id.user_height_et)).setText(height);
        ((EditText) dialog.findViewById(R.id.user_steps_et)).setText(steps);
        dialog.findViewById(R.id.save_button).performClick();
    }

    private int serverTarget() {
        synchronized (t.store) {
            return t.store.goals.get((long) PreferenceHelper.get(t.app, PrefKey.FITNESS_SAVED_GOAL_ID, 0)).target;
        }
    }

    @Test
    public void setsAGoalAndShowsTheProgressAgainstIt() {
        FitnessDashboardActivity screen = openDashboardWithSteps(4200);
        assertEquals(10000, serverTarget());

        saveStats(screen, "60", "165", "6000");

        assertTrue(t.sync(() -> serverTarget() == 6000 && "165".equals(asha.height)));
        assertTrue(t.toasts().contains("Daily goal updated"));
        assertEquals("6000", ((TextView) screen.findViewById(R.id.steps_tv)).getText().toString());
        assertEquals(1, FitnessTestSupport.texts(screen.findViewById(R.id.fitness_view_pager), "1800 steps to go").size());

        // The next sync brings the server's summary: today's steps against the new goal.
        AppPreferences.startFitnessService(t.app);
        assertTrue(t.sync(() -> AppPreferences.getFitnessSummary(t.app) != null && AppPreferences.getFitnessSummary(t.app).getTarget() == 6000));
        FitnessData summary = AppPreferences.getFitnessSummary(t.app);
        assertEquals(4200, summary.getSteps());
        assertEquals("60", summary.getWeight());
    }
}
