/*
 * Shows fitness notifications in a RecyclerView, one row per FitnessNotificationData entry in
 * mNotifications. onCreateViewHolder inflates a row and caches its child views in ViewHolder.
 * onBindViewHolder picks an icon from the notification type, fills the text fields, starts an
 * asynchronous profile-image load and calls markNotificationsRead on the shared FitnessDatabase
 * instance. removeNotification takes a row out of both the list and the database and offers a
 * Snackbar undo that puts it back. Replacing the whole list goes through setNotifications so the
 * view is redrawn.
 */
package lanvivel.commons.fitnesscommons.Adapters;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.model.FitnessNotificationData;

import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.Logger;

public class FitnessNotificationListAdapter extends RecyclerView.Adapter  {
    /**
     * Holds the caller's list by reference, as the constructor assigns it directly, so removals
     * and undo inserts here change that same list.
     */
    ArrayList<FitnessNotificationData> mNotifications;
    Context mContext;
    private final String TAG = FitnessNotificationListAdapter.class.getSimpleName();
    /**
     * Fetched once per adapter; it serves read-marking on bind, deletion on removal and
     * re-insertion on undo.
     */
    FitnessDatabase mFitnessDatabase = FitnessDatabase.getInstance();

    /**
     * Caches the row's child views once per inflated row, so binding does no view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mBuddyImageview;
        public TextView mBuddyNameview;
        public TextView mMessageTextview;
        public ImageView mNotificationIcon;
        public TextView mDateTextview;
        public View containerLayout;

        public ViewHolder(View view) {
            super(view);
            mBuddyImageview = (ImageView) view.findViewById(AppResources.id.notification_photo_iv);
            mBuddyNameview = (TextView) view.findViewById(AppResources.id.notification_name_tv);
            mMessageTextview = (TextView) view.findViewById(AppResources.id.notification_message_tv);
            mNotificationIcon = (ImageView)view.findViewById(AppResources.id.notification_icon);
            mDateTextview = (TextView) view.findViewById(AppResources.id.notification_date_tv);
            containerLayout = view;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
        // The cast holds because holders only come from inflateViewHolder, which always builds
        // this ViewHolder type.
        bindNotificationToHolder((ViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    public FitnessNotificationListAdapter(Context context, ArrayList<FitnessNotificationData> notifications) {
        mContext = context;
        mNotifications = notifications;
    }

    /**
     * viewType is ignored, so every row uses the same layout; attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.layout.fitness_notification_item, parent, false);
        return new ViewHolder(view);
    }

    public void bindNotificationToHolder(final ViewHolder holder, final int position) {
        // Types are matched case-insensitively against string resources; congratulate and applaud
        // both get the clap icon, and any type matching none of the three falls through to the
        // nudge icon.
        if(mNotifications.get(position).getNotificationType().equalsIgnoreCase(mContext.getResources().getString(AppResources.string.congratulate_text))){
            holder.mNotificationIcon.setImageDrawable(mContext.getResources().getDrawable(AppResources.drawable.clap_icon));
        }
        else if(mNotifications.get(position).getNotificationType().equalsIgnoreCase(mContext.getResources().getString(AppResources.string.applaud))){
            holder.mNotificationIcon.setImageDrawable(mContext.getResources().getDrawable(AppResources.drawable.clap_icon));
        }
        else if(mNotifications.get(position).getNotificationType().equalsIgnoreCase(mContext.getResources().getString(AppResources.string.cheer_text))){
            holder.mNotificationIcon.setImageDrawable(mContext.getResources().getDrawable(AppResources.drawable.cheer));
        }
        else{
            holder.mNotificationIcon.setImageDrawable(mContext.getResources().getDrawable(AppResources.drawable.ic_nudge));
        }
        holder.mMessageTextview.setText(mNotifications.get(position).getMessage());
        holder.mBuddyNameview.setText(mNotifications.get(position).getBuddyName());
        final String imageUrl = ImageLoader.buildImageUrl(mNotifications.get(position).getProfileUrl());
        // The tag records which url this view now expects. If the row bound at position 3 for url
        // A is recycled for position 10 with url B, a late bitmap for A fails the check below and
        // is dropped.
        holder.mBuddyImageview.setTag(imageUrl);

        // The image loads asynchronously. This callback writes the circle-cropped bitmap into this
        // holder's view when it arrives, if the holder still shows the same image url.
        SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap,GlideAnimation<? super Bitmap> glideAnimation) {
                if (imageUrl.equals(holder.mBuddyImageview.getTag())) {
                    holder.mBuddyImageview.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                }
            }
        };
        ImageLoader.loadInto(mContext,imageUrl,bitmapTarget);

        holder.mDateTextview.setText(mNotifications.get(position).getDate());
        // Runs on every bind, so each row scrolled into view triggers another database call.
        mFitnessDatabase.markNotificationsRead();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the adapter can be attached before data arrives.
        if(mNotifications != null && mNotifications.size()>0) {
            return mNotifications.size();
        }
        return 0;
    }

    public void removeNotification(final RecyclerView.ViewHolder viewHolder,final RecyclerView recyclerView){
        // The position is read from the holder when removal starts; the model is captured so the
        // undo action still has it after the list entry is gone.
        final int position = viewHolder.getAdapterPosition();
        final FitnessNotificationData notificationMessageModel = mNotifications.get(position);
        Snackbar snackbar = Snackbar
                .make(recyclerView, AppResources.string.message_removed, Snackbar.LENGTH_LONG)
                .setActionTextColor(ContextCompat.getColor(mContext, AppResources.color.white_color))
                .setAction(AppResources.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Puts the captured item back at the index it was removed from and scrolls
                        // there so it is visible.
                        mNotifications.add(position, notificationMessageModel);
                        notifyItemInserted(position);
                        recyclerView.scrollToPosition(position);
                        // Undo re-creates the row through insertNotification rather than reversing
                        // the delete, and the restored entry takes the new row's id.
                        notificationMessageModel.setId((int) mFitnessDatabase.insertNotification( notificationMessageModel.getProfileUrl(),notificationMessageModel.getBuddyName(),
                                notificationMessageModel.getNotificationType(),notificationMessageModel.getMessage(),notificationMessageModel.getDate()));
                    }
                });
        // The Snackbar is shown first; the list removal, the notify call and the database delete
        // follow right away, so the row is already gone while undo is offered.
        snackbar.show();
        mNotifications.remove(position);
        notifyItemRemoved(position);
        Logger.debug(TAG, "row position"+notificationMessageModel.getId());
        mFitnessDatabase.deleteNotificationById(notificationMessageModel.getId());
    }

    public void setNotifications(ArrayList<FitnessNotificationData> notifications) {
        mNotifications = notifications;
        // Redraws every row, with no per-item animations.
        notifyDataSetChanged();
    }

}
