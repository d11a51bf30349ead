/*
 * Lets the user pick safety guardians from phone contacts, send them to the server, and text the
 * new ones an invite. onStart loads contacts from the session cache or a background task, and
 * setContacts builds the adapter and preselects contacts whose numbers match the stored nominees.
 * Each tap on a contact goes through onContactSelected, which toggles the selection and enables
 * submit once the minimum is reached. submitInvite posts the formatted selection to the user's
 * nominees endpoint. On an OK reply it stores the returned nominees, broadcasts them on the event
 * bus, texts the new ones and tells the host activity. The fields selectedGuardians, mContacts and
 * mExistingUserNominees carry the shared state between these steps.
 */
package lanvivel.commons.safetycommons;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.R;
import unnamed.AppSessionHolder;
import unnamed.PhoneNumberFormatter;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.AppUtils;
import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;
import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteApiInput;

public class GuardianInviteFragment extends BaseFragment implements CloveContactSelectInterface {

    /**
     * Used as the screen name and as the Volley request tag, so onDestroyView can cancel any
     * pending invite request by this value.
     */
    private static final String TAG = GuardianInviteFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar mProgressBar;
    /**
     * Created only in setContacts; stays null until contacts arrive, which the search watcher and
     * onStart check before using it.
     */
    ShowContactsAdapter mShowContactsAdapter;
    private static final String NUMBER_OF_GUARDIANS_TO_SELECT_KEY = "NUMBER_OF_GUARDIANS_TO_SELECT";
    /**
     * Full contact list; null means contacts have not been loaded yet, which is how onStart
     * decides whether to load them.
     */
    ArrayList<ContactItem> mContacts;
    private EditText mSearchEditText;
    private Button mSubmitButton;
    private GuardianInviteFragmentInteractionListener mListener;

    /**
     * Nominees read from preferences in findExistingNomineeContacts; after a submit,
     * inviteNewNominees checks them so numbers nominated before this submit get no SMS.
     */
    private ArrayList<MyNomineeModel> mExistingUserNominees;
    /**
     * Current selection: replaced wholesale in setContacts and toggled in onContactSelected; its
     * size drives the submit button and the five indicator images.
     */
    ArrayList<ContactItem> selectedGuardians = new ArrayList<>();
    Gson gson = new Gson();
    ImageView mGuardianLogo1;
    ImageView mGuardianLogo2;
    ImageView mGuardianLogo3;
    ImageView mGuardianLogo4;
    ImageView mGuardianLogo5;

    /**
     * Submit is enabled only while the selection holds at least this many contacts.
     */
    private int minNumberOfGuardiansToSelect = 3;

