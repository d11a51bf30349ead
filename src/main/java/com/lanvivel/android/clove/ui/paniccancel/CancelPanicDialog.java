/*
 * Runs the quiz that must be passed before a panic can be cancelled. onCreate reads the guardians
 * and phone contacts from the arguments, picks one guardian at random as the answer, and picks up
 * to four contacts as decoys after dropping the matched guardians. onViewCreated pads the decoys
 * with placeholder names and passes them, the answer and the listener to PanicCancelAdapter, which
 * mixes the answer in. Arguments must be set before creation, and setListener must be called
 * before the view is built, because the listener is read only when the adapter is made.
 */
package com.lanvivel.android.clove.ui.paniccancel;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import unnamed.AppUtils;
import unnamed.ContactItem;

public class CancelPanicDialog extends DialogFragment {

    private TextView securityTitle, securityQuestion;
    private RecyclerView guardiansRecycler;

    private ArrayList<ContactItem> selectedGuardians;
    /**
     * Shared by all instances and replaced by a new Random on every pickRandomGuardian call.
     */
    private static Random random;
    private ContactItem randomGuardian;
    private ArrayList<ContactItem> randomContacts;
    private TextView pressWatchText;
    private PanicCancelActivity listener;
    private ArrayList<ContactItem> contacts;
    /**
     * Working copy filled by pickRandomContacts; when three or fewer remain, this same list object
     * becomes randomContacts and is later padded and changed by the adapter.
     */
    private ArrayList<ContactItem> filteredContacts= new ArrayList<>();

    public static CancelPanicDialog newInstance() {
        CancelPanicDialog dialog = new CancelPanicDialog();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationDialog);
        Bundle args = getArguments();
        // Unchecked casts of serialized lists; pickRandomGuardian needs the guardian list to be
        // non-null and non-empty.
        this.selectedGuardians = (ArrayList<ContactItem>) args.getSerializable("selected_guardians");
        this.contacts = (ArrayList<ContactItem>) args.getSerializable("phone_contact_list");

        // A missing contact list becomes empty, which leaves no decoys, so placeholder names fill
        // the options.
        if (this.contacts == null) {
            this.contacts = new ArrayList<>();
        }

        // Both picks are made once here, before any view exists; contacts must already be set
        // because pickRandomContacts reads them.
        randomGuardian = pickRandomGuardian(this.selectedGuardians);
        randomContacts = pickRandomContacts();

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The dialog is the screen width less one dialog_margin, e.g. 1080 px with a 48 px margin
        // gives 1032 px.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - (int) getResources().getDimension(R.dimen.dialog_margin);
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);

        return inflater.inflate(R.layout.panic_cancel_scenario_dialog, null, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        securityTitle = (TextView) view.findViewById(R.id.security_title);
        securityQuestion = (TextView) view.findViewById(R.id.security_question);
        guardiansRecycler = (RecyclerView) view.findViewById(R.id.recycler_contactlist);

        securityTitle.setText(getString(R.string.security_title));
        securityQuestion.setText(getString(R.string.security_question));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        guardiansRecycler.setLayoutManager(layoutManager);
        guardiansRecycler.setHasFixedSize(true);

        // Pad the options with placeholder names when there are too few contacts.
        if (randomContacts.size() < 4) {
            // The size checks below run after Guardian1 is added: a list that started empty
            // reaches one and gets three more names, one that started with one reaches two and
            // gets two more, and one that started with three stops at four.
            ContactItem contactItem = new ContactItem("", "Guardian1", "", 0);
            randomContacts.add(contactItem);

            if (randomContacts.size() == 1) {
                ContactItem contactItem1 = new ContactItem("", "Guardian2", "", 0);
                randomContacts.add(contactItem1);

                ContactItem contactItem2 = new ContactItem("", "Guardian3", "", 0);
                randomContacts.add(contactItem2);

                ContactItem contactItem3 = new ContactItem("", "Guardian4", "", 0);
                randomContacts.add(contactItem3);

            } else if (randomContacts.size() == 2) {
                ContactItem contactItem1 = new ContactItem("", "Guardian2", "", 0);
                randomContacts.add(contactItem1);

                ContactItem contactItem2 = new ContactItem("", "Guardian3", "", 0);
                randomContacts.add(contactItem2);
            }

        }

        // The adapter appends randomGuardian to randomContacts, so four decoys show as five
        // options; listener is whatever setListener stored, or null if it was never called.
        PanicCancelAdapter adapter = new PanicCancelAdapter(getActivity(), randomContacts, randomGuardian, listener);
        guardiansRecycler.setAdapter(adapter);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

    }

    /**
     * Returns a uniformly random element; nextInt throws IllegalArgumentException on an empty
     * list, and a null list throws NullPointerException.
     */
    public ContactItem pickRandomGuardian(ArrayList<ContactItem> guardians) {
        random = new Random();
        return guardians.get(random.nextInt(guardians.size()));
    }

    /**
     * Removes each guardian item (by equals) for every contact with exactly the same phone string,
     * shuffles, and keeps the first four, e.g. nine contacts less one guardian leave eight, of
     * which four random ones return. addAll never clears filteredContacts, so a second call would
     * append every contact again.
     */
    public ArrayList<ContactItem> pickRandomContacts() {
        filteredContacts.addAll(contacts);
        ArrayList<ContactItem> indexes = new ArrayList<>();

        for (ContactItem guardian : selectedGuardians) {
            for (ContactItem contact : contacts) {
                if (guardian.getPhoneNumber().equals(contact.getPhoneNumber())) {
                    filteredContacts.remove(guardian);
                }
            }
        }

        Collections.shuffle(filteredContacts);

        if (filteredContacts.size() > 3) {
            indexes.add(filteredContacts.get(0));
            indexes.add(filteredContacts.get(1));
            indexes.add(filteredContacts.get(2));
            indexes.add(filteredContacts.get(3));

        } else {
            indexes = filteredContacts;
        }

        return indexes;
    }

    public void setListener(PanicCancelActivity listener) {
        this.listener = listener;
    }
}
