/*
 * Lets the user choose mock-mode guardians from the stored nominees who have accepted and who also
 * appear in the phone's contacts, then sends the choice to the server. onStart gets contacts from
 * the session cache or a background task. setContacts turns them into candidates and a new
 * GuardianListAdapter2 that reports each change to onNomineeChanged. Once the selection reaches
 * minGuardians the submit button appears. Pressing it saves the matching nominees and, when no
 * panic code is stored, runs enableTestMode, whose success opens SelectedGuardiansDialog.
 * initViews must run before onStart, because setContacts and setProgressVisible use its views.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyNomineeModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteApiInput;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuardianInviteFragment extends BaseFragment implements NomineeSelectionListener {
    private static final String LOG_TAG = "ky";
    private RecyclerView contactsList;
    private GuardianListAdapter2 contactsAdapter;
    private ArrayList<ContactItem> contacts;
    private ArrayList<MyNomineeModel> allNominees;
    /**
     * Starts empty so onStart's size check works before any contacts are set.
     */
    private ArrayList<MyNomineeModel> candidates = new ArrayList<>();
    /**
     * Stays null until the adapter first calls onNomineeChanged; the submit button becomes visible
     * only there, so its click always sees a list.
     */
    private ArrayList<MyNomineeModel> selectedNominees;
    private View rootView;
    private TextView selectTitle;
    /**
     * Selection size threshold: with the value 1, one selected nominee shows the submit button and
     * none hides it.
     */
    private int minGuardians = 1;
    private ProgressBar progressBar;
    private Button submitButton;
    Gson gson = new Gson();


    /**
     * Reads the phone's contacts off the main thread; onPreExecute and onPostExecute run on the
     * main thread, showing the progress bar before the read and handing the result to setContacts
     * after it.
     */
    class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context context;

        public LoadContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressVisible(true);
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            ArrayList<ContactItem> contacts = AppUtils.getPhoneContacts(context);
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            onContactsLoaded(contacts);
        }

        /**
         * Any exception from setContacts or from hiding the progress bar is logged and not
         * rethrown.
         */
        protected void onContactsLoaded(ArrayList<ContactItem> contactList) {
            try {
                setContacts(contactList);
                setProgressVisible(false);
            } catch (Exception e) {
                Logger.log(LOG_TAG, e.toString());
            }
        }
    }

    public GuardianInviteFragment() {
        // Required empty public constructor
    }

    /**
     * Uses the session cache when it has contacts, else loads them in the background. On a return
     * visit the adapter is rebuilt only if there are no candidates or no adapter yet; a list made
     * again gets the kept adapter.
     */
    @Override
    public void onStart() {
        // contacts is null only before the first load; a cached session list skips the background
        // read.
        if (contacts == null) {
            ArrayList<ContactItem> buffer = AppSessionHolder.getInstance().getContacts();
            if (buffer == null) {
                // The task holds the activity as its Context while it reads contacts.
                new LoadContactsTask(getActivity()).execute();
            } else {
                setContacts(buffer);
            }
        } else {
            setProgressVisible(false);
            if (candidates.size() == 0 || contactsAdapter == null) {
                setContacts(contacts);
            } else if (contactsList.getAdapter() == null) {
                contactsList.setAdapter(contactsAdapter);
            }
        }
        super.onStart();
    }

    @Override
    public void onNomineeChanged(MyNomineeModel nominee) {
        // The adapter holds the selection; this copy is what the submit button sends.
        selectedNominees = contactsAdapter.getSelectedNominees();
        if (selectedNominees.size() >= minGuardians) {
            submitButton.setVisibility(View.VISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }

    private void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each call recomputes candidates from the stored nominees and replaces the adapter with a new
     * one built on them.
     */
    private void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
        candidates = findAcceptedNominees();
        contactsAdapter = new GuardianListAdapter2(getActivity(), candidates, this);
        contactsList.setAdapter(contactsAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.drill_mode_invite_guardians_layout, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        selectTitle = (TextView) rootView.findViewById(R.id.select_guardians_text);
        contactsList = (RecyclerView) rootView.findViewById(R.id.recycler_mock_contacts);
        contactsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactsList.setHasFixedSize(true);
        submitButton = (Button) rootView.findViewById(R.id.submit_button);
        // Hidden until onNomineeChanged sees enough selected nominees.
        submitButton.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.notify_contacts_progressbar);
        selectTitle.setText(getString(R.string.select_guardians_text));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drill-mode nominees are saved before the panic-code check, so they are
                // stored even when no request is sent.
                saveSelectedNominees(selectedNominees);
                // The request is sent only when PANIC_CODE is empty; a stored panic code gives the
                // already_raised_panic toast instead.
                if (AppUtils.isNullOrEmpty(PreferenceHelper.get(getActivity(), PrefKey.PANIC_CODE, ""))) {
                    enableTestMode();
                } else {
                    makeToast(getString(R.string.already_raised_panic), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showSelectedGuardiansDialog() {
        // Logs the selected count and the stored DRILL_MODE_TIME, using the current time when none
        // is stored.
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Mock Mode Guardians" + String.format("No of guardians in mock mode %1$d", selectedNominees.size()) + String.format("Mock mode start time is %1$d", PreferenceHelper.get(getActivity(), PrefKey.DRILL_MODE_TIME, System.currentTimeMillis())), getScreenName(), "fragment");
        SelectedGuardiansDialog dialog = SelectedGuardiansDialog.newInstance();
        Bundle args = new Bundle();
        // The dialog reads the list back under the same key in its onCreate.
        args.putSerializable("selected_guardians", selectedNominees);
        dialog.setArguments(args);
        // The dialog is not shown over a finishing activity.
        if (!getActivity().isFinishing()) {
            dialog.show(getFragmentManager(), "selected_guardians");
        }
        dialog.setCancelable(true);
    }

    /**
     * Copies each stored nominee whose mobile number equals a selected one as an exact string, in
     * stored order. A stored nominee that matches two selected entries is added twice. When
     * nothing is stored, no drill-mode list is saved.
     */
    private void saveSelectedNominees(ArrayList<MyNomineeModel> selectedNominees) {
        ArrayList<MyNomineeModel> selected = new ArrayList<>();
        ArrayList<MyNomineeModel> nominees = AppPreferences.getNominees(getActivity());
        if (!AppUtils.isListEmpty(nominees)) {
            for (MyNomineeModel nominee : nominees) {
                for (MyNomineeModel node : selectedNominees) {
                    if (node.getNomineeMobileNumber().equals(nominee.getNomineeMobileNumber())) {
                        selected.add(nominee);
                    }
                }
            }
            AppPreferences.saveDrillModeNominees(getActivity(), selected);
        }
    }

    /**
     * Sends no request if any number fails to normalize, since buildApiInput has already shown a
     * toast. On status "OK" the start time and the DRILL_MODE flag are stored before the dialog is
     * shown; an answer that comes after the user has left the screen is dropped.
     */
    private void enableTestMode() {
        GuardianInviteApiInput body = buildApiInput();
        if (body == null) {
            return;
        }
        Logger.log("Jordan", "API Input is: " + gson.toJson(body));
        setProgressVisible(true);
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Enable mock mode api", getScreenName(), "fragment");

        try {
            // The user id is part of the path, and the body is sent with PUT.
            String url = RequestManager.getInstance().buildUrl("enableTestMode/" + AppPreferences.getUserId(getActivity()));
            // The Gson form of the body is parsed again into a JSONObject, and a JSONException
            // from that ends in the catch below.
            ApiRequest request = new ApiRequest(Request.Method.PUT, url, new JSONObject(gson.toJson(body)), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Once the user has left the screen, the answer is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    setProgressVisible(false);

                    if (response != null) {
                        // The TypeToken keeps the String type argument of ApiResponse2, which a
                        // plain class literal would lose.
                        ApiResponse2<String> apiResponse = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<String>>() {}.getType());
                        // Any status other than "OK" is logged with its error and shown as the
                        // generic error toast.
                        if (apiResponse.getStatus().equals("OK")) {
                            PreferenceHelper.put(getActivity(), PrefKey.DRILL_MODE_TIME, System.currentTimeMillis());
                            PreferenceHelper.put(getActivity(), PrefKey.DRILL_MODE, true);
                            showSelectedGuardiansDialog();
                        } else {
                            Logger.log(LOG_TAG, "Error: " + apiResponse.getError());
                            makeToast(getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        makeToast(getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) {
                        return;
                    }
                    setProgressVisible(false);
                    Logger.log(LOG_TAG, "volley Error : " + error.toString());
                    // A network failure logs the same analytics event as the call itself.
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "Enable mock mode api", getScreenName(), "fragment");
                    makeToast(getString(R.string.network_access_error), Toast.LENGTH_LONG).show();
                }
            });
            // Tagged with LOG_TAG so Volley can cancel it by that tag.
            request.setTag(LOG_TAG);
            RequestManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            Logger.log(LOG_TAG, "Exception saving nominees : " + e.toString());
        }
    }

    /**
     * Normalizes each selected number; the first one that fails shows a toast with the raw number
     * and returns null, so a partial list is never sent. Example: three selected with the second
     * invalid gives one toast and no request.
     */
    private GuardianInviteApiInput buildApiInput() {
        GuardianInviteApiInput input = new GuardianInviteApiInput();
        for (MyNomineeModel nominee : selectedNominees) {
            String phoneNumber = PhoneNumberFormatter.formatPhoneNumber(getActivity(), nominee.getNomineeMobileNumber());
            if (phoneNumber == null) {
                makeToast(String.format(getString(R.string.invalid_phone_number), nominee.getNomineeMobileNumber()), Toast.LENGTH_LONG).show();
                return null;
            }
            // Each contact carries the nominee id as a string, the name and the normalized number.
            input.addContact(new ContactItem(String.valueOf(nominee.getId()), nominee.getNomineeName(), phoneNumber, -1L));
        }
        return input;
    }


    /**
     * Returns accepted nominees whose numbers match some contact under PhoneNumberUtils.compare,
     * which tolerates formatting differences. A null or empty contact list gives an empty result
     * without reading preferences.
     */
    public ArrayList<MyNomineeModel> findAcceptedNominees() {
        ArrayList<MyNomineeModel> acceptedNominees = new ArrayList<>();
        if (contacts == null || contacts.size() == 0) {
            return acceptedNominees;
        }
        allNominees = AppPreferences.getNominees(getActivity());
        for (MyNomineeModel nominee : allNominees) {
            for (ContactItem contact : contacts) {
                if (PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(), contact.getPhoneNumber())
                        && nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                    // A nominee that matches several contacts replaces itself each time, so it
                    // appears only once.
                    addOrReplaceNominee(acceptedNominees, nominee, false);
                }
            }
        }
        return acceptedNominees;
    }

    /**
     * Matches by PhoneNumberUtils.compare, and on a match removes the old entry and appends the
     * new one, moving it to the end. Example: A then B with matching numbers leaves only B.
     * findAcceptedNominees passes false, so no toast.
     */
    private void addOrReplaceNominee(ArrayList<MyNomineeModel> acceptedNominees, MyNomineeModel nominee, boolean showToast) {
        MyNomineeModel node = null;
        for (MyNomineeModel nm : acceptedNominees) {
            if (PhoneNumberUtils.compare(nm.getNomineeMobileNumber(), nominee.getNomineeMobileNumber())) {
                node = nm;
                break;
            }
        }
        if (node == null) {
            acceptedNominees.add(nominee);
            if (showToast) {
                makeToast(String.format(getString(R.string.contact_added), nominee.getNomineeName()), Toast.LENGTH_LONG).show();
            }
        } else {
            acceptedNominees.remove(node);
            acceptedNominees.add(nominee);
            if (showToast) {
                makeToast(node.getNomineeName() + "'s phone number matches " + nominee.getNomineeName() + ". Name updated", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public String getScreenName() {
        // Same name as MockSetupFragment, so both screens report under one name.
        return "C44_Mock_Mode";
    }
}
