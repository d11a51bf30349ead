/*
 * Backs a RecyclerView list of contacts that can be narrowed by a search query and marked against
 * a chosen selection. allContacts holds the full set in display order, and filteredContacts is the
 * subset actually shown. Every bind, count and click reads filteredContacts by position. filter
 * rebuilds filteredContacts from allContacts, and setSelectedContacts can move the chosen contacts
 * to the front of allContacts, which also resets any active filter. Taps are passed to the
 * CloveContactSelectInterface listener with the tapped contact, and the adapter itself does not
 * change the selection.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;
import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.Locale;
import android.telephony.PhoneNumberUtils;

public class ContactSelectAdapter
        extends RecyclerView.Adapter<ContactSelectAdapter.ContactViewHolder> {

    private static final String TAG = "ld";

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public ImageView photoView;
        public RelativeLayout baseLayout;
        public TextView nameView;
        public TextView phoneView;
        public ImageView selectedIcon;
        public View containerView;

        public ContactViewHolder(FrameLayout itemView) {
            super(itemView);

            baseLayout = (RelativeLayout) itemView.findViewById(R.id.contact_base_rl);
            photoView = (ImageView) itemView.findViewById(R.id.contact_photo_iv);
            nameView = (TextView) itemView.findViewById(R.id.contact_name_tv);
            phoneView = (TextView) itemView.findViewById(R.id.contact_phonenumber_tv);
            selectedIcon = (ImageView) itemView.findViewById(R.id.contact_guardian_selected_iv);

            containerView = itemView;
        }
    }

    ArrayList<ContactItem> allContacts = new ArrayList<>();
    ArrayList<ContactItem> filteredContacts = new ArrayList<>();

    private final Context context;

    /**
     * Null until setSelectedContacts is called. The list is stored by reference, so later edits by
     * the caller show up on the next bind.
     */
    private ArrayList<ContactItem> selectedContacts;

    CloveContactSelectInterface listener;

    public ContactSelectAdapter(Context context, ArrayList<ContactItem> contactItems,
                                CloveContactSelectInterface listener) {
        this.context = context;

        allContacts.addAll(contactItems);
        filteredContacts.addAll(contactItems);
        this.listener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tau_contact_item, parent, false);

        return new ContactViewHolder((FrameLayout) v);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {

        holder.nameView.setText(filteredContacts.get(position).getName());
        holder.phoneView.setText(filteredContacts.get(position).getPhoneNumber());

        AppUtils.loadContactPhoto(context, holder.photoView, filteredContacts.get(position).getPhoto());

        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactSelected(filteredContacts.get(position));
            }
        });

        // Check if contact is selected and display icon
        if (selectedContacts != null) {
            // Each bind first resets the row to the not-selected image and a white background,
            // because the holder may be recycled from a selected row. The loop below then swaps in
            // the selected image when an id matches.
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.selectedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.non_selected_button));
            holder.containerView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            for (ContactItem contactItem : selectedContacts) {
                if (contactItem.getId() == filteredContacts.get(position).getId()) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                    holder.selectedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.selected_button));
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredContacts.size();
    }

    public void filter(String query) {
        // A null or empty query restores the full list in allContacts order.
        if (query != null && query.length() > 0) {
            query = query.toLowerCase(Locale.getDefault());
            // stripSeparators keeps only the dialable characters of the query, so "555-12" becomes
            // "55512". That can then match a stored number in any formatting once normalizeNumber
            // has been applied to it as well.
            String numberQuery = PhoneNumberUtils.stripSeparators(query);
            filteredContacts.clear();

            for (ContactItem contactItem : allContacts) {
                // A name match wins, and the number is tested only for contacts whose lowercased
                // name does not contain the query, so no contact is added twice.
                if (contactItem.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                    filteredContacts.add(contactItem);
                } else {
                    // Skipping an empty number query matters because String.contains("") is true,
                    // which would otherwise add every contact for a query with no dialable
                    // characters.
                    if (!numberQuery.isEmpty()
                            && PhoneNumberUtils.normalizeNumber(contactItem.getPhoneNumber()).contains(numberQuery)) {
                        filteredContacts.add(contactItem);
                    }
                }
            }
        } else {
            filteredContacts.clear();
            filteredContacts.addAll(allContacts);
        }

        notifyDataSetChanged();
    }

    public void setSelectedContacts(ArrayList<ContactItem> contacts, boolean displaySelectedOnTop) {
        selectedContacts = contacts;

        // The selected contacts are removed from allContacts (by equals) and reinserted at index 0
        // in their given order, so A,B,C with selection C becomes C,A,B. The shown list is then
        // reset to that full list, dropping any current query.
        if (displaySelectedOnTop) {
            allContacts.removeAll(selectedContacts);
            allContacts.addAll(0, selectedContacts);
            filteredContacts.clear();
            filteredContacts.addAll(allContacts);
        }

        notifyDataSetChanged();
    }
}
