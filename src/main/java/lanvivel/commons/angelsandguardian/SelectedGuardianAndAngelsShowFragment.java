/*
 * Shows which of the user's phone contacts are already nominated as guardians, and lets the user
 * resend an invite by SMS. On start the fragment registers on the event bus and fills mContacts,
 * either from the cached session contacts or from a background load. populateContacts then matches
 * the stored nominees to those contacts by phone number and hands the matched records to a
 * ShowSelectedGuardianAdapter. Bus events can replace the matched list or start a second-level
 * network fetch, which is tagged with TAG so onDestroyView can cancel it. The submit button
 * forwards to the hosting listener.
 */
package lanvivel.commons.angelsandguardian;

import com.squareup.otto.Subscribe;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.angelsui.CloveResendInviteInterFace;
import lanvivel.commons.model.server.MyNomineeModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.AppSessionHolder;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.InviteRecord;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.EventBus;
import unnamed.AppUtils;
import com.lanvivel.android.clove.ui.guardianinvitees.InviteeDataModel;
import com.lanvivel.android.clove.ui.guardianinvitees.OnSecondLevelInviteeClick;
import com.lanvivel.android.clove.ui.guardianinvitees.SecondLevelNetworkApiResponse;
import unnamed.PreferenceHelper;
import unnamed.PrefKey;

/**
 * Serves as the adapter's resend callback through CloveResendInviteInterFace.
 */
public class SelectedGuardianAndAngelsShowFragment extends BaseFragment implements OnSecondLevelInviteeClick,CloveResendInviteInterFace {


    private static final String TAG = "SelectedGuardianAndAngelsShowFragment";
    /**
     * Set in onAttach only when the host context implements the listener interface, and cleared in
     * onDetach. submitSelection depends on it being set.
     */
    private SelectedGuardianInviteFragmentInteractionListener mListener ;

