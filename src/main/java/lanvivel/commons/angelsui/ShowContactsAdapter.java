/*
 * Binds ContactItem rows for a RecyclerView, showing each contact's name, number and photo. Rows
 * whose id appears in a selection list get a tick, and taps are reported to a select callback.
 * Only mFilteredContacts is displayed; filterContacts rebuilds it from mContacts using a
 * case-insensitive name match. ShowSelectedAngelAdapter reuses this view holder and inflation
 * while binding its own record type.
 */
package lanvivel.commons.angelsui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ContactItem;
import unnamed.R;
import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;

public class ShowContactsAdapter extends RecyclerView.Adapter<ShowContactsAdapter.ViewHolder> {
    CloveContactSelectInterface mContactClickInterface;
    /**
     * The rows actually displayed. getItemCount and bindContact read only this list, so it stays
     * empty until filterContacts copies mContacts into it.
     */
    ArrayList<ContactItem> mFilteredContacts = new ArrayList<ContactItem>();
    private static final String TAG = "ShowContactsAdapter";
    private final Context mContext;
    /**
     * When this is null, bindContact skips the tick update entirely.
     */
    private ArrayList<ContactItem> mSelectedContacts;
    ArrayList<ContactItem> mContacts;

    /**
     * Holds the views of one contact_item row. The status row and action button are not bound
     * here; ShowSelectedAngelAdapter uses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout contactBaseLayout;
        public TextView contactNameTv;
        public TextView contactPhoneNumberTv;
        public ImageView contactPhotoIv;
        public ImageView guardianSelectedIv;
        public LinearLayout llStatusLayout;
        public TextView tvStatusText;
        public Button btResend;

        public View baseLayout;

        public ViewHolder(RelativeLayout rl) {
            super(rl);
            contactBaseLayout = (RelativeLayout) rl.findViewById(R.id.contact_base_rl);
            contactPhotoIv = (ImageView) rl.findViewById(R.id.contact_photo_iv);
            contactNameTv = (TextView) rl.findViewById(R.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) rl.findViewById(R.id.contact_phonenumber_tv);
            guardianSelectedIv = (ImageView) rl.findViewById(R.id.contact_guardian_selected_iv);
            llStatusLayout = (LinearLayout) rl.findViewById(R.id.llStatusLayout);
            tvStatusText = (TextView) rl.findViewById(R.id.contact_item_status_text_tv);
            btResend = (Button) rl.findViewById(R.id.contact_item_action_button);
            this.baseLayout = rl;
        }
    }

    public ShowContactsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Public so that subclasses can reuse the same contact_item inflation.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false);
        ViewHolder viewHolder = new ViewHolder((RelativeLayout) v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        bindContact(holder, position);
    }

    public void bindContact(ViewHolder holder, final int position) {
        holder.contactNameTv.setText(mFilteredContacts.get(position).getName());
        holder.contactPhoneNumberTv.setText(mFilteredContacts.get(position).getPhoneNumber());

        String photoUri = mFilteredContacts.get(position).getPhotoUri();
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, photoUri);

        // The listener captures position at bind time. Each filter ends with notifyDataSetChanged,
        // which rebinds rows so positions stay in step with mFilteredContacts.
        // mContactClickInterface must be non-null by the time a row is tapped.
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContactClickInterface.onContactSelected(mFilteredContacts.get(position));
            }
        });

        if (mSelectedContacts != null) {
            // The tick is hidden first because holders are recycled; otherwise a row could keep
            // the tick from the contact it showed before. When mSelectedContacts is null, the tick
            // keeps whatever state the recycled view had.
            holder.guardianSelectedIv.setVisibility(View.GONE);
            for (ContactItem contact : mSelectedContacts) {
                if (contact.getId() == mFilteredContacts.get(position).getId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredContacts.size();
    }

    /**
     * Lowercases both the query and each name with the default locale, and keeps names that
     * contain the query anywhere. For example, "AN" keeps both "Anna" and "Joan". A null or empty
     * query restores the full list. mContacts must be non-null when this is called.
     */
    public void filterContacts(String query) {
        if (query != null && query.length() > 0) {
            query = query.toLowerCase(Locale.getDefault());
            mFilteredContacts.clear();
            for (ContactItem contact : mContacts) {
                if (contact.getName()
                        .toLowerCase(Locale.getDefault())
                        .contains(query)) {
                    mFilteredContacts.add(contact);
                }
            }
        } else {
            mFilteredContacts.clear();
            mFilteredContacts.addAll(mContacts);
        }
        notifyDataSetChanged();
    }

}
