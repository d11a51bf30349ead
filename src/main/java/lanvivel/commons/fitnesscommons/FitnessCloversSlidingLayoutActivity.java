/*
 * Screen with two swipeable tabs: the first shows FitnessNewCloverFragment and the second
 * FitnessNotificationFragment, joined to a TabLayout that gets custom tab views. onCreate builds
 * the adapter and links the tabs. It then opens the second tab when the launching intent came from
 * a cheer notification. The activity is registered on the event bus only between onStart and
 * onStop. The stored cheer count is reset to zero both when the pager is built and when the
 * activity stops.
 */
package lanvivel.commons.fitnesscommons;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.fitnesscommons.fragments.FitnessNewCloverFragment;
import lanvivel.commons.fitnesscommons.fragments.FitnessNotificationFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.EventBus;

public class FitnessCloversSlidingLayoutActivity extends CloveBaseActivity {


    String TAG = FitnessCloversSlidingLayoutActivity.class.getName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Static, so the instance from FitnessDatabase.getInstance() assigned in onCreate is shared by
     * all instances of this activity.
     */
    private static FitnessDatabase fitnessDB;
    LayoutInflater inflater;
    TextView cloversTabText,messageTabText;
    private Toolbar mToolBar;

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.fitness_home_sliding_layout_activity);

        fitnessDB = FitnessDatabase.getInstance();

            mToolBar = (Toolbar) findViewById(AppResources.id.fitness_tool_bar);

        //------  Set Title
        setToolbarTitle(AppResources.string.clovefit_title);

        // Order matters here. The adapter must be set before setupWithViewPager so the tabs are
        // created from its pages. setupTabIcons must come after, because getTabAt returns null for
        // tabs that do not exist yet.
        viewPager = (ViewPager) findViewById(AppResources.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(AppResources.id.fitness_tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        // Position 1 is the notification fragment, the second page added in setupViewPager.
        if (getIntent().getBooleanExtra("is_from_cheer_notification", false)) {
            /* redirect to cheers if user come from cheer notification */
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }

    }


    @Override
    public void onStart() {
        // Registration here and unregistration in onStop must stay paired; posts are delivered
        // only while the activity is started.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    private void setupTabIcons() {


        inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Each tab gets its own view inflated from the same layout, with its TextView label set
        // from resources.
        View cloversView = inflater.inflate(AppResources.layout.fitness_tab_layout
                ,null);
        cloversTabText = (TextView) cloversView.findViewById(AppResources.id.icon);
        cloversTabText.setText(getString(AppResources.string.fitness_home_clovers));

        tabLayout.getTabAt(0).setCustomView(cloversView);

        inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View messageView = inflater.inflate(AppResources.layout.fitness_tab_layout
                ,null);
        messageTabText = (TextView) messageView.findViewById(AppResources.id.icon);
        messageTabText.setText(getString(AppResources.string.fitness_home_messages));

        tabLayout.getTabAt(1).setCustomView(messageView);


    }


    /**
     * The order of the addFragment calls fixes the tab positions: 0 for clovers and 1 for
     * messages. The cheer count is cleared here as the screen opens.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(FitnessNewCloverFragment.newInstance(),getString(AppResources.string.fitness_home_clovers));
        adapter.addFragment(FitnessNotificationFragment.newInstance(), getString(AppResources.string.fitness_home_messages));
        if(AppPreferences.getFitnessCheerCount(this) > 0) {
            AppPreferences.setFitnessCheerCount(this,0);
        }
        viewPager.setAdapter(adapter);
    }


    /**
     * Keeps fragments and titles in two parallel lists that addFragment holds at the same index.
     * getCount uses the fragment list, so there is one page for each added pair.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);

        // The cheer count is cleared again here, so the stored count is zero each time the
        // activity stops.
        if(AppPreferences.getFitnessCheerCount(this) > 0) {
            AppPreferences.setFitnessCheerCount(this,0);
        }
        super.onStop();
    }

}
