/*
 * Lists the quiz options and judges a tap. The constructor appends the chosen guardian to the
 * given list and shuffles it, changing the caller's list in place. Each bound row gets a click
 * handler that compares the tapped item's phone number with the guardian's and reports correct or
 * wrong to the listener.
 */
package com.lanvivel.android.clove.ui.paniccancel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.ContactItem;

public class PanicCancelAdapter extends RecyclerView.Adapter {

    private static final String TAG = "PanicCancelAdapter" ;


    private final PanicCancelListener listener;
    private final Context mContext;
    private final ArrayList<ContactItem> mRandomContacts;
    private final ContactItem mSelGuardian;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder builds every holder as a CancelDialogHolder.
        bindHolder((CancelDialogHolder)holder, position);
    }

    /**
     * The list is kept rather than copied, so the dialog's own list grows by one and its order
     * changes.
     */
    public PanicCancelAdapter(Context context, ArrayList<ContactItem> contacts,
                              ContactItem guardian, PanicCancelListener listener) {
        mRandomContacts = contacts;
        mSelGuardian = guardian;

        // Mix the real guardian in among the other options.
        mRandomContacts.add(mSelGuardian);
        Collections.shuffle(mRandomContacts);

        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CancelDialogHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .security_contact_item, parent, false);
        return new PanicCancelAdapter.CancelDialogHolder(v);
    }

    public void bindHolder(CancelDialogHolder holder, int position) {
        final ContactItem guardian = mRandomContacts.get(position);
        holder.contactName.setText(guardian.getName());

        holder.contactName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Matching is by exact phone string, so any option with the guardian's number
                    // counts as correct, not only the guardian item.
                    if (guardian.getPhoneNumber().equals(mSelGuardian.getPhoneNumber())) {
                        listener.onSafetyAnswerCorrect();
                     } else {
                        listener.onSafetyAnswerWrong();
                    }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mRandomContacts.size();
    }

    public class CancelDialogHolder extends RecyclerView.ViewHolder {

        public TextView contactName;

        public CancelDialogHolder(View itemView) {
            super(itemView);

            contactName = (TextView) itemView.findViewById(R.id.guardian_option);
        }
    }
}
