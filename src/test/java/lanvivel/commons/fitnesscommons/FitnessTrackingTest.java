package lanvivel.commons.fitnesscommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.renvaria.android.titanwe.StandInServerRule;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import lanvivel.commons.fitnesscommons.model.FitnessData;
import stubs.server.Store;
import unnamed.AppPreferences;
import unnamed.Navigator;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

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
        // What the watch service does with its readings of today's steps: a larger or equal reading
        // is the new count, a smaller one (the watch restarted counting) adds to it.
        FitnessDashboardActivity.saveCurrentSteps(t.app, 4200);
        assertEquals(4200, FitnessDatabase.getInstance().getLatestFitnessData().getSteps());
        FitnessDashboardActivity.saveCurrentSteps(t.app, 300);
        assertEquals(4500, FitnessDatabase.getInstance().getLatestFitnessData().getSteps());
        FitnessDashboardActivity.saveCurrentSteps(t.app, 5000);
        FitnessDashboardActivity.saveCurrentSteps(t.app, 5000);
        assertEquals(5000, FitnessDatabase.getInstance().getLatestFitnessData().getSteps());
        assertEquals(1, FitnessDatabase.getInstance().getAllFitnessData().size());

        // The watch's recent days beside a stored day with a gap before it: each day is matched by
        // its own date, and a stored past day keeps a larger count.
        FitnessData twoDaysAgo = new FitnessData(LocalDate.now().minusDays(2).toString());
        twoDaysAgo.setSteps(7000);
        FitnessDatabase.getInstance().insertFitnessData(twoDaysAgo, false);
        FitnessDashboardActivity.saveStepCounts(t.app, new int[]{5200, 6100, 6500});
        List<Integer> days = new ArrayList<>();
        for (FitnessData day : FitnessDatabase.getInstance().getSortedFitnessData()) {
            days.add(day.getSteps());
        }
        assertEquals(List.of(5200, 6100, 7000), days);

        assertTrue(t.sync(() -> serverLog(LocalDate.now()) != null && serverLog(LocalDate.now()).steps == 5200));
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

    @Test
    public void refusesAGoalOfZeroOrEmptyWithTheAppsMessage() {
        FitnessDashboardActivity screen = openDashboardWithSteps(4200);

        saveStats(screen, "60", "165", "");
        saveStats(screen, "60", "165", "0");
        saveStats(screen, "", "165", "6000");

        List<String> toasts = t.toasts();
        assertEquals(2, toasts.stream().filter("Please set a daily goal of more than zero steps"::equals).count());
        assertTrue(toasts.contains("Weight and height cannot be empty or zero"));
        assertFalse(t.sync(() -> serverTarget() != 10000));
        assertEquals(10000, (int) PreferenceHelper.get(t.app, PrefKey.FITNESS_TARGET_SET, 0));
    }

    /** The bars of the chart the home page shows: heights and their axis labels. */
    private static List<String> bars(BarChart chart) {
        List<String> out = new ArrayList<>();
        for (BarEntry e : chart.getData().getDataSets().get(0).getValues()) {
            out.add(chart.getXAxis().getValueFormatter().getFormattedValue(e.getX()) + "=" + (int) e.getY());
        }
        return out;
    }

    private static String week(LocalDate d) {
        // SQLite's %W: weeks of the year starting on Monday, days before the first Monday in week 00.
        return String.format("Week %02d", (d.getDayOfYear() - 1 + 7 - (d.getDayOfWeek().getValue() - 1)) / 7);
    }

    @Test
    public void showsTheDailyWeeklyAndMonthlyChartsOfTheHistory() {
        // Steps logged from another phone: a Monday and Tuesday early last month, and today.
        LocalDate monday = LocalDate.now().minusMonths(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));
        LocalDate[] days = {monday, monday.plusDays(1), LocalDate.now()};
        int[] steps = {3000, 5000, 7000};
        synchronized (t.store) {
            for (int i = 0; i < days.length; i++) {
                Store.FitLog f = new Store.FitLog();
                f.userId = asha.id;
                f.date = days[i].toString();
                f.steps = steps[i];
                t.store.fitLogs.add(f);
            }
        }
        // A first sync on this phone fills its database from the history.
        AppPreferences.startFitnessService(t.app);
        assertTrue(t.sync(() -> AppPreferences.getFitnessLog(t.app) != null));
        assertEquals(3, FitnessDatabase.getInstance().getAllFitnessData().size());

        FitnessDashboardActivity screen = t.open(FitnessDashboardActivity.class, new Intent(t.app, FitnessDashboardActivity.class));
        BarChart chart = screen.findViewById(R.id.barchart);
        DateTimeFormatter dayLabel = DateTimeFormatter.ofPattern("dd-MM"), monthLabel = DateTimeFormatter.ofPattern("MM-yyyy");
        assertEquals(List.of(dayLabel.format(days[0]) + "=3000", dayLabel.format(days[1]) + "=5000", dayLabel.format(days[2]) + "=7000"), bars(chart));

        screen.findViewById(R.id.weekly_tv).performClick();
        assertEquals(List.of(week(monday) + "=8000", week(days[2]) + "=7000"), bars(chart));

        screen.findViewById(R.id.monthly_tv).performClick();
        assertEquals(List.of(monthLabel.format(monday) + "=8000", monthLabel.format(days[2]) + "=7000"), bars(chart));

        // "More" draws this week's day-by-day graph.
        screen.findViewById(R.id.more_button).performClick();
        assertEquals("Less", ((TextView) screen.findViewById(R.id.more_text)).getText().toString());
        assertTrue(((ViewGroup) screen.findViewById(R.id.fitnesshistory_chart)).getChildAt(0) instanceof GraphicalView);
    }

    @Test
    public void opensFromTheHomeTileAndDrawerOnHomeAndFromTheCardAndPushOnBuddies() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.openFitness(home);
        Navigator.openFitnessDashboard(home);
        for (int i = 0; i < 2; i++) {
            FitnessDashboardActivity screen = t.open(FitnessDashboardActivity.class, shadowOf(home).getNextStartedActivity());
            assertEquals(0, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
        }
        // The home card and the buddy pushes open the dashboard on its buddies page.
        Intent card = new Intent(t.app, FitnessDashboardActivity.class).putExtra("is_from_dashboard", true);
        FitnessDashboardActivity screen = t.open(FitnessDashboardActivity.class, card);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
