/*
 * Hosts the onboarding conversation: on creation it shows a ChatConversationFragment in one
 * container and listens both to that fragment and to the guardian invite fragment. When the
 * conversation reports a guardian status change, the activity switches to a
 * GuardianInviteFragmentSecondTime in a second container. When guardians are invited it switches
 * back and asks the chat fragment to reload guardians. Finishing the conversation ends the
 * activity with RESULT_OK, and a second back press within three seconds ends it with
 * RESULT_CANCELED.
 */
package com.lanvivel.android.clove.ui.conversationonboarding;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;

import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;
import com.renvaria.android.titanwe.R;

import unnamed.ChatConversationFragment;

public class ConversationOnBoardingActivity extends CloveBaseActivity implements GuardianInviteFragmentSecondTime.GuardianInviteFragmentInteractionListener,
        ChatConversationFragment.ConversationListener {

    private static final String ACTIVITY_NAME = "ConversationOnBoardingActivity";
    private FragmentManager fragmentManager;
    private ChatConversationFragment conversationFragment;
    private View chatFragmentContainer;
    private View guardianInviteFragmentContainer;
    /**
     * Time of the last back press that showed the warning toast; it starts at 0, so the first
     * press never exits.
     */
    private long lastBackPressTime;
    /**
     * Window for the second press: after a warning at time t, another press before t + 3000 ms
     * quits the setup.
     */
    private final int BACK_PRESS_INTERVAL_MS = 3000;

    @Override
    public String getScreenName() {
        return ACTIVITY_NAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_onboarding);
        chatFragmentContainer = findViewById(R.id.chat_activity_fragment_container);
        guardianInviteFragmentContainer = findViewById(R.id.chat_activity_guardian_invite_fragment_container);

        setToolbarTitle(R.string.conversation_activity_title);
        setupChatFragment();
    }

    private void setupChatFragment() {
        fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the chat
        // fragment, so it is reused; replacing it would create a second instance and drop its
        // state.
        if (fragmentManager.findFragmentById(R.id.chat_activity_fragment_container) instanceof ChatConversationFragment) {
            conversationFragment = (ChatConversationFragment) fragmentManager.findFragmentById(R.id.chat_activity_fragment_container);
            return;
        }
        conversationFragment = ChatConversationFragment.newInstance();
        fragmentManager
                .beginTransaction()
                .replace(R.id.chat_activity_fragment_container, conversationFragment)
                .commit();
    }

    @Override
    public void onGuardianStatusChanged(boolean hasGuardian) {
        fragmentManager = getSupportFragmentManager();
        // The chat view is hidden while the guardian invite fragment fills the second container.
        // onGuardiansInvited reverses this and resumes the conversation.
        chatFragmentContainer.setVisibility(View.INVISIBLE);
        guardianInviteFragmentContainer.setVisibility(View.VISIBLE);
        // With an existing guardian the invite fragment is built with a guardian count of 1;
        // otherwise the default instance is used.
        if (hasGuardian) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.chat_activity_guardian_invite_fragment_container, GuardianInviteFragmentSecondTime.newInstanceWithGuardianCount(1))
                    .commit();
        } else {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.chat_activity_guardian_invite_fragment_container, GuardianInviteFragmentSecondTime.newInstance())
                    .commit();
        }
    }

    @Override
    public void onConversationFinished() {
        // This is the only path that reports RESULT_OK; leaving by double back press reports
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onGuardiansInvited() {
        chatFragmentContainer.setVisibility(View.VISIBLE);
        // GONE takes the invite container out of the layout, unlike the INVISIBLE used for the
        // chat container, which keeps its space.
        guardianInviteFragmentContainer.setVisibility(View.GONE);
        // Relies on conversationFragment, which setupChatFragment assigns during onCreate.
        conversationFragment.loadGuardians();
    }

    @Override
    public void onBackPressed() {
        // True only when the previous warning was shown less than BACK_PRESS_INTERVAL_MS ago.
        if(lastBackPressTime + BACK_PRESS_INTERVAL_MS > System.currentTimeMillis()){
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return;
        }
        makeToast(this, "Press back again to go quit the Clove setup", Toast.LENGTH_SHORT).show();
        // Recorded after the toast, so the three-second window restarts from this press.
        lastBackPressTime = System.currentTimeMillis();
    }
}