    /**
     * Full phone contact list. Once loaded it stays non-null, so a later onStart reuses it instead
     * of loading again.
     */
    ArrayList<ContactItem> mContacts ;
    ShowSelectedGuardianAdapter  mShowContactsAdapter ;
    /**
     * Nominees matched to contacts. The adapter receives this same list both as its rows and as
     * its selection.
     */
    ArrayList<InviteRecord> selectedGuardians =new ArrayList<>();
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private EditText mSearchEditText;
    private ProgressBar mProgressBar;
    private Button mSubmitButton;



    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Last nominee list received through onNomineesReceived. A null or empty list stops the
     * second-level fetch.
     */
    ArrayList<MyNomineeModel> mGuardians ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_guardian_invite, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(AppResources.id.guardian_invite_lv_contacts);
        mProgressBar = (ProgressBar) view.findViewById(AppResources.id.contacts_progress_bar);
        mSearchEditText = (EditText) view.findViewById(AppResources.id.guardian_invite_et_searchcontacts);
        mSubmitButton = (Button) view.findViewById(AppResources.id.guardian_invite_submit_button);
        mSubmitButton.setText(getResources().getString(AppResources.string.add_remove_guardians));
        mSubmitButton.setEnabled(true);
        // The invite layout is reused here only to list guardians, so the search box and the top
        // and search sections are hidden.
        mSearchEditText.setVisibility(View.GONE);
        view.findViewById(AppResources.id.guardian_invite_top_ll).setVisibility(View.GONE);
        view.findViewById(AppResources.id.guardian_invite_search_ll).setVisibility(View.GONE);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });


        // Fixed size tells RecyclerView that adapter changes never alter its own size, so no
        // relayout of the list itself is needed.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        return view;

    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so bus events are handled only while the
        // fragment is started.
        EventBus.getInstance().getBus().register(this);
        // A non-null mContacts means only the view was recreated. The new RecyclerView still needs
        // an adapter, so populateContacts runs again without reloading.
        if (mContacts == null) {
            ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
            if (contacts == null) {
                // With no cached contacts, they are read off the main thread. The task shows the
                // progress bar until it populates the list.
                new RetrieveContactsTask(getActivity()).execute();
            } else {
                populateContacts(contacts);
            }
        } else {
            showProgress(false);
            populateContacts(mContacts);
        }
        super.onStart();

    }

    @Override
    public void onStop() {

        EventBus eventBus = EventBus.getInstance();
        eventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Otto dispatches by the posted object's class, so any ArrayList posted on the bus reaches
     * both this method and onNomineesReceived. The adapter is updated only if it already exists.
     * Before contacts load, matchNomineesToContacts returns an empty list, which is kept in
     * selectedGuardians.
     */
    @Subscribe
    public void onNomineesUpdated(ArrayList<MyNomineeModel> myNomineeModels) {
        selectedGuardians = matchNomineesToContacts(myNomineeModels);
        if (mShowContactsAdapter != null && selectedGuardians != null) {
            mShowContactsAdapter.setContacts(selectedGuardians);
            mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        }
    }

    /**
     * doInBackground reads phone contacts on a worker thread. onPreExecute and onPostExecute run
     * on the main thread, where views may be touched.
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
            return loadContacts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            onContactsLoaded(contacts);
        }

        protected ArrayList<ContactItem> loadContacts(Void... params) {
             return AppUtils.getPhoneContacts(mContext);
        }

        /**
         * If populating throws, the exception is logged and the hide step is skipped, so the
         * progress bar stays as it was.
         */
        protected void onContactsLoaded(ArrayList<ContactItem> contacts) {
            try {
                populateContacts(contacts);
                showProgress(false);
            } catch (Exception e) {
                Logger.log(TAG,e.toString());
            }

        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof SelectedGuardianInviteFragmentInteractionListener) {
            mListener = (SelectedGuardianInviteFragmentInteractionListener) activity;
        }
    }


    @Override
    public void onDestroyView() {
        // Stop progress loader and cancel HTTP requests
        showProgress(false);
        // TAG matches the tag set in fetchSecondLevelNetwork. A second-level request still in
        // flight is therefore dropped, and its listeners are not delivered after the view is gone.
        RequestManager.getInstance().cancelPendingRequests((Object) TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached activity is not kept.
        mListener = null;
    }


    /**
     * Shared parser for second-level network responses.
     */
    Gson gson = new Gson() ;

    /**
     * Compares each nominee stored in preferences with every contact using
     * PhoneNumberUtils.compare, which ignores formatting differences. Returns an empty list if
     * contacts are not loaded. When a later match has the same phone as a record already
     * collected, the old record is removed and the new one appended, so the last matching
     * nominee's accept status wins. Example: two nominees numbered 555-0100, the first pending and
     * the second accepted, plus one contact with that number, yield one record with the accepted
     * status.
     */
    public ArrayList<InviteRecord> getSelectedGuardians() {
        ArrayList<InviteRecord> guardians = new ArrayList<InviteRecord>();
        if (mContacts == null || mContacts.size() == 0)
            return guardians;
        for (MyNomineeModel nominee : AppPreferences.getNominees(getActivity())) {
            for (ContactItem contactItem : mContacts) {
                if (PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(), contactItem.getPhoneNumber())) {
                    InviteRecord selectedByPhone = findSelectedByPhone(guardians, contactItem.getPhoneNumber());
                    if (selectedByPhone != null) {
                        guardians.remove(selectedByPhone);
                    }
                    guardians.add(new InviteRecord(contactItem.getPhotoUri(), contactItem.getName(), contactItem.getPhoneNumber(), contactItem.getContactId(),nominee.getAcceptStatus()));
                }
            }
        }
        return guardians;
    }

    /**
     * Same matching as getSelectedGuardians, but over the nominee list passed in rather than the
     * stored one. nominees must be non-null because the loop iterates it directly.
     */
    public ArrayList<InviteRecord> matchNomineesToContacts(ArrayList<MyNomineeModel> nominees) {
        ArrayList<InviteRecord> guardians = new ArrayList<InviteRecord>();
        if (mContacts == null || mContacts.size() == 0)
            return guardians;
        for (MyNomineeModel nominee : nominees) {
            for (ContactItem contactItem : mContacts) {
                if (PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(), contactItem.getPhoneNumber())) {
                    InviteRecord selectedByPhone = findSelectedByPhone(guardians, contactItem.getPhoneNumber());
                    if (selectedByPhone != null) {
                        guardians.remove(selectedByPhone);
                    }
                    guardians.add(new InviteRecord(contactItem.getPhotoUri(), contactItem.getName(), contactItem.getPhoneNumber(), contactItem.getContactId(),nominee.getAcceptStatus()));
                }
            }
        }
        return guardians;
    }

    @Override
    public void onContactSelected(ContactItem contact) {
        Logger.log("Jordan", "Selected " + contact.toString());
        // Re-applies the current selection and clears any filter, so the full matched list shows
        // again.
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        mShowContactsAdapter.filterContacts(null);
    }

    @Override
    public void onContactDeselected(ContactItem contact) {
    }

    @Override
    public void onInviteeClick(InviteeDataModel inviteeDataModel) {
    }

    /**
     * Linear scan that returns the first record whose phone compares equal, or null.
     */
    private InviteRecord findSelectedByPhone(ArrayList<InviteRecord> contacts, String phone) {
        for (InviteRecord contact : contacts) {
            if (PhoneNumberUtils.compare(contact.getPhoneNumber(), phone)) {
                return contact;
            }
        }
        return null;
    }


    /**
     * The adapter is built from the matched guardians, not from all contacts. That same list is
     * passed as the selection, so every shown row is marked selected with its accept status.
     */
    private void populateContacts(ArrayList<ContactItem> contacts) {
        this.mContacts = contacts;
        selectedGuardians = getSelectedGuardians();
        mShowContactsAdapter = new ShowSelectedGuardianAdapter(getActivity(),selectedGuardians,this);
        mRecyclerView.setAdapter(mShowContactsAdapter);
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
    }

    private void showProgress(boolean b) {
        if (b) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Any exception while showing the toast is swallowed, so a toast never interrupts the caller.
     */
    private void showToast(String message) {
        try {
            makeToast(message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }


    private void submitSelection() {
        // Relies on mListener having been set by onAttach.
        mListener.onSubmitRequested();
    }
    @Override
    public void onResendInvite(InviteRecord inviteRecord) {
        // The text is filled with the user's name and the stored share URL, falling back to the
        // default when the preference is missing.
        String message = String.format("Hi %s! I have nominated you as my Safety Guardian. Please install COVENET app at %s to accept the invite.",AppPreferences.getUserModel(getActivity()).getName(),
                PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app"));
        sendReminderSms(inviteRecord.getPhoneNumber(),message);
    }

    private void sendReminderSms(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text longer than one SMS into parts, which go out as one multipart
        // message. No sent or delivery intents are passed, so the toast only means the parts were
        // handed to SmsManager.
        ArrayList<String> parts = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        showToast("Reminder Message sent !");
    }
    /**
     * A null list is treated as a failed load and an empty list as no guardian nominated. Only a
     * non-empty list goes on to fetch the second-level network.
     */
    @Subscribe
    public void onNomineesReceived(ArrayList<MyNomineeModel> nominees) {
        mGuardians = nominees ;
        showProgress(false);
        if (mGuardians == null) {
            makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
        } else if (mGuardians.size() == 0) {
            makeToast("Please ensure you have at least one Guardian Nominated", Toast.LENGTH_LONG).show();
        } else {
            fetchSecondLevelNetwork();
        }
    }

    private void fetchSecondLevelNetwork() {
        showProgress(true);
        // The endpoint path is the action name followed by the current user id.
        String url = RequestManager.getInstance().buildUrl("getMySecondLevelNetwork/"+ AppPreferences.getUserId(getActivity()));
         ApiRequest jsObjRequest = new ApiRequest(Request.Method.GET, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        showProgress(false);
                        // Gson maps the whole body into SecondLevelNetworkApiResponse. Only a
                        // status equal to "OK" is handled. Any other status is logged with the
                        // server message and reported as an unexpected error.
                        if (response != null) {
                            SecondLevelNetworkApiResponse secondLevelNetworkApiResponse = gson.fromJson(response.toString(), SecondLevelNetworkApiResponse.class);
                            if (secondLevelNetworkApiResponse.getStatus().equals("OK")) {
                                handleSecondLevelNetwork(secondLevelNetworkApiResponse);
                            } else {
                                Logger.log(TAG, "Error in getMySecondLevelNetwork/ " + secondLevelNetworkApiResponse.getMessage());
                                makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the progress bar is hidden and the generic error is
                        // shown.
                        showProgress(false);
                        Logger.log(TAG, "volley Error : " + error.toString());
                        makeToastFromResource(AppResources.string.unexpected_error, Toast.LENGTH_SHORT).show();
                    }
                });

        jsObjRequest.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(jsObjRequest);
    }

    private void handleSecondLevelNetwork(SecondLevelNetworkApiResponse secondLevelNetworkApiResponse) {
        ArrayList<InviteeDataModel> contactItemModels = (ArrayList<InviteeDataModel>) secondLevelNetworkApiResponse.getData();


        showProgress(false);
    }


    /**
     * Implemented by the hosting activity to receive submit button taps.
     */
    public interface SelectedGuardianInviteFragmentInteractionListener {
        void onSubmitRequested();
    }
}
