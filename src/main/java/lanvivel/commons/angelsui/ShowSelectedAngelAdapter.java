/*
 * Shows the user's invite records with name, number and photo, plus a resend button on rows still
 * awaiting a response or rejected. It extends ShowContactsAdapter for the view holder and
 * inflation. It also declares its own InviteRecord lists and resend callback under the parent's
 * field names, which hide the parent's fields inside this class, and every overridden method reads
 * these. The resend button calls onResendInvite on the callback with the row's record. In
 * SelectedAngelShowFragment, setContacts and setSelectedContacts receive the same list, so every
 * row matches itself in the selection.
 */
package lanvivel.commons.angelsui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.InviteRecord;
import unnamed.R;

public class ShowSelectedAngelAdapter extends ShowContactsAdapter {

    private static final String TAG = ShowContactsAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * The records whose ids earn a tick and a status row. When this is null, bindContact skips
     * both passes.
     */
    private ArrayList<InviteRecord> mSelectedContacts;

    CloveResendInviteInterFace mContactClickInterface;
    ArrayList<InviteRecord> mFilteredContacts = new ArrayList<>();
    ArrayList<InviteRecord> mContacts;

    /**
     * contacts must be non-null because it is copied straight into the displayed list. Because of
     * that copy, filtering never changes the caller's list, although mContacts still refers to it.
     */
    public ShowSelectedAngelAdapter(Context context, ArrayList<InviteRecord> contacts,
            CloveResendInviteInterFace contactClickInterface) {
        super(context);
        mContext = context;
        mContacts = contacts;
        mFilteredContacts.addAll(contacts);
        mContactClickInterface = contactClickInterface;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override public ViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        return super.inflateViewHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        bindContact(holder, position);
    }

    @Override public void bindContact(ViewHolder holder, final int position) {
        holder.contactNameTv.setText(mFilteredContacts.get(position).getName());

        holder.contactPhoneNumberTv.setText(mFilteredContacts.get(position).getPhoneNumber());

        String photoUri = mFilteredContacts.get(position).getPhotoUri();
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, photoUri);
        // Keeps the resend label as the string resource writes it, instead of uppercasing it.
        holder.btResend.setAllCaps(false);
        if (mSelectedContacts != null) {
            holder.guardianSelectedIv.setVisibility(View.GONE);
            for (InviteRecord contact : mSelectedContacts) {
                if (contact.getId() == mFilteredContacts.get(position).getId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // Captures position at bind time and reports the displayed record. The callback must be
        // non-null when the button is tapped.
        holder.btResend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mContactClickInterface.onResendInvite(mFilteredContacts.get(position));
            }
        });

        // A second pass over the selection sets the tick again and, for the matched record, sets
        // the status row from its status. Only matched rows get the non-selected background;
        // unmatched rows keep the recycled holder's status row and colour.
        if (mSelectedContacts != null) {
            holder.guardianSelectedIv.setVisibility(View.GONE);
            for (InviteRecord contact : mSelectedContacts) {
                if (contact.getId() == mFilteredContacts.get(position).getId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);

                    // Accepted hides the status row. Pending and rejected show it with the resend
                    // label, while the status text is INVISIBLE, so it keeps its space without
                    // being seen.
                    if (contact.getStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
                        holder.llStatusLayout.setVisibility(View.GONE);
                    } else if (contact.getStatus()
                            == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("No action from the end user!");
                        holder.tvStatusText.setVisibility(View.INVISIBLE);
                        holder.btResend.setText(
                                mContext.getResources().getString(R.string.resend_invite));
                    } else if (contact.getStatus()
                            == CloveCMNomineeAcceptStatus.REJECT.getValue()) {
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("User has rejected your request");
                        holder.tvStatusText.setVisibility(View.INVISIBLE);
                        holder.btResend.setText(
                                mContext.getResources().getString(R.string.resend_invite));
                    } else {
                        // Any other status shows the row without setting the button text, so the
                        // button keeps the label the holder last had.
                        holder.llStatusLayout.setVisibility(View.VISIBLE);
                        holder.tvStatusText.setText("No action from the end user!");
                        holder.tvStatusText.setVisibility(View.INVISIBLE);
                    }

                    holder.contactBaseLayout.setBackgroundColor(mContext.getResources()
                            .getColor(R.color.clove_non_selected_color));
                    break;
                }
            }
        }
    }

    @Override public int getItemCount() {
        return mFilteredContacts.size();
    }

    /**
     * Uses the same default-locale, case-insensitive name match as the parent, but over
     * InviteRecord names. mContacts must be non-null when this is called.
     */
    @Override public void filterContacts(String query) {
        if (query != null && query.length() > 0) {
            query = query.toLowerCase(Locale.getDefault());
            mFilteredContacts.clear();
            for (InviteRecord contact : mContacts) {
                if (contact.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                    mFilteredContacts.add(contact);
                }
            }
        } else {
            mFilteredContacts.clear();
            mFilteredContacts.addAll(mContacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the passed list itself and rebinds every row, so the ticks and status rows follow the
     * new selection.
     */
    public void setSelectedContacts(ArrayList<InviteRecord> selectedContacts) {
        mSelectedContacts = selectedContacts;
        notifyDataSetChanged();
    }

    /**
     * Replaces all rows and drops any active filter. For example, after filtering three records
     * down to one, calling this shows all three again. The displayed list is a copy, while
     * mContacts keeps the passed list.
     */
    public void setContacts(ArrayList<InviteRecord> contacts) {
        mContacts = contacts;
        mFilteredContacts.clear();
        mFilteredContacts.addAll(contacts);
        notifyDataSetChanged();
    }
}
