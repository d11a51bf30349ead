package lanvivel.commons.safetycommons;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;

import lanvivel.commons.angelsui.ShowContactsAdapter.ViewHolder;
import lanvivel.commons.fitnesscommons.FitnessCloversSelectInterface;
import unnamed.AppUtils;
import unnamed.ContactItem;
import unnamed.R;

/**
 * The phone's contacts for choosing people to invite, in the rows of the contact picker. A tap
 * on a row goes to the listener; selected contacts show a tick, and when markExisting is set the
 * contacts already in the user's list show as added.
 */
public class ShowContactsAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final Context mContext;
    private final ArrayList<ContactItem> mContacts;
    private final ArrayList<ContactItem> mFilteredContacts = new ArrayList<>();
    private final FitnessCloversSelectInterface mListener;
    private final boolean mMarkExisting;
    private ArrayList<ContactItem> mSelectedContacts = new ArrayList<>();
    private ArrayList<ContactItem> mExistingContacts = new ArrayList<>();

    public ShowContactsAdapter(Context context, ArrayList<ContactItem> contacts,
                               FitnessCloversSelectInterface listener, boolean markExisting) {
        mContext = context;
        mContacts = contacts;
        mListener = listener;
        mMarkExisting = markExisting;
        mFilteredContacts.addAll(contacts);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((android.widget.RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ContactItem contact = mFilteredContacts.get(position);
        holder.contactNameTv.setText(contact.getName());
        holder.contactPhoneNumberTv.setText(contact.getPhoneNumber());
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, contact.getPhotoUri());
        holder.guardianSelectedIv.setVisibility(mSelectedContacts.contains(contact) ? View.VISIBLE : View.GONE);
        boolean existing = mMarkExisting && mExistingContacts.contains(contact);
        holder.llStatusLayout.setVisibility(existing ? View.VISIBLE : View.GONE);
        if (existing) {
            holder.tvStatusText.setText(R.string.already_added);
        }
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCloverSelected(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredContacts.size();
    }

    /** Shows the given selection and the contacts already in the user's list. */
    public void updateSelections(ArrayList<ContactItem> selected, ArrayList<ContactItem> existing, Context context) {
        mSelectedContacts = selected;
        mExistingContacts = existing;
        notifyDataSetChanged();
    }

    /** Keeps the contacts whose name or number contains the query; null or "" shows all. */
    public void filter(String query) {
        mFilteredContacts.clear();
        if (AppUtils.isNullOrEmpty(query)) {
            mFilteredContacts.addAll(mContacts);
        } else {
            String lower = query.toLowerCase(Locale.getDefault());
            for (ContactItem contact : mContacts) {
                if (contact.getName().toLowerCase(Locale.getDefault()).contains(lower)
                        || contact.getPhoneNumber().contains(lower)) {
                    mFilteredContacts.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }
}
