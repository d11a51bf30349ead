/*
 * Binds connections for the list screen in a RecyclerView. Each row shows a name, number and
 * picture, and offers either accept and reject or delete, depending on the connection's status and
 * on who created it. Button taps only report the bound position to the ConnectionListInterface
 * supplied at construction. The list itself changes only through setContacts, which replaces it
 * and redraws. With a null or empty list the adapter still reports one row, which shows a
 * no-pending-request note instead of a contact.
 */
package lanvivel.commons.thinkingaboutyou;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanvivel.commons.safetycommons.ShowContactsAdapter;

import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.ImageLoader;
import unnamed.AppUtils;

public class ThinkingAboutYouConnectionListAdapter extends
        RecyclerView.Adapter {

    @SuppressWarnings("unused")
    private static final String TAG = ShowContactsAdapter.class.getSimpleName();
    private final Context mContext;
    ArrayList<TAUConnectionModel> mContacts;
    /**
     * Receives accept, reject and delete taps as row positions.
     */
    ConnectionListInterface mConnectionListInterface;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateViewHolder, so the cast to ViewHolder holds.
        final ViewHolder vh = (ViewHolder) holder;
        bindContact(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = inflateViewHolder(parent, viewType);
        return vh;
    }

    /**
     * Instantiate a new ThinkingAboutYouConnectionListAdapter
     *
     * @param context  current context.
     * @param contacts list of connections.
     */
    public ThinkingAboutYouConnectionListAdapter(final Context context,
                                                 final ArrayList<TAUConnectionModel> contacts, ConnectionListInterface connectionListInterface) {
        mContext = context;
        mContacts = contacts;
        mConnectionListInterface = connectionListInterface;


    }

    /**
     * Caches the row's subviews once per inflation, so binding only sets text, visibility and
     * listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView contactPhotoIv;
        public TextView contactNameTv;
        public TextView contactPhoneNumberTv;
        public LinearLayout llStatusLayout;
        public LinearLayout contact_delete_layout;
        public LinearLayout contact_accept_layout;
        public LinearLayout contact_reject_layout;
        public LinearLayout connection_list_layout;
        public TextView noteTv;
        public View baseLayout;
        public TextView accept;
        public TextView reject;
        public TextView btDelete;

        public ViewHolder(final LinearLayout base) {
            super(base);
            contactPhotoIv = (ImageView) base
                    .findViewById(AppResources.id.contact_photo_iv);
            contactNameTv = (TextView) base.findViewById(AppResources.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) base
                    .findViewById(AppResources.id.contact_phonenumber_tv);
            accept = (TextView) base
                    .findViewById(AppResources.id.contact_guardian_selected_iv);
            reject = (TextView) base
                    .findViewById(AppResources.id.contact_angel_selected_iv);
            llStatusLayout = (LinearLayout) base.findViewById(AppResources.id.llStatusLayout);
            contact_delete_layout = (LinearLayout) base.findViewById(AppResources.id.contact_delete_layout);
            contact_accept_layout = (LinearLayout) base.findViewById(AppResources.id.contact_guardian_selected_layout);
            contact_reject_layout = (LinearLayout) base.findViewById(AppResources.id.contact_angel_selected_layout);
            connection_list_layout = (LinearLayout) base.findViewById(AppResources.id.connection_list_layout);
            noteTv = (TextView) base.findViewById(AppResources.id.note_tv);
            btDelete = (TextView) base.findViewById(AppResources.id.contact_delete_btn);
            baseLayout = base;
        }

    }

    public ViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        // The row layout's root must be a LinearLayout for this cast and for the ViewHolder
        // constructor.
        final LinearLayout base = (LinearLayout) LayoutInflater
                .from(parent.getContext()).inflate(AppResources.layout.connection_list_item_new, parent, false);
        return new ViewHolder(base);
    }

    public void bindContact(final ViewHolder holder, final int position) {
        // The else branch binds position 0 of the single placeholder row that getItemCount reports
        // for an empty list.
        if (mContacts != null && mContacts.size() > 0) {
            holder.noteTv.setVisibility(View.GONE);
            holder.connection_list_layout.setVisibility(View.VISIBLE);
            holder.contactNameTv.setText(mContacts.get(position).getContactName());
            holder.contactPhoneNumberTv.setText(mContacts.get(position).getPhoneNumber());
            // Accept and reject appear only for a pending request sent to this user. A pending
            // request this user sent, or any non-pending connection, offers delete instead.
            // Example: PENDING with isSentByUser false shows accept and reject.
            if (mContacts.get(position).getStatus().equalsIgnoreCase("PENDING")) {
                if (!mContacts.get(position).isSentByUser()) {
                    holder.contact_accept_layout.setVisibility(View.VISIBLE);
                    holder.contact_reject_layout.setVisibility(View.VISIBLE);
                    holder.contact_delete_layout.setVisibility(View.GONE);
                } else {
                    holder.contact_accept_layout.setVisibility(View.GONE);
                    holder.contact_reject_layout.setVisibility(View.GONE);
                    holder.contact_delete_layout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.contact_accept_layout.setVisibility(View.GONE);
                holder.contact_reject_layout.setVisibility(View.GONE);
                holder.contact_delete_layout.setVisibility(View.VISIBLE);
            }
            // Runs after the status branch and overrides it: a connection created by this user
            // offers only delete, even when pending and not sent by the user.
            if(mContacts.get(position).isCreatedByUser()){
                holder.contact_accept_layout.setVisibility(View.GONE);
                holder.contact_reject_layout.setVisibility(View.GONE);
                holder.contact_delete_layout.setVisibility(View.VISIBLE);
            }
            final String profileUrl = mContacts.get(position).getProfilePicUrl();
            // The row keeps the address it asked for, so a late picture for a recycled row is dropped.
            holder.contactPhotoIv.setTag(profileUrl);
            ImageLoader.load(mContext, profileUrl, new SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (holder.contactPhotoIv.getTag() != profileUrl) {
                        return;
                    }
                    holder.contactPhotoIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                }

            });
            // position is captured at bind time, so the listeners report the index as of this
            // bind.
            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row switches to delete right away, before the listener reacts, so the
                    // change shows even if the list is not reloaded.
                    holder.contact_accept_layout.setVisibility(View.GONE);
                    holder.contact_reject_layout.setVisibility(View.GONE);
                    holder.contact_delete_layout.setVisibility(View.VISIBLE);
                    mConnectionListInterface.onAccept(position);
                }
            });
            holder.reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mConnectionListInterface.onReject(position);
                }
            });
            holder.btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConnectionListInterface.onDelete(position);
                }
            });
        } else {
            holder.connection_list_layout.setVisibility(View.GONE);
            holder.noteTv.setVisibility(View.VISIBLE);
            holder.noteTv.setText(AppResources.string.no_pending_request);
        }
    }

    @Override
    public int getItemCount() {
        // Reports a single row when the list is null or empty, so the note can be shown.
        return mContacts != null && mContacts.size() > 0 ? mContacts.size() : 1;
    }

    public void setContacts(ArrayList<TAUConnectionModel> connectionModels) {
        mContacts = connectionModels;
        // Rebinds every row, which also refreshes the positions captured by the click listeners.
        notifyDataSetChanged();
    }
}
