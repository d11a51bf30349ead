/*
 * Runs the screen for editing guardians and angels, which shows one of two areas at a time: a
 * tabbed area (toolbar, sliding tabs and a view pager) or a wizard container. showWizardArea and
 * showTabArea swap their visibility, and the wizard container's visibility is the state that back
 * handling reads. The fragment callbacks for adding guardians or inviting more angels put a new
 * fragment into the wizard container with replace and then show that area. Finishing an invite, or
 * pressing back while the wizard is open, brings the tabs back. An intent extra can choose the tab
 * that opens first.
 */
package com.lanvivel.android.clove.ui.guardianangeledit;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.angelsui.AngelInviteFragment;
import lanvivel.commons.angelsui.SelectedAngelShowFragment;
import lanvivel.commons.safetycommons.SelectedGuardianShowFragment;
import lanvivel.commons.slidingtab.SlidingTabLayout;

import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;
import com.renvaria.android.titanwe.R;

import unnamed.AngelNetworkSelectFragment;
import unnamed.MainPagerAdapter;

public class GuardianAngelEditActivity extends CloveBaseActivity
        implements SelectedAngelShowFragment.SelectedAngelShowFragmentListener,
        GuardianInviteFragmentSecondTime.GuardianInviteFragmentInteractionListener,
        SelectedGuardianShowFragment.SelectedGuardianInviteFragmentInteractionListener,
        AngelNetworkSelectFragment.AngelNetworkFragmentListener {
    Toolbar toolbar;
    SlidingTabLayout tabLayout;
    /**
     * Container for the invite wizard fragments; while it is visible, the toolbar, pager and tabs
     * are gone.
     */
    private View wizardFragmentArea;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private FragmentManager fragmentManager;

    @Override
    public String getScreenName() {
        return GuardianAngelEditActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guardian_angel_edit);
        fragmentManager = getSupportFragmentManager();

        // Enter animation slides in from the left; the back paths use the matching right-side
        // animations.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        wizardFragmentArea = findViewById(R.id.wizard_fragment_area_rl);

        toolbar = (Toolbar) findViewById(R.id.guardian_angel_edit_tool_bar);
        setToolbarTitle(R.string.title_activity_edit_guardians_angels);
        viewPager = (ViewPager) findViewById(R.id.guardian_angel_edit_fragment_pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // tabs
        tabLayout = (SlidingTabLayout) findViewById(R.id.guardian_angel_edit_tabs);
        tabLayout.setDistributeEvenly(true);
        // Gives every tab the same white colour, whatever its position.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getTabColor(int position) {
                return ContextCompat.getColor(GuardianAngelEditActivity.this, R.color.white_color);
            }
        });

        // Links the tab strip to the pager, which by this point already has its adapter.
        tabLayout.setViewPager(viewPager);
        // Keeps every page of the adapter alive off screen, so switching tabs does not destroy and
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());


        // open the requested tab, if any
        if (getIntent() != null) {
            // The extra defaults to -1 when absent, and -1 leaves the pager on its first page; for
            // example, an extra of 1 opens the second tab.
            int toLaunchTabIndex = getIntent().getIntExtra("which-tab-to-open", -1);
            if (toLaunchTabIndex != -1 && (toLaunchTabIndex >= 0 && toLaunchTabIndex <= pagerAdapter.getCount())) {
                // launch selected tab
                viewPager.setCurrentItem(toLaunchTabIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the wizard is showing, back only returns to the tabs and leaves the wizard
        // fragment in place; otherwise the activity handles back normally. The exit animation is
        // applied in both cases.
        if (wizardFragmentArea.getVisibility() == View.VISIBLE)
            showTabArea();
        else
            super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onGuardiansInvited() {
        showTabArea();

        // After an invite completes, asks the pager to refresh its pages from the adapter.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAddGuardiansRequested() {
        // The wizard area must be visible before the fragment is placed, so the user sees the
        // invite flow instead of the tabs.
        showWizardArea();

        // start guardian invite wizard
        fragmentManager.beginTransaction().replace(
                R.id.wizard_fragment_area_rl,
                GuardianInviteFragmentSecondTime.newInstance())
                .commit();
    }

    @Override
    public void refreshNetworks() {
        // Calls the base back handling directly, so the activity closes even while the wizard area
        // is visible.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Hides the toolbar, pager and tabs so the wizard fragment fills the screen.
     */
    private void showWizardArea() {
        wizardFragmentArea.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Reverses showWizardArea by hiding the wizard container and restoring the tab widgets.
     */
    private void showTabArea() {
        wizardFragmentArea.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInviteMore() {
        // Same pattern as onAddGuardiansRequested, but fills the wizard with the angel invite
        // fragment created with true.
        showWizardArea();

        // start angel invite wizard
        fragmentManager.beginTransaction().replace(
                R.id.wizard_fragment_area_rl,
                AngelInviteFragment.newInstance(true))
                .commit();
    }
}
