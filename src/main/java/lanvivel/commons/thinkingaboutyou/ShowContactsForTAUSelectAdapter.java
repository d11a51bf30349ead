/*
 * Lists contacts so the user can pick one. Each row shows a name, phone number and photo, and a
 * tap is reported through TAUContactSelectInterface before the soft keyboard is hidden. The
 * adapter keeps the full list from the constructor plus a filtered copy. The filtered copy drives
 * binding, item count and click lookup. filter rebuilds that copy from the full list and refreshes
 * every row. A selection marker is drawn only while a selected-contacts list is set.
 */
package lanvivel.commons.thinkingaboutyou;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppResources;
import unnamed.PhoneNumberFormatter;
import unnamed.ContactItem;
import unnamed.AppUtils;

public class ShowContactsForTAUSelectAdapter extends RecyclerView.Adapter<ShowContactsForTAUSelectAdapter.ViewHolder> {
    private static final String TAG = ShowContactsForTAUSelectAdapter.class.getSimpleName();
    private final Context mContext;
    /**
     * Held by reference, not copied. filter always rebuilds from this list.
     */
    ArrayList<ContactItem> mContacts;
    /**
     * Row positions index into this list, never into mContacts.
     */
    ArrayList<ContactItem> mFilteredContacts = new ArrayList<>();
    TAUContactSelectInterface mContactClickInterface;
    /**
     * When null, rows get no selection marker and their background is left unchanged.
     */
    private ArrayList<ContactItem> mSelectedContacts;
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        bindContactViewHolder(viewHolder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public ShowContactsForTAUSelectAdapter(Context context, ArrayList<ContactItem> contacts,
                                           TAUContactSelectInterface clickInterface) {
        mContext = context;
        mContacts = contacts;
        // The adapter starts unfiltered. contacts must be non-null.
        mFilteredContacts.addAll(mContacts);
        mContactClickInterface = clickInterface;
    }


    public ViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(AppResources.layout.tau_contact_item, viewGroup, false);

        // The layout root must be a FrameLayout, or this cast throws.
        return new ViewHolder((FrameLayout) v);
    }

    public void bindContactViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.contactNameTv.setText(mFilteredContacts.get(position).getName());
        viewHolder.contactPhoneNumberTv.setText(mFilteredContacts.get(position).getPhoneNumber());
        AppUtils.loadContactPhotoOrDefault(mContext, viewHolder.contactPhotoIv,
                mFilteredContacts.get(position).getPhoto());
        // The contact is looked up when the row is clicked, using the position captured at bind
        // time. notifyDataSetChanged after each filter rebinds rows, which keeps that position in
        // step with the list.
        viewHolder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactClickInterface.onContactSelected(mFilteredContacts.get(position));
                // Relies on mContext being an Activity.
                hideKeyboard();
            }
        });
        // Recycled holders may show a previous row's marker, so each bind resets it to the
        // non-selected image before checking ids.
        if (mSelectedContacts != null) {
            viewHolder.guardianSelectedIv.setVisibility(View.VISIBLE);
            viewHolder.guardianSelectedIv.setImageDrawable(mContext.getResources().getDrawable(
                    AppResources.drawable.non_selected_button));
            viewHolder.baseLayout.setBackgroundColor(ContextCompat.getColor(mContext,
                    AppResources.color.white));
            // Mark the contact as selected when it is in the selected list
            for (ContactItem contactItem : mSelectedContacts) {
                // The first selected entry with a matching id switches the image, and the loop
                // stops there.
                if (contactItem.getId() == mFilteredContacts.get(position).getId()) {
                    viewHolder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    viewHolder.guardianSelectedIv.setImageDrawable(
                            mContext.getResources().getDrawable(AppResources.drawable.selected_button));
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
     * A null or empty query restores the full list. Names are lowercased with the device locale
     * and matched as substrings, so "ann" matches "Joanne". Otherwise the query's digits are matched
     * against the normalized phone number. The else-if adds a contact at most once.
     */
    public void filter(String name) {
        String filterString;
        if (name != null && name.length() > 0) {
            filterString = name.toLowerCase(Locale.getDefault());
            // When normalize yields an empty string, only the name match can add a contact.
            String digits = PhoneNumberFormatter.normalize(filterString);
            mFilteredContacts.clear();
            for (ContactItem contact : mContacts) {
                if (contact.getName().toLowerCase(Locale.getDefault())
                        .contains(filterString)) {
                    mFilteredContacts.add(contact);
                } else if (!digits.isEmpty() && PhoneNumberFormatter.normalize(contact.getPhoneNumber()).contains(digits)) {
                    mFilteredContacts.add(contact);
                }
            }
        } else {
            mFilteredContacts.clear();
            mFilteredContacts.addAll(mContacts);
        }
        // Refreshes every row rather than computing individual changes.
        notifyDataSetChanged();
    }

    private void hideKeyboard() {
        // With no focused view there is no keyboard to hide.
        View view = ((Activity) mContext).getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Finds child views once per inflated row. baseLayout is the row root and takes the click
     * listener and background colour.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout llStatusLayout;
        public RelativeLayout contactBaseRl;
        public ImageView contactPhotoIv, guardianSelectedIv;
        public TextView contactNameTv, contactPhoneNumberTv;
        public View baseLayout;

        public ViewHolder(FrameLayout v) {
            super(v);
            contactBaseRl = (RelativeLayout) v.findViewById(AppResources.id.contact_base_rl);
            contactPhotoIv = (ImageView) v.findViewById(AppResources.id.contact_photo_iv);
            contactNameTv = (TextView) v.findViewById(AppResources.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) v.findViewById(AppResources.id.contact_phonenumber_tv);
            guardianSelectedIv = (ImageView) v.findViewById(AppResources.id.contact_guardian_selected_iv);
            baseLayout = v;
        }


    }
}
