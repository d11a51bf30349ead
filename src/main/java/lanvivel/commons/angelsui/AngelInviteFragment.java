/*
 * Lets the user pick phone contacts to invite, posts the picks to the server, then sends an SMS to
 * each newly added invitee. Contacts come from the AppSessionHolder cache or from
 * RetrieveContactsTask and are shown through ShowContactsAdapter. The adapter's selection
 * callbacks change selectedGuardians and refresh the counter text and angel icons. Invitees
 * already saved in preferences are matched to contacts by phone number and preselected, and the
 * submit button needs the selection to be larger than that count. On an "OK" response the saved
 * invitees are replaced, SMS invites are sent, and the host is told through
 * AngelInviteFragmentInteractionListener.
 */
package lanvivel.commons.angelsui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.safetycommons.ShowContactsAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.PhoneNumberFormatter;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;
import unnamed.RequestManager;
import unnamed.Logger;
import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;

/**
 * Angel Invite Fragment.
 */
public class AngelInviteFragment extends BaseFragment
        implements CloveContactSelectInterface {

    private static final String TAG = AngelInviteFragment.class.getSimpleName();
    /**
     * Argument key for the minimum selection count; onCreate uses 2 when the key is absent.
     */
    private static final String NUMBER_OF_ANGELS_TO_SELECT_KEY = "min-angels-to-select";
    /**
     * Argument key written by newInstance; when true, the row of angel icons is hidden and
     * ivAngelOne and ivAngelTwo stay null.
     */
    private static final String IS_FROM_DASHBOARD_KEY = "is-from-dashboard";
    ShowContactsAdapter mShowContactsAdapter;
    /**
     * Contact list currently shown; it is null until the first load, and onStart uses that to
     * decide whether to load contacts or reuse them.
     */
    ArrayList<ContactItem> mContacts;
    /**
     * Current selection, including preselected existing invitees; showContacts replaces it as a
     * whole, and it is pushed to the adapter after each change.
     */
    ArrayList<ContactItem> selectedGuardians = new ArrayList<ContactItem>();
    /**
     * Contacts matched to already saved invitees, built in showContacts; onContactDeselected
     * refuses to toggle any contact whose contact id appears here.
     */
    ArrayList<ContactItem> existingClovers;
    Gson gson = new Gson();
    ImageView ivAngelOne;
    ImageView ivAngelTwo;
    private AngelInviteFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private int minNumberOfAngelsToSelect = 2;
    private SearchView mSearchEditText;
    private TextView mAngelsSelectedTv;
    private boolean mFromDashboard = false;
    private ProgressBar mProgressBar;
    private ImageView mRefreshButton;
    private RotateAnimation rotateAnim;
    private Button mSubmitButton;
    /**
     * Snapshot of the saved invitees taken by getExistingInvitees; sendSmsInvites checks numbers
     * against it to skip people invited before this submit, even after preferences are
     * overwritten.
     */
    private ArrayList<MyInviteesModel> mExistingUserInvitees;
    /**
     * Number of preselected existing invitees. Submit needs selectedGuardians to exceed it; for
     * example, 2 existing plus 1 new gives 3 - 2 = 1 > 0, so the invite is sent.
     */
    int alreadySelectedAngelsCount = 0;

    /**
     * Used to instantiate the fragment.
     * @param fromDashboard true if shown from main Dashboard else show inline.
     * @return instance of {@link AngelInviteFragment}.
     */
    public static AngelInviteFragment newInstance(boolean fromDashboard) {
        AngelInviteFragment fragment = new AngelInviteFragment();
        Bundle args = new Bundle();
        // Only the dashboard flag is stored, so onCreate falls back to a minimum of 2.
        args.putBoolean(IS_FROM_DASHBOARD_KEY, fromDashboard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives 2, and a missing dashboard flag gives false.
            minNumberOfAngelsToSelect = getArguments().getInt(NUMBER_OF_ANGELS_TO_SELECT_KEY, 2);
            mFromDashboard = getArguments().getBoolean(IS_FROM_DASHBOARD_KEY);
        } else {
            minNumberOfAngelsToSelect = 2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guardian_angel_invite, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.guardian_angel_invite_lv_contacts);
        mProgressBar = (ProgressBar) v.findViewById(R.id.guardian_angel_invite_contacts_progress_bar);
        mSearchEditText = (SearchView) v.findViewById(R.id.guardian_angel_invite_et_searchcontacts);
        mSubmitButton = (Button) v.findViewById(R.id.guardian_angel_invite_submit_button);
        mRefreshButton = (ImageView) v.findViewById(R.id.refresh_icon);
        mRefreshButton.setVisibility(View.VISIBLE);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spins the refresh icon without end about its centre, 2 seconds per turn, while
                // contacts reload; onContactsLoaded removes the animation, and because rotateAnim
                // is then non-null, RetrieveContactsTask skips its own progress bar.
                rotateAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                rotateAnim.setInterpolator(new LinearInterpolator());

                rotateAnim.setDuration(2000);
                rotateAnim.setRepeatCount(Animation.INFINITE);

                mRefreshButton.startAnimation(rotateAnim);
                new RetrieveContactsTask(getActivity()).execute();
            }
        });


        mAngelsSelectedTv = (TextView) v.findViewById(R.id.guardian_angel_invite_start_selecting_angels_tv);
        // On a first show mContacts is still null, so this yields 0; showContacts sets the real
        // count once contacts arrive.
        alreadySelectedAngelsCount = getExistingInvitees().size();
        // With the icons hidden, the icon fields stay null, and updateSelectionUi and
        // resetAngelIcons check for that before touching them.
        if (mFromDashboard) {
            v.findViewById(R.id.guardian_angel_invite_five_icons_ll).setVisibility(View.GONE);
        } else {
            ivAngelOne = (ImageView) v.findViewById(R.id.guardian_angel_one);
            ivAngelTwo = (ImageView) v.findViewById(R.id.guardian_angel_two);
        }

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only submit when new angels were selected beyond the already invited ones
                if ((selectedGuardians.size() - alreadySelectedAngelsCount) > 0){
                    submitInvites();
                }
                else {
                    makeToast(getString(R.string.please_select_clovers), Toast.LENGTH_LONG).show();
                }
            }
        });


        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return v;
    }

    @Override
    public void onStart() {
        // Three paths: with no cached contacts a background load starts; cached contacts in
        // AppSessionHolder are shown directly; when returning with an adapter and a non-empty
        // selection, the existing adapter is reattached so in-progress picks survive.
        showProgress(true);
        if (mContacts == null) {
            ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
            if (contacts == null) {
                new RetrieveContactsTask(getActivity()).execute();
            } else {
                showContacts(contacts);
            }
        } else {
            // Rebuilding through showContacts resets selectedGuardians to the saved invitees, so
            // it only happens when nothing is selected or no adapter exists.
            if (selectedGuardians.size() == 0 || mShowContactsAdapter == null) {
                showContacts(mContacts);
            } else {
                mRecyclerView.setAdapter(mShowContactsAdapter);
                setupSearchView();
                updateSelectionUi();
                showProgress(false);
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener; any other host makes attach throw.
        if (context instanceof AngelInviteFragmentInteractionListener) {
            mListener = (AngelInviteFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                              + " must implement AngelInviteFragmentInteractionListener");
        }
    }

    private void setupSearchView() {
        // Keeps the search field expanded; each text change is lowercased with the default locale
        // and passed to the adapter's local filter.
        mSearchEditText.setIconifiedByDefault(false);
        mSearchEditText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                /// We need to filter it locally
                if (mShowContactsAdapter != null) {
                    mShowContactsAdapter
                            .filter(newText.toLowerCase(Locale.getDefault()));
                }

                return false;
            }
        });
        mSearchEditText.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search passes null to clear the adapter's filter.
                mShowContactsAdapter.filter(null);
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        showProgress(false);
        // Cancels the invite request tagged in submitInvites, so Volley does not deliver its
        // callbacks after the views are gone.
        RequestManager.getInstance().cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns an empty list when no contacts are loaded, without reading preferences. Otherwise it
     * pairs each saved invitee with every contact whose number matches. Each match becomes a
     * ContactItem with the invitee's id, name and number and the contact's contact id, so one
     * invitee matching two contacts yields two items.
     */
    public ArrayList<ContactItem> getExistingInvitees() {
        ArrayList<ContactItem> existingInvitees = new ArrayList<ContactItem>();
        if (mContacts == null || mContacts.size() == 0) {
            return existingInvitees;
        }
        mExistingUserInvitees = AppPreferences.getInvitees(getActivity());
        for (MyInviteesModel invitee : mExistingUserInvitees) {
            for (ContactItem contact : mContacts) {
                // Contact numbers lacking the "+91" prefix get it before comparing; for example,
                // "12345" is compared as "+9112345" against the invitee's stored number.
                if (PhoneNumberUtils.compare(invitee.getPhoneNumber(), contact.getPhoneNumber().startsWith("+91") ? contact.getPhoneNumber() : "+91" + contact.getPhoneNumber())) {
                    existingInvitees.add(new ContactItem(invitee.getNomineeId().toString(), invitee.getNomineeName(), invitee.nomineeMobileNumber, contact.getContactId()));
                }
            }
        }
        return existingInvitees;
    }

    @Override
    public void onContactSelected(ContactItem contact) {
        Logger.log("Robin", "Selected " + contact.toString());

        if (selectedGuardians.contains(contact)) {
            selectedGuardians.remove(contact);
            showToast(String.format(getString(R.string.contact_removed), contact.getName()));
        } else {
            addOrReplaceContact(selectedGuardians, contact, true);
        }

        updateSelectionUi();

        // Notify adapter of the changes
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
    }

    @Override
    public void onContactDeselected(ContactItem contact) {
        // Toggles the same way as onContactSelected, but first rejects numbers that AppUtils deems
        // invalid and contacts whose contact id matches an existing invitee, so preselected
        // invitees cannot be removed through this path.
        boolean valid = AppUtils.isValidPhoneNumber(contact.getPhoneNumber());

        if (!valid) {
            makeToast(String.format(getString(R.string.invalid_phone_number), contact.getPhoneNumber()), Toast.LENGTH_LONG).show();
            return;
        }
        for (ContactItem existingClover : existingClovers) {
            if (existingClover.getContactId() == contact.getContactId()) {
                makeToast(getString(R.string.already_clover), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (selectedGuardians.contains(contact)) {
            selectedGuardians.remove(contact);
            showToast(String.format(getString(R.string.contact_removed), contact.getName()));
        } else {
            {
                addOrReplaceContact(selectedGuardians, contact, true);
            }
        }

        int count = selectedGuardians.size();
        int min = minNumberOfAngelsToSelect;

        updateSelectionUi();

        // Notify adapter of the changes
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
    }

    /**
     * Finds an element equal to newContact; if one exists, it is removed and newContact appended,
     * so the list keeps one entry that now holds the newer object at the end. The toast reports
     * such a match as a shared phone number.
     */
    private void addOrReplaceContact(ArrayList<ContactItem> contactList, ContactItem newContact,
                                     boolean updateUi) {
        ContactItem existingContact = null;
        for (ContactItem contact : contactList) {
            if (newContact.equals(contact)) {
                existingContact = contact;
                break;
            }
        }

        if (existingContact == null) {
            contactList.add(newContact);
            if (updateUi) {
                showToast(String.format(getString(R.string.contact_added), newContact.getName()));
            }
        } else {
            contactList.remove(existingContact);
            contactList.add(newContact);
            if (updateUi) {
                showToast(existingContact.getName() + "'s phone number matches " + newContact.getName() +
                                  ". Name updated");
            }
        }
    }

    private void updateSelectionUi() {
        // The count includes preselected invitees: 0 resets the icons and prompt, 1 lights the
        // first icon, and 2 lights both. Counts above 2 update only the text and leave the icons
        // as they were.
        switch (selectedGuardians.size()) {
            case 0:
                resetAngelIcons();
                mAngelsSelectedTv.setText(getString(R.string.start_selecting_angels));
                break;

            case 1:
                if (ivAngelOne != null && ivAngelTwo != null) {
                    ivAngelOne.setImageResource(R.drawable.selected_angel);
                    ivAngelTwo.setImageResource(R.drawable.non_selected_angel);
                }
                mAngelsSelectedTv.setText(String.format(getString(R.string.angels_selected_with_number_msg),selectedGuardians.size()));
                break;

            case 2:
                if (ivAngelOne != null && ivAngelTwo != null) {
                    ivAngelOne.setImageResource(R.drawable.selected_angel);
                    ivAngelTwo.setImageResource(R.drawable.selected_angel);
                }
                mAngelsSelectedTv.setText(String.format(getString(R.string.angels_selected_with_number_msg),selectedGuardians.size()));
                break;

            default:
                mAngelsSelectedTv.setText(String.format(getString(R.string.angels_selected_with_number_msg),selectedGuardians.size()));
                break;
        }
    }

    private void resetAngelIcons() {
        if (ivAngelOne == null || ivAngelTwo == null) {
            return;
        }
        ivAngelOne.setImageResource(R.drawable.non_selected_angel);
        ivAngelTwo.setImageResource(R.drawable.non_selected_angel);
    }

    private void showContacts(ArrayList<ContactItem> contacts) {
	// Replaces the shown list and discards the current selection below.
	mContacts = contacts;

        mShowContactsAdapter = new ShowContactsAdapter(getActivity(), mContacts, this, false);
        mRecyclerView.setAdapter(mShowContactsAdapter);
        // Two separate calls give two distinct lists, so removing from selectedGuardians never
        // changes the locked existingClovers.
        selectedGuardians = getExistingInvitees();
        existingClovers = getExistingInvitees();
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        showProgress(false);
        // Sets the baseline that submit must exceed.
        alreadySelectedAngelsCount = selectedGuardians.size();
        updateSelectionUi();
        // Wired after the adapter exists, so filtering has something to act on.
        setupSearchView();
    }

    private void showProgress(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception from showing the toast is swallowed, so it cannot break the selection or
     * response callbacks that call this.
     */
    private void showToast(String message) {
        Toast toast = makeToast(message, Toast.LENGTH_LONG);
        try {
            toast.show();
        } catch (Exception e) {
            //ignore error
        }
    }

    private void submitInvites() {
        // A null result means buildInviteInput already showed its own error toast.
        AngelInviteApiInput input = buildInviteInput();
        if (input == null) {
            return;
        }
        showProgress(true);

        try {
            // POSTs to "invitePeople/" plus the user id. The body is the Gson form of the input
            // and carries every selected contact, existing invitees included.
            String url = RequestManager.getInstance().getUrl("invitePeople/"
                                                            + AppPreferences.getUserId(getActivity()));
            ApiRequest request =
                    new ApiRequest(Request.Method.POST, url, new JSONObject(gson.toJson(input)),
                                     new Response.Listener<JSONObject>() {
                                         @Override
                                         public void onResponse(JSONObject response) {
                                             handleInviteResponse(response);

                                         }

                                         // An empty JSON object counts as success without saving
                                         // invitees or sending SMS. Otherwise the body is parsed
                                         // as an ApiResponse2 holding a list of invitees. Status
                                         // "OK" stores the returned list, sends SMS to the new
                                         // invitees and notifies the listener after 100 ms. Any
                                         // exception while handling ends in the generic error
                                         // toast.
                                         public void handleInviteResponse(JSONObject response) {
                                             try {
                                                 showProgress(false);
                                                 if (response != null) {
                                                     if (response.toString().equals("{}")) {
                                                         showToast(getString(R.string.angels_invited_success));
                                                         mListener.onInviteSuccess();

                                                         return;
                                                     }

                                                     ApiResponse2<List<MyInviteesModel>>
                                                             responseModel =
                                                             gson.fromJson(response.toString(), new
                                                                     TypeToken<ApiResponse2<List<MyInviteesModel>>>
                                                                     () {
                                                                     }
                                                                     .getType());
                                                     if (responseModel.getStatus().equals("OK")) {
                                                         AppPreferences
                                                                 .saveInvitees(getActivity(), new ArrayList<MyInviteesModel>());

                                                         // Gson builds List fields as ArrayList, which lets
                                                         // this cast succeed.
                                                         ArrayList<MyInviteesModel> invitees =
                                                                 (ArrayList<MyInviteesModel>)
                                                                         responseModel
                                                                                 .getData();
                                                         AppPreferences.saveInvitees(
                                                                 getActivity(),
                                                                 invitees);

                                                         sendSmsInvites(invitees);

                                                         showToast(getString(R.string.angels_invited_success));
                                                         // The Handler binds to the calling thread's looper,
                                                         // the main thread where Volley delivers responses,
                                                         // and delays onInviteSuccess by 100 ms.
                                                         Handler handler = new Handler() ;
                                                         handler.postDelayed(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 mListener.onInviteSuccess();

                                                             }
                                                         }, 100);
                                                     } else {
                                                         Logger.log(TAG, "Error: " + responseModel.getMessage());
                                                         showToast(getString(R.string.unexpected_error));
                                                     }
                                                 } else {
                                                     showToast(getString(R.string.unexpected_error));
                                                 }
                                             } catch (Exception ex) {
                                                 showToast(getString(R.string.unexpected_error));
                                             }
                                         }
                                     }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server errors hide progress and show a network toast; the
                            // selection is kept, so the user can resubmit.
                            showProgress(false);
                            Logger.log(TAG, "volley Error : " + error.toString());

                            showToast(getString(R.string.network_access_error));
                        }
                    });
            // The tag lets onDestroyView cancel this request.
            request.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception ex) {
            // Failures while building the request, such as JSON conversion, only hide progress and
            // log; no toast is shown.
            showProgress(false);
            Logger.log(TAG, "Exception saving nominees : " + ex.toString());
        }
    }

    /**
     * Reads the share URL from preferences, with a default. It skips invitees whose status equals
     * ACCEPT and numbers found in the pre-submit snapshot, then sends one SMS to each remaining
     * invitee with the user's name and the URL.
     */
    private void sendSmsInvites(ArrayList<MyInviteesModel> invitees) {
        String shareUrl = PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL,
                                             "http://share.example/app");
        for (MyInviteesModel invitee : invitees) {
            int nomineeStatus = invitee.getStatus();

            if (nomineeStatus == CloveCMNomineeAcceptStatus.ACCEPT.getValue()
                    || isExistingInvitee(invitee.getPhoneNumber())) {
                //No need to send SMS to already accepted user or Already invited user
                continue;
            }

            sendSms(invitee.getPhoneNumber(), String.format(
                    "Hi %s! I have nominated you as my Safety Guardian. Please install COVENET app at %s to accept the invite.",
                    AppPreferences.getUserModel(getActivity()).getName(), shareUrl));
        }
    }

    private boolean isExistingInvitee(String phoneNumber) {
        // With no snapshot or an empty one, every number counts as new.
        if (mExistingUserInvitees == null || mExistingUserInvitees.size() <= 0) {
            return false;
        }

        for (MyInviteesModel model : mExistingUserInvitees) {
            if (PhoneNumberUtils.compare(model.getPhoneNumber(), phoneNumber)) {
                return true;
            }
        }

        return false;
    }

    private void sendSms(String phoneNumber, String message) {
        SmsManager sm = SmsManager.getDefault();
        // Sent and delivery intents are null, so send failures are not reported back to this code.
        sm.sendTextMessage(phoneNumber, null, message, null, null);
    }

    /**
     * Stops at the first contact whose number the formatter rejects (null), shows a toast and
     * returns null, so no partial request is sent. Each accepted contact is rebuilt with its
     * formatted number, keeping its id, name and contact id.
     */
    private AngelInviteApiInput buildInviteInput() {
        AngelInviteApiInput input = new AngelInviteApiInput();
        for (ContactItem contact : selectedGuardians) {
            String phoneNumber = contact.getPhoneNumber();
            String formattedNumber = PhoneNumberFormatter.formatPhoneNumber(getActivity(), phoneNumber);
            if (formattedNumber == null) {
                // No need to continue, there is a phone number with invalid format. So
                // show the error message and ask user to correct it.
                showToast(String.format(getString(R.string.invalid_phone_number2), phoneNumber));
                return null;
            } else {
                input.addContact(new ContactItem(contact.getId(), contact.getName(), formattedNumber, contact.getContactId()));
            }
        }

        return input;
    }

    /**
     * Implemented by the hosting context, as checked in onAttach; it is called after a successful
     * submit.
     */
    public interface AngelInviteFragmentInteractionListener {
        void onInviteSuccess();
    }

    /**
     * Loads phone contacts off the main thread, caches them in AppSessionHolder for later onStart
     * calls, and shows them. As an inner class it holds the fragment.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load started by the refresh button has its spinning icon, and onStart has already
            // shown the bar for its own loads.
            if (rotateAnim == null) {
                showProgress(true);
            }

        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            return loadContacts(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            onContactsLoaded(contacts);
        }

        /**
         * Runs on the background thread through doInBackground.
         */
        protected ArrayList<ContactItem> loadContacts(Void... params) {
            return AppUtils.getPhoneContacts(mContext);
        }

        protected void onContactsLoaded(ArrayList<ContactItem> contacts) {
            // Any exception while showing the results is logged and dropped.
            try {
                // Set the new contacts singleton
                AppSessionHolder.getInstance().setContacts(contacts);
                showContacts(contacts);
                showProgress(false);

                if (rotateAnim != null && rotateAnim.hasStarted()) {
                    // Clears the endless rotation started by the refresh button.
                    mRefreshButton.setAnimation(null);
                }
            } catch (Exception ex) {
                Logger.log(TAG, ex.toString());
            }
        }
    }
}
