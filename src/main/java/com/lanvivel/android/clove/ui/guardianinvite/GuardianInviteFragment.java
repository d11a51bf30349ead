/*
 * Lets the user pick phone contacts as safety guardians, submits them to the server as the user's
 * nominees, and texts an invitation to newly nominated people. Contacts come from the session
 * cache or a background task. They are shown through ShowContactsAdapter, which calls back into
 * onContactSelected. People already saved as nominees in preferences are preselected when the list
 * is built. The shared selectedGuardians list drives the three guardian icons, the submit button's
 * enabled state and the request body. On submit, each number is formatted and the list is POSTed.
 * On an OK reply the nominees are saved and broadcast, the SMS invitations are sent, and the host
 * activity is told that the invite is complete.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.safetycommons.CloveContactSelectInterface;
import lanvivel.commons.safetycommons.ShowContactsAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppSessionHolder;
import unnamed.PhoneNumberFormatter;
import unnamed.AppPreferences;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.AppUtils;

/**
 * Implements the contact-select callback so that the adapter built in showContacts can report each
 * tap back to this fragment.
 */
public class GuardianInviteFragment extends BaseFragment implements CloveContactSelectInterface {

    private static final String TAG = "GuardianInviteFragment";

    /**
     * Argument key for the minimum guardian count; onCreate falls back to 3 when the key or the
     * whole arguments bundle is absent.
     */
    private static final String NUMBER_OF_GUARDIANS_TO_SELECT_KEY = "NUMBER_OF_GUARDIANS_TO_SELECT";

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * The host activity must implement this; onAttach enforces it, and onInviteComplete is called
     * only after the server replies with status OK.
     */
    public interface GuardianInviteFragmentInteractionListener {
        void onInviteComplete();
    }

    private GuardianInviteFragmentInteractionListener mListener;

    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    ArrayList<ContactItem> mContacts;

    ShowContactsAdapter mShowContactsAdapter;

    /**
     * Current selection; showContacts replaces it wholesale with the preselected existing
     * nominees, so taps made before that are discarded.
     */
    ArrayList<ContactItem> selectedGuardians = new ArrayList<>();

    private ProgressBar mProgressBar;

    private EditText mSearchEditText;

    private Button mSubmitButton;

    ImageView mGuardianLogo1;

    ImageView mGuardianLogo2;

    ImageView mGuardianLogo3;

    Gson gson = new Gson();
    /**
     * Nominees loaded from preferences when contacts are shown; isExistingNominee checks against
     * it to avoid texting people nominated earlier. It stays null if the contact list was null or
     * empty.
     */
    private ArrayList<MyNomineeModel> mExistingUserNominees;

    /**
     * Submit is enabled only once the selection size reaches this value, for example 3 picks when
     * the argument is absent.
     */
    private int minNumberOfGuardiansToSelect = 3;

