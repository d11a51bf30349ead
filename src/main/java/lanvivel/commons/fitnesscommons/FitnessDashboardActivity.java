/*
 * Hosts a two-page fitness screen (home and clovers) in a ViewPager with a TabLayout, and offers
 * static helpers that write and read daily step counts through the shared FitnessDatabase
 * singleton. On create it starts the fitness services; for the CLOVENET application type it first
 * checks for a step detector sensor and closes the screen if there is none. The activity is
 * registered on the Otto bus from onStart to onStop, and while registered any ArrayList posted on
 * the bus refreshes the clovers tab's unread badge. The save methods post each FitnessData they
 * build on the same bus, then start the fitness service.
 */
package lanvivel.commons.fitnesscommons;

import com.squareup.otto.Subscribe;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.fitnesscommons.fragments.FitnessHomeFragment;
import lanvivel.commons.fitnesscommons.fragments.FitnessNewManageCloversFragment;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.fitnesscommons.model.ReadFitnessDataEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

/**
 * Fitness Dashboard
 */
public class FitnessDashboardActivity extends CloveBaseActivity {
    private static String TAG = FitnessDashboardActivity.class.getSimpleName();
    /**
     * Badge view on the clovers tab. It is null until setupTabs assigns it, so updateCloversBadge
     * must not run before setupTabs.
     */
    public static TextView cloversNotification;
    /**
     * Daily step target used when no FITNESS_TARGET_SET preference is stored.
     */
    private static int mDefaultTarget = 10000;
    /**
     * Assigned in onCreate from the singleton; the static helpers fetch their own reference
     * instead of reading this field.
     */
    private static FitnessDatabase fitnessDB;
    ViewPager viewPager;
    TextView homeTabText;
    TextView cloversTabText;
    LayoutInflater inflater;
    /**
     * Last unread-notification count read from preferences by updateCloversBadge.
     */
    int count = 0;
    /**
     * Set only when the launching intent carries "isFromNetwork"; otherwise it keeps its default
     * of false.
     */
    public boolean isFromNetworkScreen;
    private TabLayout tabLayout;

