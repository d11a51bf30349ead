/*
 * Shows the panic-cancel screen, where OK just closes it and abort opens a guardian quiz. onStart
 * loads phone contacts from the session holder or a background task, and setContacts derives the
 * guardians as accepted nominees whose numbers appear among them. The abort button falls back to
 * all accepted nominees when AppUtils reports that list empty, then opens CancelPanicDialog. The
 * dialog's adapter calls back into onSafetyAnswerCorrect or onSafetyAnswerWrong. Only a correct
 * answer sends the deletepanicscenario request, and an ok reply posts a CloveCMPanicEndMessage on
 * the event bus.
 */
package com.lanvivel.android.clove.ui.paniccancel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.panichandlernew.RescueStatus;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.Logger;
import unnamed.AppSessionHolder;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.ContactItem;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;

public class PanicCancelActivity extends CloveBaseActivity implements PanicCancelListener {

    private static final String TAG = PanicCancelActivity.class.getSimpleName();
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView okButton;
    private TextView abortButton;
    private ProgressBar mProgressBar;
    /**
     * Null until onStart loads contacts; once set, onStart does not load them again for this
     * instance.
     */
    private ArrayList<ContactItem> mContacts;

    private ArrayList<MyNomineeModel> mExistingUserNominees;

    /**
     * Read once from preferences and sent both as the request's panicCode and in the end message.
     */
    private String mPanicCode;

    private CancelPanicDialog cancelPanicDialog;

