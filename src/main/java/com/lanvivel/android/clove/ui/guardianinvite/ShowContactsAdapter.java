/*
 * Binds ContactItem rows in a RecyclerView, each showing a name, a number, a photo and two
 * selection icons: a guardian one and an angel one. Icon clicks are forwarded to
 * mContactClickInterface as select and deselect events. Which icon layouts appear depends on two
 * AppPreferences flags read on every bind, and each icon's image comes from matching the row id
 * against the selected and angel lists. Row count and row text come from mFilteredContacts, while
 * the angel icon reads mFilteredAngelContacts at the same position.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.ContactItem;
import unnamed.AppUtils;

public class ShowContactsAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ShowContactsAdapter";
    ArrayList<ContactItem> mContacts;
    /**
     * Drives getItemCount and every row's text and guardian click, so it must be non-null before
     * the list is laid out.
     */
    ArrayList<ContactItem> mFilteredContacts;
    /**
     * Read at the same position as mFilteredContacts on angel clicks and when binding with a
     * non-empty mAngelContatcs, so it needs an entry for each such position.
     */
    ArrayList<ContactItem> mFilteredAngelContacts;
    CloveContactSelectInterface mContactClickInterface;
    private Context mContext;
    /**
     * Set through setSelectedContacts; while null, the guardian icon image is left as it is.
     */
    private ArrayList<ContactItem> mSelectedContacts;
    /**
     * While null, the angel icon image is left as it is.
     */
    private ArrayList<ContactItem> mAngelContatcs;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        bindContactViewHolder((ViewHolder)holder,position);
    }


    public ViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        LinearLayout baseLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item_select, parent, false);
        return new ViewHolder(baseLayout);
    }

    public void bindContactViewHolder(final ViewHolder holder, final int position) {
        // Taken from the row view on each bind, so the adapter needs no context when it is built.
        mContext = holder.itemView.getContext();

        holder.contactNameTv.setText(mFilteredContacts.get(position).getName());
        holder.contactPhoneNumberTv.setText(mFilteredContacts.get(position).getPhoneNumber());
        AppUtils.loadContactPhoto(mContext, holder.contactPhotoIv, mFilteredContacts.get(position).getPhoto());
        // Both listeners are set again on every bind, so a recycled row always reports the
        // position it was last bound to.
        holder.guardianSelectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContactClickInterface.onContactSelected(mFilteredContacts.get(position));
            }
        });

        holder.angelSelectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContactClickInterface.onContactDeselected(mFilteredAngelContacts.get(position));
            }
        });

        // The flags give three cases: no guardian added shows only the guardian layout, a guardian
        // without clovers shows only the angel layout, and both added shows both layouts.
        if((!AppPreferences.isGuardianAddedAlt(mContext)))
        {
            holder.contact_guardian_selected_layout.setVisibility(View.VISIBLE);
            holder.contact_angel_selected_layout.setVisibility(View.GONE);
        }
        else if((AppPreferences.isGuardianAddedAlt(mContext)) && !(AppPreferences.isCloversAdded(mContext)))
        {
            holder.contact_angel_selected_layout.setVisibility(View.VISIBLE);
            holder.contact_guardian_selected_layout.setVisibility(View.GONE);
        }

        else if((AppPreferences.isGuardianAddedAlt(mContext)) && (AppPreferences.isCloversAdded(mContext)))
        {
            holder.contact_angel_selected_layout.setVisibility(View.VISIBLE);
            holder.contact_guardian_selected_layout.setVisibility(View.VISIBLE);
        }

        // The row is first reset to white with the non-selected image, so a recycled row does not
        // keep another row's selection, and then a linear scan by id marks the first match; for
        // example selected ids 4 and 9 mark only the rows with id 4 or 9.
        if(mSelectedContacts != null) {
            holder.baseLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            holder.guardianSelectedIv.setImageResource(R.drawable.guardian_list_non_selected);
            for (ContactItem item : mSelectedContacts) {
                if (item.getId() == mFilteredContacts.get(position).getId()) {
                    holder.guardianSelectedIv.setVisibility(View.VISIBLE);
                    holder.guardianSelectedIv.setImageResource(R.drawable.guardian_list_selected);
                    break;
                }
            }
        }

        // Same reset-then-scan as above for the angel icon, but the row id is read from
        // mFilteredAngelContacts.
        if(mAngelContatcs != null) {
            holder.baseLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            holder.angelSelectedIv.setImageResource(R.drawable.clover_list_non_selected);
            for (ContactItem item : mAngelContatcs) {
                if (item.getId() == mFilteredAngelContacts.get(position).getId()) {
                    holder.angelSelectedIv.setVisibility(View.VISIBLE);
                    holder.angelSelectedIv.setImageResource(R.drawable.clover_list_selected);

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
     * Stores the given list itself rather than a copy and rebinds every row so the guardian icons
     * reflect it.
     */
    public void setSelectedContacts(ArrayList<ContactItem> selected) {
        mSelectedContacts = selected;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView contactNameTv;
        public TextView contactPhoneNumberTv;
        public ImageView contactPhotoIv;
        public ImageView guardianSelectedIv;
        public ImageView angelSelectedIv;
        View contact_angel_selected_layout, contact_guardian_selected_layout;
        public LinearLayout llStatusLayout;
        public TextView tvStatusText;
        public Button btResend;
        public View baseLayout;

        /**
         * Expects the LinearLayout root of contact_item_select and looks up each child view once,
         * so binding does not repeat findViewById.
         */
        public ViewHolder(LinearLayout baseLayout) {
            super(baseLayout);
            contactPhotoIv = (ImageView) baseLayout.findViewById(R.id.contact_photo_iv);
            contactNameTv = (TextView) baseLayout.findViewById(R.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) baseLayout.findViewById(R.id.contact_phonenumber_tv);
            guardianSelectedIv = (ImageView) baseLayout.findViewById(R.id.contact_guardian_selected_iv);
            angelSelectedIv = (ImageView) baseLayout.findViewById(R.id.contact_angel_selected_iv);

            llStatusLayout = (LinearLayout) baseLayout.findViewById(R.id.llStatusLayout);
            contact_angel_selected_layout = baseLayout.findViewById(R.id.contact_angel_selected_layout);
            contact_guardian_selected_layout = baseLayout.findViewById(R.id.contact_guardian_selected_layout);
            tvStatusText = (TextView) baseLayout.findViewById(R.id.contact_item_status_text_tv);
            btResend = (Button) baseLayout.findViewById(R.id.contact_item_action_button);
            this.baseLayout = baseLayout;
        }
    }


}
