/*
 * Shows the user's invited guardians as a list and lets them send an SMS reminder to one of them.
 * On start it takes the phone contacts from the session holder, or loads them on a background
 * task. It then keeps only the contacts whose numbers match an invitee, and wraps each match in an
 * InviteRecord that carries that invitee's accept status. The resulting list feeds a
 * ShowSelectedAngelAdapter, and the fragment acts as that adapter's resend callback, which builds
 * and sends the reminder text. While started it listens on the event bus, and each new invitee
 * list is matched again against the same contacts.
 */
package lanvivel.commons.angelsui;

import com.squareup.otto.Subscribe;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.model.server.MyInviteesContainer;
import lanvivel.commons.model.server.MyInviteesModel;

import com.google.gson.Gson;

import java.util.ArrayList;

import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.AppSessionHolder;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.ContactItem;
import unnamed.InviteRecord;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.R;
import unnamed.PreferenceHelper;
import unnamed.PrefKey;

public class SelectedAngelShowFragment extends BaseFragment implements CloveResendInviteInterFace {

    /**
     * TAG serves both as the screen name and as the tag under which requests are cancelled in
     * onDestroyView.
     */
    private static final String TAG = "SelectedAngelShowFragment";
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    ShowSelectedAngelAdapter mShowContactsAdapter;
    private ProgressBar mProgressBar;
    private EditText mSearchEditText;
    /**
     * Phone contacts that invitees are matched against. This stays null until the first load
     * finishes and is kept across view recreation, so onStart can skip reloading.
     */
    ArrayList<ContactItem> mContacts;
    /**
     * Records currently on screen. setupContacts and onInviteesUpdated replace this list, and the
     * row click listener reads the field at click time, so a tap always indexes into the newest
     * list.
     */
    ArrayList<InviteRecord> selectedGuardians = new ArrayList<>();
    private Button mSubmitButton;
    private SelectedAngelShowFragmentListener mListener;
    /**
     * Kept so that setupContacts can remove the previous listener before it adds a new one.
     */
    private RecyclerTouchListener mTouchListener;
    Gson gson = new Gson();

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selected_angel_show, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.selected_angels_lv_contacts);
        mProgressBar = (ProgressBar) view.findViewById(R.id.selected_angels_contacts_progress_bar);
        mSubmitButton = (Button) view.findViewById(R.id.selected_angels_invite_more_button);
        mSubmitButton.setEnabled(true);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view1) {
                onInviteMoreClicked();
            }
        });

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        return view;
    }

    @Override public void onStart() {

        // There are three cases. If contacts are already held from an earlier start, they are
        // reused. If the session holder has them cached, those are used. If neither is available,
        // the task loads them and shows the progress bar until it finishes.
        if (mContacts == null) {
            ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
            if (contacts == null) {
                RetrieveContactsTask getContactsTask = new RetrieveContactsTask(getActivity());
                getContactsTask.execute();
            } else {
                setupContacts(contacts);
            }
        } else {
            showProgress(false);
            setupContacts(mContacts);
        }

        // Registration comes after setup and is undone in onStop, so Otto delivers invitee updates
        // here only while the fragment is started.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
    }

    @Override public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        super.onStop();
    }

    /**
     * If contacts are not loaded yet, buildGuardiansFromInvitees returns an empty list, and an
     * existing adapter is emptied until the next setupContacts. The same list is passed as both
     * rows and selection, so each row finds itself in the selection.
     */
    @Subscribe public void onInviteesUpdated(MyInviteesContainer myInviteesContainer) {
        selectedGuardians = buildGuardiansFromInvitees(myInviteesContainer.getInvitees());
        if (mShowContactsAdapter != null && selectedGuardians != null) {
            mShowContactsAdapter.setContacts(selectedGuardians);
            mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host cannot receive onInviteMore, instead of failing later
        // on a button tap.
        if (context instanceof SelectedAngelShowFragmentListener) {
            mListener = (SelectedAngelShowFragmentListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement SelectedAngelShowFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        showProgress(false);
        // Cancels the RequestManager requests queued under TAG.
        RequestManager.getInstance().cancelRequests((Object) TAG);
        super.onDestroyView();
    }

    @Override public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onInviteMoreClicked must only run while the fragment is attached.
        mListener = null;
    }

    /**
     * Compares every stored invitee with every contact using PhoneNumberUtils.compare, which
     * tolerates formatting differences such as separators. With no contacts loaded the result is
     * empty. findGuardianByPhone keeps a single record per number, and a later match replaces an
     * earlier one. For example, invitees [P status 0, Q status 1] that both match contact C give
     * [C with status 1].
     */
    public ArrayList<InviteRecord> buildSelectedGuardians() {
        ArrayList<InviteRecord> contactsBuildArray = new ArrayList<>();

        if (mContacts == null || mContacts.size() == 0) {
            return contactsBuildArray;
        }

        for (MyInviteesModel guardian : AppPreferences.getInvitees(getActivity())) {
            for (ContactItem contact : mContacts) {
                if (PhoneNumberUtils.compare(guardian.getPhoneNumber(), contact.getPhoneNumber())) {
                    InviteRecord phoneRecordMatch =
                            findGuardianByPhone(contactsBuildArray, contact.getPhoneNumber());
                    if (phoneRecordMatch != null) {
                        contactsBuildArray.remove(phoneRecordMatch);
                    }
                    contactsBuildArray.add(
                            new InviteRecord(contact.getLookupKey(), contact.getName(),
                                    contact.getPhoneNumber(), contact.getId(),
                                    guardian.getAcceptStatus()));
                }
            }
        }

        return contactsBuildArray;
    }

    /**
     * Uses the same matching and de-duplication as buildSelectedGuardians, but over the invitees
     * passed in rather than those stored in preferences. A null list returns an empty result.
     */
    public ArrayList<InviteRecord> buildGuardiansFromInvitees(
            ArrayList<MyInviteesModel> invitees) {
        ArrayList<InviteRecord> contactsBuildArray = new ArrayList<>();

        if (mContacts == null || mContacts.size() == 0 || invitees == null) {
            return contactsBuildArray;
        }

        for (MyInviteesModel guardian : invitees) {
            for (ContactItem contact : mContacts) {
                if (PhoneNumberUtils.compare(guardian.getPhoneNumber(), contact.getPhoneNumber())) {
                    InviteRecord phoneRecordMatch =
                            findGuardianByPhone(contactsBuildArray, contact.getPhoneNumber());
                    if (phoneRecordMatch != null) {
                        contactsBuildArray.remove(phoneRecordMatch);
                    }
                    contactsBuildArray.add(
                            new InviteRecord(contact.getLookupKey(), contact.getName(),
                                    contact.getPhoneNumber(), contact.getId(),
                                    guardian.getAcceptStatus()));
                }
            }
        }

        return contactsBuildArray;
    }

    /**
     * The order matters here. mContacts must be assigned before buildSelectedGuardians reads it,
     * and the adapter is then built from that result. The adapter receives one list as both its
     * rows and its selection.
     */
    private void setupContacts(ArrayList<ContactItem> contacts) {
        mContacts = contacts;
        selectedGuardians = buildSelectedGuardians();
        mShowContactsAdapter =
                new ShowSelectedAngelAdapter(getActivity(), selectedGuardians, this);
        mRecyclerView.setAdapter(mShowContactsAdapter);
        mShowContactsAdapter.setSelectedContacts(selectedGuardians);
        // Without removing the old listener, every call would add another one, and a single tap
        // would open one dialog per listener.
        if (mTouchListener != null) {
            mRecyclerView.removeOnItemTouchListener(mTouchListener);
        }
        mTouchListener =
                new RecyclerTouchListener(AppContext.getContext(), mRecyclerView,
                        new RecyclerTouchListener.ClickListener() {
                            @Override
                            public void onItemClick(final View view, final int position) {

                                // position comes from the adapter's displayed, filtered list but
                                // indexes selectedGuardians. The two match only while the adapter
                                // shows its full list.
                                showResendDialog(getActivity(), selectedGuardians, position);
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {
                            }
                        });
        mRecyclerView.addOnItemTouchListener(mTouchListener);
    }

    /**
     * mProgressBar is assigned in onCreateView, so this must only run once the view exists.
     */
    private void showProgress(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showToast(String text) {
        // Any exception from building or showing the toast is dropped, so the toast cannot
        // interrupt the SMS path that calls it.
        try {
            Toast toast = makeToast(text, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
        }
    }

    private void onInviteMoreClicked() {
        mListener.onInviteMore();
    }

    @Override public void onContactSelected(ContactItem contact) {

    }

    @Override public void onContactDeselected(ContactItem contact) {

    }

    /**
     * The template takes two %s values in order: the user's name from preferences, then the share
     * URL. When no URL is stored, PreferenceHelper falls back to the built-in default.
     */
    @Override public void onResendInvite(InviteRecord invite) {
        String smsBody = "Hi %s! I have nominated you as my " +
                "Safety Guardian. Please install COVENET app at %s to accept the invite.";
        String inviteNumber = invite.getPhoneNumber();
        String name = AppPreferences.getUserModel(getActivity()).getName();
        String modifiedSmsBody =
                String.format(smsBody, name,
                        PreferenceHelper.getString(getActivity(), PrefKey.APP_SHARE_URL, "http://share.example/app"));
        sendSmsReminder(inviteNumber, modifiedSmsBody);
    }

    private void sendSmsReminder(String phoneNumber, String message) {
        SmsManager sm = SmsManager.getDefault();
        // divideMessage splits text longer than one SMS into parts, so the whole reminder goes out
        // as a single multipart send.
        ArrayList<String> parts = sm.divideMessage(message);
        // The sent and delivery intents are null, so no result comes back, and the toast below
        // only confirms that the send was requested.
        sm.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        showToast(getResources().getString(R.string.sms_reminder_sent));
    }

    /**
     * Returns the first record whose number loosely equals phoneNumber, or null when none does.
     * The two build methods use it to keep one record per number.
     */
    private InviteRecord findGuardianByPhone(ArrayList<InviteRecord> array, String phoneNumber) {
        for (InviteRecord record : array) {
            if (PhoneNumberUtils.compare(record.getPhoneNumber(), phoneNumber)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Shows the re-invite dialog for the selected guardian.
     */

    @SuppressWarnings("deprecation")
    public void showResendDialog(final Context context, final ArrayList<InviteRecord> selected_list,
            final int position) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.delete_dialog);

        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
        Button dialogButtonDelete = (Button) dialog.findViewById(R.id.dialog_delete);

        TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_message);
        dialogText.setText("Do u want to Re-Invite?");

        dialogButtonDelete.setText("Re-Invite");
        // With the cancel button hidden, the re-invite button is the only button left on the
        // dialog.
        dialogButtonCancel.setVisibility(View.GONE);
        // if button is clicked, close the custom dialog

        String name = selected_list.get(position).getName();
        // Shows the tapped guardian's name as a long toast while the dialog opens. get throws if
        // position falls outside selected_list.
        int duration = Toast.LENGTH_LONG;
        Toast toast = makeToast(name, duration);
        toast.show();
        dialogButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button only closes the dialog. The SMS reminder is sent from the adapter's
                // resend button, through onResendInvite.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * As an inner class, the task calls the fragment's showProgress and setupContacts on the main
     * thread in onPreExecute and onPostExecute. Only the contact query runs in the background.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        protected ArrayList<ContactItem> doInBackground(Void... args) {
            return loadContacts(args);
        }

        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            updateContacts(contacts);
        }

        protected ArrayList<ContactItem> loadContacts(Void... args) {
            return AppUtils.getPhoneContacts(mContext);
        }

        /**
         * If setupContacts throws, the error is logged and showProgress(false) is skipped, so the
         * progress bar stays visible.
         */
        protected void updateContacts(ArrayList<ContactItem> contacts) {
            try {
                setupContacts(contacts);
                showProgress(false);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * The host activity must implement this, as onAttach enforces.
     */
    public interface SelectedAngelShowFragmentListener {
        void onInviteMore();
    }
}