    public GuardianInviteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            minNumberOfGuardiansToSelect = getArguments().getInt(NUMBER_OF_GUARDIANS_TO_SELECT_KEY, 3);
        } else {
            minNumberOfGuardiansToSelect = 3;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guardian_invite, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.guardian_invite_lv_contacts);
        mProgressBar = (ProgressBar) v.findViewById(R.id.contacts_progress_bar);
        mSearchEditText = (EditText) v.findViewById(R.id.guardian_invite_et_searchcontacts);
        mSubmitButton = (Button) v.findViewById(R.id.guardian_invite_submit_button);
        mGuardianLogo1 = (ImageView) v.findViewById(R.id.guardian_invite_g1_iv);
        mGuardianLogo2 = (ImageView) v.findViewById(R.id.guardian_invite_g2_iv);
        mGuardianLogo3 = (ImageView) v.findViewById(R.id.guardian_invite_g3_iv);

        // Submitting goes through buildInviteInput first, so an unformattable number aborts before
        // any request is made.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInvite();
            }
        });

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        return v;
    }

    /**
     * Resets all three icons, then lights them left to right by selection size; 2 selected lights
     * icons 1 and 2, and any count of 3 or more lights all three.
     */
    private void updateGuardianLogos() {
        mGuardianLogo1.setImageResource(R.drawable.non_selected_guardian);
        mGuardianLogo2.setImageResource(R.drawable.non_selected_guardian);
        mGuardianLogo3.setImageResource(R.drawable.non_selected_guardian);
        if (selectedGuardians != null && selectedGuardians.size() > 0) {
            if (selectedGuardians.size() == 1) {
                mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
            } else if (selectedGuardians.size() == 2) {
                mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
                mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
            } else {
                mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
                mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
                mGuardianLogo3.setImageResource(R.drawable.selected_guardian);
            }
        }
    }

    @Override
    public void onStart() {
        // On the first start, cached session contacts are used if present; otherwise they are
        // loaded off the main thread. On later starts the list is rebuilt only when nothing is
        // selected or no adapter exists, so a non-empty selection survives a stop and start.
        if (mContacts == null) {
            ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
            if (contacts == null) {
                new RetrieveContactsTask(getActivity()).execute();
            } else {
                showContacts(contacts);
            }
        } else {
            showProgress(false);
            if (selectedGuardians.size() == 0 || mShowContactsAdapter == null) {
                showContacts(mContacts);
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

        // Fails fast at attach time rather than later at the onInviteComplete call.
        if (context instanceof GuardianInviteFragmentInteractionListener) {
            mListener = (GuardianInviteFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement GuardianInviteFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        showProgress(false);
        // Cancels the in-flight nominee POST, which is tagged with TAG, so its callbacks do not
        // run against a destroyed view.
        RequestManager.getInstance().cancelPendingRequests(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Matches every saved nominee against every contact by PhoneNumberUtils.compare. If two
     * contacts share a nominee's number, addOrReplaceContact keeps only the later one. With no
     * contacts it returns an empty list without reading preferences. It can enable the submit
     * button but never disables it.
     */
    public ArrayList<ContactItem> findExistingNomineeContacts() {
        ArrayList<ContactItem> existingContacts = new ArrayList<>();
        if (mContacts == null || mContacts.size() == 0) {
            return existingContacts;
        }

        mExistingUserNominees = AppPreferences.getNominees(getActivity());
        for (MyNomineeModel nominee : mExistingUserNominees) {
            for (ContactItem contactItem : mContacts) {
                if (PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(), contactItem.getPhoneNumber())) {
                    addOrReplaceContact(existingContacts, contactItem, false);
                }
            }
        }

        if (existingContacts.size() >= minNumberOfGuardiansToSelect) {
            mSubmitButton.setEnabled(true);
        }
        return existingContacts;
    }

    private void setupSearch() {
        // The hint is formatted with the contact count, for example a list of 120 contacts puts
        // 120 into the search_contacts string.
        mSearchEditText.addTextChangedListener(mTextWatcher);
        if (mContacts != null) {
            mSearchEditText.setHint(String.format(getString(R.string.search_contacts), mContacts.size()));
        }
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lowercases the query with the default locale before passing it to the adapter's
            // filter; typing before an adapter exists does nothing.
            String text = mSearchEditText.getText().toString().toLowerCase(Locale.getDefault());
            if (mShowContactsAdapter != null) {
                mShowContactsAdapter.filter(text);
            }
        }
    };

    @Override
    public void onContactSelected(ContactItem contactItem) {
        Logger.log("Robin", "Selected " + contactItem.toString());
        // Membership uses ContactItem equality. Adding goes through phone-number matching instead,
        // so picking a differently named contact with the same number replaces the earlier entry
        // rather than toggling it.
        if (selectedGuardians.contains(contactItem)) {
            //Deselect
            selectedGuardians.remove(contactItem);
            showToast(String.format(getString(R.string.contact_removed), contactItem.getName()));
        } else {
            addOrReplaceContact(selectedGuardians, contactItem, true);
        }

        // Re-evaluated after every toggle, so deselecting below the minimum disables submit again.
        if (selectedGuardians.size() >= minNumberOfGuardiansToSelect) {
            mSubmitButton.setEnabled(true);
        } else {
            mSubmitButton.setEnabled(false);
        }

        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        mShowContactsAdapter.filter(null);
        updateGuardianLogos();
    }

    @Override
    public void onContactDeselected(ContactItem contactItem) {
        //not being used in this fragment
    }

    /**
     * Finds the first entry whose number matches under PhoneNumberUtils.compare, removes it and
     * appends the new item, so the list order can change. Example: [A 555-1234], then adding B
     * 555-1234 leaves [B] and, with showToast set, reports that A's number matches B.
     */
    private void addOrReplaceContact(ArrayList<ContactItem> contactItems, ContactItem contactItem, boolean showToast) {
        ContactItem existingContactItem = null;
        for (ContactItem currentContact : contactItems) {
            if (PhoneNumberUtils.compare(currentContact.getPhoneNumber(), contactItem.getPhoneNumber())) {
                existingContactItem = currentContact;
                break;
            }
        }

        if (existingContactItem == null) {
            contactItems.add(contactItem);
            if (showToast) {
                showToast(String.format(getString(R.string.contact_added), contactItem.getName()));
            }
        } else {
            contactItems.remove(existingContactItem);
            contactItems.add(contactItem);
            if (showToast) {
                showToast(existingContactItem.getName() + "'s phone number matches " + contactItem.getName() + ". Name updated");
            }
        }
    }

    private void showContacts(ArrayList<ContactItem> contacts) {
        // mContacts must be set before findExistingNomineeContacts runs, because that method reads
        // it.
        mContacts = contacts;
        mShowContactsAdapter = new ShowContactsAdapter(getActivity(), mContacts, this);

        mRecyclerView.setAdapter(mShowContactsAdapter);
        selectedGuardians = findExistingNomineeContacts();
        // The adapter receives the preselected nominees so they appear selected as soon as the
        // list is shown.
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        setupSearch();
        updateGuardianLogos();
    }

    private void showProgress(boolean bShow) {
        if (bShow) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        createToast(message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null input means a number failed formatting; the toast has already been shown inside
     * buildInviteInput.
     */
    private void submitInvite() {
        GuardianInviteApiInput inviteApiInput = buildInviteInput();
        if (inviteApiInput == null) {
            return;
        }
        Logger.log("Robin", "API Input is: " + gson.toJson(inviteApiInput));
        showProgress(true);
        try {
            // The endpoint path is the stored user id followed by /usernominees.
            String urlAddSos = RequestManager.getInstance().buildUrl(AppPreferences.getUserId(getActivity()) + "/usernominees");

            ApiRequest req = new ApiRequest(Request.Method.POST,
                    urlAddSos, new JSONObject(gson.toJson(inviteApiInput)), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject jsonObject) {
                    showProgress(false);
                    if (jsonObject != null) {
                        // An anonymous TypeToken subclass captures the full generic type, so Gson
                        // can build the nested list of MyNomineeModel inside ApiResponse2.
                        Type collectionType = new TypeToken<ApiResponse2<List<MyNomineeModel>>>() {
                        }.getType();
                        ApiResponse2<List<MyNomineeModel>> response = gson.fromJson(jsonObject.toString(), collectionType);
                        if (response.getStatus().equals("OK")) {
                            // The cast works because Gson deserializes a List-typed field into an
                            // ArrayList by default.
                            ArrayList<MyNomineeModel> myNominees = (ArrayList<MyNomineeModel>) response.getData();
                            // Saving happens before the event-bus post and the SMS step. The SMS
                            // step compares against mExistingUserNominees, which was captured
                            // earlier, so it is unaffected by this save.
                            AppPreferences.saveNominees(getActivity().getApplicationContext(), myNominees);
                            EventBus.getInstance().getBus().post(myNominees);
                            Logger.log("Robin", "Nominees saved: " + myNominees);
                            sendInvitationSmsToNominees(myNominees);
                            showToast(getString(R.string.guardians_invited_success));
                            mListener.onInviteComplete();
                        } else {
                            Logger.log(TAG, "Error: " + response.getMessage());
                            showToast(getString(R.string.unexpected_error));
                        }
                    } else {
                        showToast(getString(R.string.unexpected_error));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any transport or HTTP failure hides the spinner and shows a generic network
                    // error; the selection is kept, so the user can submit again.
                    showProgress(false);
                    Logger.log(TAG, "volley Error : " + error.toString());
                    showToast(getString(R.string.network_access_error));
                }
            });

            // The tag lets onDestroyView cancel this request.
            req.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            Logger.log(TAG, "Exception saving nominees : " + e.toString());
        }
    }

    /**
     * Texts only nominees whose accept status equals NO_ACTION_YET and whose number was not among
     * the nominees loaded at display time. The message includes the user's name and the share URL
     * from preferences, with a built-in fallback URL.
     */
    private void sendInvitationSmsToNominees(ArrayList<MyNomineeModel> nominees) {
        for (MyNomineeModel nominee : nominees) {
            if (nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()
                    && !isExistingNominee(nominee.getNomineeMobileNumber())) {
                sendSms(nominee.getNomineeMobileNumber(), String.format("Hi %s! I have nominated you as my Safety Guardian. " +
                        "Please install COVENET app at %s to accept the invite.", AppPreferences.getUserModel(getActivity()).getName(),
                        PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app")));
            }
        }
    }

    /**
     * Returns false when no earlier nominees were loaded, so every pending nominee is then texted.
     */
    private boolean isExistingNominee(String nomineeMobileNumber) {
        if (mExistingUserNominees != null && mExistingUserNominees.size() > 0) {
            for (MyNomineeModel existingNominee : mExistingUserNominees) {
                if (PhoneNumberUtils.compare(existingNominee.getNomineeMobileNumber(), nomineeMobileNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendSms(String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // No sent or delivery intents are passed, so the outcome of each SMS is not reported back
        // to this code.
        smsManager.sendTextMessage(number, null, message, null, null);
    }

    /**
     * Copies each selected contact with its formatted number. It stops at the first number that
     * cannot be formatted, shows that number in a toast and returns null. An empty selection
     * yields an input with no contacts.
     */
    private GuardianInviteApiInput buildInviteInput() {
        GuardianInviteApiInput inviteApiInput = new GuardianInviteApiInput();
        for (ContactItem contact : selectedGuardians) {
            String formattedPhoneNumber = PhoneNumberFormatter.formatPhoneNumber(getActivity(), contact.getPhoneNumber());
            if (formattedPhoneNumber == null) {
                showToast(String.format(getString(R.string.invalid_phone_number), contact.getPhoneNumber()));
                inviteApiInput = null;
                break;
            }
            inviteApiInput.addContact(new ContactItem(contact.getId(), contact.getName(), formattedPhoneNumber, contact.getPhotoUri()));
        }
        return inviteApiInput;
    }

    /**
     * Shows the spinner on the main thread, reads phone contacts in the background through
     * AppUtils, then displays them back on the main thread.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        /**
         * Holds the activity obtained from getActivity() in onStart, which is used for the
         * background contact read.
         */
        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            return loadContacts(voids);
        }

        protected ArrayList<ContactItem> loadContacts(Void... voids) {
            return AppUtils.getPhoneContacts(mContext);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contactItems) {
            onContactsLoaded(contactItems);
        }

        protected void onContactsLoaded(ArrayList<ContactItem> contacts) {
            // Any exception from displaying the contacts is logged instead of being thrown on the
            // main thread; in that case the spinner-hide call that follows is skipped.
            try {
                showContacts(contacts);
                showProgress(false);
            } catch (Exception e) {
                Logger.log(TAG, e.toString());
            }

        }
    }
}
