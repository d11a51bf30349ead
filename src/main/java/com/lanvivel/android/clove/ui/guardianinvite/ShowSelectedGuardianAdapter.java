/*
 * Shows invite records in a RecyclerView list and marks the rows whose contact appears in a
 * separately supplied selection. Binding reads the row's record from mFilteredContacts by position
 * and fills in the name, phone and photo. It wires the resend button to the click interface, then
 * scans mSelectedContacts for a record with the same contact id to set the tick icon, status text
 * and background colour. setSelectedInvites replaces the selection and triggers a full rebind.
 * View creation is handed to the parent adapter.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.InviteRecord;

public class ShowSelectedGuardianAdapter extends ShowContactsAdapter {

    private Context mContext;


    /**
     * Receives resendInvite with the tapped row's record; it is called without a null check, so it
     * must be set before any resend button is tapped.
     */
    CloveResendInviteInterFace mContactClickInterface;
    /**
     * mFilteredContacts is the list that rows are both drawn from and counted by, so binding and
     * getItemCount stay in step.
     */
    ArrayList<InviteRecord> mFilteredContacts, mContacts;

    private static final String TAG = ShowContactsAdapter.class.getSimpleName();

    /**
     * When null, binding skips all selection marking, and the icon and status views keep whatever
     * state the recycled holder last had.
     */
    private ArrayList<InviteRecord> mSelectedContacts;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast requires every holder to come from createContactViewHolder, which returns the
        // parent adapter's ViewHolder type.
        bindContactViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public ViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        // Note: this method is NOT called by RecyclerView for all views. Only when new View is created.
        // And if a new View is created, then a new ViewHolder is also created.
        // There is a ViewHolderPool maintained. So, onCreateViewHolder is only called when old ones are exhausted.

        // you can log the total number of times this is called from app-start to stop. It is much less
        // than total number of contacts shown.

        return super.createContactViewHolder(parent, viewType);
    }

    @Override
    public void bindContactViewHolder(ViewHolder holder, final int position) {
        // Position indexes mFilteredContacts directly, so it must be below that list's size.
        holder.contactNameTv.setText(mFilteredContacts.get(position).getName());
        holder.contactPhoneNumberTv.setText(mFilteredContacts.get(position).getPhoneNumber());

        AppUtils.loadContactPhoto(holder.itemView.getContext(), holder.contactPhotoIv, mFilteredContacts.get(position).getPhotoUri());

        // The icon is reset to GONE before the search because holders are recycled; without the
        // reset, a tick left from an earlier row would show on this one.
        if (mSelectedContacts != null) {
            holder.guardianSelectedIv.setVisibility(View.GONE);
            for (InviteRecord selectedContact : mSelectedContacts) {
                if (selectedContact.getContactId() == mFilteredContacts.get(position).getContactId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // The listener captures position at bind time, so a tap sends whatever record
        // mFilteredContacts holds at that index when it is tapped.
        holder.btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactClickInterface.resendInvite(mFilteredContacts.get(position));
            }
        });


        // This pass repeats the reset and the id match and also sets the status views; only the
        // first matching selected record is used, because of the break. Worked cases: a status
        // equal to ACCEPT's value hides the status layout and uses the selected colour; REJECT's
        // value shows "User rejected request"; NO_ACTION_YET's value shows "No action from user!".
        if (mSelectedContacts != null) {
            holder.guardianSelectedIv.setVisibility(View.GONE);

            for (InviteRecord selectedContact : mSelectedContacts) {
                InviteRecord inviteRecord = selectedContact;
                if (inviteRecord.getContactId() == mFilteredContacts.get(position).getContactId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    holder.tvStatusText.setVisibility(View.VISIBLE);

                    if(inviteRecord.getAcceptStatus()== CloveCMNomineeAcceptStatus.ACCEPT.getValue() ){
                        holder.llStatusLayout.setVisibility(View.GONE);
                        holder.baseLayout.setBackgroundResource(R.color.clove_selected_color);
                    }else if(inviteRecord.getAcceptStatus()== CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()){
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("No action from user!  ");
                        holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
                    }else if(inviteRecord.getAcceptStatus()== CloveCMNomineeAcceptStatus.REJECT.getValue()){
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("User rejected request");
                        holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
                    }else{
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("No action from user!  ");
                        holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Keeps the given list reference itself; notifyDataSetChanged rebinds every row, and passing
     * null turns off selection marking on later binds.
     */
    public void setSelectedInvites(ArrayList<InviteRecord> selected) {
        mSelectedContacts = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFilteredContacts.size();
    }
}
