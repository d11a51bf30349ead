/*
 * Lets the user pick phone contacts to invite as fitness buddies and sends the picks to the
 * server. Contacts come from the session cache or from a RetrieveContactsTask background load, and
 * only once READ_CONTACTS is granted; onStart, onRequestPermissionsResult and onActivityResult run
 * the same load sequence. showContacts builds a ShowContactsAdapter that calls back into
 * onCloverSelected, and marks contacts whose numbers match stored pending or accepted buddies as
 * both selected and locked. The submit button turns the user's own picks into a POST to
 * "fitness/buddy/request" and notifies the host activity, which onAttach requires to implement the
 * nested listener interface.
 */
package lanvivel.commons.fitnesscommons.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.fitnesscommons.FitnessCloversInviteApiInput;
import lanvivel.commons.fitnesscommons.FitnessCloversSelectInterface;
import lanvivel.commons.fitnesscommons.model.FitnessCloveRequestApiData;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.fitnesscommons.model.FitnessCloversRequestLogsData;
import lanvivel.commons.safetycommons.ShowContactsAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppSessionHolder;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.ContactItem;
import unnamed.Logger;
import unnamed.PhoneNumberFormatter;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

/**
 * Implementing FitnessCloversSelectInterface is what lets the adapter rows call onCloverSelected
 * on this fragment.
 */
public class FitnessInvitesCloversFragment extends BaseFragment implements FitnessCloversSelectInterface {

    /**
     * The permission code routes the system prompt's answer to onRequestPermissionsResult; the
     * settings code is passed when opening app settings.
     */
    private static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 101;
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 202;
    private static String TAG = "FitnessInvitesCloversFragment";
    /**
     * selectedBuddies drives the adapter's checkmarks and is reset in showContacts to the
     * already-existing buddy matches; selectedBuddiesContacts holds only contacts the user tapped,
     * is never reset, and is what gets sent.
     */
    ArrayList<ContactItem> selectedBuddies = new ArrayList<>();
    ArrayList<ContactItem> mContacts;
    ArrayList<ContactItem> selectedBuddiesContacts = new ArrayList<>();
    /**
     * Reused by loadExistingBuddies, which clears and refills it on each call, so
     * mExistingUserBuddies ends up pointing at this same list.
     */
    ArrayList<FitnessCloverData> mBuddiesList = new ArrayList<FitnessCloverData>();
    ShowContactsAdapter mShowContactsAdapter;
    /**
     * Contacts matching stored buddies, which onCloverSelected refuses to toggle; assigned in
     * showContacts, the method that creates the adapter that calls onCloverSelected.
     */
    private ArrayList<ContactItem> existingBuddies;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private SearchView mSearchEditText;
    private Button mSubmitButton;
    private WhatsAppInviteBuddies mListener;
    private String mUserId;
    View view;
    /**
     * Stays null until refresh is first tapped; RetrieveContactsTask checks it to choose between
     * the progress bar and the spinning refresh icon.
     */
    private RotateAnimation rotateAnim;
    private ImageView mRefresh;
    Gson gson = new Gson();
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<FitnessCloverData> mExistingUserBuddies;


    /**
     * onInviteRequested is called just before the invite request is queued, whatever its later
     * outcome.
     */
    public interface WhatsAppInviteBuddies {
        void onInviteRequested();
    }

    public FitnessInvitesCloversFragment() {

    }


