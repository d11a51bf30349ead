/*
 * Runs a fitness home screen: the user's profile figures and daily step target, a pager of stored
 * daily fitness records, and a bar chart that switches between daily, weekly and monthly totals.
 * It also shows a collapsible Monday-to-Sunday step graph and the first buddy goal, with a cheer
 * dialog. onCreateView inflates the layout, binds views, reads preferences and the fitness
 * database, and wires the click handlers. onResume and bus events rebuild the pager, badge and
 * buddy card. Profile edits go to the server through postConfig and saveTargetSteps, whose success
 * callbacks write preferences and refresh the display.
 */
package lanvivel.commons.fitnesscommons.fragments;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.otto.Subscribe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.fitnesscommons.Adapters.FitnessHomeViewPagerAdapter;
import lanvivel.commons.fitnesscommons.Adapters.FitnessMonthlyViewPagerAdapter;
import lanvivel.commons.fitnesscommons.FitnessCloversSlidingLayoutActivity;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.FitnessNewCloversInvitesActivity;
import lanvivel.commons.fitnesscommons.model.FitnessAcceptedCloversGoalData;
import lanvivel.commons.fitnesscommons.model.FitnessCheerEvent;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.fitnesscommons.model.FitnessModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ImageLoader;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.AppContext;
import unnamed.ApiResponse2;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.AppUtils;
import unnamed.ChartViewFactory;
import unnamed.ChartMode;
import unnamed.BarSeries;
import unnamed.SeriesDataset;
import unnamed.SeriesRenderer;
import unnamed.ChartRenderer;

public class FitnessHomeFragment extends BaseFragment {
    private View view;
    private static String TAG = "FitnessHomeFragment";

    private ViewPager mFitnessViewPager;
    private FitnessHomeViewPagerAdapter mFitnessAdapter;
    /**
     * Static, so every instance sees the same list. refreshFitnessList empties the old list and
     * then points this field at a new reversed copy of all database rows. The right-arrow handler
     * reads its size to find the last page index.
     */
    private static ArrayList<FitnessData> mFitnessList = new ArrayList<>();
    /**
     * Static handle assigned in onCreateView. onResume, the bus handlers and the clover-title
     * click all read it, so they depend on onCreateView having run first.
     */
    private static FitnessDatabase FitnessDb;

    FitnessMonthlyViewPagerAdapter mFitnessMonthlyViewPagerAdapter;
    ScrollView mFitnessScrollView;

    LinearLayout noWeightHeightLayout;
    TextView mBuddyNameTextview;
    TextView mBuddyGoalTextview;
    TextView leftSteps;
    TextView mBuddyMsgTextview;
    ProgressBar mGoalProgress;
    TextView mTextProgress;

    FitnessAcceptedCloversGoalData acceptedCloversGoalList;

    ImageView mCheerIcon;


    FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.BuddyBean mCloverBuddyData;
    FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean mCloverGoalData;
    TextView mCheerText;
    LinearLayout mMoreButton;
    TextView mDaily;
    private TextView mWeeklyTextview;
    private TextView mMonthlyTextview;
    private ProgressBar mStepsProgress;
    private int mYMax = 15000;
    private int maxLength = 30;
    /**
     * The meaning is inverted: true means the weekly graph is hidden and the next tap on the more
     * button will show it. The show path sets it to false and hideGraph sets it back to true; the
     * edit button checks it to close an open graph.
     */
    boolean graphViewVisible = true;
    LinearLayout mGraphLayout;
    private LinearLayout chartContainer;


    TextView userNameTextview;
    TextView userWeightTextview;
    TextView userHeightTextview;
    TextView stepsTextview;
    TextView caloriesTextview;
    ImageView userProfileImageview;
    LinearLayout editButton;
    /**
     * Daily step target, read from preferences with mDefaultSteps as the fallback. The more-button
     * handler may raise it above the week's best day, and configureRenderer uses it as the weekly
     * graph's Y axis maximum. updateStepsDisplay and showConfigDialog reload it from preferences,
     * which drops any such raise.
     */
    private int mSavedSteps;
    private int mDefaultSteps = 10000;
    TextView notification_count;

