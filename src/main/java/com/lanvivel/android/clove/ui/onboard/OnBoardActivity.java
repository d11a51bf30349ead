/*
 * Runs a first-time safety setup wizard and ends with a phone-call check of the user's DND status.
 * Stored AppPreferences flags pick the starting step in onCreate. Fragment callbacks set further
 * flags and move the user on in a fixed order: guardians, clovers, a second initial screen, the
 * WhatsApp overlay, then the network selection. Once the network step is done, the activity either
 * dials a number or goes straight to dispatchResult. When dialing, a receiver, a call-state
 * listener and onActivityResult all lead to checkDndStatus, where the dndRequestPending flag lets
 * one check through. The server reply picks a success or retry dialog, and both lead to the
 * dashboard.
 */
package com.lanvivel.android.clove.ui.onboard;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.model.entities.WhatsOverlayType;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkBelongsToModel;
import lanvivel.commons.safetycommons.AlreadyPartOfOrganizationFragment;
import lanvivel.commons.safetycommons.InitialFragment;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AngelNetworkSelectFragment;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.DndFragment;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;
import unnamed.WhatsAppInviteFragment;

public class OnBoardActivity extends CloveBaseActivity implements
        DndFragment.DndListener,
        WhatsAppInviteFragment.GuardianInviteListener,
        AlreadyPartOfOrganizationFragment.AlreadyPartOfOrg,
        InitialFragment.OnInitialScreen,
        GuardianInviteFragmentSecondTime.AngelInviteFragmentInteractionListener,
        GuardianInviteFragmentSecondTime.GuardianInviteFragmentInteractionListener,
        AngelNetworkSelectFragment.AngelNetworkFragmentListener {

    private FragmentManager fragmentManager;

    // views
    private View wizardArea;
    private View mainLayout;
    private TextView message;
    private Button selectButton;
    private TextView loadMore;
    private TextView steps;
    private ImageView guardianIcon;
    private ImageView cloverIcon;
    private ImageView cloverNetworkIcon;
    private TextView guardianMessage;
    private TextView guardianText;
    private ImageView safetyTypeIcon;
    private TextView screenTypeText;
    private View guardianLayout;
    private View cloversLayout;
    private View cloversNetworkLayout;

    private ProgressBar progressBar;
    private static String TAG;
    private String tutorialTag;

    /**
     * The two values only decide how back is handled in onBackPressed.
     */
    enum OnBoardStep {
        INITIAL,
        GUARDIANS_SELECTED
    }

    /**
     * Starts as GUARDIANS_SELECTED, so back shows the skip dialog rather than closing the screen.
     */
    private OnBoardStep step = OnBoardStep.GUARDIANS_SELECTED;

    /**
     * Set by loadNetworks to the name of the last matching network, with a leading space. It is
     * passed to AlreadyPartOfOrganizationFragment along with networkIcon.
     */
    private String orgName;
    private String networkIcon;

    // data
    ArrayList<AngelNetworkBelongsToModel> belongsToModels;
    /**
     * Static, so all instances share it. loadNetworks replaces it with a fresh list on each
     * onCreate, and any non-empty value makes dispatchResult show the organisation fragment.
     */
    public static ArrayList<AngelNetworkBelongsToModel> matchedBelongsToModels = new ArrayList<AngelNetworkBelongsToModel>();
    ArrayList<AngelNetwork> angelNetworks;
    /**
     * Holds networks not yet accepted. The same network can be added more than once. Only whether
     * the list is empty is read, through hasAngelNetworks.
     */
    ArrayList<AngelNetwork> pendingNetworks = new ArrayList();
    /**
     * Set when a status request is queued and cleared only by startDndCall. Until the next call is
     * dialed, a second checkDndStatus (from the call listener or onActivityResult) does nothing.
     */
    boolean dndRequestPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safety_onboard);
        Window window = this.getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        TAG = getClass().getSimpleName();
        // set up
        fragmentManager = getSupportFragmentManager();
        // Views must be bound before loadNetworks, which loads an image into cloverNetworkIcon.
        bindViews();

        loadMore.setText(Html.fromHtml("<h3><u>Load More</u></h3>"));

        // Must run before isMultiStepFlow below and before the step views, because both read the
        // lists filled here.
        loadNetworks();
        // Checks the stored flags in wizard order and opens the first unfinished step. If every
        // flag is set, no step view is chosen and the default layout stays.
        if (!AppPreferences.isInitialSafetyScreen(OnBoardActivity.this)) {
            showStartFragment();
        } else {
            if (!AppPreferences.isGuardianAdded(OnBoardActivity.this)) {
                showGuardianStep();
            } else if (!AppPreferences.isCloversAdded(OnBoardActivity.this)) {
                showCloverStep();
            } else if (!AppPreferences.isSecondInitialScreenDone(OnBoardActivity.this)) {
                showInitialFragment();
            } else if (!AppPreferences.isWhatsAppOnboardingDone(OnBoardActivity.this)) {
                showOverlayFragment();
            } else if (!AppPreferences.isCloversNetworkAdded(OnBoardActivity.this)) {
                showNetworkStep();
            }
        }
        // The third progress icon is shown only when a network step will follow.
        if (isMultiStepFlow()) {
            cloversNetworkLayout.setVisibility(View.VISIBLE);
        } else {
            cloversNetworkLayout.setVisibility(View.GONE);
        }
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a guardian tap on every press. advanceStep then logs its own event for the
                // step it actually opens.
                OnBoardActivity.this.logLegacyEvent(CloveAnalyticsEvent.TAP, "select_guardians", "C14_GuardiansTutorial_FTU", "activity");
                advanceStep();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private boolean hasMatchedNetworks() {
        return matchedBelongsToModels.size() > 0;
    }

    private boolean hasAngelNetworks() {
        return pendingNetworks.size() > 0;
    }

    /**
     * Reads the user's organisations and the stored networks, and fills matchedBelongsToModels and
     * pendingNetworks. If the stored network list is null, both lists stay empty and the icon is
     * not loaded.
     */
    private void loadNetworks() {
        belongsToModels = new ArrayList<AngelNetworkBelongsToModel>();
        angelNetworks = new ArrayList<AngelNetwork>();
        belongsToModels = AppPreferences.getUserModel(this).getOrganizationBelongsTo();
        matchedBelongsToModels = new ArrayList<AngelNetworkBelongsToModel>();
        pendingNetworks = new ArrayList();
        angelNetworks = AppPreferences.getAngelNetworks(OnBoardActivity.this);
        if(angelNetworks != null) {
            if (belongsToModels != null) {
                for(int i = 0; i < belongsToModels.size(); i++) {
                    for(int j = 0; j < angelNetworks.size(); j++) {
                        // For example, with organisations for networks 4 and 9 and stored networks
                        // 9 and 12, only network 9 matches. orgName becomes " " plus that
                        // network's name.
                        if(belongsToModels.get(i).getNetworkId() == angelNetworks.get(j).getId()) {
                            matchedBelongsToModels.add(belongsToModels.get(i));
                            orgName = " " + angelNetworks.get(j).getName();
                            networkIcon = angelNetworks.get(j).getIcon();
                        }
                        // This runs inside the organisation loop, so with two organisations an
                        // unaccepted network is added twice here, and once more in the loop below.
                        if(!angelNetworks.get(j).isAccepted()) {
                            pendingNetworks.add(angelNetworks.get(j));
                        }
                    }
                }
            }
            // Gathers unaccepted networks even when the user belongs to no organisation, so
            // hasAngelNetworks can still be true.
            for (int i = 0; i < angelNetworks.size(); i++) {
                if(!angelNetworks.get(i).isAccepted()) {
                    pendingNetworks.add(angelNetworks.get(i));
                }
            }
            // networkIcon comes from the last match, so it is only set when at least one match
            // exists.
            if (matchedBelongsToModels.size() > 0) {
                ImageLoader.loadImage(this, cloverNetworkIcon, networkIcon);
            }
        }
    }

    /**
     * Opens the fragment for the first unfinished flag, checked in the same order as onCreate.
     * Once guardians, clovers and WhatsApp are all done, it falls through to the network
     * selection.
     */
    private void advanceStep() {
        if (!AppPreferences.isGuardianAdded(OnBoardActivity.this)) {
            showGuardianInvite();
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "select_guardians", "C14_GuardiansTutorial_FTU", "activity");
        } else if (!AppPreferences.isCloversAdded(OnBoardActivity.this)) {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "select_clovers", "C16_SafetyCloverTutorial_FTU", "activity");
            showCloverInvite();
        } else if (!AppPreferences.isWhatsAppOnboardingDone(OnBoardActivity.this)) {
            showOverlayFragment();
        } else {
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "send_safety_network_invite", "C19_SelectCloverNetwork_FTU", "activity");
            showNetworkInvite();
        }
    }

    private void bindViews() {
        message = (TextView) findViewById(android.support.design.R.id.message);
        guardianIcon = (ImageView) findViewById(R.id.guradian_icon);
        cloverIcon = (ImageView) findViewById(R.id.clover_icon);
        cloverNetworkIcon = (ImageView) findViewById(R.id.clovers_network_icon);
        guardianLayout = findViewById(R.id.guardian_layout);
        cloversLayout = findViewById(R.id.clovers_layout);
        cloversNetworkLayout = findViewById(R.id.clovers_network_layout);
        loadMore = (TextView) findViewById(R.id.load_more);

        // Hidden at bind time. onCreate later sets its text, but nothing in this class makes it
        // visible.
        loadMore.setVisibility(View.GONE);
        selectButton = (Button) findViewById(R.id.select_guardian);
        wizardArea = findViewById(R.id.wizard_fragment_area_rl);
        mainLayout = findViewById(R.id.main_layout);
        steps = (TextView) findViewById(R.id.steps);
        guardianMessage = (TextView) findViewById(R.id.guardian_message);
        guardianText = (TextView) findViewById(R.id.guardian_text);
        safetyTypeIcon = (ImageView) findViewById(R.id.safety_type_iv);
        screenTypeText = (TextView) findViewById(R.id.screen_type_text);
    }

    /**
     * Highlights the first progress icon. The step count is "of 3" only when isMultiStepFlow adds
     * the network step.
     */
    private void showGuardianStep() {
        guardianIcon.setImageResource(R.drawable.guardian_list_selected);
        cloverIcon.setImageResource(R.drawable.clover_non_selected2);
        cloverNetworkIcon.setImageResource(R.drawable.clovernet_non_selected);
        safetyTypeIcon.setImageResource(R.drawable.guardian_list_selected);
        screenTypeText.setText(R.string.guardians);
        guardianMessage.setText(R.string.guardian_message);
        guardianText.setText(R.string.guardian_second_msg);
        message.setText(getResources().getString(R.string.guardian_message));
        if (isMultiStepFlow()) {
            steps.setText("1 of 3 Steps");
        } else {
            steps.setText("1 of 2 Steps");
        }
    }

    private void showCloverStep() {
        guardianIcon.setImageResource(R.drawable.guardian_non_selected2);
        cloverIcon.setImageResource(R.drawable.clover_selected2);
        cloverNetworkIcon.setImageResource(R.drawable.clovernet_non_selected);
        safetyTypeIcon.setImageResource(R.drawable.clover);
        // Fixed 72 by 77 dp size for the clover icon. The network step sets the same size.
        safetyTypeIcon.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 72), AppUtils.dpToPx(this, 77)));
        message.setText(getResources().getString(R.string.clover_message));
        screenTypeText.setText(R.string.safety_clovers);
        guardianMessage.setText(R.string.clover_message);
        guardianText.setText(R.string.safety_clover_second_msg);
        selectButton.setText(R.string.safety_clovers);
        if (isMultiStepFlow()) {
            steps.setText("2 of 3 Steps");
        } else {
            steps.setText("2 of 2 Steps");
        }
    }

    /**
     * Always shows "3 of 3", since it can only be reached in the multi-step flow. The secondary
     * text is hidden rather than replaced.
     */
    private void showNetworkStep() {
        guardianIcon.setImageResource(R.drawable.guardian_non_selected2);
        cloverIcon.setImageResource(R.drawable.clover_non_selected2);
        cloverNetworkIcon.setImageResource(R.drawable.network_selected);
        safetyTypeIcon.setImageResource(R.drawable.clover_network_icon2);
        safetyTypeIcon.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 72), AppUtils.dpToPx(this, 77)));
        safetyTypeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        message.setText(getString(R.string.clover_nw_description));
        guardianMessage.setText(R.string.clover_nw_description);
        guardianText.setVisibility(View.GONE);
        selectButton.setText(R.string.select_clover_nw_title);
        screenTypeText.setText(R.string.my_clover_grid);
        steps.setText("3 of 3 Steps");
    }

    /**
     * The fragment container and the main layout are swapped, so only one of them is visible at a
     * time.
     */
    private void showWizard() {
        wizardArea.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    private void hideWizard() {
        wizardArea.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    // fragments
    private void showGuardianInvite() {
        // Guardians and clovers use the same fragment class. The activity tells the steps apart
        // only by which callback it receives, onGuardiansInvited or onAngelsInvited.
        Fragment cfragment = GuardianInviteFragmentSecondTime.newInstance();
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, cfragment).commit();
        showWizard();
    }

    /**
     * Does the same as showInitialFragment. Both are used so onCreate can open the first and the
     * second initial screens.
     */
    private void showStartFragment() {
        Fragment cfragment = InitialFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, cfragment).commit();
        showWizard();
    }

    private void showInitialFragment() {
        Fragment cfragment = InitialFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, cfragment).commit();
        showWizard();
    }

    private void showOverlayFragment() {
        Fragment cfragment = WhatsAppInviteFragment.newInstance(WhatsOverlayType.ONBOARDING);
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, cfragment).commit();
        showWizard();
    }

    /**
     * The fragment reads the icon and name of the matching network from these bundle keys.
     */
    private void showOrgFragment() {
        Bundle bundle = new Bundle();
        AlreadyPartOfOrganizationFragment fragment = new AlreadyPartOfOrganizationFragment();
        bundle.putString("networkIcon", networkIcon);
        bundle.putString("orgName", orgName);
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, fragment).commit();
        showWizard();
    }

    private void showNetworkInvite() {
        Fragment cfragment = AngelNetworkSelectFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, cfragment).commit();
        showWizard();
    }

    private void showCloverInvite() {
        Fragment cfragment = GuardianInviteFragmentSecondTime.newInstance();
        fragmentManager.beginTransaction().replace(R.id.wizard_fragment_area_rl, cfragment).commit();
        showWizard();
    }

    /**
     * RESULT_OK reaches the caller even when the user skips the wizard.
     */
    private void finishWithOk() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Custom yes/no dialog. Yes ends the activity with RESULT_OK, and no just closes the dialog so
     * the user stays in the wizard.
     */
    private void confirmSkipDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_yes_no_dialog_layout);
        Button yesButton = (Button) dialog.findViewById(R.id.dialog_yes_button);
        Button noButton = (Button) dialog.findViewById(R.id.dialog_no_button);
        TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_message_tv);

        yesButton.setText(getString(R.string.yes).toUpperCase());
        noButton.setText(R.string.no);
        dialogText.setText(getString(R.string.do_you_want_to_skip));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithOk();
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Marks clovers done and moves on to the second initial screen. hideWizard is called first,
     * but showInitialFragment shows the wizard again straight away.
     */
    @Override
    public void onAngelsInvited() {
        hideWizard();
        AppPreferences.setCloversAdded(OnBoardActivity.this, true);
        showInitialFragment();
    }

    /**
     * Besides returning the analytics tag, this refreshes the step views as a side effect. When
     * guardians, clovers and network are all added, it returns the previous tag, which is null on
     * first use.
     */
    @Override
    public String getScreenName() {
        if (!AppPreferences.isGuardianAdded(OnBoardActivity.this)) {
            tutorialTag = "C14_GuardiansTutorial_FTU";
            showGuardianStep();
        } else if (!AppPreferences.isCloversAdded(OnBoardActivity.this)) {
            showCloverStep();
            tutorialTag = "C16_SafetyCloverTutorial_FTU";
        } else if (!AppPreferences.isCloversNetworkAdded(OnBoardActivity.this)) {
            tutorialTag = "C18_CloverNetworkTutorial_FTU";
            showNetworkStep();
        }
        return tutorialTag;
    }

    /**
     * Only the INITIAL value lets back close the screen normally. Any other value asks before
     * skipping.
     */
    @Override
    public void onBackPressed() {
        if (step == OnBoardStep.INITIAL) {
            super.onBackPressed();
        } else {
            confirmSkipDialog();
        }
    }

    /**
     * Stores the guardian flag so onCreate and advanceStep move on to clovers next time.
     */
    @Override
    public void onGuardiansInvited() {
        hideWizard();
        AppPreferences.setGuardianAdded(OnBoardActivity.this, true);
        showCloverStep();
    }

    /**
     * Called when the network step ends. It marks both the network flag and the
     * conversation-wizard flag, then moves on to the DND check.
     */
    @Override
    public void refreshNetworks() {
        hideWizard();
        AppPreferences.setCloversNetworkAdded(OnBoardActivity.this, true);
        AppPreferences.setConversationWizardDone(OnBoardActivity.this, true);
        handleDndSetup();
    }

    private void openDashboard() {
        Navigator.navigate(this);
    }

    /**
     * Equal to "either list is non-empty". For example, one unaccepted network and no matches
     * still gives three steps.
     */
    private boolean isMultiStepFlow() {
        return ((hasMatchedNetworks() && hasAngelNetworks())
                || (!hasMatchedNetworks() && hasAngelNetworks())
                || (hasMatchedNetworks() && !hasAngelNetworks())
        );
    }

    /**
     * Stores the first-screen flag so onCreate goes to the guardian step on the next launch.
     */
    @Override
    public void onInitialOk() {
        showGuardianStep();
        hideWizard();
        AppPreferences.setInitialSafetyScreen(OnBoardActivity.this, true);
    }

    @Override
    public void onInviteSentOk() {
        showOverlayFragment();
    }

    /**
     * The preference defaults to true, so a user with no stored value gets the call. After a
     * WHITELIST reply it is false, and the call is skipped.
     */
    private void handleDndSetup() {
        if (PreferenceHelper.getBooleanPref(OnBoardActivity.this, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, true)) {
            startDndCall();
        } else {
            dispatchResult(null);
        }
    }

    /**
     * Runs for every request code, including a return from the dial intent. The 6 second delay
     * lets the call end before the status is checked, and the pending flag stops a second check if
     * the call listener already sent one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        progressBar.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        // give the DND call time to register before asking the server
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkDndStatus(AppPreferences.getPhoneNumber(OnBoardActivity.this));
            }
        }, 6000);
    }

    /**
     * Queues a GET for this phone number's status. The reply or error always opens a result
     * dialog, except when the body cannot be parsed into an ApiResponse or the parsed response has
     * no data.
     */
    private void checkDndStatus(String phoneNo) {
        if (!dndRequestPending) {
            dndRequestPending = true;
            // The phone number is added to the path as stored, without encoding.
            final String url = RequestManager.getInstance().getUrl("telephone/dnd/" + phoneNo + "/status");
            JSONObject obj = null;
            ApiRequest request = new ApiRequest(Request.Method.GET, url, obj, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject jsonObject) {
                    Gson gson = new Gson();
                    // The JSON is turned back into a string so Gson can map it to ApiResponse.
                    ApiResponse apiResponse = gson.fromJson(jsonObject.toString(), ApiResponse.class);
                    if (apiResponse != null) {
                        Logger.info(TAG, "Server: Phone verification initiated");
                        if (apiResponse.getData() != null) {
                            // A WHITELIST type stores DND as inactive, so the next handleDndSetup
                            // skips the call and goes straight to dispatchResult. Any other type
                            // shows the retry dialog.
                            if (apiResponse.getData().getStatus().equalsIgnoreCase("WHITELIST")) {
                                PreferenceHelper.setBooleanPref(OnBoardActivity.this, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, false);
                                showDndResult(true);
                            } else {
                                showDndResult(false);
                            }
                        }
                    } else {
                        Logger.info(TAG, "On successful , but no data to process");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.info(TAG, "On Error Response : " + error.getMessage());
                    // A missing connection also shows a toast; every error shows the retry
                    // dialog.
                    if (error.getClass().equals(NoConnectionError.class)) {
                        Toast.makeText(OnBoardActivity.this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();
                    }
                    showDndResult(false);
                }
            });
            // The tag is the class's simple name set in onCreate, which lets queued requests be
            // found by tag.
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Fires for each PHONE_STATE broadcast and attaches the shared callStateListener, so
     * call-state changes reach CallStateListener.
     */
    public class ServiceReceiver extends BroadcastReceiver {

        TelephonyManager telephonyManager;
        @Override
        public void onReceive(Context context, Intent intent) {
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is registered again on every broadcast, and listen with LISTEN_NONE in
            // CallStateListener or onDestroy removes it.
            this.telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Both dialogs block back and outside taps, so the user must press a button. Success and
     * cancel open the dashboard and finish, and retry dials again.
     */
    private void showDndResult(boolean isSuccess) {
        progressBar.setVisibility(View.GONE);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isSuccess) {
            dialog.setContentView(R.layout.dnd_success_dialog);
            dialog.findViewById(R.id.set_up_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!OnBoardActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }
                    openDashboard();
                    finish();
                }
            });
        } else {
            dialog.setContentView(R.layout.dnd_failure_dialog);
            dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!OnBoardActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }
                    openDashboard();
                    finish();
                }
            });
            dialog.findViewById(R.id.try_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dial comes before dismissing, so the retry works even if the dialog
                    // cannot be dismissed while the activity is finishing.
                    startDndCall();
                    if (!OnBoardActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Showing a dialog on a finishing activity would fail, so it is skipped.
        if (!OnBoardActivity.this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Marks the WhatsApp step done and returns to the main layout. The user continues with the
     * select button, which now leads to the network selection.
     */
    @Override
    public void onInviteSelected() {
        hideWizard();
        AppPreferences.setWhatsAppOnboardingDone(OnBoardActivity.this, true);
    }

    /**
     * The receiver is registered before dialing so the call's state changes are caught.
     * startActivityForResult makes onActivityResult run when the user comes back.
     */
    private void startDndCall() {
        makeToast(this, getResources().getString(R.string.initiating_dnd_call), Toast.LENGTH_LONG).show();

        registerReceiver(serviceReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        String dialNumber = "tel:" + "+910000000000".trim();
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(dialNumber));
        startActivityForResult(callIntent, requestCode);
        // Clears the guard so the status check after this call can run.
        dndRequestPending = false;
    }

    /**
     * Passed to startActivityForResult. onActivityResult does not compare it.
     */
    int requestCode = 1010;
    CallStateListener callStateListener = new CallStateListener();
    ServiceReceiver serviceReceiver = new ServiceReceiver();

    /**
     * Tracks one outgoing call. It needs an OFFHOOK before an IDLE, then it sends one status check
     * and detaches itself.
     */
    class CallStateListener extends PhoneStateListener {
        private boolean callInProgress = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                Logger.debug("EndCallListener", "RINGING, number: " + incomingNumber);
            }
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                callInProgress = true;
                //call is started
                Logger.debug("EndCallListener", "OFFHOOK");
            }
            if (TelephonyManager.CALL_STATE_IDLE == state) {
                Logger.debug("EndCallListener", "IDLE");
                // The status check runs only after an OFFHOOK was seen first, so an IDLE state on
                // registration or after a ringing-only call does not trigger it. The end of an
                // outgoing call carries no number, so the number is not compared.
                if (callInProgress) {
                    callInProgress = false;
                    progressBar.setVisibility(View.VISIBLE);
                    checkDndStatus(AppPreferences.getPhoneNumber(OnBoardActivity.this));
                    // Both the receiver and the listener are removed, so later call-state changes
                    // do nothing until startDndCall registers them again.
                    unregisterReceiver(serviceReceiver);
                    ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(this, LISTEN_NONE);
                }
            }
        }
    }

    /**
     * Skipping DND sets the same two flags as dispatchResult's no-organisation path, then leaves
     * for the dashboard.
     */
    @Override
    public void onDndSkipAndExit() {
        hideWizard();
        AppPreferences.setInviteSentScreen(OnBoardActivity.this, true);
        AppPreferences.setConversationWizardDone(OnBoardActivity.this, true);
        openDashboard();
        finish();
    }

    /**
     * With a matching organisation it shows the organisation fragment and does not finish.
     * Otherwise it stores both flags and leaves for the dashboard. profileUri is not read here.
     */
    @Override
    public void dispatchResult(Uri profileUri) {
        if (hasMatchedNetworks()) {
            showOrgFragment();
        } else {
            hideWizard();
            AppPreferences.setInviteSentScreen(OnBoardActivity.this, true);
            AppPreferences.setConversationWizardDone(OnBoardActivity.this, true);
            openDashboard();
            finish();
        }
    }

    /**
     * The receiver may already have been removed by CallStateListener, so the exception is caught.
     * The listener is always detached so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(serviceReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
}
