/*
 * First-run screen that tells the user which network they already belong to, matching the stored
 * user's memberships against the cached network list. When at least one membership matches, it
 * shows an info panel with that network's name and logo. Otherwise it closes at once. Every way
 * out (later, next and skip buttons, the network fragment's refresh callback, and the back-press
 * confirmation) goes through finishWizard, which reports RESULT_OK. wizardStep controls both
 * back-press handling and the selection row. The fragment area and the info panel are shown as
 * alternatives.
 */
package com.lanvivel.android.clove.ui.setupwizard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkBelongsToModel;

import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;
import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

import unnamed.AngelNetworkSelectFragment;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ImageLoader;

/**
 * Implements the callbacks the guardian-invite and network-select fragments use to report back to
 * this activity.
 */
public class FirstTimeSetupWizardActivity extends CloveBaseActivity implements GuardianInviteFragmentSecondTime.GuardianInviteFragmentInteractionListener, AngelNetworkSelectFragment.AngelNetworkFragmentListener {

    /**
     * Wizard steps
     */
    enum WizardStep {
        /**
         * Initial step, before guardians are invited
         */
        INITIAL,
        /**
         * Guardians are invited
         */
        GUARDIANS_SELECTED
    }
    ArrayList<AngelNetworkBelongsToModel> belongsToNetworks;
    ArrayList<AngelNetwork> angelNetworks;
    private View guardianInviteRl;
    private View selectSquadsRl;
    private TextView skipButton;
    private Button nextButton;
    private Button laterButton;
    private Button selectNetworkButton;
    private View fragmentAreaRl;
    private View infoAngelNetworkRl;
    private View listRl;
    /**
     * Starts at GUARDIANS_SELECTED, so a back press opens the skip confirmation instead of closing
     * directly.
     */
    private WizardStep wizardStep = WizardStep.GUARDIANS_SELECTED;
    private FragmentManager fragmentManager;
    private TextView messageText;
    private ImageView networkLogo;
    /**
     * Hold the name and icon of the last matching network found in onCreate.
     */
    private String networkIconUrl,orgName;

    @Override
    public void onGuardiansInvited() {
        // Uses views set up by bindViews, so this callback is only valid after onCreate took the
        // branch that sets the layout.
        showInfoPanel();
        ((ImageView) findViewById(R.id.wizard_invite_guardian_iv)).setImageResource(R.drawable.tick_green);

        ((TextView) findViewById(R.id.wizard_invite_guardian_desc_tv)).setText(R.string.guardain_invite_success_message);

        // The step is updated before the refresh so that updateSelectionViews reads the new value.
        wizardStep = WizardStep.GUARDIANS_SELECTED;
        refreshWizardState();
    }

    @Override
    public void onBackPressed() {
        if (wizardStep == WizardStep.INITIAL) {
            super.onBackPressed();
        } else {
            confirmSkipDialog();
        }
    }

    @Override
    public void refreshNetworks() {
        showInfoPanel();
        finishWizard();
    }