    /**
     * Steps per day of month. Slots 1 to 31 hold the steps recorded on that day of the current
     * week, and slot 0 stays unused, so 32 slots cover any month. A week that crosses a month
     * boundary still fits, because its seven days of month are all distinct.
     */
    private int[] noOfSteps = new int[32];
    /**
     * Slot 0 is empty so that slots 1 to 7 match the X positions that configureRenderer labels,
     * Monday first.
     */
    private String[] weekDays = {"", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
    private int targetSet = 0;
    /**
     * Profile values kept as text. The string "0" counts as not set: it triggers the automatic
     * config dialog in onCreateView. The save handler compares edited values against these to
     * detect "no changes".
     */
    String weight;
    String height;
    String steps;
    String calories;

    LinearLayout mUserProfileLayout;
    RelativeLayout mCloverTitleLayout;
    RelativeLayout mCloverGoalLayout;
    LinearLayout mNoCloverLayout;
    TextView noCloversTextview;
    LinearLayout mSeeAllLayout;
    TextView moreTextView;
    ImageView moreImageView;
    ImageView buddyProfileImageview;
    BarChart barChart;

    LinearLayout mAddFitnessCloverButton;
    ViewPager mMonthlyViewPager;
    TextView mNoData;

    /**
     * Unread notification count cached for the badge. onCreateView and onResume refresh it from
     * the database.
     */
    private int count = 0;
    Gson gson = new Gson();
    private int progressPercentage = 0;
    private boolean isNotificationCountVisible = false;
    LinearLayout mCheerButton;
    /**
     * Type label chosen by showCheerDialog from the cheer button's wording. sendCheer upper-cases
     * it and sends it as the cheer type.
     */
    private String cheerMsgType = null;
    EditText dialogText;
    TextView buddyName;

    private FitnessData mFitnessSummary;
    /**
     * Goal id read from preferences in saveTargetSteps and appended to the goal URL. It is 0 when
     * none is stored.
     */
    private int goalId;
    TextView saveButton;
    TextView cancelButton;
    /**
     * Last weight and height text read from the config dialog. postConfig's success callback
     * stores these fields, not its own parameters, in preferences and in the header views.
     */
    String weightText = "";
    String heightText = "";
    TextView userCaloriesEditView;
    TextView sendButton;

    EditText userWeightEditView;
    EditText userHeightEditView;
    EditText userStepsEditView;
    ImageView userPicImageview;
    private ImageView mLeftNavButton;
    private ImageView mRightNavButton;
    GraphicalView chartView;
    ChartRenderer barChartRenderer;

    /**
     * Creates the fragment without an arguments bundle, since nothing in this class reads one.
     */
    public static FitnessHomeFragment newInstance() {
        FitnessHomeFragment fragment = new FitnessHomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. findViews must run right after this, because it reads from view.
        view = inflater.inflate(AppResources.layout.fragment_fitness_home,
                container, false);
        findViews();
        // The static handle is set before the first database call just below.
        FitnessDb = FitnessDatabase.getInstance();

        count = FitnessDb.getUnreadNotificationCount();
        // Turns the pager adapter's animation on for the first build. onPause and onUpdate turn it
        // off, and a successful target save turns it back on.
        FitnessHomeViewPagerAdapter.isAnimationNeeded = true;

        mSavedSteps = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.FITNESS_TARGET_SET, mDefaultSteps);

        mAddFitnessCloverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addFitnessBuddy = new Intent(getActivity(), FitnessNewCloversInvitesActivity.class);
                startActivity(addFitnessBuddy);
            }
        });

        // The default weight and height come from the fitness defaults held by AppPreferences. If
        // that lookup throws, both fall back to "0", which the code below treats as unset.
        try {
            weight = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.USER_WEIGHT, AppPreferences.getFitnessDefaultData(getActivity()).getData().getDefaultWeight());
            height = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.USER_HEIGHT, AppPreferences.getFitnessDefaultData(getActivity()).getData().getDefaultHeight());
        } catch (Exception e) {
            weight = "0";
            height = "0";
            e.printStackTrace();
        }

        mFitnessSummary = AppPreferences.getFitnessSummary(AppContext.getAppContext());

        // A summary value wins only when it is non-empty and not "0". It is written back to
        // preferences, so later reads of USER_HEIGHT and USER_WEIGHT start from it.
        if (mFitnessSummary != null) {
            if (!AppUtils.isNullOrEmpty(mFitnessSummary.getHeight()) && !mFitnessSummary.getHeight().equalsIgnoreCase("0")) {
                height = mFitnessSummary.getHeight();
                PreferenceHelper.put(AppContext.getAppContext(), PrefKey.USER_HEIGHT, height);
            }
            if (!AppUtils.isNullOrEmpty(mFitnessSummary.getWeight()) && !mFitnessSummary.getWeight().equalsIgnoreCase("0")) {
                weight = mFitnessSummary.getWeight();
                PreferenceHelper.put(AppContext.getAppContext(), PrefKey.USER_WEIGHT, weight);
            }

        }


        // The application type decides when the profile dialog opens by itself. The CLOVENET build
        // prompts only when the device has a step sensor; any other build prompts whenever both
        // values are "0". Only one value being "0" never prompts.
        if (((CloveCommonApplication)getActivity().getApplication()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            if (FitnessDashboardActivity.hasStepSensor(AppContext.getAppContext()) && weight.equals("0") && height.equals("0")) {
                showConfigDialog(getActivity());
            }
        } else {
            if (weight.equals("0") && height.equals("0")) {
                showConfigDialog(getActivity());
            }
        }


        userNameTextview.setText(AppPreferences.getUserModel(getActivity()).getName());
        userWeightTextview.setText(weight);
        userHeightTextview.setText(height);
        stepsTextview.setText(String.valueOf(mSavedSteps));
        // The calories figure beside the target is derived from the target step count by
        // AppUtils.calculateBodyValue, and the same call is used in updateStepsDisplay.
        caloriesTextview.setText(String.valueOf(AppUtils.calculateBodyValue(mSavedSteps, getActivity())));

        String profileImageKey = AppPreferences.getUserModel(AppContext.getAppContext()).getDpUrl();
        // The profile picture arrives asynchronously, keyed by the user's picture name and dp URL,
        // and is cut into a circle before display.
        ImageLoader.loadWithKey(AppContext.getAppContext(), new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                userProfileImageview.setImageBitmap(AppUtils.toCircleBitmap(resource));
            }
        }, AppPreferences.getUserModel(AppContext.getAppContext()).getProfilePictureName(), profileImageKey);

        // The badge only animates when it first appears here or on a cheer event; onResume updates
        // it without the scale-up animation.
        if (count > 0) {
            notification_count.setVisibility(View.VISIBLE);
            notification_count.setText(String.valueOf(count));
            final Animation scaleSmall = AnimationUtils.loadAnimation(AppContext.getAppContext(), AppResources.anim.scale_up_small);
            notification_count.startAnimation(scaleSmall);
        } else {
            notification_count.clearAnimation();
            notification_count.setVisibility(View.GONE);
        }

        // The arrows are looked up here rather than in findViews. refreshFitnessList uses them, so
        // it must not run before this point.
        mLeftNavButton = (ImageView) view.findViewById(AppResources.id.fitness_left_arrow);
        mRightNavButton = (ImageView) view.findViewById(AppResources.id.fitness_right_arrow);

        mLeftNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back. Landing on page 0 hides the left arrow; any other page
                // shows both arrows. Example: from page 2, one tap shows page 1 with both arrows,
                // and a second tap shows page 0 with the left arrow hidden.
                int currentItem = mFitnessViewPager.getCurrentItem();
                Logger.log("alex", " tab left " + currentItem);
                currentItem = currentItem - 1;
                if (currentItem == 0) {
                    mLeftNavButton.setVisibility(View.GONE);
                    mRightNavButton.setVisibility(View.VISIBLE);
                } else {
                    mLeftNavButton.setVisibility(View.VISIBLE);
                    mRightNavButton.setVisibility(View.VISIBLE);
                }
                mFitnessViewPager.setCurrentItem(currentItem);
                logLegacyEvent(CloveAnalyticsEvent.TAP, "Fitness Home Left Navigation", getScreenName(), "fragment");
            }
        });

        mRightNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward. Landing on index size - 1 hides the right arrow. Example
                // with four records: from page 2 the tap lands on page 3, which is the last, so
                // the right arrow is hidden and the left one shown.
                int currentItem = mFitnessViewPager.getCurrentItem();
                Logger.log("alex", " tab right " + currentItem);
                currentItem = currentItem + 1;
                if (currentItem == mFitnessList.size() - 1) {
                    mRightNavButton.setVisibility(View.GONE);
                    mLeftNavButton.setVisibility(View.VISIBLE);
                } else {
                    mRightNavButton.setVisibility(View.VISIBLE);
                    mLeftNavButton.setVisibility(View.VISIBLE);
                }
                mFitnessViewPager.setCurrentItem(currentItem);
                logLegacyEvent(CloveAnalyticsEvent.TAP, "Fitness Home Right Navigation", getScreenName(), "fragment");
            }
        });

        mCheerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheerDialog();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog(getActivity());
                // If the graph is open (flag false), the edit tap also collapses it through
                // hideGraph while the profile dialog opens.
                if (!graphViewVisible) {
                    hideGraph();
                }
            }
        });

        mCloverTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra tells the clovers screen whether unread cheer notifications exist at
                // tap time. The count is read fresh from the database instead of from the cached
                // count field, which bus events do not update.
                if (FitnessDb.getUnreadNotificationCount() > 0) {
                    isNotificationCountVisible = true;
                } else {
                    isNotificationCountVisible = false;
                }
                Intent cloveDashboard = new Intent(getActivity(), FitnessCloversSlidingLayoutActivity.class);
                cloveDashboard.putExtra("is_from_cheer_notification", isNotificationCountVisible);
                startActivity(cloveDashboard);
            }
        });


        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the flag flips. So while the flag is still true, the
                // description recorded is the show-graph key.
                logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.fit_home_dashboard.toString())
                        .setUiElementName2(UiElement.hide_show_walk_graph_button.toString())
                        .setDescriptionKey2(graphViewVisible ? Description.show_fit_walk_graph.toString() : Description.hide_fit_walk_graph.toString()));

                // Show path: mGraphLayout becomes visible, the monthly pager and chartContainer
                // are set to GONE, and the weekly graph is then rebuilt into chartContainer.
                if (graphViewVisible) {
                    mGraphLayout.setVisibility(View.VISIBLE);
                    mMonthlyViewPager.setVisibility(View.GONE);
                    chartContainer.setVisibility(View.GONE);

                    // fetchWeeklySteps always builds a fresh 32-slot array, so noOfSteps ends up
                    // holding this week's steps indexed by day of month. The call runs once for
                    // the check and again for the assignment.
                    if (fetchWeeklySteps() != null) {
                        noOfSteps = fetchWeeklySteps();
                    }

                    // The scan starts at slot 1 because slot 0 is never filled.
                    int max = 0;
                    for (int i = 1; i < noOfSteps.length; i++) {
                        if (noOfSteps[i] > max) {
                            max = noOfSteps[i];
                        }
                    }

                    // raise the chart's upper bound above the best day of the week
                    if (max < 1000) {
                        // The target is raised only when the best day exceeds it, with headroom of
                        // 100, 500 or 5000 steps depending on the band. Example: a best day of
                        // 1200 against a target of 1000 falls in the under-10000 band, so the
                        // bound becomes 1700. A best day of 12000 against 10000 gives 17000.
                        if (max > mSavedSteps) {
                            mSavedSteps = max + 100;
                        }
                    } else if (max < 10000) {
                        if (max > mSavedSteps) {
                            mSavedSteps = max + 500;
                        }
                    } else {
                        if (max > mSavedSteps) {
                            mSavedSteps = max + 5000;
                        }
                    }
                    // Old views are cleared before drawChart adds the new chart view. drawChart
                    // also removes its own previous view if one is set.
                    chartContainer.removeAllViews();
                    drawChart();

                    graphViewVisible = false;
                    // The arrow icon turns to 90 degrees when the graph opens; hideGraph turns it
                    // back to -90.
                    moreImageView.setRotation(90);
                    moreTextView.setText(getString(AppResources.string.less));
                } else {
                    hideGraph();
                }
            }
        });
        mDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDailyGraph();
            }
        });
        mWeeklyTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeeklyGraph();
            }
        });
        mMonthlyTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthlyGraph();
            }
        });

        // The daily chart is drawn once at creation. The weekly and monthly charts load only when
        // their tabs are tapped.
        showDailyGraph();
        noWeightHeightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog(getActivity());
            }
        });
        return view;
    }

    /**
     * Highlights the daily tab with its selected background and white text, resets the other two
     * tabs to no background and black text, then loads the chart. The three show methods differ
     * only in which tab is highlighted and which loader they call.
     */
    private void showDailyGraph() {
        mDaily.setBackgroundResource(AppResources.drawable.day_graph_selected_bg);
        mDaily.setTextColor(getResources().getColor(AppResources.color.white));
        mWeeklyTextview.setBackgroundResource(0);
        mWeeklyTextview.setTextColor(getResources().getColor(AppResources.color.black_color));
        mMonthlyTextview.setBackgroundResource(0);
        mMonthlyTextview.setTextColor(getResources().getColor(AppResources.color.black_color));
        loadDailyChart();
    }

    private void showWeeklyGraph() {
        mDaily.setBackgroundResource(0);
        mDaily.setTextColor(getResources().getColor(AppResources.color.black_color));
        mWeeklyTextview.setBackgroundResource(AppResources.drawable.week_graph_selected_bg);
        mWeeklyTextview.setTextColor(getResources().getColor(AppResources.color.white_color));
        mMonthlyTextview.setBackgroundResource(0);
        mMonthlyTextview.setTextColor(getResources().getColor(AppResources.color.black_color));
        loadWeeklyChart();
    }

    private void showMonthlyGraph() {
        mDaily.setBackgroundResource(0);
        mDaily.setTextColor(getResources().getColor(AppResources.color.black_color));
        mWeeklyTextview.setBackgroundResource(0);
        mWeeklyTextview.setTextColor(getResources().getColor(AppResources.color.black_color));
        mMonthlyTextview.setBackgroundResource(AppResources.drawable.month_graph_selected_bg);
        mMonthlyTextview.setTextColor(getResources().getColor(AppResources.color.white_color));
        loadMonthlyChart();
    }

    /**
     * Draws one bar per stored day. Rows from getSortedFitnessData are reversed, then bar i
     * carries row i's steps and the X label is that row's day as dd-MM. Any exception is swallowed
     * silently, leaving the chart as it was.
     */
    private void loadDailyChart() {
        try {
            ArrayList<BarEntry> entries = new ArrayList<>();

            ArrayList<String> theDates = new ArrayList<>();

            ArrayList<Double> entriesCalories = new ArrayList<>();

            // Row dates are parsed from their leading "yyyy-MM-dd" part; DateFormat.parse
            // ignores any text after it.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting with dd/MM/yyyy, replacing the slashes with dashes, and cutting the last
            // five characters ("-yyyy") leaves a dd-MM label.
            SimpleDateFormat newDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            ArrayList<FitnessData> db_list = FitnessDatabase.getInstance().getSortedFitnessData();

            // With no rows, the no-data text replaces the chart, but the styling below still runs
            // with an empty data set.
            if (db_list != null && db_list.size() > 0) {
                mNoData.setVisibility(View.GONE);
                barChart.setVisibility(View.VISIBLE);
                Collections.reverse(db_list);
                for (FitnessData fData : db_list) {
                    Date date = null;
                    try {
                        date = df.parse(fData.getDate());
                        String dateString = newDateFormat.format(date);
                        dateString = dateString.replaceAll("/", "-");
                        dateString = dateString.substring(0, dateString.length() - 5);
                        theDates.add(dateString);
                    } catch (ParseException e) {

                    }
                }

                for (int i = 0; i < db_list.size(); i++) {
                    // Entry X value i is also the index IndexAxisValueFormatter uses to pick label
                    // i from theDates, so bars and labels pair up by position.
                    BarEntry barEntry = new BarEntry(i, db_list.get(i).getSteps());
                    entries.add(barEntry);
                    entriesCalories.add(db_list.get(i).getCalories());
                }
            } else {
                mNoData.setVisibility(View.VISIBLE);
                barChart.setVisibility(View.GONE);
            }

            BarDataSet set = new BarDataSet(entries, null);
            set.setBarShadowColor(getResources().getColor(AppResources.color.black_color));
            set.setValueTextColor(getResources().getColor(AppResources.color.black_color));
            set.setColor(getResources().getColor(AppResources.color.black_color));
            set.setDrawValues(false);
            set.setHighLightColor(Color.parseColor("#000000"));
            // Every bar gets its own color entry, and all of them are black here.
            if (set.getEntryCount() > 0) {
                int[] CHART_COLORS = new int[set.getEntryCount()];
                for (int i = 0; i < CHART_COLORS.length; i++) {
                    CHART_COLORS[i] = Color.parseColor("#000000");
                }
                CHART_COLORS[CHART_COLORS.length - 1] = Color.parseColor("#000000");
                set.setColors(CHART_COLORS);
            }


            BarData data = new BarData(set);
            // Bar width depends on the bar count: 0 to 3 bars get 0.01, 4 to 7 get 0.06, and 8 or
            // more get 0.10, in X units where neighbouring bars sit one unit apart. Example: five
            // stored days gives 0.06.
            if (set.getEntryCount() <= 3) {
                data.setBarWidth(0.01f); // set custom bar width
            } else if (set.getEntryCount() < 8 && set.getEntryCount() > 3) {
                data.setBarWidth(0.06f); // set custom bar width
            } else {
                data.setBarWidth(0.10f); // set custom bar width
            }
            barChart.setData(data);

            barChart.setFitBars(true);
            barChart.invalidate();
            // These act on the data just set, so they must follow setData. At most 15 bars show at
            // once, and the view then scrolls so that X 15 is at its left edge.
            barChart.setVisibleXRangeMaximum(15);
            barChart.moveViewToX(15);

            data.setValueTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.setBackgroundColor(getResources().getColor(AppResources.color.dark_gray_color));

            //to remove the description
            barChart.getDescription().setText(" ");
            barChart.setDrawGridBackground(false);
            barChart.setDrawBorders(false);
            barChart.setAutoScaleMinMaxEnabled(false);
            barChart.setScaleEnabled(false);

            // to change the left (Y) axis of graph
            YAxis yAxisLeft = barChart.getAxisLeft();
            yAxisLeft.setEnabled(true);
            yAxisLeft.setDrawAxisLine(true);
            yAxisLeft.setAxisLineWidth(0.5f);
            yAxisLeft.setDrawGridLines(false);
            yAxisLeft.setAxisLineColor(Color.parseColor("#000000"));
            // A granularity of 0 with granularity enabled puts no minimum step between the left
            // axis labels.
            yAxisLeft.setGranularity(0f);
            yAxisLeft.setGranularityEnabled(true);
            // to remove right (Y) axis of graph
            YAxis yAxisRight = barChart.getAxisRight();
            yAxisRight.setEnabled(false);
            yAxisRight.setGranularityEnabled(false);

            // to change position and type of X axis label start
            XAxis xAxis = barChart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setGranularityEnabled(true);
            xAxis.setValueFormatter(new IndexAxisValueFormatter(theDates));
            xAxis.setAxisLineWidth(0.5f);
            xAxis.setAxisLineColor(Color.parseColor("#000000"));
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // to change position and type of X axis label end
            barChart.getAxisLeft().setStartAtZero(true);
            barChart.getAxisRight().setStartAtZero(true);
            barChart.getAxisLeft().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getXAxis().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getLegend().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getLegend().setEnabled(false);

            // Bars grow upward over 2000 ms every time this loader runs, including on each tap of
            // the daily tab.
            barChart.animateY(2000);

            barChart.setDrawGridBackground(false);
        } catch (Exception e) {

        }
    }

    /**
     * Draws one bar per month from getMonthlyTotals, in the order returned, with labels built as
     * month-year. Exceptions are printed and the chart is left as it was.
     */
    private void loadMonthlyChart() {

        try {
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> theDates = new ArrayList<>();
            ArrayList<FitnessModel> list = new ArrayList<>();

            list = FitnessDatabase.getInstance().getMonthlyTotals();

            if (list != null && list.size() > 0) {
                barChart.setVisibility(View.VISIBLE);
                mNoData.setVisibility(View.GONE);
                int counter = 0;
                for (FitnessModel item : list) {
                    theDates.add(item.getMonth() + "-" + item.getYear());
                    // counter gives consecutive X values 0, 1, 2 and so on, matching each label's
                    // position in theDates.
                    BarEntry barEntry = new BarEntry(counter++, item.getSteps());
                    entries.add(barEntry);
                }
            } else {
                mNoData.setVisibility(View.VISIBLE);
                barChart.setVisibility(View.GONE);
            }

            BarDataSet set = new BarDataSet(entries, "");
            set.setBarShadowColor(getResources().getColor(AppResources.color.black_color));
            set.setValueTextColor(getResources().getColor(AppResources.color.black_color));
            set.setColor(getResources().getColor(AppResources.color.black_color));
            set.setDrawValues(false);
            set.setHighLightColor(Color.parseColor("#000000"));
            if (set.getEntryCount() > 0) {
                int[] CHART_COLORS = new int[set.getEntryCount()];
                for (int i = 0; i < CHART_COLORS.length; i++) {
                    CHART_COLORS[i] = Color.parseColor("#000000");
                }
                CHART_COLORS[CHART_COLORS.length - 1] = Color.parseColor("#000000");
                set.setColors(CHART_COLORS);
            }

            BarData data = new BarData(set);
            // Bar width by count: up to 2 bars get 0.025, 3 to 5 get 0.045, 6 to 7 get 0.07, and 8
            // or more get 0.2. Example: four months gives 0.045.
            if (set.getEntryCount() <= 2) {
                data.setBarWidth(0.025f); // set custom bar width
            } else if (set.getEntryCount() <= 5 && set.getEntryCount() >= 3) {
                data.setBarWidth(0.045f); // set custom bar width
            } else if (set.getEntryCount() < 8 && set.getEntryCount() > 5) {
                data.setBarWidth(0.07f); // set custom bar width
            } else {
                data.setBarWidth(0.2f); // set custom bar width
            }
            barChart.setData(data);
            barChart.setFitBars(true);
            barChart.invalidate();
            barChart.setVisibleXRangeMaximum(15);
            barChart.moveViewToX(15);


            data.setValueTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.setBackgroundColor(getResources().getColor(AppResources.color.dark_gray_color));
            //to remove the description
            barChart.getDescription().setText(" ");
            barChart.setDrawGridBackground(false);
            barChart.setDrawBorders(false);
            barChart.setAutoScaleMinMaxEnabled(false);
            barChart.setScaleEnabled(false);


            // to change the left (Y) axis of graph
            YAxis yAxisLeft = barChart.getAxisLeft();
            yAxisLeft.setEnabled(true);
            yAxisLeft.setGranularityEnabled(true);
            yAxisLeft.setDrawGridLines(false);
            // to remove right (Y) axis of graph
            YAxis yAxisRight = barChart.getAxisRight();
            yAxisRight.setEnabled(false);
            yAxisLeft.setAxisLineWidth(0.5f);
            yAxisLeft.setDrawAxisLine(true);
            yAxisLeft.setGranularity(0f);
            // This later call overrides the setGranularityEnabled(true) above, so the left axis
            // ends with granularity off.
            yAxisLeft.setGranularityEnabled(false);
            yAxisRight.setGranularityEnabled(false);
            // to remove the grid lines along x axis
            XAxis xAxis = barChart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setValueFormatter(new IndexAxisValueFormatter(theDates));
            xAxis.setGranularityEnabled(true);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisLineWidth(0.5f);
            xAxis.setAxisLineColor(Color.parseColor("#000000"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            barChart.getAxisLeft().setStartAtZero(true);
            barChart.getAxisRight().setStartAtZero(true);

            barChart.getAxisLeft().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getXAxis().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getLegend().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getLegend().setEnabled(false);

            barChart.animateY(2000);

            // set a chart value selected listener
            barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                }

                @Override
                public void onNothingSelected() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws one bar per week from getWeeklyTotals, in the order returned, with labels built as
     * "Week " plus the week number. Exceptions are printed and the chart is left as it was.
     */
    private void loadWeeklyChart() {

        try {
            ArrayList<BarEntry> entries = new ArrayList<>();
            ArrayList<String> theDates = new ArrayList<>();
            ArrayList<Integer> entriesCalories = new ArrayList<>();
            ArrayList<FitnessModel> list = new ArrayList<>();

            list = FitnessDatabase.getInstance().getWeeklyTotals();


            if (list != null && list.size() > 0) {
                int counter = 0;
                barChart.setVisibility(View.VISIBLE);
                mNoData.setVisibility(View.GONE);
                for (FitnessModel item : list) {
                    theDates.add("Week " + item.getWeek());
                    BarEntry barEntry = new BarEntry(counter++, item.getSteps());
                    entries.add(barEntry);

                }
            } else {
                mNoData.setVisibility(View.VISIBLE);
                barChart.setVisibility(View.GONE);
            }


            BarDataSet set = new BarDataSet(entries, "");
            set.setBarShadowColor(getResources().getColor(AppResources.color.black_color));
            set.setValueTextColor(getResources().getColor(AppResources.color.black_color));
            set.setColor(getResources().getColor(AppResources.color.black_color));
            set.setDrawValues(false);
            set.setHighLightColor(Color.parseColor("#000000"));
            if (set.getEntryCount() > 0) {
                int[] CHART_COLORS = new int[set.getEntryCount()];
                for (int i = 0; i < CHART_COLORS.length; i++) {
                    CHART_COLORS[i] = Color.parseColor("#000000");
                }
                CHART_COLORS[CHART_COLORS.length - 1] = Color.parseColor("#000000");
                set.setColors(CHART_COLORS);
            }

            BarData data = new BarData(set);
            // Bar width by count: up to 2 bars get 0.015, 3 to 5 get 0.035, 6 to 7 get 0.06, and 8
            // or more get 0.1. Example: six weeks gives 0.06.
            if (set.getEntryCount() <= 2) {
                data.setBarWidth(0.015f); // set custom bar width
            } else if (set.getEntryCount() <= 5 && set.getEntryCount() >= 3) {
                data.setBarWidth(0.035f); // set custom bar width
            } else if (set.getEntryCount() < 8 && set.getEntryCount() > 5) {
                data.setBarWidth(0.06f); // set custom bar width
            } else {
                data.setBarWidth(0.1f); // set custom bar width
            }
            barChart.setData(data);
            barChart.setFitBars(true);
            barChart.invalidate();
            barChart.setVisibleXRangeMaximum(15);
            barChart.moveViewToX(15);


            data.setValueTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.setBackgroundColor(getResources().getColor(AppResources.color.dark_gray_color));
            //to remove the description
            barChart.getDescription().setText(" ");
            barChart.setDrawGridBackground(false);
            barChart.setDrawBorders(false);
            barChart.setAutoScaleMinMaxEnabled(false);
            barChart.setScaleEnabled(false);

            // to change the left (Y) axis of graph
            YAxis yAxisLeft = barChart.getAxisLeft();
            yAxisLeft.setEnabled(true);
            yAxisLeft.setGranularityEnabled(true);
            yAxisLeft.setDrawGridLines(false);
            // to remove right (Y) axis of graph
            YAxis yAxisRight = barChart.getAxisRight();
            yAxisRight.setEnabled(false);
            yAxisLeft.setDrawAxisLine(true);
            yAxisLeft.setAxisLineWidth(0.5f);
            yAxisLeft.setGranularity(1f);
            // Granularity of 1 is set and then disabled by this call, so the left axis ends
            // without a granularity limit.
            yAxisLeft.setGranularityEnabled(false);
            yAxisRight.setGranularityEnabled(false);
            // to remove the grid lines along x axis
            XAxis xAxis = barChart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setValueFormatter(new IndexAxisValueFormatter(theDates));
            xAxis.setGranularityEnabled(true);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisLineWidth(0.5f);
            xAxis.setAxisLineColor(Color.parseColor("#000000"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            barChart.getAxisLeft().setStartAtZero(true);
            barChart.getAxisRight().setStartAtZero(true);


            barChart.getAxisLeft().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getXAxis().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getLegend().setTextColor(getResources().getColor(AppResources.color.black_color));
            barChart.getLegend().setEnabled(false);

            barChart.animateY(2000);

            // set a chart value selected listener
            barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                }

                @Override
                public void onNothingSelected() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the layout's views to fields. It must run after view is inflated and before any
     * listener is attached. The two pager arrows are not bound here; onCreateView binds them.
     */
    private void findViews() {
        mFitnessViewPager = (ViewPager) view.findViewById(AppResources.id.fitness_view_pager);
        mFitnessScrollView = (ScrollView) view.findViewById(AppResources.id.fitness_home_scrollbar);
        noWeightHeightLayout = (LinearLayout) view.findViewById(AppResources.id.no_weight_layout);
        mCloverTitleLayout = (RelativeLayout) view.findViewById(AppResources.id.title_layout);
        mCloverGoalLayout = (RelativeLayout) view.findViewById(AppResources.id.clovers_layout);
        mUserProfileLayout = (LinearLayout) view.findViewById(AppResources.id.profile_root_layout);
        noCloversTextview = (TextView) view.findViewById(AppResources.id.no_fitness_clover_tv);
        buddyProfileImageview = (ImageView) view.findViewById(AppResources.id.buddy_photo_iv);
        mBuddyNameTextview = (TextView) view.findViewById(AppResources.id.buddy_name_tv);
        mBuddyGoalTextview = (TextView) view.findViewById(AppResources.id.buddy_goal_tv);
        leftSteps = (TextView) view.findViewById(AppResources.id.steps_left_tv);
        mBuddyMsgTextview = (TextView) view.findViewById(AppResources.id.almost_msg_tv);
        mSeeAllLayout = (LinearLayout) view.findViewById(AppResources.id.see_all_layout);
        mGoalProgress = (ProgressBar) view.findViewById(AppResources.id.buddy_goal_progress);
        mTextProgress = (TextView) view.findViewById(AppResources.id.text_progress);
        mCheerButton = (LinearLayout) view.findViewById(AppResources.id.cheer_button);
        mCheerIcon = (ImageView) view.findViewById(AppResources.id.cheer_icon);
        mCheerText = (TextView) view.findViewById(AppResources.id.cheer_text);
        userNameTextview = (TextView) view.findViewById(AppResources.id.user_name_tv);
        userWeightTextview = (TextView) view.findViewById(AppResources.id.user_weight_tv);
        userHeightTextview = (TextView) view.findViewById(AppResources.id.user_height_tv);
        stepsTextview = (TextView) view.findViewById(AppResources.id.steps_tv);
        caloriesTextview = (TextView) view.findViewById(AppResources.id.cal_tv);
        userProfileImageview = (ImageView) view.findViewById(AppResources.id.user_profile_iv);
        editButton = (LinearLayout) view.findViewById(AppResources.id.user_edit_iv);
        notification_count = (TextView) view.findViewById(AppResources.id.notification_count);
        mGraphLayout = (LinearLayout) view.findViewById(AppResources.id.graph_view);
        chartContainer = (LinearLayout) view.findViewById(AppResources.id.fitnesshistory_chart);
        mWeeklyTextview = (TextView) view.findViewById(AppResources.id.weekly_tv);
        mStepsProgress = (ProgressBar) view.findViewById(AppResources.id.fitness_steps_progress_bar);
        mMonthlyTextview = (TextView) view.findViewById(AppResources.id.monthly_tv);
        mMoreButton = (LinearLayout) view.findViewById(AppResources.id.more_button);
        moreImageView = (ImageView) view.findViewById(AppResources.id.more_iv);
        moreTextView = (TextView) view.findViewById(AppResources.id.more_text);
        mNoCloverLayout = (LinearLayout) view.findViewById(AppResources.id.no_fitness_clover_layout);
        mAddFitnessCloverButton = (LinearLayout) view.findViewById(AppResources.id.add_clover_button);
        mMonthlyViewPager = (ViewPager) view.findViewById(AppResources.id.graph_view_pager);
        barChart = (BarChart) view.findViewById(AppResources.id.barchart);
        mDaily = (TextView) view.findViewById(AppResources.id.daily);
        mNoData = (TextView) view.findViewById(AppResources.id.nodata);
    }


    @Override
    public void onStart() {
        EventBus.getDefault().getBus().register(this);
        super.onStart();
    }

    /**
     * Runs for every FitnessData posted on the bus. It clears the adapter's animation flag before
     * refreshFitnessList creates the new adapter.
     */
    @Subscribe
    public void onUpdate(FitnessData data) {
        FitnessHomeViewPagerAdapter.isAnimationNeeded = false;
        refreshFitnessList();
    }

    /**
     * Runs on every return to the screen. It starts the clovers service, rebuilds the pager,
     * updates the badge without animation, and redraws the buddy card from preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.startFitnessCloversService(AppContext.getAppContext());
        refreshFitnessList();
        count = FitnessDb.getUnreadNotificationCount();
        if (count > 0) {
            notification_count.setVisibility(View.VISIBLE);
            notification_count.setText(String.valueOf(count));
        } else {
            notification_count.clearAnimation();
            notification_count.setVisibility(View.GONE);
        }
        refreshCloverGoal();
    }

    /**
     * The event's payload is ignored; refreshCloverGoal reads the goal data from preferences
     * instead.
     */
    @Subscribe
    public void onCloversGoalUpdated(FitnessAcceptedCloversGoalData data) {
        refreshCloverGoal();
    }

    @Subscribe
    public void onCheerNotificationUpdated(FitnessCheerEvent event) {
        // This local count shadows the field, so the cached count is left unchanged by cheer
        // events.
        int count = FitnessDb.getUnreadNotificationCount();
        if (count > 0) {
            notification_count.setVisibility(View.VISIBLE);
            notification_count.setText(String.valueOf(count));
            Animation scaleSmall = AnimationUtils.loadAnimation(AppContext.getAppContext(), AppResources.anim.scale_up_small);
            notification_count.startAnimation(scaleSmall);
        } else {
            notification_count.clearAnimation();
            notification_count.setVisibility(View.GONE);
        }
    }


    /**
     * Copies every database row into a new list. It returns an empty list when the database gives
     * back null or no rows, so callers always get a list object.
     */
    private ArrayList<FitnessData> getFitnessList() {

        ArrayList<FitnessData> tempList = FitnessDb.getAllFitnessData();
        ArrayList<FitnessData> list = new ArrayList<>();

        if (!AppUtils.isListEmpty(tempList))
            list.addAll(tempList);

        return list;
    }

    /**
     * Rebuilds the pager from the database in reverse getAllFitnessData order and opens it on the
     * last page. With five records the pager shows index 4, with the left arrow visible and the
     * right one hidden. With one record or none, both arrows are hidden.
     */
    private void refreshFitnessList() {
        if (!AppUtils.isListEmpty(mFitnessList))
            mFitnessList.clear();

        mFitnessList = getFitnessList();

        if (!AppUtils.isListEmpty(mFitnessList))
            Collections.reverse(mFitnessList);

        // A new adapter is built on every call, so the pager starts over each time and is then
        // moved to the last page below.
        mFitnessAdapter = new FitnessHomeViewPagerAdapter(getActivity(), mFitnessList);
        mFitnessViewPager.setAdapter(mFitnessAdapter);
        mFitnessAdapter.notifyDataSetChanged();

        if (!AppUtils.isListEmpty(mFitnessList))
            mFitnessViewPager.setCurrentItem(mFitnessList.size() - 1);

        if (mFitnessList != null && mFitnessList.size() <= 1) {
            mLeftNavButton.setVisibility(View.GONE);
            mRightNavButton.setVisibility(View.GONE);
        } else {
            mLeftNavButton.setVisibility(View.VISIBLE);
            mRightNavButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the first buddy entry and its first goal, read from preferences. When there are
     * no accepted goals, or no stored data, the card is swapped for the no-clover layout and the
     * add button.
     */
    private void refreshCloverGoal() {
        acceptedCloversGoalList = AppPreferences.getAcceptedCloversGoal(getActivity());
        if (acceptedCloversGoalList != null && acceptedCloversGoalList.getData().getBuddiesGoals().size() > 0) {
            mCloverBuddyData = acceptedCloversGoalList.getData().getBuddiesGoals().get(0).getBuddy();
            // Only the first goal of the first buddy is taken, cast to the goal bean type.
            mCloverGoalData = (FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean) acceptedCloversGoalList.getData().getBuddiesGoals().get(0).getGoals().get(0);

            try {
                if (mCloverBuddyData != null && mCloverGoalData != null) {
                    mCloverTitleLayout.setClickable(true);
                    mCloverGoalLayout.setVisibility(View.VISIBLE);
                    mSeeAllLayout.setVisibility(View.VISIBLE);
                    noCloversTextview.setVisibility(View.GONE);
                    mAddFitnessCloverButton.setVisibility(View.GONE);
                    mBuddyNameTextview.setText(mCloverBuddyData.getName());
                    mBuddyGoalTextview.setText(String.format(getString(AppResources.string.buddy_goal_notification_text), mCloverGoalData.getProgress()));
                    // The progress bar's maximum is the goal target, so progress fills it
                    // directly.
                    mGoalProgress.setMax(mCloverGoalData.getTarget());
                    mGoalProgress.setProgress(mCloverGoalData.getProgress());
                    String buddyNamePhrase = mCloverBuddyData.getName();

                    if (!AppUtils.isNullOrEmpty(mCloverBuddyData.getName())) {
                        // Messages use only the first word of the buddy's name. A two-word name
                        // keeps just its first word; an empty name is used as it is.
                        String[] getName = mCloverBuddyData.getName().split(" ");
                        buddyNamePhrase = getName[0];
                    }

                    // Example: target 8000 with progress 5000 shows "3000". At or past the target,
                    // the target-met string is shown instead.
                    if (mCloverGoalData.getTarget() - mCloverGoalData.getProgress() > 0) {
                        leftSteps.setText(String.valueOf(mCloverGoalData.getTarget() - mCloverGoalData.getProgress()));
                    } else {
                        leftSteps.setText(AppResources.string.fitness_target_met);
                    }

                    // The percentage is computed as a float and then truncated: 5000 of 8000 gives
                    // 62.5, shown as 62%. It is capped at 100. With a zero target and positive
                    // progress, the float is Infinity, which the int cast turns into
                    // Integer.MAX_VALUE and the cap turns into 100.
                    float progressFloat = ((float) mCloverGoalData.getProgress() / (float) mCloverGoalData.getTarget()) * 100.0f;
                    progressPercentage = (int) progressFloat;
                    if (progressPercentage > 100) {
                        progressPercentage = 100;
                    }
                    String percentage = String.valueOf(progressPercentage);
                    percentage += "%";

                    mTextProgress.setText(String.format(getString(AppResources.string.fitness_clover_goal_progress), percentage));

                    // Below 50 percent the card offers a nudge, at 100 a congratulation, and from
                    // 50 to 99 a cheer; 62 percent gets a cheer. showCheerDialog later reads the
                    // first word of mCheerText to choose the message type, so these strings also
                    // steer that dialog.
                    if (progressPercentage < 50) {
                        mBuddyMsgTextview.setText(String.format(getString(AppResources.string.nudge_goal_msg), buddyNamePhrase));
                        mCheerText.setText(String.format(getString(AppResources.string.nudge), buddyNamePhrase));
                        mCheerIcon.setImageDrawable(getResources().getDrawable(AppResources.drawable.nudge));
                    } else if (progressPercentage >= 100) {
                        mBuddyMsgTextview.setText(String.format(getString(AppResources.string.congrats_goal_msg), buddyNamePhrase));
                        mCheerText.setText(String.format(getString(AppResources.string.congratulate), buddyNamePhrase));
                        mCheerIcon.setImageDrawable(getResources().getDrawable(AppResources.drawable.notification_clap));
                    } else {
                        mBuddyMsgTextview.setText(String.format(getString(AppResources.string.cheer_goal_msg), buddyNamePhrase));
                        mCheerText.setText(String.format(getString(AppResources.string.cheer), buddyNamePhrase));
                        mCheerIcon.setImageDrawable(getResources().getDrawable(AppResources.drawable.cheer));
                    }

                    String buddyPhotoUrl = mCloverBuddyData.getPhotoUrl();
                    ImageLoader.load(getActivity(), buddyPhotoUrl, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                            buddyProfileImageview.setImageBitmap(AppUtils.toCircleBitmap(resource));
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while filling the card is only logged, so some views may already
                // hold new values while others keep old ones.
                Logger.log(TAG, "error in diaplying clover goal");
            }

        } else {
            mCloverTitleLayout.setClickable(false);
            mCloverGoalLayout.setVisibility(View.GONE);
            mSeeAllLayout.setVisibility(View.GONE);
            mNoCloverLayout.setVisibility(View.VISIBLE);
            noCloversTextview.setVisibility(View.VISIBLE);
            mAddFitnessCloverButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a title-less profile dialog that the back key can cancel but an outside touch cannot.
     * Weight and height are reloaded by the same rules as in onCreateView, except that summary
     * values are not written back to preferences. These reloaded fields become the baseline for
     * the save handler's "no changes" check.
     */
    private void showConfigDialog(final Context context) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(AppResources.layout.fitness_user_dialog);
            dialog.setTitle("");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            userPicImageview = (ImageView) dialog.findViewById(AppResources.id.user_pic_iv);
            userWeightEditView = (EditText) dialog.findViewById(AppResources.id.user_weight_et);
            userHeightEditView = (EditText) dialog.findViewById(AppResources.id.user_height_et);
            userStepsEditView = (EditText) dialog.findViewById(AppResources.id.user_steps_et);
            userCaloriesEditView = (TextView) dialog.findViewById(AppResources.id.user_calories_et);

            String profileImageKey = AppPreferences.getUserModel(AppContext.getAppContext()).getDpUrl();
            ImageLoader.loadWithKey(AppContext.getAppContext(), new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    userPicImageview.setImageBitmap(AppUtils.toCircleBitmap(resource));
                }
            }, AppPreferences.getUserModel(AppContext.getAppContext()).getProfilePictureName(), profileImageKey);


            try {
                weight = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.USER_WEIGHT, AppPreferences.getFitnessDefaultData(getActivity()).getData().getDefaultWeight());
                height = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.USER_HEIGHT, AppPreferences.getFitnessDefaultData(getActivity()).getData().getDefaultHeight());
            } catch (Exception e) {
                // If the defaults lookup throws, the stored values are read again with "0" as the
                // fallback.
                weight = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.USER_WEIGHT, "0");
                height = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.USER_HEIGHT, "0");
            }

            if (mFitnessSummary != null) {
                if (!AppUtils.isNullOrEmpty(mFitnessSummary.getHeight()) && !mFitnessSummary.getHeight().equalsIgnoreCase("0")) {
                    height = mFitnessSummary.getHeight();

                }
                if (!AppUtils.isNullOrEmpty(mFitnessSummary.getWeight()) && !mFitnessSummary.getWeight().equalsIgnoreCase("0")) {
                    weight = mFitnessSummary.getWeight();

                }


            }
            if (!AppUtils.isNullOrEmpty(weight)) {
                userWeightEditView.setText(weight.toString());
                userWeightEditView.setSelection(userWeightEditView.getText().length());
            }

            if (!AppUtils.isNullOrEmpty(height)) {
                userHeightEditView.setText(height.toString());
                userHeightEditView.setSelection(userHeightEditView.getText().length());
            }

            // The target is reloaded from preferences here. The steps and calories fields are
            // filled only when it is non-zero.
            mSavedSteps = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.FITNESS_TARGET_SET, mDefaultSteps);


            if (mSavedSteps != 0) {
                userStepsEditView.setText(String.valueOf(mSavedSteps));
                userStepsEditView.setSelection(userStepsEditView.getText().length());
                userCaloriesEditView.setText(String.valueOf(AppUtils.calculateBodyValue(mSavedSteps, getActivity())));
            }


            // Attached after the steps field is filled, so the initial setText does not trigger
            // it. The focus check further limits recalculation of calories to edits made while the
            // steps field has focus.
            userStepsEditView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!AppUtils.isNullOrEmpty(userStepsEditView.getText().toString())) {
                        int c = Integer.parseInt(userStepsEditView.getText().toString());
                        if (userStepsEditView.isFocused())
                            userCaloriesEditView.setText(String.valueOf(AppUtils.calculateBodyValue(c, getActivity())));
                    }

                }
            });


            saveButton = (TextView) dialog.findViewById(AppResources.id.save_button);
            cancelButton = (TextView) dialog.findViewById(AppResources.id.cancel_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Empty weight, height or calories text is replaced with "0" below, so an
                    // empty field behaves like a zero entry.
                    weightText = userWeightEditView.getText().toString();
                    heightText = userHeightEditView.getText().toString();
                    steps = userStepsEditView.getText().toString();
                    calories = userCaloriesEditView.getText().toString();

                    if (AppUtils.isNullOrEmpty(weightText)) {
                        weightText = "0";
                    }
                    if (AppUtils.isNullOrEmpty(heightText)) {
                        heightText = "0";
                    }
                    if (AppUtils.isNullOrEmpty(calories)) {
                        calories = "0";
                    }
                    AppUtils.hideKeyboard(context, v);
                    // Either value being zero stops the whole save, including the step target. The
                    // hint layout is shown only when the stored weight or height text is empty.
                    if ((weightText.equals("") || weightText.equals("0")) || heightText.equals("") || heightText.equals("0")) {
                        makeToast(getString(AppResources.string.fitness_non_zero_message), Toast.LENGTH_SHORT).show();

                        if (AppUtils.isNullOrEmpty(weight) || AppUtils.isNullOrEmpty(height))
                            noWeightHeightLayout.setVisibility(View.VISIBLE);
                        else
                            noWeightHeightLayout.setVisibility(View.GONE);

                    } else {
                        // Accepted ranges are weight 1 to 450 and height 30 to 272. Example:
                        // weight 70 with height 170 passes; weight 500 or height 20 shows the
                        // invalid-value message.
                        if (Integer.parseInt(weightText) < 1 || Integer.parseInt(weightText) > 450 || Integer.parseInt(heightText) < 30 || Integer.parseInt(heightText) > 272) {
                            makeToast(getString(AppResources.string.fitness_enter_valid_message), Toast.LENGTH_SHORT).show();
                        } else {
                            // Compared with the values loaded when the dialog opened. Only a real
                            // change closes the dialog and posts the new values.
                            if (weightText.equals(weight) && heightText.equals(height)) {
                                makeToast(getString(AppResources.string.fitness_no_changes_message), Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.dismiss();
                                postConfig(heightText, weightText);
                            }
                            // Once the range check passes, the hint is hidden whether or not
                            // anything changed.
                            noWeightHeightLayout.setVisibility(View.GONE);
                        }

                        // The target step is handled separately from the range check. Once both
                        // values are non-zero, a changed positive target is saved and the dialog
                        // closed, even if the weight or height range was rejected.
                        if (AppUtils.isNullOrEmpty(steps)) {
                            steps = "0";
                        }

                        // Example: with a saved target of 10000, entering 12000 closes the dialog
                        // and calls saveTargetSteps(12000). Entering 10000 shows the no-changes
                        // toast, and 0 asks for a target.
                        if (Integer.parseInt(steps) > 0) {
                            if (String.valueOf(mSavedSteps).equals(steps))
                                makeToast(getString(AppResources.string.fitness_no_changes_target_message), Toast.LENGTH_SHORT).show();
                            else {
                                dialog.dismiss();
                                saveTargetSteps(Integer.parseInt(steps));
                            }
                        } else {
                            makeToast(getResources().getString(AppResources.string.set_some_target_goal), Toast.LENGTH_SHORT).show();
                        }

                        // Logged for every attempt that passes the zero check. The changed-field
                        // parameter joins height, weight, steps and calories with commas.
                        logLegacyEvent(CloveAnalyticsEvent.TAP, "Update Fitness Goal", getScreenName(), "fragment");
                        logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                                .setScreenName2(Screen.fit_home_dashboard.toString())
                                .setUiElementName2(UiElement.save_button.toString())
                                .setDescriptionKey2(Description.save_fit_profile.toString())
                                .addParameter(CloveAnalyticsModel.KEY.kh_form_field_changed.toString(), heightText + "," + weightText + "," + steps + "," + calories)
                        );
                    }

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                            .setScreenName2(Screen.fit_home_dashboard.toString())
                            .setUiElementName2(UiElement.cancel_button.toString())
                            .setDescriptionKey2(Description.cancel_save_fit_profile.toString()));

                    // Cancel reuses the same zero check only to decide whether the hint layout
                    // shows. Nothing is stored.
                    weightText = userWeightEditView.getText().toString();
                    heightText = userHeightEditView.getText().toString();
                    if ((weightText.equals("") || weightText.equals("0")) || heightText.equals("") || heightText.equals("0")) {
                        if (AppUtils.isNullOrEmpty(weight) || AppUtils.isNullOrEmpty(height))
                            noWeightHeightLayout.setVisibility(View.VISIBLE);
                        else
                            noWeightHeightLayout.setVisibility(View.GONE);

                    } else
                        noWeightHeightLayout.setVisibility(View.GONE);


                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception e) {

            // If building the dialog throws, the error is only logged and the dialog is not shown.
            Logger.log(TAG, "Error in showing config dialog");
        }

    }


    /**
     * Sends a PUT to fitness/goal/{goalId} with targetedDays 1 and the new target. The parameter
     * shadows the targetSet field, and the success callback stores the parameter. Success requires
     * a status containing "OK". It then saves the target to preferences, updates the header,
     * scrolls to the top, re-enables the pager animation and rebuilds the pager.
     */
    public void saveTargetSteps(final int targetSet) {

        goalId = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.FITNESS_SAVED_GOAL_ID, 0);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getSessionOrCode());
        try {
            JSONObject json = new JSONObject();
            json.put("targetedDays", 1);
            json.put("target", targetSet);
            Logger.log("alex", "json goal" + json);
            String saveFitnessCloverGoalUrl = RequestManager.getInstance().buildUrl("fitness/goal") + "/" + goalId;
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.PUT, saveFitnessCloverGoalUrl, json,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        private void handleResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // The body is parsed into ApiResponse2<FitnessData> before the
                                    // status check; the parsed data is used only for the calories
                                    // log line.
                                    ApiResponse2<FitnessData> responseData = gson.fromJson(response.toString(),
                                            new TypeToken<ApiResponse2<FitnessData>>() {
                                            }.getType());
                                    if (response.getString("status").contains("OK")) {
                                        FitnessData fitnessData = responseData.getData();
                                        Logger.log(TAG, "Successful updating target data" + fitnessData.getCalories());
                                        AppUtils.showToast(getActivity(), getString(AppResources.string.fitness_target_udpate_message));
                                        PreferenceHelper.put(AppContext.getAppContext(), PrefKey.FITNESS_TARGET_SET, targetSet);
                                        updateStepsDisplay();
                                        mFitnessScrollView.scrollTo(0, 0);
                                        FitnessHomeViewPagerAdapter.isAnimationNeeded = true;
                                        refreshFitnessList();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Logger.log(TAG, "Error in updating goal ");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged, together with an API-error analytics event. The
                    // stored target stays unchanged.
                    Logger.log(TAG, "volley Error : " + error.toString());
                    logLegacyEvent(CloveAnalyticsEvent.API_ERROR, "Update Fitness Goal", getScreenName(), "fragment");
                }
            }, headers);
            // Tagging with TAG groups this request under the class's tag in the request queue.
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving target set : " + e.toString());
        }
    }

    /**
     * Sends a POST to fitness/goal/{goalId}/cheer with the upper-cased type and the message text.
     * The success toast shows only when the status contains the app's ok string, formatted with
     * the type label.
     */
    private void sendCheer(final int goalId, final String cloverName, final String type, final String message) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getSessionOrCode());

        try {
            JSONObject json = new JSONObject();
            json.put("type", type.toUpperCase());
            json.put("message", message);

            Logger.log(TAG, "Requesting data: " + json);

            String fitnessBuddyinvitesUrl = RequestManager.getInstance().buildUrl("fitness/goal") + "/" + goalId + "/cheer";
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.POST, fitnessBuddyinvitesUrl, json,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        private void handleResponse(JSONObject response) {
                            Logger.log(TAG, response.toString());
                            try {
                                if (response.getString("status").contains(getActivity().getResources().getString(AppResources.string.ok))) {
                                    Logger.log(TAG, "Successful cheering clover");
                                    AppUtils.showToast(getActivity(), String.format(getActivity().getResources().getString(AppResources.string.fitness_cheer_message), type));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged; the user gets no toast.
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                }
            }, headers);
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }


    /**
     * Sends a POST to fitness/config with height and weight as text. Unlike the other two
     * requests, success here requires the status to equal the app's ok string exactly. On success
     * it updates preferences, the header, the in-memory summary, the step display and the pager.
     */
    private void postConfig(final String height, final String weight) {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(getActivity()).getSessionOrCode());

        try {
            JSONObject json = new JSONObject();
            json.put("height", height);
            json.put("weight", weight);

            Logger.log(TAG, "config data" + json);
            String fitnessConfigUrl = RequestManager.getInstance().buildUrl("fitness/config");
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.POST, fitnessConfigUrl, json,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        private void handleResponse(JSONObject response) {
                            Logger.log(TAG, response.toString());
                            if (response != null) {
                                try {
                                    if (response.getString("status").equals(getResources().getString(AppResources.string.ok))) {
                                        Logger.log(TAG, "successful update config");
                                        AppUtils.showToast(getActivity(), getString(AppResources.string.personal_stats_updated_successfully));
                                        // The fields weightText and heightText are stored here,
                                        // not the method's parameters. The save handler sets both
                                        // just before calling this.
                                        PreferenceHelper.put(AppContext.getAppContext(), PrefKey.USER_WEIGHT, weightText);
                                        PreferenceHelper.put(AppContext.getAppContext(), PrefKey.USER_HEIGHT, heightText);
                                        // An empty text falls back to showing "0" in the header.
                                        if (!weightText.equals("")) {
                                            userWeightTextview.setText(weightText);
                                        } else {
                                            userWeightTextview.setText("0");
                                        }
                                        if (!heightText.equals("")) {
                                            userHeightTextview.setText(heightText);
                                        } else {
                                            userHeightTextview.setText("0");
                                        }
                                        // Keeping the summary in step means a later
                                        // showConfigDialog, which prefers summary values, shows
                                        // the newly saved figures.
                                        if (mFitnessSummary != null) {
                                            mFitnessSummary.setWeight(weightText);
                                            mFitnessSummary.setHeight(heightText);
                                        }
                                        updateStepsDisplay();
                                        refreshFitnessList();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    logLegacyEvent(CloveAnalyticsEvent.API_ERROR, "Saving Fitness Config", getScreenName(), "fragment");
                }
            }, headers);
            // Only this request gets the shared default retry policy from RequestManager.
            request.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    /**
     * Rebuilds the weekly graph from scratch. A new renderer is created and configured, the
     * previous chart view is removed, and a new view is built from buildChartData and added to
     * chartContainer.
     */
    public void drawChart() {
        barChartRenderer = createChartRenderer();
        configureRenderer(barChartRenderer);
        if (chartView != null) {
            chartContainer.removeView(chartView);
        }
        chartView = ChartViewFactory.getChartView(getActivity(), buildChartData(), barChartRenderer, ChartMode.Mode.DEFAULT);
        chartView.setBackgroundColor(getResources().getColor(AppResources.color.transparent_background));
        chartView.setVerticalScrollBarEnabled(false);
        chartView.setScrollContainer(false);
        // setNestedScrollingEnabled exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            chartView.setNestedScrollingEnabled(false);
        }
        chartContainer.addView(chartView);
        chartView.repaint();

    }

    /**
     * Looks up each date of the current week in noOfSteps by its day of month, Monday to Sunday.
     * Example: a date ending "-07" has a day part starting with '0', so replace gives "7" and slot
     * 7 is read. If anything throws, the series is never added and an empty dataset is returned.
     */
    private SeriesDataset buildChartData() {
        final SeriesDataset seriesSet = new SeriesDataset();
        final BarSeries series = new BarSeries("No of Steps");
        try {
            String[] days = null;
            days = getLastWeekDates();
            for (int i = 0; i < days.length; i++) {
                String[] date = days[i].split("-");
                int getdate = Integer.parseInt(date[2]);
                if (date[2].charAt(0) == '0') {
                    getdate = Integer.parseInt(date[2].replace("0", ""));

                }
                series.add(noOfSteps[getdate]);

            }
            seriesSet.addSeries(series.build());
        } catch (Exception e) {
            Logger.log(TAG, "unable to draw weekly graph");
        }
        return seriesSet;
    }

    /**
     * Sets the text sizes and colours, adds a single series renderer for the bar colour, and turns
     * off panning and zooming on both axes.
     */
    public ChartRenderer createChartRenderer() {
        ChartRenderer chartRenderer = new ChartRenderer();
        chartRenderer.setTitleTextSize(20);
        chartRenderer.setTitleColor(ContextCompat.getColor(getActivity(), AppResources.color.clove_fg_text_color));
        chartRenderer.setXLabelsTextSize(18);
        chartRenderer.setYLabelsTextSize(18);
        chartRenderer.setLabelsColor(ContextCompat.getColor(getActivity(), AppResources.color.graph_text_color));
        chartRenderer.setLegendTextSize(18);
        chartRenderer.setBarSpacing(2);
        chartRenderer.setShowLegend(true);
        chartRenderer.setBackgroundColor(ContextCompat.getColor(getActivity(), AppResources.color.dark_gray_color));
        chartRenderer.setMarginsColor(ContextCompat.getColor(getActivity(), AppResources.color.dark_gray_color));

        SeriesRenderer temperatureRenderer = new SeriesRenderer();
        temperatureRenderer.setColor(ContextCompat.getColor(getActivity(), AppResources.color.fitness_bar_color));

        chartRenderer.addSeriesRenderer(temperatureRenderer);
        chartRenderer.setPanEnabled(false, false);
        chartRenderer.setZoomEnabled(false, false);
        return chartRenderer;
    }

    /**
     * Fixes the X range to 0 to 7, with MON to SUN labels at positions 1 to 7, and the Y range to
     * 0 up to mSavedSteps. The more handler raises mSavedSteps above the week's best day so the
     * tallest bar fits inside this range.
     */
    private void configureRenderer(ChartRenderer mRenderer) {
        mRenderer.setXAxisMin(0.0);
        mRenderer.setXAxisMax(7.0);
        for (int i = 1; i <= 7; i++) {
            mRenderer.addXTextLabel(i, weekDays[i]);
        }
        mRenderer.setXLabelsAngle(0);
        mRenderer.setLabelsColor(ContextCompat.getColor(getActivity(), AppResources.color.graph_text_color));

        mRenderer.setYAxisMin(0.0);
        mRenderer.setYAxisMax(mSavedSteps);

    }

    /**
     * Returns the seven yyyy-MM-dd dates of the current week, Monday to Sunday, including days
     * after today. The datess array is only logged.
     */
    public String[] getLastWeekDates() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // move back to the Monday of the current week
        if (dayOfWeek != Calendar.SUNDAY) {
            // In Calendar, SUNDAY is 1 and MONDAY is 2. Thursday (5) therefore adds -5 + 2 = -3
            // days, and Sunday goes back 6 days, landing on Monday either way.
            calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek + Calendar.MONDAY);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, -6);
        }
        String[] days = new String[7];
        int[] datess = new int[7];
        for (int i = 0; i < 7; i++) {
            days[i] = df.format(calendar.getTime());
            datess[i] = Integer.parseInt(days[i].split("-")[2]);
            Logger.log(TAG, "days array" + days[i]);
            Logger.log(TAG, "date array" + datess[i]);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /**
     * Reads acceptedCloversGoalList and its first buddy and goal directly, so it expects
     * refreshCloverGoal to have loaded a non-empty list. The dialog opens with the soft keyboard
     * requested visible.
     */
    private void showCheerDialog() {
        FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean goalData = (FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean) acceptedCloversGoalList.getData().getBuddiesGoals().get(0).getGoals().get(0);
        FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.BuddyBean buddyData = acceptedCloversGoalList.getData().getBuddiesGoals().get(0).getBuddy();
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.fitness_buddy_cheer_dialog_bg);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.fitness_buddy_send_dialog);
        dialog.setTitle("");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        buddyName = (TextView) dialog.findViewById(AppResources.id.cheer_dialog_tv1);
        ImageView buddyImage = (ImageView) dialog.findViewById(AppResources.id.cheer_dialog_iv);
        TextView clearButton = (TextView) dialog.findViewById(AppResources.id.clear);
        dialogText = (EditText) dialog.findViewById(AppResources.id.cheer_dialog_tv2);
        final TextView characterCount = (TextView) dialog.findViewById(AppResources.id.characterCount);
        TextView cancelButton = (TextView) dialog.findViewById(AppResources.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogText.setText("");
            }
        });


        // The first word of the cheer button's text picks the type, matched case-insensitively
        // against the nudge and cheer strings. Anything else is treated as a congratulation.
        String[] word = mCheerText.getText().toString().split(" ");
        if (word[0].equalsIgnoreCase(getString(AppResources.string.nudge_string))) {
            dialogText.setText(String.format(getString(AppResources.string.fitness_send_nudge_text), buddyData.getName()));
            cheerMsgType = getString(AppResources.string.nudge_string);
            buddyImage.setImageResource(AppResources.drawable.nudge);
        } else if (word[0].equalsIgnoreCase(getString(AppResources.string.cheer_string))) {
            dialogText.setText(String.format(getString(AppResources.string.fitness_send_cheer_text), buddyData.getName()));
            cheerMsgType = getString(AppResources.string.cheer_string);
            buddyImage.setImageResource(AppResources.drawable.cheer);
        } else {
            dialogText.setText(String.format(getString(AppResources.string.fitness_send_congrats_text), buddyData.getName()));
            cheerMsgType = getString(AppResources.string.congratulate_string);
            buddyImage.setImageResource(AppResources.drawable.clap);
        }
        // The dialog title becomes the type label followed by " Message".
        buddyName.setText(cheerMsgType + " Message");
        // Shows 180 minus the message length; a 45-character prefilled message shows 135. The
        // watcher below recalculates it after each edit.
        characterCount.setText(String.format(getResources().getString(AppResources.string.characters_left), (180 - dialogText.getText().toString().length())));


        sendButton = (TextView) dialog.findViewById(AppResources.id.cheer_dialog_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Whitespace-only text trims to length 0, so it is rejected just like empty text.
                if (dialogText.getText().toString().isEmpty() || dialogText.getText().toString().trim().length() == 0) {
                    AppUtils.showToast(getActivity(), getString(AppResources.string.enter_message));
                } else {
                    // The buddy and goal are read again when Send is tapped, so the cheer goes to
                    // the goal currently stored in acceptedCloversGoalList.
                    FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.BuddyBean buddyData = acceptedCloversGoalList.getData().getBuddiesGoals().get(0).getBuddy();
                    FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean goalData = (FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean) acceptedCloversGoalList.getData().getBuddiesGoals().get(0).getGoals().get(0);
                    sendCheer(goalData.getGoalId(), buddyData.getName(), cheerMsgType, dialogText.getText().toString());
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, cheerMsgType, "fitness buddies screen", "dialog");
                    dialog.dismiss();
                }
            }
        });
        dialogText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                characterCount.setText(String.format(getResources().getString(AppResources.string.characters_left), (180 - s.toString().length())));
            }
        });

        dialog.show();
    }


    //this updates the daily target as well as the calories associated
    private void updateStepsDisplay() {
        // Reloads the target from preferences, which discards any value the more handler raised
        // for the graph.
        mSavedSteps = PreferenceHelper.get(AppContext.getAppContext(), PrefKey.FITNESS_TARGET_SET, mDefaultSteps);
        stepsTextview.setText(String.valueOf(mSavedSteps));
        caloriesTextview.setText(String.valueOf(AppUtils.calculateBodyValue(mSavedSteps, getActivity())));
    }

    /**
     * Queries rows from the current week's Monday date to its Sunday date and writes each row's
     * steps into the slot for its day of month. A later row for the same day overwrites an earlier
     * one. If anything throws, the array is returned with whatever was filled so far.
     */
    private int[] fetchWeeklySteps() {

        String[] days = null;
        int[] no_of_steps = new int[32];
        String start_date = null, end_date = null;
        ArrayList<FitnessData> list_fitness;
        try {
            days = getLastWeekDates();
            start_date = days[0];
            end_date = days[days.length - 1];
            list_fitness = FitnessDatabase.getInstance().getFitnessDataBetween(start_date, end_date);
            if (!AppUtils.isListEmpty(list_fitness)) {
                for (int i = 0; i < list_fitness.size(); i++) {
                    // The row's date is the part before any "T", and its third dash-separated
                    // field is the day of month.
                    String[] date_time = list_fitness.get(i).getDate().split("T");
                    Logger.log(TAG, "created date" + date_time[0]);
                    String[] dates = date_time[0].split("-");
                    int getdate = Integer.parseInt(dates[2]);
                    if (dates[2].charAt(0) == '0') {
                        // Example: a day part "05" starts with '0', so removing zeros leaves "5"
                        // and slot 5 is written.
                        getdate = Integer.parseInt(dates[2].replace("0", ""));

                    }
                    no_of_steps[getdate] = list_fitness.get(i).getSteps();
                    Logger.log(TAG, "no of steps" + no_of_steps[getdate]);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "unable to fetch weekly data");
        }
        return no_of_steps;
    }

    /**
     * Collapses the weekly graph and resets the arrow and label to the closed state. Setting the
     * flag back to true makes the next tap on the more button show the graph again.
     */
    private void hideGraph() {
        mGraphLayout.setVisibility(View.GONE);
        moreImageView.setRotation(-90);
        moreTextView.setText(getString(AppResources.string.more));
        graphViewVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared adapter flag, so pager rebuilds after this point do not animate until
        // something sets it again.
        FitnessHomeViewPagerAdapter.isAnimationNeeded = false;
    }

    @Override
    public void onStop() {
        // Matches the register call in onStart, so the bus stops delivering events to this
        // fragment while it is stopped.
        EventBus.getDefault().getBus().unregister(this);
        super.onStop();
    }

    @Override
    public String getScreenName() {
        // Passed as the screen name to the legacy analytics events logged by this fragment.
        return "C28_FitnessHome";
    }
}