    public static FitnessInvitesCloversFragment newInstance() {

        return new FitnessInvitesCloversFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public String getScreenName() {
        // Also passed as the screen in the API error analytics event.
        return "C30_b_FitnessClovers";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(AppResources.layout.fragment_fitness_invitesbuddies, container, false);
        AppContext.getInstance().getTheme().applyStyle(AppResources.style.NoActionBar, true);

        mUserId = PreferenceHelper.getString(getContext(), PrefKey.USER_ID, "");
        mRecyclerView = (RecyclerView) view.findViewById(AppResources.id.buddies_invite_lv_contacts);
        mProgressBar = (ProgressBar) view.findViewById(AppResources.id.contacts_progress_bar);
        mSearchEditText = (SearchView) view.findViewById(AppResources.id.buddies_invite_et_searchcontacts);
        mSubmitButton = (Button) view.findViewById(AppResources.id.buddies_invite_submit_button);
        // The refresh icon is looked up in the activity's view rather than the fragment's; this
        // fragment shows it here and sendInviteRequest hides it.
        mRefresh = (ImageView) getActivity().findViewById(AppResources.id.refresh);
        mRefresh.setVisibility(View.VISIBLE);

        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Spins a full turn about its centre every 2000 ms with no end; onContactsLoaded
                // clears it. Because rotateAnim is now non-null, the task below skips the progress
                // bar.
                rotateAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnim.setInterpolator(new LinearInterpolator());
                rotateAnim.setDuration(2000);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                mRefresh.startAnimation(rotateAnim);
                // Refresh always reloads from the phone, bypassing the session cache that onStart
                // uses.
                new RetrieveContactsTask(AppContext.getInstance()).execute();
                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.fit_social_buddy_invite.toString())
                        .setDescriptionKey2(Description.refresh_contact_list.toString())
                        .setUiElementName2(UiElement.refresh_button.toString()));
            }
        });
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only contacts the user tapped count; pre-selected existing buddies alone do not
                // allow sending.
                if(selectedBuddiesContacts.size()>0) {
                    AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                            .setScreenName2(Screen.fit_social_buddy_invite.toString())
                            .setDescriptionKey2(Description.send_invite.toString())
                            .setUiElementName2(UiElement.send_invite_button.toString())
                            .addParameter(CloveAnalyticsModel.KEY.kh_total_selected.toString(), Integer.toString(selectedBuddiesContacts.size())));
                    sendInviteRequest();
                }
                else {
                    makeToast(getString(AppResources.string.please_select_fitness_clovers), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A true result means permission is missing and a request or a settings dialog is under
        // way. Loading then waits for onRequestPermissionsResult, or for this method to run again
        // on return from app settings.
        if (checkContactsPermission()) {
            return;
        }

        // Three cases: nothing loaded and no session cache starts a background load; a session
        // cache is copied into a new list and shown; contacts already loaded are redrawn only when
        // nothing is selected or no adapter exists, because showContacts resets selectedBuddies
        // and would wipe the checkmarks on screen.
        if (mContacts == null) {
            ArrayList<ContactItem> appSessionContacts = AppSessionHolder.getInstance().getContacts();
            if (appSessionContacts == null) {
                RetrieveContactsTask retrieveContactsTask = new RetrieveContactsTask(getActivity());
                retrieveContactsTask.execute();
            } else {
                mContacts = new ArrayList<>();
                mContacts.addAll(appSessionContacts);
                showContacts(mContacts);
            }
        } else {
            showProgress(false);
            if (selectedBuddies.size() == 0 || mShowContactsAdapter == null) {
                showContacts(mContacts);
            }
        }

    }

    /**
     * Returns false when READ_CONTACTS is granted and true when it is not. When a rationale is
     * due, the user is sent to app settings, and the outcome is handled in onStart on return.
     * Otherwise the system permission prompt is requested.
     */
    private boolean checkContactsPermission() {
        int permissionCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
            AlertDialog.Builder permissionSettingsDialog = new AlertDialog.Builder(getContext());
            permissionSettingsDialog.setTitle(getResources().getString(AppResources.string.need_permissions_text));
            permissionSettingsDialog.setMessage(getResources().getString(AppResources.string.need_contacts_permissions_message));
            permissionSettingsDialog.setPositiveButton(getResources().getString(AppResources.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            AppUtils.openAppSettingsForResult(getActivity(),
                                    SETTINGS_ACTIVITY_REQUEST_CODE);
                        }
                    });
            // When the activity is finishing the dialog is skipped, yet the method still returns
            // true and loading does not start.
            if (!getActivity().isFinishing()) {
                permissionSettingsDialog.show();
            }
        } else {
            // Uses the fragment's requestPermissions so the answer arrives at this fragment's
            // onRequestPermissionsResult with READ_CONTACTS_PERMISSION_REQUEST_CODE.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_REQUEST_CODE);
        }
        return true;
    }

    @Override
    public void onCloverSelected(ContactItem item) {
        String formattedNumber = item.getPhoneNumber();
        // An invalid number shows a toast and leaves both selection lists unchanged.
        if (!AppUtils.isValidPhoneNumber(formattedNumber)) {
            makeToast(String.format(getString(AppResources.string.invalid_phone_number),
                    item.getPhoneNumber()), Toast.LENGTH_LONG).show();
            return;
        }
        Logger.debug("Sudhee", "Selected " + item.toString());
        // Contacts that are already buddies are locked: a tap on one matching by id returns before
        // any toggle.
        for(ContactItem existingBuddy: existingBuddies){
            if(existingBuddy.getId() == item.getId()){
                return;
            }
        }
        // Tapping toggles: a first tap on contact A adds it to both lists with an "added" toast,
        // and a second tap removes it from both with a "removed" toast.
        if (selectedBuddies.contains(item)) {
            selectedBuddies.remove(item);
            selectedBuddiesContacts.remove(item);
            showToast(String.format(getString(AppResources.string.contact_removed), item.getName()));
        } else {
            if (selectedBuddies.contains(item)) {
                selectedBuddies.remove(item);
            }

            // addOrUpdateContact replaces an equal entry rather than adding a duplicate.
            addOrUpdateContact(selectedBuddiesContacts, item, true);
            addOrUpdateContact(selectedBuddies, item, true);
        }
        // Pushes the new selection state to the adapter so the rows redraw their checkmarks.
        mShowContactsAdapter.updateSelections(selectedBuddies,existingBuddies, getActivity());
    }

    private void showProgress(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showToast(String msg) {
        // A short toast is cut to about one second so successive selection toasts do not pile up;
        // a failure to cancel is ignored.
        final Toast toast = makeToast(msg, Toast.LENGTH_SHORT);
        toast.show();
        // Cancel the toast after one second.
        new Handler().postDelayed(new Runnable() {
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
     * Builds the request body with one FitnessCloveRequestApiData per picked contact, using the
     * formatted number. The first number the formatter rejects aborts the whole build with a toast
     * and a null result: with three picks whose second cannot be formatted, none are sent.
     */
    private FitnessCloversInviteApiInput createInviteInput() {
        FitnessCloversInviteApiInput cloversInviteApiInput = new FitnessCloversInviteApiInput();

        for (ContactItem contactItem : selectedBuddiesContacts) {
            String name = contactItem.getName();
            String phoneNumber = PhoneNumberFormatter.formatPhoneNumber(getActivity(), contactItem.getPhoneNumber());

            if (phoneNumber == null) {
                showToast(String.format(getString(AppResources.string.invalid_phone_number),
                        contactItem.getPhoneNumber()));
                return null;
            } else {
                FitnessCloveRequestApiData requestApiData = new FitnessCloveRequestApiData(name, phoneNumber);
                cloversInviteApiInput.addRequest(requestApiData);
            }
        }

        return cloversInviteApiInput;
    }

    /**
     * Returns the contacts whose number matches any stored pending or accepted buddy, checking
     * every buddy against every contact. A buddy with id 0 is matched on its to-user number,
     * others on their own mobile number. PhoneNumberUtils.compare tolerates formatting
     * differences, and addOrUpdateContact without toasts keeps a contact that matches two buddies
     * in the list once. Empty contacts give an empty list without loading buddies.
     */
    public ArrayList<ContactItem> findExistingBuddyContacts() {

        ArrayList<ContactItem> cloversSelectedData = new ArrayList<ContactItem>();
        if (mContacts == null || mContacts.size() == 0) {
            return cloversSelectedData;
        }
        mExistingUserBuddies = loadExistingBuddies();
        String userExistingBuddyNumber;

        if (mExistingUserBuddies != null && mExistingUserBuddies.size() > 0) {
            for (FitnessCloverData clover : mExistingUserBuddies) {
                for (ContactItem contactItem : mContacts) {
                    if (clover.getId() == 0) {
                        userExistingBuddyNumber = clover.getToUserMobileNumber();
                    } else {
                        userExistingBuddyNumber = clover.getMobileNumber();
                    }
                    boolean equals = PhoneNumberUtils.compare(
                            userExistingBuddyNumber,
                            contactItem.getPhoneNumber());
                    if (equals) {
                        addOrUpdateContact(cloversSelectedData, contactItem, false);
                    }
                }
            }
        }
        Logger.debug("sonal", "selected buddies" + cloversSelectedData);
        return cloversSelectedData;

    }

    /**
     * Collects buddies with request status exactly "PENDING" (case-sensitive) from the stored
     * clovers, then appends every accepted clover. It returns the shared mBuddiesList field, which
     * is cleared on each call.
     */
    private ArrayList<FitnessCloverData> loadExistingBuddies() {
        mBuddiesList.clear();
        ArrayList<FitnessCloverData> fitnessClovers = AppPreferences.getFitnessClovers(AppContext.getInstance());
        ArrayList<FitnessCloverData> acceptedClovers = AppPreferences.getAcceptedFitnessClovers(AppContext.getInstance());

        if (fitnessClovers != null && fitnessClovers.size() > 0) {
            for (int i = 0; i < fitnessClovers.size(); i++) {

                if (fitnessClovers.get(i).getRequestStatus().equals("PENDING")) {
                    mBuddiesList.add(fitnessClovers.get(i));
                }
            }
        }

        if (!AppUtils.isListEmpty(acceptedClovers))
            mBuddiesList.addAll(acceptedClovers);
        Logger.debug(TAG, "clovers list size:" + mBuddiesList.size());
        return mBuddiesList;
    }

    /**
     * Matches with equals; a match is removed and the new item appended at the end, so the entry
     * moves to the end of the list. The toast says either "added" or that the name was updated.
     */
    private void addOrUpdateContact(ArrayList<ContactItem> contacts, ContactItem contact, boolean showToast) {
        ContactItem existingItem = null;

        for (ContactItem contactSearch : contacts) {
            if (contact.equals(contactSearch)) {
                existingItem = contactSearch;
                break;
            }
        }

        if (existingItem == null) {
            contacts.add(contact);
            if (showToast) {
                showToast(String.format(getString(AppResources.string.contact_added), contact.getName()));
            }
        } else {
            contacts.remove(existingItem);
            contacts.add(contact);
            if (showToast) {
                String msg = existingItem.getName() + "'s phone number matches " + contact.getName() + ". Name updated";
                showToast(msg);
            }
        }
    }

    private void sendInviteRequest() {

        final FitnessCloversInviteApiInput inviteInput = createInviteInput();

        // Returns without sending when createInviteInput gave null, so refresh stays visible and
        // the listener is not notified.
        if (inviteInput == null) {
            return;
        }
        // The refresh icon is hidden and the host is notified before the request is even built, so
        // both happen whether or not it later succeeds.
        mRefresh.setVisibility(View.GONE);
        mListener.onInviteRequested();
        Logger.debug("sonal", "API Input is: " + gson.toJson(inviteInput));
        HashMap<String, String> headers = new HashMap<>();
        // The server receives the user id in this header; it comes from the preference read in
        // onCreateView.
        headers.put("x-clove-user-id", mUserId);
        try {

            // The input is serialized with Gson and parsed back into a JSONObject because the
            // request class takes a JSONObject body; this copy is only logged, and the body is
            // built again the same way below.
            JSONObject inviteRequestJson = new JSONObject(gson.toJson(inviteInput));
            Logger.debug("sonal", "json object is: " + inviteRequestJson);
            String url = RequestManager.getInstance().buildUrl("fitness/buddy/request");

            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.POST, url,
                    new JSONObject(gson.toJson(inviteInput)),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            {
                                Logger.debug("sonal", response.toString());
                                ApiResponse2<FitnessCloversRequestLogsData> data = gson.fromJson(response.toString(),
                                        new TypeToken<ApiResponse2<FitnessCloversRequestLogsData>>() {
                                        }.getType());
                                // On "OK" the returned request logs are only logged and
                                // AppPreferences.startFitnessCloversService is called; any other
                                // status shows a generic error toast.
                                if (data.getStatus().contentEquals("OK")) {

                                    ArrayList<FitnessCloverData> buddies = data.getData().getRequestLogs();
                                    AppPreferences.startFitnessCloversService(AppContext.getInstance());
                                    Logger.debug(TAG, "Buddies request log :" + buddies);

                                } else {
                                    Logger.debug("sonal", "Error in fitness/buddy/request " + data.getMessage());
                                    Toast toast = makeToast(AppResources.string.unexpected_error, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors show nothing to the user; they are logged and recorded as an
                    // API_ERROR analytics event.
                    Logger.debug(TAG, "Volley Error: " + error);

                    logLegacyEvent(CloveAnalyticsEvent.API_ERROR, "Add Fitness Clovers" + error.toString(), getScreenName(), "fragment");
                }
            }, headers);
            // Retries follow RequestManager.DEFAULT_RETRY_POLICY.
            request.setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            // A JSON or request-building failure is only logged; by this point the refresh icon is
            // already hidden and the host has been notified.
            Logger.debug(TAG, "Exception : " + e.toString());
        }
    }

    private void showContacts(ArrayList<ContactItem> contacts) {
        mContacts = contacts;
        // A new adapter is created on each call and replaces any earlier one, wired back to this
        // fragment for selection callbacks.
        mShowContactsAdapter = new ShowContactsAdapter(getActivity(),
                mContacts, FitnessInvitesCloversFragment.this, true);

        mRecyclerView.setAdapter(mShowContactsAdapter);

        // Each call builds a new list, so selectedBuddies and existingBuddies start with the same
        // contacts but are separate objects; toggling selection never changes the locked set.
        selectedBuddies = findExistingBuddyContacts();
        existingBuddies = findExistingBuddyContacts();

        mShowContactsAdapter.updateSelections(selectedBuddies,existingBuddies, getActivity());
        setupSearchListeners();
    }

    private void setupSearchListeners() {

        // Keeps the search field expanded instead of collapsed to an icon.
        mSearchEditText.setIconifiedByDefault(false);

        mSearchEditText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView's default; filtering
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is lower-cased with the default locale before filtering, and the
                // listener reads the field, so it always targets the newest adapter.
                if (mShowContactsAdapter != null)
                    mShowContactsAdapter.filter(newText.toLowerCase(Locale.getDefault()));
                return false;

            }
        });

        mSearchEditText.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The cast picks the String overload of filter; null is passed when the search is
                // closed.
                mShowContactsAdapter.filter((String) null);
                return false;
            }
        });

    }

    /**
     * An inner class, so it can call showContacts and showProgress on the fragment; the given
     * context is used only to read the phone contacts.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the showProgress(true) call is guarded: the bar appears on loads not started
            // from refresh, where the spinning icon shows progress instead.
            if(rotateAnim==null)
            showProgress(true);
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            return loadContacts(params);
        }

        protected ArrayList<ContactItem> loadContacts(Void... params) {
            return AppUtils.getPhoneContacts(mContext);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            onContactsLoaded(contacts);
        }

        protected void onContactsLoaded(ArrayList<ContactItem> contacts) {
            try {
                // The result is stored in the session holder, so a later load in onStart or after
                // a permission grant uses it instead of querying the phone. Any exception while
                // showing is logged and dropped.
                AppSessionHolder.getInstance().setContacts(contacts);
                showContacts(contacts);
                showProgress(false);
                if( rotateAnim != null && rotateAnim.hasStarted()) {
                    // Clearing the view's animation stops the refresh spin started in the click
                    // handler.
                    mRefresh.setAnimation(null);
                }
            }catch(Exception e){
                Logger.debug(TAG, e.toString());
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        // Attaching to a host that lacks the listener interface throws; super.onAttach runs only
        // for a valid host.
        if (context instanceof WhatsAppInviteBuddies) {
            mListener = (WhatsAppInviteBuddies) context;
            super.onAttach(context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so it is not held after detach.
        mListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant runs the same load sequence as onStart; a denial, or an empty result array when
        // the prompt is cancelled, only hides the progress bar and leaves the list empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (mContacts == null) {

                ArrayList<ContactItem> appSessionContacts =
                        AppSessionHolder.getInstance().getContacts();
                if (appSessionContacts == null) {
                    RetrieveContactsTask retrieveContactsTask =
                            new RetrieveContactsTask(getActivity());
                    retrieveContactsTask.execute();
                } else {
                    mContacts = new ArrayList<>();
                    mContacts.addAll(appSessionContacts);
                    showContacts(mContacts);
                }

            } else {
                showProgress(false);
                if (selectedBuddies.size() == 0 || mShowContactsAdapter == null) {
                    showContacts(mContacts);
                }
            }
        } else {
            // Permission to read the contacts is missing.
            showProgress(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code, not only SETTINGS_ACTIVITY_REQUEST_CODE: permission is
        // checked again, and if it is still missing the prompt or dialog repeats and loading
        // waits.
        if (checkContactsPermission()) {
            return;
        }

        if (mContacts == null) {
            ArrayList<ContactItem> appSessionContacts = AppSessionHolder.getInstance().getContacts();
            if (appSessionContacts == null) {
                RetrieveContactsTask retrieveContactsTask = new RetrieveContactsTask(getActivity());
                retrieveContactsTask.execute();
            } else {
                mContacts = new ArrayList<>();
                mContacts.addAll(appSessionContacts);
                showContacts(mContacts);
            }
        } else {
            showProgress(false);
            if (selectedBuddies.size() == 0 || mShowContactsAdapter == null) {
                showContacts(mContacts);
            }
        }
    }
}
