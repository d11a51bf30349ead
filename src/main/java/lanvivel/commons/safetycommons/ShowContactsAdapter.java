/*
 * Binds a list of phone contacts to RecyclerView rows in one of two layouts, chosen once when the
 * adapter is built: a plain row with a tick and a status badge, or a select row with two toggles.
 * Rows are drawn from mFilteredContacts, a copy that filter rebuilds from the full list. The
 * selection and existing lists are replaced by the setters and only read during binding, and every
 * change calls notifyDataSetChanged so that visible rows bind again. Taps are not applied here;
 * they go to the listener the chosen constructor supplied, and the caller pushes the new selection
 * back through the setters.
 */
package lanvivel.commons.safetycommons;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;
import com.lanvivel.android.clove.ui.guardianinvite.GuardianInviteFragmentSecondTime;

import lanvivel.commons.angelsui.ShowContactsAdapter.ViewHolder;
import lanvivel.commons.fitnesscommons.FitnessCloversSelectInterface;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ContactItem;
import unnamed.R;

/**
 * The phone's contacts for choosing people to invite, in the rows of the contact picker. A tap
 * on a row goes to the listener; selected contacts show a tick, and when markExisting is set the
 * contacts already in the user's list show as added.
 * <p>
 * The guardian-and-clover picker (GuardianInviteFragmentSecondTime) has two toggles per row
 * instead: the guardian toggle calls onContactSelected and the clover toggle onContactDeselected
 * of its CloveContactSelectInterface, and each toggle shows the ticks of its own selection.
 */
