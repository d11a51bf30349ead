/*
 * Shows the phone's contacts in a searchable list and lets the user mark each contact as a
 * guardian or a safety clover, then posts the picks to the server and texts the people the server
 * reports as new. Contacts load only once READ_CONTACTS and SEND_SMS are both granted, from the
 * session cache or from RetrieveContactsTask. showContacts then rebuilds the adapter, preselects
 * contacts that match the stored nominees and invitees, and fills existingUsers, which the two
 * selection callbacks refuse to change. Two preference flags, guardian added and clovers added,
 * pick the screen name, the submit path and which row of five icons is shown. An invite saves the
 * returned list, sends the SMS messages and calls the host activity's listener.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.angelsui.AngelInviteApiInput;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.safetycommons.SafetyRecyclerViewListAdapter;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.AppUtils;
import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PhoneNumberFormatter;
import unnamed.RequestManager;

/**
 * This fragment allows the user to invite their guardians
 * and safety clovers. <br>It extends the base fragment
 */


public class GuardianInviteFragmentSecondTime extends BaseFragment implements
        CloveContactSelectInterface {

    /**
     * Used both as the log tag and as the Volley request tag, so onDestroyView can cancel every
     * invite request this fragment queued with one call.
     */
    private static final String TAG =
            GuardianInviteFragmentSecondTime.class.getSimpleName();
    /**
     * Bundle key that newInstanceWithGuardianCount writes and onCreate reads; when it is absent,
     * onCreate falls back to 3.
     */
    private static final String
            NUMBER_OF_GUARDIANS_TO_SELECT_KEY = "NUMBER_OF_GUARDIANS_TO_SELECT";
    /**
     * Null until the contacts are first loaded. onStart, onActivityResult and
     * onRequestPermissionsResult test it for null to choose between loading the contacts and just
     * redisplaying them.
     */
    ArrayList<ContactItem> mContacts;
    /**
     * Rebuilt on every showContacts call, with this fragment as the selection callback; the
     * selected guardian and clover lists are pushed into it after each change.
     */
    lanvivel.commons.safetycommons.ShowContactsAdapter mShowContactsAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private GuardianInviteFragmentInteractionListener mListener;
    private AngelInviteFragmentInteractionListener mListenerAngels;
    private SearchView mSearchEditText;
    private Button mSubmitButton;
    private ProgressBar mProgressBar;
    private TextView mSlectCloverText;
    /**
     * Overwritten from AppPreferences on each getExistingNominees call. The guardian invite
     * response subtracts it from the server's list, so only nominees not stored at that last call
     * get an SMS.
     */
    private ArrayList<MyNomineeModel> mExistingUserNominees;

    /**
     * Overwritten from AppPreferences on each getExistingInvitees call. The clover invite response
     * subtracts it in the same way to find the new invitees.
     */
    private ArrayList<MyInviteesModel> mExistingUserInvitees;

    /**
     * showContacts replaces this with the stored nominees found in the contacts, so it starts out
     * holding the guardians already saved. The submit handler treats a size larger than the stored
     * count as new guardians picked.
     */
    ArrayList<ContactItem> selectedGuardians = new ArrayList<>();
    /**
     * Same role as selectedGuardians for safety clovers; a contact is removed from one list when
     * it is added to the other.
     */
    ArrayList<ContactItem> selectedAngels= new ArrayList<>();
    /**
     * Contacts already saved as guardians or clovers, built by showContacts. Both selection
     * callbacks iterate it, so they need showContacts to have run first.
     */
    private ArrayList<ContactItem> existingUsers;

    /**
     * Serializes the invite inputs into JSON request bodies and parses the responses into
     * ApiResponse2 lists.
     */
    Gson gson = new Gson();

    /**
     * Five icons used as a counter: with N contacts selected, the first N show the selected
     * drawable, capped at five.
     */
    ImageView mGuardianLogo1;
    ImageView mGuardianLogo2;
    ImageView mGuardianLogo3;
    ImageView mGuardianLogo4;
    ImageView mGuardianLogo5;
    /**
     * Refresh icon. It spins with rotateAnim while a refresh task runs. Once a refresh has been
     * tapped, rotateAnim is non-null, and RetrieveContactsTask.onPreExecute then skips the
     * progress bar.
     */
    private ImageView mRefresh;
    private RotateAnimation rotateAnim;

    /**
     * Row holding the five icons; hidden once both a guardian and clovers are saved, because the
     * counter no longer applies.
     */
    View mIconsLayout;

    /**
     * Passed to the settings screen opened from the permission dialog. onActivityResult does not
     * compare request codes; it rechecks permissions for any result.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 202;

    /**
     * Guardians needed before a first guardian invite may be sent; onCreate replaces this with the
     * argument value.
     */
    private int minNumberOfGuardiansToSelect = 3;
    /**
     * Request code for the permission prompt. onRequestPermissionsResult does not compare it
     * against the request code it receives.
     */
    private static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 101;

    /*
    This function initializes fragment with default guardian count requirement
     */
    public static GuardianInviteFragmentSecondTime newInstance() {
        // Sets no arguments, so onCreate falls back to requiring 3 guardians.
        GuardianInviteFragmentSecondTime fragment = new GuardianInviteFragmentSecondTime();
        return fragment;
    }

    /*
        This function initializes fragment with custom guardian count requirement
    */
    public static GuardianInviteFragmentSecondTime newInstanceWithGuardianCount(int numberOfGuardians) {
        // The count goes into the arguments Bundle instead of a field, because the framework keeps
        // the arguments when it recreates the fragment with the empty constructor.
        GuardianInviteFragmentSecondTime fragment = new GuardianInviteFragmentSecondTime();

        Bundle bundle = new Bundle();
        bundle.putInt(NUMBER_OF_GUARDIANS_TO_SELECT_KEY, numberOfGuardians);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Recomputed on every getScreenName call from the current preference flags.
     */
    private String screenName;

    @Override
    public String getScreenName() {


        // Picks the analytics screen name from the two flags. With no guardian saved it returns
        // the guardian-invite name. With a guardian but no clovers it returns the clover-invite
        // name. With both saved it returns the guardian-invite name again. These three branches
        // cover every combination, so screenName is set before the return.
        if(!AppPreferences.isGuardianAddedAlt(getActivity())){
            screenName =  "C15_Invite Guardian_FTU";
        }else if(AppPreferences.isGuardianAddedAlt(getActivity()) && !AppPreferences.isCloversAdded(getActivity())){
            screenName =  "C17_Invite_SafetyClovers_FTU";

        }else if(AppPreferences.isGuardianAddedAlt(getActivity()) && AppPreferences.isCloversAdded(getActivity())){
            screenName =  "C15_Invite Guardian_FTU";

        }
        return screenName;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so any setup values
     * must travel in the arguments Bundle.
     */
    public GuardianInviteFragmentSecondTime() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments (newInstance) the default of 3 applies; with arguments but no key,
        // getInt also yields 3.
        if (getArguments() != null) {
            minNumberOfGuardiansToSelect =
                    getArguments().getInt(NUMBER_OF_GUARDIANS_TO_SELECT_KEY, 3);
        } else {
            minNumberOfGuardiansToSelect = 3;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_guardian_invite, container, false);
        // The style is applied to the application context's theme object, not to the theme of the
        // inflater that built this view.
        getActivity().getApplicationContext().getTheme()
                .applyStyle(R.style.NoActionBar, true);
        mRecyclerView = (RecyclerView)
                view.findViewById(R.id.guardian_invite_lv_contacts);

        mProgressBar = (ProgressBar) view.findViewById(R.id.contacts_progress_bar);

        mSearchEditText = (SearchView)
                view.findViewById(R.id.guardian_invite_et_searchcontacts);

        mSubmitButton = (Button)
                view.findViewById(R.id.guardian_invite_submit_button);

        mGuardianLogo1 = (ImageView) view.findViewById(R.id.guardian_invite_g1_iv);
        mGuardianLogo2 = (ImageView) view.findViewById(R.id.guardian_invite_g2_iv);
        mGuardianLogo3 = (ImageView) view.findViewById(R.id.guardian_invite_g3_iv);
        mGuardianLogo4 = (ImageView) view.findViewById(R.id.guardian_invite_g4_iv);
        mGuardianLogo5 = (ImageView) view.findViewById(R.id.guardian_invite_g5_iv);

        mSlectCloverText = (TextView) view.findViewById(R.id.guardian_invite_start_selecting_angels);

        mRefresh = (ImageView)view.findViewById(R.id.refresh_icon);

        mIconsLayout = view.findViewById(R.id.icons_layout);
        // Expands the search field as soon as the screen appears, instead of showing it as an
        // icon.
        mSearchEditText.setIconified(false);


        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // write code to show searchView
                mSearchEditText.setIconified(false);
            }
        });

        mRefresh.setVisibility(View.VISIBLE);
        // Refresh handler. When a permission is missing, checkPermissions has already started the
        // prompt or dialog and returns true, so nothing loads. Otherwise the icon spins and the
        // contacts are read again from the device, skipping the session cache.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermissions())
                    return;
                // The pivot is the icon's centre (0.5 of its own size on each axis). Each full
                // turn takes 2000 ms at constant speed, and the animation repeats until
                // handleContacts detaches it.
                rotateAnim=new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);    //Setup anim with desired properties
                rotateAnim.setInterpolator(new LinearInterpolator());
                rotateAnim.setDuration(2000);
                rotateAnim.setRepeatCount(Animation.INFINITE);                  //Repeat animation indefinitely
                mRefresh.startAnimation(rotateAnim);
                // A new task starts on every tap, with the activity as the context for reading
                // contacts.
                new RetrieveContactsTask(getActivity()).execute();
            }
        });
        // Submit handler, chosen by state. With no guardian saved, at least
        // minNumberOfGuardiansToSelect guardians are needed. With a guardian saved but no clovers,
        // the clover invite is sent with no count check. With both saved, a list counts as changed
        // when its size exceeds the number of stored entries found among the contacts, because
        // showContacts preselected exactly those.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppPreferences.isGuardianAddedAlt(getActivity())){
                    // Example: with a minimum of 3, picking 2 guardians shows the minimum toast,
                    // while picking 3 or more sends the invite.
                    if(minNumberOfGuardiansToSelect <= selectedGuardians.size()) {
                        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "send_guardian_invite", "C15_Invite Guardian_FTU", "fragment");
                        sendGuardianInvite();


                    }else {
                        AppUtils.showToast(getActivity(), getResources().getString(R.string.minimum_guardian_selection1));
                    }
                }else if(AppPreferences.isGuardianAddedAlt(getActivity())&& !AppPreferences.isCloversAdded(getActivity())){
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "send_safety_clover_invite", "C17_Invite_SafetyClovers_FTU", "fragment");

                    sendAngelInvite();
                }else if(selectedAngels.size() > getExistingInvitees().size() && selectedGuardians.size() > getExistingNominees().size()){
                    sendGuardianInvite();
                }else if (selectedAngels.size() > getExistingInvitees().size()){
                    sendAngelInvite();
                }
                else if(selectedGuardians.size() > getExistingNominees().size()){
                    sendGuardianInvite();
                }else {
                    // Reached when neither list is longer than its stored count, meaning nothing
                    // new was picked.
                    makeToast(getString(R.string.please_select_guardian_clovers)
                            , Toast.LENGTH_LONG).show();
                }

            }
        });
        // Only the no-guardian label is set here; showContacts sets the label for the other states
        // once the contacts are loaded.
        if(!AppPreferences.isGuardianAddedAlt(getActivity())){
            mSlectCloverText.setText(R.string.start_selecting_guardian);
        }
        // Declares that the list's own size does not change when the adapter content changes,
        // which lets RecyclerView skip re-measuring the list on updates.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return view;
    }

    /**
     * Resets all five icons to unselected, then marks the first N for N selected guardians. For
     * example, 2 selected marks icons 1 and 2 and leaves 3 to 5 unselected. Any count above five
     * falls to the final else and marks all five.
     */
    private void updateGuardianLogos() {
        mSlectCloverText.setText(R.string.start_selecting_guardian);
        mGuardianLogo1.setImageResource(R.drawable.guardian_list_non_selected);
        mGuardianLogo2.setImageResource(R.drawable.guardian_list_non_selected);
        mGuardianLogo3.setImageResource(R.drawable.guardian_list_non_selected);
        mGuardianLogo4.setImageResource(R.drawable.guardian_list_non_selected);
        mGuardianLogo5.setImageResource(R.drawable.guardian_list_non_selected);

        // With an empty list, the reset above leaves all five icons unselected.
        if (selectedGuardians != null && selectedGuardians.size() > 0) {
            if (selectedGuardians.size() == 1) {
                mGuardianLogo1.setImageResource(R.drawable.guardian_list_selected);
            } else if (selectedGuardians.size() == 2) {
                mGuardianLogo1.setImageResource(R.drawable.guardian_list_selected);
                mGuardianLogo2.setImageResource(R.drawable.guardian_list_selected);
            } else if (selectedGuardians.size() == 3) {
                mGuardianLogo1.setImageResource(R.drawable.guardian_list_selected);
                mGuardianLogo2.setImageResource(R.drawable.guardian_list_selected);
                mGuardianLogo3.setImageResource(R.drawable.guardian_list_selected);
            }
         else if (selectedGuardians.size() == 4) {
            mGuardianLogo1.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo2.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo3.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo4.setImageResource(R.drawable.guardian_list_selected);
        }else if (selectedGuardians.size() == 5) {
            mGuardianLogo1.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo2.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo3.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo4.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo5.setImageResource(R.drawable.guardian_list_selected);
        }else {
            mGuardianLogo1.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo2.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo3.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo4.setImageResource(R.drawable.guardian_list_selected);
            mGuardianLogo5.setImageResource(R.drawable.guardian_list_selected);
        }



        }
    }



    /**
     * Same counter as updateGuardianLogos, but driven by selectedAngels and drawn with the clover
     * drawables and the clover prompt text.
     */
    private void updateAngelLogos() {
        mSlectCloverText.setText(R.string.start_selecting_angels);
        mGuardianLogo1.setImageResource(R.drawable.clover_non_selected);
        mGuardianLogo2.setImageResource(R.drawable.clover_non_selected);
        mGuardianLogo3.setImageResource(R.drawable.clover_non_selected);
        mGuardianLogo4.setImageResource(R.drawable.clover_non_selected);
        mGuardianLogo5.setImageResource(R.drawable.clover_non_selected);
        if (selectedAngels != null && selectedAngels.size() > 0) {
            if (selectedAngels.size() == 1) {
                mGuardianLogo1.setImageResource(R.drawable.clover_selected2);
            } else if (selectedAngels.size() == 2) {
                mGuardianLogo1.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo2.setImageResource(R.drawable.clover_selected2);
            } else if (selectedAngels.size() == 3) {
                mGuardianLogo1.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo2.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo3.setImageResource(R.drawable.clover_selected2);
            }
            else if (selectedAngels.size() == 4) {
                mGuardianLogo1.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo2.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo3.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo4.setImageResource(R.drawable.clover_selected2);
            }
            else if (selectedAngels.size() == 5) {
                mGuardianLogo1.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo2.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo3.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo4.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo5.setImageResource(R.drawable.clover_selected2);
            }else {
                mGuardianLogo1.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo2.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo3.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo4.setImageResource(R.drawable.clover_selected2);
                mGuardianLogo5.setImageResource(R.drawable.clover_selected2);
            }
        }
    }

    /**
     * Rechecks permissions on every start; while a permission is missing, loading waits for
     * onRequestPermissionsResult or onActivityResult. If nothing is loaded yet, the session cache
     * is used when present; otherwise the contacts are read from the device in the background.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (checkPermissions()){
            return;
        }
        if(mContacts == null){
            ArrayList<ContactItem> mInitalCached = (ArrayList<ContactItem>) AppSessionHolder
                    .getInstance().getContacts();
            if(mInitalCached == null){
                new RetrieveContactsTask(getActivity()).execute();
            }else{
                // The cached contacts are copied into a new list, so later changes to mContacts
                // leave the session holder's list untouched.
                mContacts = new ArrayList<>();
                mContacts.addAll(mInitalCached);
                showContacts(mContacts);
            }
        }else{
            // Contacts are already in memory, for example when the user returns to this screen.
            // The list is rebuilt only if no guardian is selected or no adapter exists, because
            // showContacts resets the selections to the stored ones and would discard picks not
            // yet submitted.
            showProgress(false);
            if(selectedGuardians.size() == 0 || mShowContactsAdapter == null){
                showContacts(mContacts);
            }

        }


    }

    /**
     * Returns true when READ_CONTACTS or SEND_SMS is missing, telling the caller to stop, and
     * false when both are granted. If the contacts rationale should be shown, a dialog offers the
     * app settings screen; otherwise both permissions are requested together. Only READ_CONTACTS
     * is checked for the rationale, so a missing SEND_SMS alone goes straight to the request.
     */
    private boolean checkPermissions() {

        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(
                        getResources().getString(R.string.need_permissions_text));
                builder.setMessage(
                        getResources().getString(R.string.need_contacts_sms_permissions_message));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is closed before opening settings, so it is gone when
                                // the user comes back.
                                dialog.cancel();
                                AppUtils.openAppSettingsForResult(getActivity(),
                                        SETTINGS_ACTIVITY_REQUEST_CODE);
                            }
                        });
                // A dialog shown on a finishing activity would have no live window, so it is
                // skipped in that case.
                if(!getActivity().isFinishing()) {
                    builder.show();
                }
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS},
                        READ_CONTACTS_PERMISSION_REQUEST_CODE);
            }
            // Returning true here does not wait for the user's answer; the outcome comes back
            // later through onRequestPermissionsResult or the settings result.
            return true;
        } else {

            return false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The guardian listener is always cast; the safety-contact listener only where the host has
        // it (the conversation wizards invite guardians only).
        if ((context instanceof GuardianInviteFragmentInteractionListener)||
                context instanceof AngelInviteFragmentInteractionListener) {
            mListener = (GuardianInviteFragmentInteractionListener) context;
            if (context instanceof AngelInviteFragmentInteractionListener)
                mListenerAngels = (AngelInviteFragmentInteractionListener) context;
        } else {
            // A host implementing neither interface fails at attach time, before any invite could
            // call a listener.
            throw new RuntimeException(context.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the spinner and cancels every request tagged with TAG, so Volley delivers no
        // response to this fragment after its views are gone.
        showProgress(false);
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached.
        mListener = null;
        // isReplaceClicked is a static flag on the adapter class, so it outlives this fragment; it
        // is reset here when the fragment detaches.
        SafetyRecyclerViewListAdapter.isReplaceClicked = false;
    }

    /**
     * Returns an empty list until contacts are loaded. Otherwise it pairs each stored nominee with
     * every contact whose number PhoneNumberUtils.compare treats as the same number despite
     * formatting, building an item with the nominee's user id, name and number plus the contact's
     * id. Duplicate matches collapse through addContactToList without a toast.
     */
    public ArrayList<ContactItem> getExistingNominees() {
        ArrayList<ContactItem> nominees = new ArrayList<>();
        if(this.mContacts == null || this.mContacts
                .size() == 0){

            return nominees;
        }
        // Each call re-reads the stored nominees into this field, and the guardian invite response
        // later uses the field to tell new nominees from existing ones.
        mExistingUserNominees =  AppPreferences.getNominees(getActivity());
        for (MyNomineeModel nominee : mExistingUserNominees) {
            for (ContactItem contact : this.mContacts) {
                if (PhoneNumberUtils.compare(nominee
                        .getNomineeMobileNumber(), contact.getPhoneNumber())) {
                    ContactItem nomineeFound = new ContactItem(nominee
                            .getNomineeUserId()
                            + "", nominee.getNomineeName(), nominee
                            .nomineeMobileNumber, contact
                            .getContactId());
                    addContactToList(nominees, nomineeFound, false);
                }
            }
        }


        //Enable submit once more guardians than required are selected
        if(selectedGuardians.size() > minNumberOfGuardiansToSelect){
            mSubmitButton.setEnabled(true);

        }
        return nominees;
    }

    /**
     * Same matching as getExistingNominees, against the stored invitees. The id comes from
     * getId().toString(), and this method has no side effect on the submit button.
     */
    public ArrayList<ContactItem> getExistingInvitees() {
        ArrayList<ContactItem> invitees = new ArrayList<>();
        if(this.mContacts == null || this.mContacts
                .size() == 0){

            return invitees;
        }
        // Each call re-reads the stored invitees into this field, and the clover invite response
        // uses it to pick out the new invitees.
        mExistingUserInvitees =   AppPreferences.getInvitees(getActivity());
        for (MyInviteesModel inviteeModel : mExistingUserInvitees) {
            for (ContactItem contact : this.mContacts) {
                if (PhoneNumberUtils.compare(inviteeModel
                        .getMobileNumber(), contact.getPhoneNumber())) {
                    ContactItem nomineeFound = new ContactItem(inviteeModel
                            .getId()
                            .toString(), inviteeModel.getName(), inviteeModel
                            .nomineeMobileNumber, contact.getContactId());
                    addContactToList(invitees, nomineeFound, false);
                }
            }
        }

        return invitees;
    }

    /**
     * Runs on every showContacts call, replacing the previous listeners. Each query change is
     * lower-cased with the default locale and passed to the adapter's filter. Closing the search
     * passes null to the filter.
     */
    private void setupSearchListeners() {
        mSearchEditText.setIconifiedByDefault(false);
        mSearchEditText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit action to SearchView; filtering already
                // happened as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (mShowContactsAdapter != null){
                        mShowContactsAdapter.filter(newText.toLowerCase(Locale.getDefault()));


                }
                return false;
            }
        });

        mSearchEditText.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // There is no null check here, because showContacts creates the adapter before it
                // installs this listener.
                mShowContactsAdapter.filter(null);
                return false;
            }
        });
    }

    /**
     * Implemented by the host activity; called after a successful guardian invite.
     */
    public interface GuardianInviteFragmentInteractionListener {

        public void onGuardiansInvited();
    }

    /**
     * Implemented by the host activity; called after a successful safety-clover invite, including
     * the empty-response success case.
     */
    public interface AngelInviteFragmentInteractionListener {

        public void onAngelsInvited();
    }


    /*
      This function will be called when user setts the contact as his guardian
      We also maintain a list of all existing guardians, and makes sure that same cant be added twice
       */
    @Override
    public void onContactSelected(ContactItem contact) {
        // An invalid number is rejected before any list changes, with a toast naming the number.
        if (!AppUtils.isValidPhoneNumber(contact.getPhoneNumber())) {
            GuardianInviteFragmentSecondTime.this.makeToast(String.format(
                    GuardianInviteFragmentSecondTime.this.getString(
                            R.string.invalid_phone_number), contact.getPhoneNumber()),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Logger.log("InviteLog", "Selected " + contact.toString());
        // existingUsers holds every stored guardian and clover, so a saved contact cannot be
        // toggled from this screen.
        for (ContactItem existingUser : this.existingUsers) {
            if (existingUser.getContactId() == contact.getContactId()) {

                GuardianInviteFragmentSecondTime.this.makeToast(getString
                        (R.string.already_guardian_clover), Toast
                        .LENGTH_LONG).show();
                return;
            }
        }
        // Toggle: a contact already in the list is removed. Otherwise it is first taken out of
        // selectedAngels, so no contact sits in both lists, and then added to selectedGuardians.
        if(selectedGuardians.contains(contact)){
            selectedGuardians.remove(contact);
            this.showMessage(String.format(this
                    .getString(R.string.contact_removed), contact.getName()));
        }else {
            if(selectedAngels.contains(contact)){
                selectedAngels.remove(contact);
            }
            this.addContactToList(selectedGuardians, contact, true);
        }

        // Passes the updated list to the adapter so it can show the new selection.
        this.mShowContactsAdapter.setSelectedGuardians(selectedGuardians);

        // Refreshes the header to match the saved state: the guardian counter while no guardian is
        // saved, the clover counter while clovers are missing, and a hidden counter with the
        // clover prompt once both are saved.
        if(!AppPreferences.isGuardianAddedAlt(getActivity())){
            updateGuardianLogos();
        }else if (AppPreferences.isGuardianAddedAlt(getActivity()) && !AppPreferences.isCloversAdded(getActivity())){
            updateAngelLogos();
        }else if(AppPreferences.isGuardianAddedAlt(getActivity()) && AppPreferences.isCloversAdded(getActivity())){
            mIconsLayout.setVisibility(View.GONE);
            mSlectCloverText.setText(R.string.start_selecting_clovers);
        }
    }

    /*
     This function will be called when user setts the contact as his angels
     We also maintain a list of all existing angels, and makes sure that same cant be added twice
   */
    @Override
    public void onContactDeselected(ContactItem contact) {
        // Despite the name, this toggles the contact's membership in selectedAngels. It applies
        // the same validation and the same existing-user check as onContactSelected.
        if (!AppUtils.isValidPhoneNumber(contact.getPhoneNumber())) {
            GuardianInviteFragmentSecondTime.this.makeToast(String.format(
                    GuardianInviteFragmentSecondTime.this.getString(
                            R.string.invalid_phone_number), contact.getPhoneNumber()),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Logger.log("InviteLog", "Selected " + contact.toString());
        for (ContactItem existingUser : this.existingUsers) {
            if (existingUser.getContactId() == contact.getContactId()) {

                GuardianInviteFragmentSecondTime.this.makeToast(getString
                        (R.string.already_guardian_clover), Toast
                        .LENGTH_LONG).show();
                return;
            }
        }

        // Toggle for clovers: a selected clover is removed. Otherwise the contact is taken out of
        // selectedGuardians and added to selectedAngels.
        if (selectedAngels.contains(contact)) {
            selectedAngels.remove(contact);
            this.showMessage(String.format(this
                    .getString(R.string.contact_removed), contact.getName()));
        } else {
            if (selectedGuardians.contains(contact)) {
                selectedGuardians.remove(contact);
            }
            this.addContactToList(selectedAngels, contact, true);
        }

        // Passes the updated clover list to the adapter.
        this.mShowContactsAdapter.setSelectedAngels(selectedAngels);

        if(!AppPreferences.isGuardianAddedAlt(getActivity())){
            updateGuardianLogos();
        }else if (AppPreferences.isGuardianAddedAlt(getActivity()) && !AppPreferences.isCloversAdded(getActivity())){
            updateAngelLogos();
        }else if(AppPreferences.isGuardianAddedAlt(getActivity()) && AppPreferences.isCloversAdded(getActivity())){
            mIconsLayout.setVisibility(View.GONE);
            mSlectCloverText.setText(R.string.start_selecting_clovers);
        }
    }

    /**
     * Adds contact unless an element equal to it is already in the list. For example, if "Mom" is
     * present and an equal item "Mother" is added, "Mom" is removed, "Mother" is appended at the
     * end and the toast reads "Mom's phone number matches Mother. Name updated". Pass showMessage
     * false to skip both toasts.
     */
    private void addContactToList(ArrayList<ContactItem>list, ContactItem contact,
                                  boolean showMessage) {
        ContactItem matchingContact = null;

        // Linear scan for an equal entry; the first match ends the loop.
        for (ContactItem currentGuardian : list) {
            if (contact.equals(currentGuardian)) {
                matchingContact = currentGuardian;
                break;
            }
        }

        if (matchingContact == null) {
            list.add(contact);
            //Toast with "Nominee added"
            if (showMessage) {
                this.showMessage(String.format(this.getString(
                        R.string.contact_added), contact.getName()));
            }

        } else {
            //If contact is already present, replace it with the new one
            list.remove(matchingContact);
            // The replacement goes to the end of the list, so the list order changes.
            list.add(contact);
            //Toast with update name message
            if (showMessage) {
                this.showMessage(matchingContact.getName()
                        + "'s phone number matches " + contact.getName() +
                        ". Name updated");
            }
        }
    }
    /*
    This function loads main UI using list of device contacts
     */
    private void showContacts(ArrayList<ContactItem> contacts) {

        // Rebuilds the whole list view from contacts and resets both selections to the stored
        // guardians and clovers, which discards any picks not yet submitted. onStart avoids
        // calling it while guardians are selected for that reason.
        this.mContacts = contacts;

        // A new adapter is created on each call; this fragment is passed as its selection
        // callback.
        mShowContactsAdapter = new lanvivel.commons.safetycommons.ShowContactsAdapter(getActivity(),
                this.mContacts,
                this);
        //Apply the current search query to the new adapter
        mShowContactsAdapter.filter(mSearchEditText.getQuery().toString());
        // The current search query is already applied before the adapter is attached, so a refresh
        // keeps the filter.
        mRecyclerView.setAdapter(mShowContactsAdapter);

        /*
                Contacts already saved as guardians or clovers are preselected,
                and "existingUsers" holds all of them
             */
        selectedGuardians = this.getExistingNominees();
        // Like selectedGuardians above, this starts as the stored clovers found among the
        // contacts.
        selectedAngels = getExistingInvitees();
        // Built from fresh lists returned by the getters, so toggling the selected lists later
        // leaves this protected set unchanged.
        existingUsers = new ArrayList<ContactItem>();
        existingUsers.addAll(this.getExistingNominees());
        existingUsers.addAll( this.getExistingInvitees());
        // The adapter receives the same list objects that the selection callbacks later change.
        this.mShowContactsAdapter.setSelectedGuardians(selectedGuardians);
        this.mShowContactsAdapter.setSelectedAngels(selectedAngels);

        // The search listeners are installed only now, once an adapter exists for them to filter.
        this.setupSearchListeners();
        if(!AppPreferences.isGuardianAddedAlt(getActivity())){
            updateGuardianLogos();
        }else if (AppPreferences.isGuardianAddedAlt(getActivity()) && !AppPreferences.isCloversAdded(getActivity())){
            updateAngelLogos();
        }else if(AppPreferences.isGuardianAddedAlt(getActivity()) && AppPreferences.isCloversAdded(getActivity())){
            mIconsLayout.setVisibility(View.GONE);
            mSlectCloverText.setText(R.string.start_selecting_clovers);
        }
    }

    /*
    This function does SHOW/HIDE of progress bar
    */
    private void showProgress(boolean show) {
        // Shows or hides the loading spinner over the list.
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Every user message on this screen is shown as a long toast.
     */
    private void showMessage(String message) {

        makeToast(message, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the selected guardians to the user's nominee endpoint. On status OK it refreshes
     * nominee data, saves and broadcasts the returned list, texts only the new entries and
     * notifies the host. It then sends the clover invite if more clovers are selected than are
     * stored.
     */
    private void sendGuardianInvite() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "send_guardian_invite", "C15_Invite Guardian_FTU", "fragment");

        final GuardianInviteApiInput input = this.buildGuardianInput();
        // A null input means a number failed formatting; buildGuardianInput has already shown the
        // message, so no request is sent.
        if (null == input) {
            return;
        }
        Logger.log("InviteLog", "API Input is: " + this.gson.toJson(input));
        // The spinner is shown before the request is queued, and both listeners hide it when the
        // request ends.
        this.showProgress(true);
        try {
            String url =
                    RequestManager.getInstance().buildUrl(
                            AppPreferences.getUserId(getActivity())
                            + "/usernominees");
            // The input is turned into a JSON string with Gson and parsed back into a JSONObject
            // for Volley. Any exception while building the request falls to the catch below.
            ApiRequest request = new ApiRequest(Request.Method.POST, url,
                    new JSONObject(GuardianInviteFragmentSecondTime.this.gson
                            .toJson(input)),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // Hidden first so that every outcome below leaves the spinner off.
                            GuardianInviteFragmentSecondTime.this.showProgress(false);

                            if (response != null) {
                                ApiResponse2<List<MyNomineeModel>> apiResponse2 =
                                        GuardianInviteFragmentSecondTime.this
                                                .gson.fromJson(
                                                response.toString(),
                                                new TypeToken<ApiResponse2<List<MyNomineeModel>>>()
                                                {
                                                }
                                                        .getType());
                                // Only an exact "OK" status counts as success; anything else falls
                                // to the error messages.
                                if (apiResponse2.getStatus().equals("OK")) {

                                    AppPreferences.startMyNomineesService(GuardianInviteFragmentSecondTime.this.getActivity());
                                    ArrayList<MyNomineeModel> myNominees = (ArrayList<MyNomineeModel>) apiResponse2.getData();
                                    // A copy is made so removeAll shrinks only the SMS list while
                                    // the full list is saved. Example: the server returns [A, B,
                                    // C] and the stored list was [A, B], so [A, B, C] is saved and
                                    // only C may get a text.
                                    ArrayList<MyNomineeModel> newNominees =
                                            (ArrayList<MyNomineeModel>)
                                                    myNominees.clone();

                                    newNominees.removeAll(
                                            GuardianInviteFragmentSecondTime.this.mExistingUserNominees);

                                    // The full server list replaces the stored nominees, so the
                                    // next getExistingNominees call counts C as existing.
                                    AppPreferences.saveNominees(
                                            GuardianInviteFragmentSecondTime.
                                                    this.getActivity().
                                                    getApplicationContext(),
                                            myNominees);
                                    // Posts the updated nominee list on the shared event bus for
                                    // any subscribers.
                                    EventBus.getInstance().getBus().post(myNominees);
                                    Logger.log("InviteLog", "Nominees saved: " + myNominees);
                                    GuardianInviteFragmentSecondTime.this.sendNomineeSms(
                                            newNominees);
                                    GuardianInviteFragmentSecondTime.this.showMessage(
                                            GuardianInviteFragmentSecondTime.this
                                                    .getString(
                                                            R.string.guardians_invited_success));
                                    GuardianInviteFragmentSecondTime.this.mListener.onGuardiansInvited();
                                    // getExistingInvitees re-reads the stored invitees, so the
                                    // clover invite follows only when new clovers were also
                                    // picked.
                                    if(selectedAngels.size() > getExistingInvitees().size()) {
                                        sendAngelInvite();
                                    }
                                } else {
                                    // The server's own text is shown only for invalid phone
                                    // numbers; every other failure gets the generic message.
                                    if(apiResponse2.getMessage().contains("Invalid phone number")){
                                        showMessage(apiResponse2.getMessage());
                                    }else {
                                        showMessage(getString(R.string.unexpected_error));
                                    }
                                }
                            } else {
                                GuardianInviteFragmentSecondTime.this.showMessage(GuardianInviteFragmentSecondTime.this
                                        .getString(R.string.unexpected_error));
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    GuardianInviteFragmentSecondTime.this.showProgress(false);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "send_guardian_invite" + error.toString(), "C15_Invite Guardian_FTU", "fragment");
                    Logger.log(GuardianInviteFragmentSecondTime.TAG,
                            "volley Error : " + error.toString
                                    ());
                    // getString on a fragment no longer attached to an activity throws, so the
                    // messages are skipped once the fragment has left.
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    // This is an exact class match, so NetworkError subclasses such as
                    // NoConnectionError get the generic message instead of the connection hint.
                    if (error.getClass().equals(NetworkError.class)) {
                        GuardianInviteFragmentSecondTime.this.showMessage(
                                GuardianInviteFragmentSecondTime.this
                                        .getString(R.string.checkyourinternet));
                    } else {
                        GuardianInviteFragmentSecondTime.this.showMessage(
                                GuardianInviteFragmentSecondTime.this
                                        .getString(R.string.unexpected_error));
                    }

                }
            });
            // The tag lets onDestroyView cancel this request.
            request.setTag(GuardianInviteFragmentSecondTime.TAG);
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            // Reached when the URL or the JSON body cannot be built; the failure is logged and
            // sent to analytics.
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "send_guardian_invite" + ex.toString(), "C15_Invite Guardian_FTU", "fragment");
            Logger.log(GuardianInviteFragmentSecondTime.TAG,
                    "Exception saving nominees : " + ex.toString());
        }
    }

    /**
     * Posts the selected clovers to the invite endpoint for this user. An empty JSON object reply
     * counts as success with nothing saved or texted. A parsed reply with status OK saves the
     * invitees, texts the new ones and notifies the host.
     */
    private void sendAngelInvite() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "send_safety_clover_invite", "C17_Invite_SafetyClovers_FTU", "fragment");

        final AngelInviteApiInput input = this.buildAngelInput();

        // Null means a clover's number failed formatting; the message was already shown by
        // buildAngelInput.
        if (null == input) {
            return;
        }
        this.showProgress(true);
        try {
            String url =
                    RequestManager.getInstance().buildUrl(
                            "invitePeople/"
                                    + AppPreferences.getUserId(getActivity()));
            ApiRequest request = new ApiRequest(Request.Method.POST, url,
                    new JSONObject(GuardianInviteFragmentSecondTime.this.gson
                            .toJson(input)),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // The whole handler is wrapped so that a parse or cast failure ends in
                            // the generic error toast.
                            try {
                                GuardianInviteFragmentSecondTime.this
                                        .showProgress(false);
                                if (response != null) {
                                    // A reply of exactly "{}" is taken as success without parsing,
                                    // so the stored invitees are not updated and no SMS is sent.
                                    if(response.toString().equals("{}")){
                                        GuardianInviteFragmentSecondTime.this.showMessage(GuardianInviteFragmentSecondTime.this
                                                .getString(R.string.angels_invited_success));
                                        GuardianInviteFragmentSecondTime.this.mListenerAngels
                                                .onAngelsInvited();
                                        return;
                                    }
                                    ApiResponse2<List<MyInviteesModel>>
                                            apiResponse2 =
                                            GuardianInviteFragmentSecondTime
                                                    .this.gson.fromJson(
                                                    response
                                                            .toString(),
                                                    new TypeToken<ApiResponse2<List
                                                            <MyInviteesModel>>>() {
                                                    }
                                                            .getType());
                                    // On OK it refreshes invitee data, then subtracts the invitees
                                    // stored before the request, so only new ones are texted.
                                    if (apiResponse2.getStatus().equals("OK")) {
                                        AppPreferences.startInviteesService(GuardianInviteFragmentSecondTime.this.getActivity());
                                        ArrayList<MyInviteesModel> myInvitees = (ArrayList<MyInviteesModel>) apiResponse2.getData();
                                        ArrayList<MyInviteesModel>
                                                newInvitees =
                                                (ArrayList<MyInviteesModel>)
                                                        myInvitees.clone();
                                        newInvitees.removeAll(GuardianInviteFragmentSecondTime.this.mExistingUserInvitees);
                                        AppPreferences.saveInvitees(GuardianInviteFragmentSecondTime
                                                .this
                                                .getActivity(), myInvitees);
                                        // Passing invitees to new ArrayList<MyNomineeModel>
                                        // compiles only because MyInviteesModel is a subtype of
                                        // MyNomineeModel. That is what lets sendNomineeSms read
                                        // their accept status and invite text.
                                        GuardianInviteFragmentSecondTime.this.sendNomineeSms(
                                                new ArrayList<MyNomineeModel>(newInvitees));
                                        GuardianInviteFragmentSecondTime.this.showMessage(GuardianInviteFragmentSecondTime.this
                                                .getString(R.string.angels_invited_success));

                                        GuardianInviteFragmentSecondTime.this.mListenerAngels
                                                .onAngelsInvited();
                                    } else {
                                        Logger.log(GuardianInviteFragmentSecondTime.TAG, "Error: " + apiResponse2.getMessage());
                                        if(apiResponse2.getMessage().contains("Invalid phone number")){
                                            showMessage(apiResponse2.getMessage());
                                        }else {
                                            showMessage(getString(R.string.unexpected_error));
                                        }
                                    }
                                } else {
                                    GuardianInviteFragmentSecondTime.this
                                            .showMessage(
                                                    GuardianInviteFragmentSecondTime
                                                            .this.getString(
                                                            R.string.unexpected_error));
                                }
                            } catch (Exception ex) {
                                GuardianInviteFragmentSecondTime.this
                                        .showMessage(
                                                GuardianInviteFragmentSecondTime
                                                        .this.getString(
                                                        R.string.unexpected_error));

                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Any Volley failure here gets the network access message, whatever the error
                    // type.
                    GuardianInviteFragmentSecondTime.this.showProgress(false);

                    Logger.log(GuardianInviteFragmentSecondTime.TAG,
                            "volley Error : " + error.toString
                                    ());
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "send_safety_clover_invite" + error.toString(), "C17_Invite_SafetyClovers_FTU", "fragment");
                    GuardianInviteFragmentSecondTime.this.showMessage(
                            GuardianInviteFragmentSecondTime.this
                                    .getString(
                                            R.string.network_access_error));

                }
            });
            request.setTag(GuardianInviteFragmentSecondTime.TAG);
            RequestManager.getInstance().addRequest(request);
        } catch (Exception ex) {
            // Unlike the response path, a failure while building the request must hide the spinner
            // here, because no listener will run.
            this.showProgress(false);
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "send_safety_clover_invite" + ex.toString(), "C17_Invite_SafetyClovers_FTU", "fragment");

            Logger.log(GuardianInviteFragmentSecondTime.TAG,
                    "Exception saving nominees : " + ex.toString());
        }
    }

    /**
     * Each qualifying entry gets one SMS with the invite text supplied by the server.
     */
    private void sendNomineeSms(ArrayList<MyNomineeModel>nominees) {

        for (MyNomineeModel nominee : nominees) {
            // Only nominees that have not yet accepted get the SMS
            if (nominee.getAcceptStatus() == 0) {
                this.sendSms(nominee.getNomineeMobileNumber(),
                        nominee.getInviteText());
            }
        }
    }

    /*
    This function actually performs the sending of SMS the passed
    phone number using the passed text message.
     */
    private void sendSms(String phoneNumber, String textMessage) {
        // A null service centre uses the device default, and null sent and delivery intents mean
        // the result is never reported back to this code.
        SmsManager.getDefault().sendTextMessage(phoneNumber, null,
                textMessage, null, null);
    }

    /*
    This function returns the input POJO for POST API Call.
    */
    private GuardianInviteApiInput buildGuardianInput() {
        // Formats each selected guardian's number. The first number that cannot be formatted shows
        // a message and makes the method return null, so no partial invite is sent. Each valid
        // number is copied into a new ContactItem, leaving selectedGuardians unchanged. The input
        // includes the preselected stored guardians as well as new picks.
        GuardianInviteApiInput guardianInviteApiInput =
                new GuardianInviteApiInput();
        for (ContactItem contact : this.selectedGuardians) {
            //Validate the phone number
            String validPhoneNumber = PhoneNumberFormatter.formatPhoneNumber
                    (this.getActivity(), contact.getPhoneNumber());
            if (validPhoneNumber == null) {
                this.showMessage(String.format(this.getString(R.string
                                .invalid_phone_number2),
                        contact.getPhoneNumber()));
                guardianInviteApiInput = null;
                break;
            } else {
                //validPhoneNumber is valid
                contact = new ContactItem(contact.getId(), contact.getName(),
                        validPhoneNumber, contact.getContactId());
                // An empty selection yields an empty but non-null input, which the caller still
                // sends.
                guardianInviteApiInput.addContact(contact);
            }
        }
        return guardianInviteApiInput;
    }

    /**
     * Same validation and copying as buildGuardianInput, applied to selectedAngels; one bad number
     * aborts the whole clover invite.
     */
    private AngelInviteApiInput buildAngelInput() {
        AngelInviteApiInput guardianInviteApiInput =
                new AngelInviteApiInput();
        for (ContactItem contact : this.selectedAngels) {
            //Validate the phone number
            String validPhoneNumber = PhoneNumberFormatter.formatPhoneNumber
                    (this.getActivity(), contact.getPhoneNumber());
            if (validPhoneNumber == null) {
                this.showMessage(String.format(this.getString(R.string
                                .invalid_phone_number2),
                        contact.getPhoneNumber()));
                guardianInviteApiInput = null;
                break;
            } else {
                //validPhoneNumber is valid
                contact = new ContactItem(contact.getId(), contact.getName(),
                        validPhoneNumber, contact.getContactId());
                guardianInviteApiInput.addContact(contact);
            }
        }
        return guardianInviteApiInput;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With two or more results, both must be granted before contacts load; a denial here does
        // nothing. With fewer results, only the first is checked. An empty array, which Android
        // delivers when the request is cancelled, ends in the hide-progress branch. The loading
        // steps repeat onStart's cache-or-task logic.
        if(grantResults.length > 1){
            if ((grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                // permission was granted, load the contacts
                if (mContacts == null) {
                    ArrayList<ContactItem> mInitalCached = (ArrayList<ContactItem>)
                            AppSessionHolder
                                    .getInstance().getContacts();
                    if (mInitalCached == null) {
                        new RetrieveContactsTask(getActivity()).execute();
                    } else {
                        mContacts = new ArrayList<>();
                        mContacts.addAll(mInitalCached);
                        showContacts(mContacts);
                    }
                } else {
                    showProgress(false);
                    // As in onStart, an existing list is rebuilt only when no guardian is selected
                    // or no adapter exists yet.
                    if (selectedGuardians.size() == 0 || mShowContactsAdapter == null) {
                        showContacts(mContacts);
                    }
                }
            }
        }
        else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted, load the contacts
                if (mContacts == null) {
                    ArrayList<ContactItem> mInitalCached = (ArrayList<ContactItem>)
                            AppSessionHolder
                                    .getInstance().getContacts();
                    if (mInitalCached == null) {
                        new RetrieveContactsTask(getActivity()).execute();
                    }
                    else {
                        mContacts = new ArrayList<>();
                        mContacts.addAll(mInitalCached);
                        showContacts(mContacts);
                    }
                } else {
                    showProgress(false);
                    if (selectedGuardians.size() == 0 || mShowContactsAdapter == null) {
                        showContacts(mContacts);
                    }
                }
            } else {

                // With the permission denied, the spinner is cleared and the list stays empty.
                showProgress(false);

            }
        }
    }

    /**
     * An inner class, so it can call the fragment's methods. It reads the device contacts on a
     * worker thread, then on the main thread caches them in AppSessionHolder, so later starts skip
     * the device read, and shows them.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void,
            ArrayList<ContactItem>> {

        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress bar appears only while rotateAnim is null. After the first refresh tap,
            // the spinning icon is the only loading indicator, including on later runs started
            // from onStart.
            if (rotateAnim==null)
                    showProgress(true);


        }

        /**
         * Runs off the main thread, so it must not touch any view.
         */
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            return loadContacts(params);
        }

        /**
         * Runs on the main thread, where updating the list and the spinner is allowed.
         */
        protected void onPostExecute(ArrayList<ContactItem> result) {
            handleContacts(result);
        }

        protected ArrayList<ContactItem> loadContacts(Void... params) {

            return (ArrayList<ContactItem>)
                    AppUtils.getPhoneContacts(this.mContext);
        }

        protected void handleContacts(ArrayList<ContactItem> contacts) {
            try {
                AppSessionHolder appSessionHolder = AppSessionHolder.getInstance();
                // Caching first means the next onStart, onActivityResult or permission result uses
                // these contacts without another device read.
                appSessionHolder.setContacts(contacts);
                showContacts(contacts);
                showProgress(false);
                // Detaching the animation stops the endless spin; rotateAnim stays non-null, which
                // keeps later tasks from showing the progress bar.
                if(rotateAnim != null && rotateAnim.hasStarted()) {
                    mRefresh.setAnimation(null);
                }
            } catch (Exception e) {
                Logger.log(TAG, e.toString());
            }
        }

    }

    /**
     * Checks neither the request code nor the result code. On return from the settings screen or
     * any other activity, it rechecks both permissions and then repeats onStart's cache-or-task
     * loading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(checkPermissions()){
            return;
        }
        if(mContacts == null){
            ArrayList<ContactItem> mInitalCached = (ArrayList<ContactItem>) AppSessionHolder
                    .getInstance().getContacts();
            if(mInitalCached == null){
                new RetrieveContactsTask(getActivity()).execute();
            }else{
                mContacts = new ArrayList<>();
                mContacts.addAll(mInitalCached);
                showContacts(mContacts);
            }
        }else{
            showProgress(false);
            // Same guard as onStart: a selection still in progress is not overwritten by the
            // stored one.
            if(selectedGuardians.size() == 0 || mShowContactsAdapter == null){
                showContacts(mContacts);
            }

        }


    }


}
