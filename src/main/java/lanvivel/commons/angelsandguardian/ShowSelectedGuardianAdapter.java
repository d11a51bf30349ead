/*
 * Adapts a list of invite records for a RecyclerView, keeping the full list in mContacts and the
 * shown subset in mFilteredContacts. Each bound row shows the name, phone and photo, and marks
 * records whose contact id appears in the selection. It also colours the row by accept status and
 * wires the resend button to the callback. filterContacts and setContacts rebuild the shown
 * subset, and every change refreshes all rows.
 */
package lanvivel.commons.angelsandguardian;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import lanvivel.commons.angelsui.CloveResendInviteInterFace;
import lanvivel.commons.angelsui.ShowContactsAdapter;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppResources;
import unnamed.InviteRecord;
import unnamed.AppUtils;

public class ShowSelectedGuardianAdapter extends ShowContactsAdapter {

    private static final String TAG = ShowContactsAdapter.class.getSimpleName();

    /**
     * Records to mark as selected. While this is null, binding leaves the selection markers and
     * status views untouched.
     */
    private ArrayList<InviteRecord> mSelectedContacts;
    /**
     * Rows actually shown; getItemCount and binding read this list. It is a separate copy, so
     * filtering never changes mContacts.
     */
    ArrayList<InviteRecord> mFilteredContacts = new ArrayList<InviteRecord>();
    ArrayList<InviteRecord> mContacts;
    final private Context mContext;
    CloveResendInviteInterFace mContactClickInterface;


    @Override
    public void onBindViewHolder(ShowContactsAdapter.ViewHolder holder, int position) {
        bindContact(holder, position);
    }

    @Override
    public ShowContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * contacts must be non-null, because it is copied into the filtered list right away.
     */
    public ShowSelectedGuardianAdapter(Context context, ArrayList<InviteRecord> contacts, CloveResendInviteInterFace contactClickInterface) {
        super(context);
        mContext = context;
        mContacts = contacts;
        mFilteredContacts.addAll(contacts);
        mContactClickInterface = contactClickInterface;
    }

    @Override
    public ShowContactsAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return super.inflateViewHolder(parent,viewType);
    }

    @Override
    public void bindContact(final ShowContactsAdapter.ViewHolder holder, final int position) {
        holder.contactNameTv.setText(mFilteredContacts.get(position).getName());
        holder.contactPhoneNumberTv.setText(mFilteredContacts.get(position).getPhoneNumber());
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, mFilteredContacts.get(position).getPhoto());
        // Selection is matched by contact id, not by phone number.
        if (mSelectedContacts != null) {
            holder.guardianSelectedIv.setVisibility(View.GONE);
            for (InviteRecord contact : mSelectedContacts) {
                if (contact.getContactId() == mFilteredContacts.get(position).getContactId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // The listener captures the position at bind time. Every notifyDataSetChanged rebinds all
        // rows, so the position keeps indexing the current filtered list.
        holder.btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactClickInterface.onResendInvite(mFilteredContacts.get(position));
            }
        });

        // Show the invite status of the matching selected guardian
        if (mSelectedContacts != null) {
            // Holders are recycled, so every status view is reset first. A row with no matching
            // selected record keeps the non-selected colour and a hidden status.
            holder.guardianSelectedIv.setVisibility(View.GONE);
            holder.llStatusLayout.setVisibility(View.GONE);
            holder.tvStatusText.setText("");
            holder.baseLayout.setBackgroundResource(AppResources.color.clove_non_selected_color);
            for (InviteRecord contact : mSelectedContacts) {
                if (contact.getContactId() == mFilteredContacts.get(position).getContactId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    holder.tvStatusText.setVisibility(View.VISIBLE);
                    // Accepted shows the selected colour with no status line. Rejected and
                    // no-action each show their message on the non-selected colour, and any other
                    // status value is shown as no action.
                    if (contact.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                        holder.llStatusLayout.setVisibility(View.GONE);
                        holder.baseLayout.setBackgroundResource(AppResources.color.clove_selected_color);
                    } else if (contact.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("No action from user!  ");
                        holder.baseLayout.setBackgroundResource(AppResources.color.clove_non_selected_color);
                    }else if (contact.getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue()) {
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("User rejected request");
                        holder.baseLayout.setBackgroundResource(AppResources.color.clove_non_selected_color);
                    } else{
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("No action from user!  ");
                        holder.baseLayout.setBackgroundResource(AppResources.color.clove_non_selected_color);
                    }
                    break;
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return mFilteredContacts.size();
    }


    @Override
    public void filterContacts(String query) {
        // Case-insensitive substring match on the name using the default locale: a query of "OF"
        // becomes "of" and matches "Home Office". A null or empty query restores the full list.
        if (query != null && query.length() > 0) {
            query = query.toLowerCase(Locale.getDefault());
            mFilteredContacts.clear();
            for (InviteRecord contactItem : mContacts) {
                if (contactItem.getName().toLowerCase(Locale.getDefault()).contains(query))
                    mFilteredContacts.add(contactItem);
            }
        } else {
            mFilteredContacts.clear();
            mFilteredContacts.addAll(mContacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list by reference and rebinds all rows.
     */
    public void setSelectedContacts(ArrayList<InviteRecord> mSelectedContacts) {
        this.mSelectedContacts = mSelectedContacts;
        notifyDataSetChanged();
    }

    /**
     * Replaces the source list and resets the filter, so any active query stops applying until
     * filterContacts runs again.
     */
    public void setContacts(ArrayList<InviteRecord> contacts) {
        mContacts = contacts;
        mFilteredContacts.clear();
        mFilteredContacts.addAll(mContacts);
        notifyDataSetChanged();
    }


}