public class ShowContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * The full list given at construction; filter always starts from it, so it is the source of
     * every filtered view.
     */
    private final ArrayList<ContactItem> mContacts;
    /**
     * The rows actually shown: the position in onBindViewHolder and getItemCount both index this
     * list, not mContacts.
     */
    private final ArrayList<ContactItem> mFilteredContacts = new ArrayList<>();
    /**
     * Set only by the first public constructor; when it is non-null, taps on a plain row go here
     * instead of to mContactClickInterface.
     */
    private final FitnessCloversSelectInterface mListener;
    private final CloveContactSelectInterface mContactClickInterface;
    /**
     * True for the picker with a guardian and a clover toggle on each row.
     */
    private final boolean mGuardiansAndClovers;
    /**
     * Gates the already-added badge; when it is false the existing list is ignored, even if
     * updateSelections supplied one.
     */
    private final boolean mMarkExisting;
    /**
     * Held by reference as passed in; membership is tested with ArrayList.contains, so it depends
     * on ContactItem's equals.
     */
    private ArrayList<ContactItem> mSelectedContacts = new ArrayList<>();
    /**
     * The clover selection of the select rows; only bindGuardianAndClover reads it.
     */
    private ArrayList<ContactItem> mSelectedAngels = new ArrayList<>();
    private ArrayList<ContactItem> mExistingContacts = new ArrayList<>();

    public ShowContactsAdapter(Context context, ArrayList<ContactItem> contacts,
                               FitnessCloversSelectInterface listener, boolean markExisting) {
        // The fitness picker: a tap on a plain row goes to onCloverSelected.
        this(context, contacts, listener, null, false, markExisting);
    }

    public ShowContactsAdapter(Context context, ArrayList<ContactItem> contacts,
                               CloveContactSelectInterface listener, boolean markExisting) {
        // A tap on a plain row goes to onContactSelected.
        this(context, contacts, null, listener, false, markExisting);
    }

    /**
     * The picker of GuardianInviteFragmentSecondTime: guardians and clovers from one list.
     */
    public ShowContactsAdapter(Context context, ArrayList<ContactItem> contacts,
                               GuardianInviteFragmentSecondTime listener) {
        this(context, contacts, null, listener, true, false);
    }

    private ShowContactsAdapter(Context context, ArrayList<ContactItem> contacts,
                                FitnessCloversSelectInterface listener,
                                CloveContactSelectInterface contactClickInterface,
                                boolean guardiansAndClovers, boolean markExisting) {
        mContext = context;
        mContacts = contacts;
        mListener = listener;
        mContactClickInterface = contactClickInterface;
        mGuardiansAndClovers = guardiansAndClovers;
        mMarkExisting = markExisting;
        // The filtered list starts as a copy of every contact, so the full list shows before any
        // query.
        mFilteredContacts.addAll(contacts);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is fixed per adapter rather than per view type, so each holder cast in
        // onBindViewHolder matches this choice.
        if (mGuardiansAndClovers) {
            return new SelectViewHolder((LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_item_select, parent, false));
        }
        return new ViewHolder((android.widget.RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The position indexes the filtered list, so after a filter the same position can hold a
        // different contact.
        final ContactItem contact = mFilteredContacts.get(position);
        if (mGuardiansAndClovers) {
            bindGuardianAndClover((SelectViewHolder) viewHolder, contact);
            return;
        }
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.contactNameTv.setText(contact.getName());
        holder.contactPhoneNumberTv.setText(contact.getPhoneNumber());
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, contact.getPhotoUri());
        // The tick shows only for contacts in the current selection; GONE also collapses the space
        // it would take.
        holder.guardianSelectedIv.setVisibility(mSelectedContacts.contains(contact) ? View.VISIBLE : View.GONE);
        boolean existing = mMarkExisting && mExistingContacts.contains(contact);
        holder.llStatusLayout.setVisibility(existing ? View.VISIBLE : View.GONE);
        // The text is set only while the badge is visible.
        if (existing) {
            holder.tvStatusText.setText(R.string.already_added);
        }
        // A new listener on each bind captures this row's contact, so a recycled view reports the
        // contact it now shows.
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener takes the tap when present; otherwise it goes to the listener of the
                // CloveContactSelectInterface constructor.
                if (mListener != null) {
                    mListener.onCloverSelected(contact);
                } else {
                    mContactClickInterface.onContactSelected(contact);
                }
            }
        });
    }

    /**
     * Which toggles show follows the user's progress: before any guardian only the guardian
     * toggle, then only the clover toggle until clovers were added, then both.
     */
    private void bindGuardianAndClover(SelectViewHolder holder, final ContactItem contact) {
        holder.contactNameTv.setText(contact.getName());
        holder.contactPhoneNumberTv.setText(contact.getPhoneNumber());
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, contact.getPhotoUri());
        holder.guardianSelectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContactClickInterface.onContactSelected(contact);
            }
        });
        holder.angelSelectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContactClickInterface.onContactDeselected(contact);
            }
        });

        // Besides the three stages in the method comment, clovers added without a guardian (false,
        // true) shows the guardian toggle alone.
        boolean guardianAdded = AppPreferences.isGuardianAddedAlt(mContext);
        boolean cloversAdded = AppPreferences.isCloversAdded(mContext);
        holder.guardianSelectedLayout.setVisibility(!guardianAdded || cloversAdded ? View.VISIBLE : View.GONE);
        holder.angelSelectedLayout.setVisibility(guardianAdded ? View.VISIBLE : View.GONE);

        // The background is set on every bind, so each row starts white whatever an earlier
        // contact left on the view.
        holder.baseLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        // Both icons are redrawn from the two lists on each bind, so a tap changes an icon only
        // after the listener passes the new list back through setSelectedGuardians or
        // setSelectedAngels.
        holder.guardianSelectedIv.setImageResource(mSelectedContacts.contains(contact)
                ? R.drawable.guardian_list_selected : R.drawable.guardian_list_non_selected);
        holder.angelSelectedIv.setImageResource(mSelectedAngels.contains(contact)
                ? R.drawable.clover_list_selected : R.drawable.clover_list_non_selected);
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

    public void setSelectedContacts(ArrayList<ContactItem> selected) {
        mSelectedContacts = selected;
        notifyDataSetChanged();
    }

    /**
     * Same list as setSelectedContacts: the guardian toggle's icon and the plain row's tick read
     * one selection.
     */
    public void setSelectedGuardians(ArrayList<ContactItem> selected) {
        setSelectedContacts(selected);
    }

    public void setSelectedAngels(ArrayList<ContactItem> selected) {
        mSelectedAngels = selected;
        notifyDataSetChanged();
    }

    /** Keeps the contacts whose name or number contains the query; null or "" shows all. */
    public void filter(String query) {
        // Cleared first, so the result never keeps rows from an earlier query.
        mFilteredContacts.clear();
        if (AppUtils.isNullOrEmpty(query)) {
            mFilteredContacts.addAll(mContacts);
        } else {
            // Both sides are lower-cased with the default locale, so name matching ignores case;
            // for example, the query Ann matches joANNa.
            String lower = query.toLowerCase(Locale.getDefault());
            for (ContactItem contact : mContacts) {
                // The number is searched as stored, not lower-cased or stripped, so the query must
                // match its characters, separators included.
                if (contact.getName().toLowerCase(Locale.getDefault()).contains(lower)
                        || contact.getPhoneNumber().contains(lower)) {
                    mFilteredContacts.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A row of the guardian-and-clover picker.
     */
    static class SelectViewHolder extends RecyclerView.ViewHolder {
        final TextView contactNameTv;
        final TextView contactPhoneNumberTv;
        final ImageView contactPhotoIv;
        final ImageView guardianSelectedIv;
        final ImageView angelSelectedIv;
        final View guardianSelectedLayout;
        final View angelSelectedLayout;
        final View baseLayout;

        /**
         * Each child is looked up once per row so that binding does no lookups; an id missing from
         * contact_item_select leaves its field null.
         */
        SelectViewHolder(LinearLayout baseLayout) {
            super(baseLayout);
            contactPhotoIv = (ImageView) baseLayout.findViewById(R.id.contact_photo_iv);
            contactNameTv = (TextView) baseLayout.findViewById(R.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) baseLayout.findViewById(R.id.contact_phonenumber_tv);
            guardianSelectedIv = (ImageView) baseLayout.findViewById(R.id.contact_guardian_selected_iv);
            angelSelectedIv = (ImageView) baseLayout.findViewById(R.id.contact_angel_selected_iv);
            guardianSelectedLayout = baseLayout.findViewById(R.id.contact_guardian_selected_layout);
            angelSelectedLayout = baseLayout.findViewById(R.id.contact_angel_selected_layout);
            this.baseLayout = baseLayout;
        }
    }
}
