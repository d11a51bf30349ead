/*
 * Hosts a chat-style guardian setup in one container and a guardian invite screen in a second,
 * toggling which is visible. The chat fragment asks for invites through onInviteRequested; the
 * invite screen reports back through onGuardiansInvited, which returns to the chat and reloads its
 * guardians; onGuardiansLoaded ends the activity with RESULT_OK. Backing out needs two presses
 * within three seconds and returns RESULT_CANCELED.
 */
package com.lanvivel.android.clove.ui.newfeatures;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;

import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;
import com.renvaria.android.titanwe.R;

import unnamed.GuardianInviteFragment2;

public class ConversationOnBoardingActivityNew extends CloveBaseActivity implements GuardianInviteFragmentSecondTime.GuardianInviteFragmentInteractionListener, GuardianInviteFragment2.GuardianInviteListener {

    private FragmentManager fragmentManager;
    /**
     * Kept so onGuardiansInvited can tell the same chat fragment to reload; showChatFragment sets
     * it, and onCreate calls that.
     */
    private GuardianInviteFragment2 conversationFragment;
    private View chatContainer;
    private View guardianInviteContainer;


    @Override
    public String getScreenName() {
        return TAG;
    }

    private static final String TAG = ConversationOnBoardingActivityNew.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_onboarding);

        chatContainer = findViewById(R.id.chat_activity_fragment_container);
        guardianInviteContainer = findViewById(R.id.chat_activity_guardian_invite_fragment_container);
        setToolbarTitle(R.string.conversation_activity_title);
        showChatFragment();
    }

    private void showChatFragment() {
        fragmentManager = getSupportFragmentManager();
        conversationFragment = GuardianInviteFragment2.newInstance();
        fragmentManager.beginTransaction().replace(R.id.chat_activity_fragment_container, conversationFragment).commit();
    }

    @Override
    public void onInviteRequested(boolean isMissingNominees) {
        fragmentManager = getSupportFragmentManager();
        chatContainer.setVisibility(View.INVISIBLE);
        guardianInviteContainer.setVisibility(View.VISIBLE);
        // With missing nominees, the invite screen is created with a guardian count of 1;
        // otherwise it uses its default instance.
        if(isMissingNominees) {
            fragmentManager.beginTransaction().replace(R.id.chat_activity_guardian_invite_fragment_container, GuardianInviteFragmentSecondTime.newInstanceWithGuardianCount(1)).commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.chat_activity_guardian_invite_fragment_container, GuardianInviteFragmentSecondTime.newInstance()).commit();
        }
    }

    @Override
    public void onGuardiansLoaded() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onGuardiansInvited() {
        chatContainer.setVisibility(View.VISIBLE);
        guardianInviteContainer.setVisibility(View.GONE);
        conversationFragment.loadGuardians();
    }

    /**
     * Time of the last unconfirmed back press; 0 means none yet.
     */
    private long lastBackPressTime = 0;
    private final int backPressIntervalMillis = 3000;
    @Override
    public void onBackPressed() {
        // Example: a press at t=10000 ms stores that time; a second press at 12000 passes because
        // 10000 + 3000 > 12000 and leaves, while one at 14000 shows the toast again and restarts
        // the window.
        if(lastBackPressTime + backPressIntervalMillis > System.currentTimeMillis()) {
            // ok to go back
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return;
        }

        makeToast(this, "Press back again to go quit the Nimbus setup", Toast.LENGTH_SHORT).show();
        lastBackPressTime = System.currentTimeMillis();
    }
}