    /**
     * Guardians the quiz draws its answer from; replaced by every setContacts call and filled from
     * nominees on abort if still empty.
     */
    private ArrayList<ContactItem> slecetedGuardians;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_cancel);
        initViews();

        mPanicCode = PreferenceHelper.getString(getApplicationContext(), PrefKey.PANIC_CODE, "");

    }

    private void initViews() {
        mTitle = (TextView) findViewById(R.id.panic_activated_title_one);
        mSubTitle = (TextView) findViewById(R.id.panic_cancel_title_two);
        okButton = (TextView) findViewById(R.id.ok_button);
        abortButton = (TextView) findViewById(R.id.abort_button);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mTitle.setText(getString(R.string.panic_cancel_title));
        mSubTitle.setText(getString(R.string.panic_cancel_subtitle));

        okButton.setText(getString(R.string.ok_button));
        abortButton.setText(getString(R.string.abort_button));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only logs and closes the screen; nothing is sent to cancel the panic on this
                // path.
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Safety panic cancel screen",
                        getScreenName(), "activity");
                finish();
            }
        });

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.SAFETY_PANIC_ABORT, "Safety panic cancel screen",
                        getScreenName(), "activity");
                // The dialog opens with the guardians found among the contacts, whether or not
                // contacts are loaded.
                if (AppUtils.isListEmpty(slecetedGuardians)) {
                    // Fall back to the accepted nominees when no guardian was matched from contacts.
                    mExistingUserNominees = AppPreferences.getNominees(PanicCancelActivity.this);
                    // Only nominees whose accept status is ACCEPT are used, each wrapped with its
                    // name and number; the list is created here because contacts may not have
                    // loaded yet, leaving it null.
                    for (MyNomineeModel nominee : mExistingUserNominees) {
                        if (nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                            ContactItem contactItem = new ContactItem("-1",nominee.getNomineeName(),nominee.getNomineeMobileNumber(), -1);
                            if (slecetedGuardians == null) {
                                slecetedGuardians = new ArrayList<>();
                            }
                            slecetedGuardians.add(contactItem);
                        }
                    }
                }
                // Called on every abort tap, so each tap builds a new dialog with a freshly chosen
                // answer and decoys.
                showCancelDialog();
            }
        });
    }

    /**
     * Both lists travel as Serializable arguments that the dialog reads in its onCreate, while the
     * listener is set on the instance itself rather than in the bundle.
     */
    private void showCancelDialog() {
        cancelPanicDialog = CancelPanicDialog.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_guardians", slecetedGuardians);
        bundle.putSerializable("phone_contact_list", mContacts);
        cancelPanicDialog.setArguments(bundle);
        cancelPanicDialog.setListener(PanicCancelActivity.this);
        cancelPanicDialog.show(getFragmentManager(), CancelPanicDialog.class.getSimpleName());
        cancelPanicDialog.setCancelable(true);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void setProgressBarVisible(boolean isVisible) {
        if (isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Contacts are loaded before super.onStart: a session copy is used at once, otherwise
     * RetrieveContactsTask loads them off the main thread and calls setContacts when done. Copying
     * into a new list keeps later changes to mContacts off the session's list.
     */
    @Override
    public void onStart() {

        if (mContacts == null) {
            ArrayList<ContactItem> contactsFromSession = null;
            contactsFromSession = AppSessionHolder.getInstance().getContacts();
            // Contacts not in session.
            if (contactsFromSession == null) {
                new RetrieveContactsTask(this).execute();
            } else {
                mContacts  = new ArrayList<>();
                mContacts.addAll(contactsFromSession);
                setContacts(mContacts);
            }
        }
        super.onStart();
    }

    /**
     * The delete request is only queued here, so the result dialog shows and the quiz closes
     * before the server replies; cancelPanicDialog is set by showCancelDialog, the only path to
     * the quiz whose adapter calls this.
     */
    @Override
    public void onSafetyAnswerCorrect() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Safety security right answer",
                getScreenName(), "dialog");
        deletePanicScenario();
        SecurityAnswerDialog securityAnswerDialog = SecurityAnswerDialog.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("security_answer", getString(R.string.correct_answer));
        securityAnswerDialog.setArguments(bundle);
        securityAnswerDialog.show(getFragmentManager(), SecurityAnswerDialog.class.getSimpleName());
        securityAnswerDialog.setCancelable(false);
        cancelPanicDialog.dismiss();

    }

    /**
     * Shows the wrong-answer dialog and sends no request, so the user can tap abort again for a
     * new quiz.
     */
    @Override
    public void onSafetyAnswerWrong() {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Safety security wrong answer",
                getScreenName(), "dialog");
        cancelPanicDialog.dismiss();
        SecurityAnswerDialog securityAnswerDialog = SecurityAnswerDialog.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("security_answer", getString(R.string.wrong_answer));
        securityAnswerDialog.setArguments(bundle);
        securityAnswerDialog.show(getFragmentManager(), SecurityAnswerDialog.class.getSimpleName());
        securityAnswerDialog.setCancelable(false);
    }

    /**
     * Recomputes the guardians from the new contacts, overwriting any list the abort fallback
     * built.
     */
    private void setContacts(ArrayList<ContactItem> contacts) {
        mContacts = contacts;
        slecetedGuardians = findAcceptedGuardians();
    }

    /**
     * Returns an empty list for null or empty contacts. Otherwise checks every nominee against
     * every contact with PhoneNumberUtils.compare, which tolerates formatting differences, and
     * keeps accepted matches through addOrUpdateContact, so two contact entries with the same
     * number leave one guardian, the later one.
     */
    public ArrayList<ContactItem> findAcceptedGuardians() {
        ArrayList<ContactItem> guardians = new ArrayList<>();
        if (mContacts == null || mContacts.size() == 0){
            return guardians;
        }

        mExistingUserNominees = AppPreferences.getNominees(PanicCancelActivity.this);
        for (MyNomineeModel nominee: mExistingUserNominees) {
            for (ContactItem item: mContacts) {
                if (PhoneNumberUtils.compare(nominee.getNomineeMobileNumber(), item.getPhoneNumber()) && nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                    addOrUpdateContact(guardians, item, false);
                }
            }
        }

        return guardians;
    }

    /**
     * Finds the first item whose number compares equal; a match is removed and the new item
     * appended, so an updated entry moves to the end. findAcceptedGuardians passes showToast
     * false, so that path shows no toast.
     */
    private void addOrUpdateContact(ArrayList<ContactItem> guardians, ContactItem item, boolean showToast) {
        // Iterate through top contacts and check if the typed phone number exists. If it does, we will override.
        ContactItem existingContact = null;
        for (ContactItem topContact : guardians) {
            if (PhoneNumberUtils.compare(topContact.getPhoneNumber(), item.getPhoneNumber())) {
                existingContact = topContact;
                break;
            }
        }

        if (existingContact == null) {
            // We didn't find a match, add this as a new contact.
            guardians.add(item);
            if (showToast) {
                makeToast(this, String.format(getString(R.string.contact_added), item.getName()), Toast.LENGTH_LONG).show();
            }
        } else {
            // We found a match, let's override this old contact's name.
            guardians.remove(existingContact);
            guardians.add(item);
            if (showToast) {
                makeToast(this, existingContact.getName() + "'s phone number matches " + item.getName() + ". Name updated", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inner rather than static so onPostExecute can reach the activity's setContacts and progress
     * bar; doInBackground runs on a worker thread and onPostExecute on the main thread.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {

        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            return loadContacts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contactItems) {
            onContactsLoaded(contactItems);
        }

        protected ArrayList<ContactItem> loadContacts(Void... voids) {
            ArrayList<ContactItem> contacts;
            contacts = AppUtils.getPhoneContacts(mContext);
            return contacts;
        }

        /**
         * Exceptions are logged at debug level and dropped; if setContacts fails after assigning
         * mContacts, onStart will not retry and the progress bar stays visible.
         */
        protected void onContactsLoaded(ArrayList<ContactItem> contacts) {
            try {
                setContacts(contacts);
                setProgressBarVisible(false);
            } catch (Exception ex) {
                Logger.debug(TAG, ex.toString());
            }
        }
    }

    @Override
    public String getScreenName() {
        // Passed as the screen name in each analytics event logged here.
        return "C88_Safety_Panic_Screen";
    }

    /**
     * Posts userID, panicCode and a FALSE_ALARM rescue status to deletepanicscenario; if building
     * the JSON fails, the error is logged and nothing is sent.
     */
    private void deletePanicScenario () {
        JSONObject params = new JSONObject();
        String panicCode = mPanicCode;
        try {
            params.put("userID", AppPreferences.getUserId(getApplicationContext()));
            params.put("panicCode", panicCode);
            params.put("rescueStatus", RescueStatus.FALSE_ALARM.toString());

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return;
        }

        String url = RequestManager.getInstance().buildUrl("deletepanicscenario");

        ApiRequest addCmd =  new ApiRequest (Request.Method.POST, url, params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        onStatusResponse((JSONObject) response);
                    }

                    private void onStatusResponse(JSONObject response) {
                        String status = response.optString ("status");
                        // A status of ok in any letter case shows the success toast and posts the
                        // end message; any other or missing status is ignored.
                        if (status.equalsIgnoreCase("ok")) {
                            makeToast(PanicCancelActivity.this, "Safety mode cancelled successfully", Toast.LENGTH_LONG).show();
                            EventBus.getInstance().getBus().post(new CloveCMPanicEndMessage(mPanicCode));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The class is compared exactly, so only a NoConnectionError itself gets the
                // connection message; every other error, including subclasses, gets the generic
                // one.
                if (error.getClass().equals(NoConnectionError.class)) {
                    makeToast(PanicCancelActivity.this, getString(R.string.checkyourinternet), Toast.LENGTH_LONG).show();
                }else {
                    makeToast(PanicCancelActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                }
            }
        }) ;

        addCmd.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(addCmd);
    }
}