    @Override
    public String getScreenName() {
        return Screen.fit_home_dashboard.toString();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fitness_home_sliding_layout_activity);
        fitnessDB = FitnessDatabase.getInstance();
        setToolbarTitle(R.string.clovefit_title);
        CloveCommonApplication application = (CloveCommonApplication) getApplication();
        // Only the CLOVENET application type depends on a hardware step detector, so only it
        // checks for one before starting the services; every other type starts both services
        // directly.
        if (application.getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            checkSensorAvailability();
        } else {
            AppPreferences.startFitnessCloversService(getApplicationContext());
            AppPreferences.startFitnessService(getApplicationContext());
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, because the tabs are built from the
        // adapter's pages and titles, and setupTabs then expects tabs at positions 0 and 1.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.fitness_tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();


        // Runs after setupTabs because that is where cloversNotification is assigned.
        updateCloversBadge();

        if (getIntent().hasExtra("isFromNetwork")) {
            isFromNetworkScreen = getIntent().getBooleanExtra("isFromNetwork", false);
        }
        boolean isFromDashboard = getIntent().getBooleanExtra("is_from_dashboard", false);
        // A true "is_from_dashboard" extra opens the clovers page (position 1); otherwise the
        // screen opens on the home page.
        if (isFromDashboard) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onStart() {
        // Registering before posting ReadFitnessDataEvent means this activity is already
        // subscribed when that event is handled, and it stays subscribed until the matching
        // unregister in onStop.
        EventBus.getInstance().getBus().register(this);
        EventBus.getInstance().getBus().post(new ReadFitnessDataEvent());
        super.onStart();
    }

    /**
     * Called when the Activity is made visible.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves one count per day. steps[i] belongs to last5Dates[i]; a day already stored is compared
     * with its own recent row.
     */
    public static void saveStepCounts(final Context context, int[] steps) {
        // Each dates[i] lines up with steps[i]. datesListFromDb has five slots because
        // getRecentFitnessData returns at most five rows; unused slots stay null and never match a
        // date.
        String[] last5Dates = AppUtils.getLastDates(steps.length);
        String[] datesListFromDb = new String[5];
        FitnessDatabase fitnessDB = FitnessDatabase.getInstance();
        ArrayList<FitnessData> recentList = fitnessDB.getRecentFitnessData();

        if (!AppUtils.isListEmpty(recentList)) {
            for (int queryCount = 0; queryCount < recentList.size(); queryCount++) {
                FitnessData data = recentList.get(queryCount);
                datesListFromDb[queryCount] = data.getDate();
            }
        }
        for (int stepCount = 0; stepCount < steps.length; stepCount++) {
            FitnessData fitnessData = new FitnessData(last5Dates[stepCount]);
            if (recentList != null && recentList.size() > 0) {
                // Because datesListFromDb was filled in recentList order, the index found here
                // also addresses the matching row in recentList. Example: recent rows [today,
                // yesterday] with steps [today, yesterday, a day not stored]: today is
                // overwritten, yesterday is updated only if the new count is larger, and the
                // unstored day is inserted.
                List<String> list = Arrays.asList(datesListFromDb);
                int row = list.indexOf(last5Dates[stepCount]);
                if (row >= 0) {
                    if ((datesListFromDb[row]).contains(AppUtils.formatCurrentDate())) {
                        // today's entry: overwrite the steps without comparing
                        fitnessData.setSteps(steps[stepCount]);
                        fitnessDB.updateSteps(fitnessData);
                    } else {
                        // entry already in db: only update when the new count is greater
                        if (steps[stepCount] > recentList.get(row).getSteps()) {
                            fitnessData.setSteps(steps[stepCount]);
                            // updateSteps matches on the date text, so this overwrites the
                            // existing row for that day rather than adding one.
                            fitnessDB.updateSteps(fitnessData);

                        }
                    }
                } else {
                    fitnessData.setSteps(steps[stepCount]);
                    fitnessDB.insertFitnessData(fitnessData, false);
                }

            } else {
                fitnessData.setSteps(steps[stepCount]);
                fitnessDB.insertFitnessData(fitnessData, false);
            }
            // Posted for every index, whether or not the database was changed.
            EventBus.getInstance().getBus().post(fitnessData);
        }

        AppPreferences.startFitnessService(context);
    }

    /**
     * Adds a reading to the row of the newest day. If that row is today's, a reading at least as
     * large replaces it and a smaller one is added on. For example, stored 3000 and reading 5000
     * gives 5000; stored 3000 and reading 200 gives 3200.
     */
    public static void saveCurrentSteps(final Context context, final int steps) {
        Logger.debug(TAG, "fill current date :" + AppUtils.formatCurrentDateTime());
        Logger.debug(TAG, "fill steps :" + steps);
        FitnessDatabase fitnessDB = FitnessDatabase.getInstance();
        FitnessData fitnessData = null;
        ArrayList<FitnessData> recentList = fitnessDB.getRecentFitnessData();
        // The list is ordered by date text descending, so index 0 is the newest stored day, which
        // is not necessarily today.
        FitnessData latestTask = recentList.isEmpty() ? null : recentList.get(0);
        if (latestTask != null) {
            if (latestTask.getDate().contains(AppUtils.formatCurrentDate())) {
                int newSteps = 0;
                if (steps >= latestTask.getSteps()) {
                    newSteps = steps;
                } else {
                    newSteps = steps + latestTask.getSteps();
                }
                Logger.debug("date", "date" + AppUtils.formatCurrentDate());
                fitnessData = new FitnessData(latestTask.getDate());
                fitnessData.setSteps(newSteps);
                fitnessDB.updateSteps(fitnessData);

            } else {
                // The newest stored day is not today, so a new row for today starts at this
                // reading.
                fitnessData = new FitnessData(AppUtils.formatCurrentDate());
                fitnessData.setSteps(steps);
                fitnessDB.insertFitnessData(fitnessData, false);
            }
        } else {
            fitnessData = new FitnessData(AppUtils.formatCurrentDate());
            fitnessData.setSteps(steps);
            fitnessDB.insertFitnessData(fitnessData, false);
        }
        // The same object goes to analytics and to the bus: its date plus either the merged total
        // or the raw reading, depending on the branch taken.
        Analytics.getInstance().setFitnessEvent(fitnessData);
        EventBus.getInstance().getBus().post(fitnessData);
        AppPreferences.startFitnessService(context);
    }

    /**
     * Returns a map with "noOfSteps", the steps of the newest stored day (0 when nothing is
     * stored), and "target", the stored target or 10000. Example: an empty table and no saved
     * target give {noOfSteps=0, target=10000}.
     */
    public static HashMap<String, Integer> getDashboardSummary(final Context context) {
        HashMap<String, Integer> summaryMap = new HashMap<>();
        ArrayList<FitnessData> fitnessList = FitnessDatabase.getInstance().getRecentFitnessData();
        int stepsAchived = 0;
        if (!AppUtils.isListEmpty(fitnessList)) {
            FitnessData fitnessdata = fitnessList.get(0);
            stepsAchived = fitnessdata.getSteps();
        }
        int target = PreferenceHelper.get(context, PrefKey.FITNESS_TARGET_SET, mDefaultTarget);
        summaryMap.put("noOfSteps", stepsAchived);
        summaryMap.put("target", target);
        return summaryMap;
    }

    /**
     * Compares the newest stored day's steps with the target. With the default target, 10000 steps
     * returns true, 9999 returns false, and an empty table returns false.
     */
    public static boolean hasReachedTarget(final Context context) {

        ArrayList<FitnessData> fitnessList = FitnessDatabase.getInstance().getRecentFitnessData();
        int target = PreferenceHelper.get(context, PrefKey.FITNESS_TARGET_SET, mDefaultTarget);
        int stepsAchived = 0;
        FitnessData fitnessdata = null;
        if (!AppUtils.isListEmpty(fitnessList)) {
            fitnessdata = fitnessList.get(0);
            stepsAchived = fitnessdata.getSteps();
            if (stepsAchived >= target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both tabs inflate the same layout, and each takes its label from the R.id.icon view; only
     * the clovers tab keeps a reference to its notification_count view for the badge.
     */
    private void setupTabs() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View homeTabView = inflater.inflate(R.layout.fitness_tab_layout, null);
        homeTabText = (TextView) homeTabView.findViewById(R.id.icon);
        homeTabText.setText(getString(R.string.fitness_home_tab));
        tabLayout.getTabAt(0).setCustomView(homeTabView);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cloversTabView = inflater.inflate(R.layout.fitness_tab_layout, null);
        cloversTabText = (TextView) cloversTabView.findViewById(R.id.icon);
        cloversNotification = (TextView) cloversTabView.findViewById(R.id.notification_count);
        cloversTabText.setText(getString(R.string.fitness_clovers_tab));
        tabLayout.getTabAt(1).setCustomView(cloversTabView);



    }

    private void setupViewPager(ViewPager viewPager) {
        // The order of addFragment calls fixes the page positions: home is 0 and clovers is 1,
        // which setupTabs, updateCloversBadge and the start-page choice in onCreate all rely on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FitnessHomeFragment.newInstance(), getString(R.string.fitness_home_tab));
        adapter.addFragment(FitnessNewManageCloversFragment.newInstance(), getString(R.string.fitness_clovers_tab));
        viewPager.setAdapter(adapter);


    }

    /**
     * Otto picks the handler by the event's runtime class, and generics are erased, so any
     * ArrayList posted on the bus reaches this method, not only lists of FitnessCloverData.
     */
    @Subscribe
    public void onFitnessCloversCountUpdated(ArrayList<FitnessCloverData> event) {
        updateCloversBadge();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        super.onStop();
    }

    private void checkSensorAvailability() {
        if (!hasStepSensor(getApplicationContext())) {
            // Without a step detector, closing the dialog in any way finishes the activity,
            // because the OK button only dismisses and the dismiss listener calls finish.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.no_sensor)
                    .setMessage(R.string.no_sensor_explain)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    })
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
            // The cheer and notification counts are cleared because no fitness service is started
            // on this path.
            AppPreferences.setFitnessCheerCount(this, 0);
            AppPreferences.setFitnessNotificationCount(this, 0);
        } else {
            AppPreferences.startFitnessCloversService(getApplicationContext());
            AppPreferences.startFitnessService(getApplicationContext());
        }

    }

    /**
     * Static so other code can check for the sensor without this activity. Only TYPE_STEP_DETECTOR
     * is checked; a missing default sensor means false.
     */
    public static boolean hasStepSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        boolean hasSensor = true;
        if (null == stepDetectorSensor) {
            hasSensor = false;
        }
        return hasSensor;
    }

    private void updateCloversBadge() {
        // While the clovers page is showing, the stored count is reset to 0 and the badge is left
        // as it is; on any other page the stored count decides whether the badge shows a number or
        // is hidden.
        if (viewPager.getCurrentItem() != 1) {
            count = AppPreferences.getFitnessNotificationCount(this);
            if (count > 0) {
                cloversNotification.setVisibility(View.VISIBLE);
                cloversNotification.setText(String.valueOf(count));
            } else {
                cloversNotification.setVisibility(View.GONE);
            }
        } else {
            AppPreferences.setFitnessNotificationCount(this, 0);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists, so an index is both the page position and
     * the tab title position; addFragment must be called before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


}
