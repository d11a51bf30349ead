/*
 * Shows the fitness buddy-invite screen. onCreate puts FitnessInvitesCloversFragment in the
 * container. That fragment's invite request swaps in a WhatsApp invite fragment for fitness
 * buddies, and choosing an invite closes the activity.
 */
package lanvivel.commons.fitnesscommons;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.fitnesscommons.fragments.FitnessInvitesCloversFragment;
import lanvivel.commons.model.entities.WhatsOverlayType;

import unnamed.AppResources;
import unnamed.WhatsAppInviteFragment;

public class FitnessNewCloversInvitesActivity extends CloveBaseActivity implements
        WhatsAppInviteFragment.GuardianInviteListener, FitnessInvitesCloversFragment.WhatsAppInviteBuddies {

    private FragmentManager mFragmentManager;
    private FitnessInvitesCloversFragment mFitnessInvitesCloversFragment;
    private WhatsAppInviteFragment inviteOnWhatsAppFragment;

    @Override
    public String getScreenName() {
        // The screen name used for analytics tracking by the base activity.
        return Screen.fit_social_buddy_invite.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_fitness_invitebuddies);
        mFragmentManager = getSupportFragmentManager();

        setToolbarTitle(AppResources.string.fit_clovers_title);

        mFitnessInvitesCloversFragment = FitnessInvitesCloversFragment.newInstance();
        mFragmentManager.beginTransaction().replace(AppResources.id.container_layout, mFitnessInvitesCloversFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onInviteRequested() {
        inviteOnWhatsAppFragment = WhatsAppInviteFragment.newInstance(WhatsOverlayType.FITNESS_BUDDIES);
        // The replace is not added to the back stack, so pressing back leaves the activity instead
        // of returning to the buddy list.
        mFragmentManager.beginTransaction().replace(AppResources.id.container_layout, inviteOnWhatsAppFragment).commit();

    }

    @Override
    public void onInviteSelected() {
        // Closes the screen once an invite has been chosen.
        finish();
    }
}