    @Override
    public String getScreenName() {
        // Same label that the later button sends with its analytics tap event.
        return "C8_Clover Network Notification";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();

        belongsToNetworks = new ArrayList<>();
        angelNetworks = new ArrayList<>();
        // The empty lists above are replaced by the stored values. belongsToNetworks may be null
        // and is checked, but angelNetworks must be non-null because both loops read it directly.
        belongsToNetworks = AppPreferences.getUserModel(this).getOrganizationBelongsTo();
        ArrayList assignedNetworks = new ArrayList();
        ArrayList unAssignedNetworks = new ArrayList();
        angelNetworks = AppPreferences.getAngelNetworks(this);

        if (belongsToNetworks != null) {
            for (int i = 0; i < belongsToNetworks.size(); i++) {
                for (int j = 0; j < angelNetworks.size(); j++) {
                    // Every membership is compared with every network by id, and the last match
                    // wins. For example, memberships [7, 3] against networks [3, 7] end with the
                    // name and icon of network 3.
                    if (belongsToNetworks.get(i).getNetworkId() == angelNetworks.get(j).getId()) {
                        assignedNetworks.add(belongsToNetworks.get(i));
                        // The leading space separates the name from the preceding word in the
                        // formatted message.
                        orgName = " "+angelNetworks.get(j).getName();
                        networkIconUrl = angelNetworks.get(j).getIconUrl();
                    }

                    // Unassigned networks are collected once per membership here and again in the
                    // loop below, so duplicates appear. Only whether the list is empty is used, so
                    // duplicates change nothing.
                    if (!angelNetworks.get(j).isAssigned())
                        unAssignedNetworks.add(angelNetworks.get(j));
                }
            }
        }

        for (int i = 0; i < angelNetworks.size(); i++) {
            if (!angelNetworks.get(i).isAssigned()) {
                unAssignedNetworks.add(angelNetworks.get(i));
            }
        }

        // With no matching membership, no layout is set and the activity finishes immediately with
        // RESULT_OK.
        if (assignedNetworks.size() > 0) {
            setContentView(R.layout.first_time_wizard_setup);
            setToolbarTitle(R.string.welcome_to_clovesafety);
            bindViews();
            messageText.setText(String.format(getString(R.string.new_already_part_of_org_msg), orgName));
            ImageLoader.loadImage(this, networkLogo, networkIconUrl);

            // Both branches hide the select button. They differ only in the later button's label:
            // CONTINUE when every network is assigned, NEXT otherwise. Either way, tapping it
            // finishes.
            if (unAssignedNetworks.size() <= 0) {
                selectNetworkButton.setVisibility(View.GONE);
                laterButton.setText(getString(R.string.continue_btn_text).toUpperCase());
            } else {
                selectNetworkButton.setVisibility(View.GONE);
                laterButton.setText(getString(R.string.next).toUpperCase());
            }
            showInfoPanel();
        } else {
            finishWizard();
        }
    }

    /**
     * Must run after setContentView. The message view is looked up by the support design library's
     * id.
     */
    private void bindViews() {
        guardianInviteRl = findViewById(R.id.wizard_invite_guardian_rl);
        selectSquadsRl = findViewById(R.id.wizard_select_squads_rl);
        skipButton = (TextView) findViewById(R.id.wizard_skip_button);
        nextButton = (Button) findViewById(R.id.wizard_next_button);
        messageText = (TextView) findViewById(android.support.design.R.id.message);
        networkLogo = (ImageView) findViewById(R.id.network_logo);
        laterButton = (Button) findViewById(R.id.wizard_later_button);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap under this screen's name before closing.
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Next", "C8_Clover Network Notification", "activity");
                finishWizard();
            }
        });
        selectNetworkButton = (Button) findViewById(R.id.wizard_select_nw_button);
        selectNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNetworkSelection();
            }
        });
        infoAngelNetworkRl = findViewById(R.id.wizard_info_angel_network_rl);
        listRl = findViewById(R.id.wizard_list_rl);
        fragmentAreaRl = findViewById(R.id.wizard_fragment_area_rl);

        // The next and skip buttons both end the wizard in the same way as the later button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWizard();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWizard();
            }
        });
    }

    private void updateSelectionViews() {
        // INITIAL disables the squads row. Any other step enables it, shows skip, and relabels
        // next.
        if (wizardStep == WizardStep.INITIAL) {
            selectSquadsRl.setEnabled(false);
        } else {
            selectSquadsRl.setEnabled(true);
            skipButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.choose_angel_networks);
        }
    }

    /**
     * Reveals the fragment area and replaces its content with a fresh selection fragment, which
     * reports back through refreshNetworks.
     */
    private void showNetworkSelection() {
        showFragmentArea();
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl,
                AngelNetworkSelectFragment.newInstance()).commit();
    }

    private void refreshWizardState() {
        updateSelectionViews();
    }

    private void finishWizard() {
        // RESULT_OK is set on every exit, including the case with no membership, so the caller
        // cannot tell these paths apart.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The fragment area and the info panel are always switched together, so exactly one of them is
     * visible.
     */
    private void showFragmentArea() {
        fragmentAreaRl.setVisibility(View.VISIBLE);
        infoAngelNetworkRl.setVisibility(View.GONE);
    }

    private void showInfoPanel() {
        fragmentAreaRl.setVisibility(View.GONE);
        infoAngelNetworkRl.setVisibility(View.VISIBLE);
    }

    /**
     * Skip dismisses the dialog and finishes with RESULT_OK. Cancel only dismisses, leaving the
     * wizard open.
     */
    private void confirmSkipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to skip selecting Safety Networks?")
                .setPositiveButton("Skip", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finishWizard();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