    @Override
    public String getScreenName() {
        return TAG;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to 3 both when there are no arguments and when the arguments lack the
            // key.
            this.minNumberOfGuardiansToSelect = getArguments().getInt(NUMBER_OF_GUARDIANS_TO_SELECT_KEY, 3);
        } else {
            this.minNumberOfGuardiansToSelect = 3;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_guardian_invite, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.guardian_invite_lv_contacts);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.contacts_progress_bar);
        mSearchEditText = (EditText) rootView.findViewById(R.id.guardian_invite_et_searchcontacts);
        mSubmitButton = (Button) rootView.findViewById(R.id.guardian_invite_submit_button);

        mGuardianLogo1 = (ImageView) rootView.findViewById(R.id.guardian_invite_g1_iv);
        mGuardianLogo2 = (ImageView) rootView.findViewById(R.id.guardian_invite_g2_iv);
        mGuardianLogo3 = (ImageView) rootView.findViewById(R.id.guardian_invite_g3_iv);
        mGuardianLogo4 = (ImageView) rootView.findViewById(R.id.guardian_invite_g4_iv);
        mGuardianLogo5 = (ImageView) rootView.findViewById(R.id.guardian_invite_g5_iv);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInvite();
            }
        });
        // Only the layout manager is set here; the adapter is attached later in setContacts or
        // onStart, because contacts may not be loaded yet.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;

    }

    /**
     * Resets all five images to the unselected drawable first, so a deselection clears its slot,
     * then fills the first n slots; for example, two selected guardians light slots 1 and 2 and
     * leave 3 to 5 unselected.
     */
    private void updateGuardianLogos() {
        mGuardianLogo1.setImageResource(R.drawable.non_selected_guardian);
        mGuardianLogo2.setImageResource(R.drawable.non_selected_guardian);
        mGuardianLogo3.setImageResource(R.drawable.non_selected_guardian);
        mGuardianLogo4.setImageResource(R.drawable.non_selected_guardian);
        mGuardianLogo5.setImageResource(R.drawable.non_selected_guardian);

        // A null or empty selection leaves every slot unselected.
        if(selectedGuardians==null || selectedGuardians.size() <=0){
            return;
        } else if (selectedGuardians.size() == 1) {
            mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
        } else if (selectedGuardians.size() == 2) {
            mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
        } else if (selectedGuardians.size() == 3) {
            mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo3.setImageResource(R.drawable.selected_guardian);
        } else if (selectedGuardians.size() == 4) {
            mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo3.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo4.setImageResource(R.drawable.selected_guardian);
        } else if (selectedGuardians.size() == 5) {
            mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo3.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo4.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo5.setImageResource(R.drawable.selected_guardian);
        } else {
            mGuardianLogo1.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo2.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo3.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo4.setImageResource(R.drawable.selected_guardian);
            mGuardianLogo5.setImageResource(R.drawable.selected_guardian);
        }

    }

    @Override
    public void onStart() {
        // First start: reuse contacts cached in AppSessionHolder when present, otherwise read them
        // from the phone off the main thread.
        if (mContacts == null) {
            ArrayList<ContactItem> contactItems = AppSessionHolder.getInstance().getContacts();
            if (contactItems == null) {
                new RetrieveContactsTask(getActivity()).execute();
            } else {
                setContacts(contactItems);
            }
        } else {
            // Contacts are already in memory, e.g. when the view has been rebuilt, so no loading
            // is needed.
            showProgress(false);
            // With nothing selected or no adapter, setContacts rebuilds the selection from stored
            // nominees; otherwise the existing adapter is reattached to the new RecyclerView,
            // keeping the user's picks and restoring search, logos and submit state.
            if (selectedGuardians.size() == 0 || mShowContactsAdapter == null) {
                setContacts(mContacts);
            } else if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(mShowContactsAdapter);
                setupSearch();
                updateGuardianLogos();
                mSubmitButton.setEnabled(selectedGuardians.size() >= minNumberOfGuardiansToSelect);
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement the listener or attaching fails, so mListener is set
        // between onAttach and onDetach.
        if (activity instanceof GuardianInviteFragmentInteractionListener) {
            mListener = (GuardianInviteFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }
    }


    @Override
    public void onDestroyView() {
        showProgress(false);
        // Volley does not deliver callbacks for cancelled requests, so an invite reply arriving
        // after the view is gone is dropped.
        RequestManager.getInstance().cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface GuardianInviteFragmentInteractionListener {
        public void onGuardiansInvited();
    }

    /**
     * Pairs every stored nominee with each contact whose number PhoneNumberUtils.compare matches,
     * keeping one entry per number because addOrUpdateContact lets a later match replace an
     * earlier one. It also refreshes mExistingUserNominees as a side effect. With no contacts it
     * returns an empty list and leaves that field untouched.
     */
    public ArrayList<ContactItem> findExistingNomineeContacts() {
        ArrayList<ContactItem> existingUserNominees = new ArrayList<>();
        if (mContacts != null && mContacts.size() != 0) {
            mExistingUserNominees = AppPreferences.getNominees(getActivity());
            for (MyNomineeModel nominee : mExistingUserNominees) {
                for (ContactItem contactItem : mContacts) {
                    if (PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(),
                            contactItem.getPhoneNumber())) {
                        addOrUpdateContact(existingUserNominees, contactItem, false);

                    }
                }
            }
            // This only turns submit on; it never turns it off.
            if (existingUserNominees.size() >= minNumberOfGuardiansToSelect) {
                mSubmitButton.setEnabled(true);
            }
            return existingUserNominees;
        }
        return existingUserNominees;
    }

    /**
     * Registers the search watcher and puts the number of loaded contacts into the search hint.
     */
    private void setupSearch() {
        mSearchEditText.addTextChangedListener(mTextWatcher);
        if (mContacts != null) {
            mSearchEditText.setHint(String.format(getString(R.string.search_contacts), mContacts.size()));
        }
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The query is lowercased with the default locale before the adapter filters on it.
            String query = mSearchEditText.getText().toString().toLowerCase(Locale.getDefault());
            if (mShowContactsAdapter != null) {
                mShowContactsAdapter.filter(query);
            }

        }
    };

    @Override
    public void onContactSelected(ContactItem contactItem) {
        Logger.log("Jordan", "Selected " + contactItem.toString());
        // A tap on a contact already selected (by ContactItem equality) removes it. Any other tap
        // adds it, or replaces a selected entry with a matching phone number.
        if (this.selectedGuardians.contains(contactItem)) {
            selectedGuardians.remove(contactItem);
            showToast(String.format(getString(R.string.contact_removed), contactItem.getName()));
        } else {
            addOrUpdateContact(selectedGuardians, contactItem, true);
        }

        // Re-checked on every toggle, so dropping below the minimum disables submit again.
        if (selectedGuardians.size() >= minNumberOfGuardiansToSelect) {
            mSubmitButton.setEnabled(true);
        } else {
            mSubmitButton.setEnabled(false);
        }
        // The adapter gets the new selection before the list is filtered and the indicator slots
        // are redrawn.
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        mShowContactsAdapter.filter(null);
        updateGuardianLogos();
    }

    @Override
    public void onContactDeselected(ContactItem contactItem) {

    }

    // Replaces an entry with the same phone number, otherwise appends the contact.
    private void addOrUpdateContact(ArrayList<ContactItem> diffLists, ContactItem contactItem, boolean isSelectedEvent) {
        ContactItem existingUserNominee = null;
        for (ContactItem existingContact : diffLists) {
            if (PhoneNumberUtils.compare(existingContact.getPhoneNumber(),
                    contactItem.getPhoneNumber())) {
                existingUserNominee = existingContact;
                break;
            }
        }
        // Example: if contact A is in the list and contact B has a number compare treats as equal,
        // A is removed and B appended at the end. Toasts appear only for user taps
        // (isSelectedEvent), so preselecting stored nominees stays silent.
        if (existingUserNominee == null) {
            diffLists.add(contactItem);
            if (isSelectedEvent) showToast(String.format(getString(R.string.contact_added), contactItem.getName()));
        } else {
            diffLists.remove(existingUserNominee);
            diffLists.add(contactItem);
            if (isSelectedEvent) showToast(existingUserNominee.getName() + "'s phone number matches " + contactItem.getName() + ". Name updated");
        }
    }
    /**
     * mContacts is assigned first because findExistingNomineeContacts and setupSearch read it. The
     * selection is reset to the stored nominees, discarding any picks held in memory.
     */
    private void setContacts(ArrayList<ContactItem> contactItems) {
        this.mContacts = contactItems;

        mShowContactsAdapter = new ShowContactsAdapter(getActivity(), mContacts, this, true);
        mRecyclerView.setAdapter(mShowContactsAdapter);
        this.selectedGuardians = findExistingNomineeContacts();
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        setupSearch();
        updateGuardianLogos();
    }

    /**
     * Reads phone contacts on a background thread, showing the progress bar before the read and
     * handing the result to setContacts on the main thread.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            return loadContacts();
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contactItems) {
            onContactsLoaded(contactItems);
        }

        protected ArrayList<ContactItem> loadContacts() {
            return AppUtils.getPhoneContacts(mContext);
        }

        /**
         * Any exception while applying the result is logged and not rethrown; if setContacts
         * throws, the progress bar keeps its current state.
         */
        protected void onContactsLoaded(ArrayList<ContactItem> contactItems) {
            try {
                setContacts(contactItems);
                showProgress(false);
            } catch (Exception e) {
                Logger.log(TAG, e.toString());
            }

        }
    }

    private void showProgress(boolean flag) {
        if (flag) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }

    }


    /**
     * Shown as a long toast but cancelled after 1000 ms by a Handler on the calling thread's
     * looper; errors from the cancel are ignored.
     */
    private void showToast(String msg) {
        final Toast toast = makeToast(msg, Toast.LENGTH_LONG);
        toast.show();

        // Dismiss the toast after one second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    toast.cancel();
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * A null input means a selected number could not be formatted, so nothing is sent and no
     * progress is shown. Otherwise the input is sent as JSON to the user's nominees path, tagged
     * for cancellation.
     */
    private void submitInvite() {
        GuardianInviteApiInput apiInput = buildApiInput();
        if (apiInput == null) return;
        Logger.log("Jordan", "API Input is: " + gson.toJson(apiInput));
        showProgress(true);
        try {
            String url = RequestManager.getInstance().getUrl(AppPreferences.getUserId(getActivity()) + "/usernominees");

            ApiRequest postSubmitParticipateContest = new ApiRequest(Request.Method.POST, url, new JSONObject(gson.toJson(apiInput)),
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            handleResponse((JSONObject) response);
                        }

                        // On status OK the order is: save nominees, post them on the event bus,
                        // text the new ones, show success, then notify the host.
                        // mExistingUserNominees still holds the list from before this submit, so
                        // inviteNewNominees compares against the earlier nominees.
                        public void handleResponse(JSONObject response) {
                            showProgress(false);
                            if (response != null) {
                                ApiResponse2<List<MyNomineeModel>> myNomineesApiResponse;
                                myNomineesApiResponse = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<List<MyNomineeModel>>>() {
                                }.getType());
                                if (myNomineesApiResponse.getStatus().equals("OK")) {
                                    // The cast works because Gson builds an ArrayList for a List
                                    // field by default.
                                    ArrayList<MyNomineeModel> myNomineeModelArrayList = (ArrayList<MyNomineeModel>) myNomineesApiResponse.getData();
                                    AppPreferences.saveNominees(getActivity().getApplicationContext(), myNomineeModelArrayList);
                                    EventBus.getInstance().getBus().post(myNomineeModelArrayList);
                                    Logger.log("Jordan",  "Nominees saved: " + myNomineeModelArrayList);
                                    inviteNewNominees(myNomineeModelArrayList);
                                    showToast(getString(R.string.guardians_invited_success));
                                    mListener.onGuardiansInvited();
                                } else {
                                    Logger.log(TAG, "Error: " + myNomineesApiResponse.getMessage());
                                    showToast(getString(R.string.unexpected_error));
                                }

                            } else {
                                showToast(getString(R.string.unexpected_error));
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the selection is kept, so the user can tap submit again.
                    showProgress(false);
                    Logger.log(TAG, "volley Error : " + error.toString());
                    showToast(getString(R.string.network_access_error));
                }
            }
            );
            postSubmitParticipateContest.setTag(TAG);
            RequestManager.getInstance().addToQueue(postSubmitParticipateContest);
        } catch (Exception e) {
            // Errors while building or queueing the request are only logged.
            Logger.log(TAG, "Exception saving nominees : " + e.toString());
        }
    }

    /**
     * Texts a nominee only when its accept status is NO_ACTION_YET and its number is not among the
     * nominees stored before this submit. The share link comes from preferences, with a built-in
     * default.
     */
    private void inviteNewNominees(ArrayList<MyNomineeModel> nominees) {
        for(MyNomineeModel nominee : nominees){
            if(nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue() &&
               ! isExistingNominee(nominee.getNomineeMobileNumber())){
                String appShareUrl = PreferenceHelper.getPreference(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app");
                String message = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install COVENET app at %s to accept the invite.",nominee.getNomineeName(), appShareUrl);
                sendSms(nominee.getNomineeMobileNumber(), message);
            }
        }
    }

    /**
     * Returns false whenever no earlier nominees were loaded, so every pending nominee is then
     * texted.
     */
    private boolean isExistingNominee(String nomineeMobileNumber) {
        if(this.mExistingUserNominees == null || this.mExistingUserNominees.size() <=0){
            return false;
        } else{
            for(MyNomineeModel nominee : this.mExistingUserNominees){
                if(PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(), nomineeMobileNumber)){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sends one plain text message with no sent or delivery intents, so the outcome is not
     * tracked.
     */
    private void sendSms(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, message, null, null);
    }



    /**
     * Formats each selected number. The first one that formats to null shows a toast and makes the
     * method return null, so nothing is submitted. An empty selection yields an input with no
     * contacts.
     */
    private GuardianInviteApiInput buildApiInput() {
        GuardianInviteApiInput apiInput = new GuardianInviteApiInput();
        String formattedNumber;
        for (ContactItem contactItem : this.selectedGuardians) {
            formattedNumber = PhoneNumberFormatter.formatPhoneNumber(getActivity(), contactItem.getPhoneNumber());
            if(formattedNumber== null){
                showToast(String.format(getString(R.string.invalid_phone_number), contactItem.getPhoneNumber()));
                apiInput = null;
                break;
            }
            apiInput.addContact(new ContactItem(contactItem.getId(), contactItem.getName(), formattedNumber, contactItem.getPhotoUri()));
        }
        return apiInput;
    }
}
