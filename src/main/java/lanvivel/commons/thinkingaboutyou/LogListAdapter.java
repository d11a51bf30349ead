/*
 * Feeds a RecyclerView with thinking-about-you log entries, sorted newest first. Each row shows
 * either an outgoing message from the logged-in user or an incoming one from a friend. The list is
 * sorted in the constructor and again in updateLogList, by parsing each entry's creation text as
 * UTC. bindViewHolder picks the layout by message type and fills names, pictures, locations,
 * relative times and like state; its like button reports to SmileBackInterface.onSmileBack. Swipe
 * deletion logs an analytics event and passes the position and id to onRemoveLogEntry, while
 * removeItem only drops the entry from the list. An empty list still yields one placeholder row.
 */
package lanvivel.commons.thinkingaboutyou;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.ImageLoader;

public class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * Millisecond units used by formatTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an
     * int.
     */
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * The scale-in on the first row lasts a third of this, 1000 ms.
     */
    public static final int ANIMATION_SPEED = 3000;
    ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> mLogList;
    /**
     * Holds the most recently inflated holder; binding works on the holder passed in instead.
     */
    ViewHolder vh;
    private final Context mContext;
    SmileBackInterface mSmileBackIInterface;
    /**
     * While true, binding row 0 plays the scale-in once and then clears this. While false, every
     * bind hides the heart icon.
     */
    boolean animationFlag = false;
    private int lastPosition = -1;
    ScaleAnimation anim;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * The list passed in is kept, not copied, and sorted in place, so the caller's list takes on
     * the same newest-first order.
     */
    public LogListAdapter(Context context, ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logList,
                          SmileBackInterface smileBackInterface, boolean animationFlag) {
        mContext = context;
        mLogList = logList;
        Collections.sort(mLogList, new SortByDateTime());
        mSmileBackIInterface = smileBackInterface;
        this.animationFlag = animationFlag;
    }

    /**
     * Turns an epoch time into a short relative label, or null for zero, negative or future times.
     * Values below 10^12 are taken as seconds and multiplied by 1000, so 1,234,567,890 becomes
     * 1,234,567,890,000 ms. Example: a diff of 130 minutes is past the 90-minute band, and
     * 7,800,000 / 3,600,000 gives "2 hours ago"; 75 minutes gives "an hour ago"; 50 hours gives "2
     * days ago".
     */
    public static String formatTimeAgo(long timestamp) {
        if (timestamp < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            timestamp *= 1000;
        }

        long now = System.currentTimeMillis();
        // A failed parse yields 0 from parseTimestamp, so this returns null and the row's time
        // label ends up empty.
        if (timestamp <= 0 || timestamp > now) {
            return null;
        }

        final long diff = now - timestamp;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }

    /**
     * Every row inflates the same message_item layout whatever its view type, and the new holder
     * is also kept in vh.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.g.message_item, parent, false);

        vh = new ViewHolder((RelativeLayout) v);
        return vh;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        // Size zero means getItemCount reported a single placeholder row, which the else branch at
        // the end handles.
        if (mLogList.size() > 0) {
            ThinkingAboutYouLog.DataBean.LogsBean.ThinkingAboutYouMessageBean thinkingAboutYouMessageBean =
                    mLogList.get(position).getThinkingAboutYouMessage();
            holder.mNotetext.setVisibility(View.GONE);
            // Both time labels get the same relative time; only the layout made visible below
            // shows one of them.
            holder.inComingTime.setText(formatTimeAgo(parseTimestamp(thinkingAboutYouMessageBean.getCreatedAt())));

            holder.outGoingTime.setText(formatTimeAgo(parseTimestamp(thinkingAboutYouMessageBean.getCreatedAt())));

            // Type 0 marks an outgoing message from the logged-in user; any other value is treated
            // as incoming.
            if (thinkingAboutYouMessageBean.getType() == 0) {
                //outgoing message from logged in user to mutual friend.
                String time = formatTimeAgo(parseTimestamp(thinkingAboutYouMessageBean.getCreatedAt()));
                holder.outGoingLayout.setVisibility(View.VISIBLE);
                holder.incomingLayout.setVisibility(View.GONE);
                // Outgoing rows show the logged-in user's own name and picture from the stored
                // profile, not the message's receiver fields.
                holder.receiverName.setText(AppPreferences.getUserModel(mContext).getName());
                SimpleTarget target = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> imageTransition) {
                        holder.receiverIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                    }
                };
                ImageLoader.load(mContext, AppPreferences.getUserModel(mContext).getDpUrl(), target);

                // With no location, the location views become INVISIBLE rather than GONE, so they
                // keep their space in the layout.
                if (thinkingAboutYouMessageBean.getLocation() != null) {
                    holder.receiverLocationText.setVisibility(View.VISIBLE);
                    holder.receiverLocationIv.setVisibility(View.VISIBLE);
                    holder.receiverLocationText.setText(mLogList.get(position).getThinkingAboutYouMessage().getLocation());
                    if (time != null) {
                        holder.outGoingMsg.setText(mLogList.get(position).getThinkingAboutYouMessage().getMessageText());
                    } else {
                        holder.outGoingMsg.setText(mLogList.get(position).getThinkingAboutYouMessage().getMessageText());
                    }
                } else {
                    holder.receiverLocationText.setVisibility(View.INVISIBLE);
                    holder.receiverLocationIv.setVisibility(View.INVISIBLE);
                    if (time != null) {
                        holder.outGoingMsg.setText(mLogList.get(position).getThinkingAboutYouMessage().getMessageText());
                    } else {
                        holder.outGoingMsg.setText(mLogList.get(position).getThinkingAboutYouMessage().getMessageText());
                    }
                }

                // A reaction on the log entry marks this outgoing message as liked by the other
                // person, and the text is formatted with the receiver's name.
                if (mLogList.get(position).getReaction() != null) {
                    holder.inComingLikedImgStatus.setVisibility(View.VISIBLE);
                    holder.inComingLikedImgStatus.setImageResource(AppResources.e.likeheart);
                    holder.inComingLikedMsg.setVisibility(View.VISIBLE);
                    holder.inComingLikedMsg.setText(String.format(mContext.getString(AppResources.i.they_liked_message),
                            thinkingAboutYouMessageBean.getReceiverName()));
                } else {
                    holder.inComingLikedMsg.setVisibility(View.GONE);
                    holder.inComingLikedImgStatus.setVisibility(View.GONE);
                }
            } else {
                //incoming from mutual friend to logged in user.
                {
                    holder.incomingLayout.setVisibility(View.VISIBLE);
                    holder.outGoingLayout.setVisibility(View.GONE);
                    if (thinkingAboutYouMessageBean.getSenderName() != null) {
                        String name = thinkingAboutYouMessageBean.getSenderName();
                        // Html.fromHtml renders the font tag, so the sender's name is followed by
                        // the quoted phrase in light grey.
                        holder.senderName.setText(Html.fromHtml(name + " is <font color='#CCCCCC'> \"Thinking About You\"</font>"));
                    }
                    // Message text containing "null" is cut at its first comma; for example, "Hi
                    // there,null" shows "Hi there". Text with no comma is shown whole.
                    if (thinkingAboutYouMessageBean.getMessageText().contains("null")) {
                        String fullmsg = thinkingAboutYouMessageBean.getMessageText();
                        String arr[] = fullmsg.split(",");
                        holder.inComingMsg.setText(arr[0]);
                    } else {
                        holder.inComingMsg.setText(thinkingAboutYouMessageBean.getMessageText());
                    }
                    // Unlike the outgoing branch, an empty location string also counts as missing
                    // here; a shown location gets a trailing period.
                    if (thinkingAboutYouMessageBean.getLocation() != null && !thinkingAboutYouMessageBean.getLocation().isEmpty()) {
                        holder.locIv.setVisibility(View.VISIBLE);
                        holder.locationName.setVisibility(View.VISIBLE);
                        holder.locationName.setText(thinkingAboutYouMessageBean.getLocation() + ".");
                    } else {
                        holder.locIv.setVisibility(View.INVISIBLE);
                        holder.locationName.setVisibility(View.INVISIBLE);
                    }
                    final String senderImageUrl = thinkingAboutYouMessageBean.getSenderImageUrl();
                    // The row keeps the address it asked for, so a late picture for a recycled row
                    // is dropped.
                    holder.senderIv.setTag(senderImageUrl);
                    SimpleTarget target = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> imageTransition) {
                            // The reference comparison works because the tag is this same String
                            // object. Once the row is rebound with another URL the object differs,
                            // and the bitmap is dropped.
                            if (holder.senderIv.getTag() != senderImageUrl) {
                                return;
                            }
                            holder.senderIv.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                        }
                    };
                    ImageLoader.load(mContext, senderImageUrl, target);
                    // Either the liked flag or a reaction on the entry shows the filled heart with
                    // the you-liked text; otherwise an outline heart and the like label are shown.
                    if (thinkingAboutYouMessageBean.isLiked()) {
                        holder.outGoingLikedImgStatus.setImageResource(AppResources.e.likeheart);
                        holder.outGoingLikedMsg.setVisibility(View.VISIBLE);
                        holder.outGoingLikedMsg.setText(mContext.getString(AppResources.i.you_liked_message));
                    } else {
                        if (mLogList.get(position).getReaction() != null) {
                            holder.outGoingLikedImgStatus.setImageResource(AppResources.e.likeheart);
                            holder.outGoingLikedMsg.setVisibility(View.VISIBLE);
                            holder.outGoingLikedMsg.setText(mContext.getString(AppResources.i.you_liked_message));
                        } else {
                            holder.outGoingLikedMsg.setVisibility(View.VISIBLE);
                            holder.outGoingLikedMsg.setText(mContext.getString(AppResources.i.like));
                            holder.outGoingLikedImgStatus.setImageResource(AppResources.e.heartoutline);
                        }
                    }
                }
            }

            // The listener is attached on every bind, for both layouts. A tap shows the filled
            // heart at once. Analytics is logged whenever the entry has no reaction. The
            // animations, setLiked and onSmileBack run only for a message not yet liked, so a
            // later tap does not repeat the callback.
            holder.outGoingLikedImgStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.outGoingLikedImgStatus.setVisibility(View.VISIBLE);
                    holder.outGoingLikedMsg.setVisibility(View.VISIBLE);
                    holder.outGoingLikedImgStatus.setImageResource(AppResources.e.likeheart);
                    holder.outGoingLikedMsg.setText(mContext.getString(AppResources.i.you_liked_message));
                    if (mLogList.get(position).getReaction() == null) {
                        CloveAnalyticsModel mixPannelModel = CloveAnalyticsModel.create();
                        mixPannelModel.setScreenName2(Screen.tau_messages.toString());
                        mixPannelModel.setUiElementName2(UiElement.react_button.toString());
                        mixPannelModel.setDescriptionKey2(Description.send_smile_back_message.toString());
                        mixPannelModel.addParameter(CloveAnalyticsModel.KEY.kh_react_name.toString(), Description.like.toString());
                        ((CloveBaseActivity) mContext).logEvent2(CloveAnalyticsEvent.SWIPE_RIGHT, mixPannelModel);

                        if (!thinkingAboutYouMessageBean.isLiked()) {
                            Animation myFadeInAnimation = AnimationUtils.loadAnimation(mContext, AppResources.a.fade_in);
                            Animation myFadeOutAnimation = AnimationUtils.loadAnimation(mContext, AppResources.a.scale_up);
                            holder.outGoingLikedImgStatus.startAnimation(myFadeOutAnimation);
                            holder.outGoingLikedMsg.startAnimation(myFadeInAnimation);
                            thinkingAboutYouMessageBean.setLiked(true);
                            // Rebinding the row after setLiked(true) lets the liked branch above
                            // draw it from the model.
                            notifyItemChanged(position);
                            // Hands the entry's id to the host through SmileBackInterface.
                            mSmileBackIInterface.onSmileBack(mLogList.get(position).getId());
                        }
                    }
                }
            });

            // Only position 0 plays the scale-in, and only on its first bind after the flag was
            // set. While the flag is still true, other rows leave heartIv untouched.
            if (animationFlag) {
                if (position == 0) {
                    playScaleAnimation(holder.itemView, position);
                    animationFlag = false;
                }
            } else {
                holder.heartIv.setVisibility(View.GONE);
            }
        } else {
            // Placeholder row: both message layouts and the heart are hidden.
            holder.incomingLayout.setVisibility(View.GONE);
            holder.heartIv.setVisibility(View.GONE);
            holder.outGoingLayout.setVisibility(View.GONE);
            holder.mNotetext.setVisibility(View.GONE);
            holder.mNotetext.setText(AppResources.i.no_messages);
        }
    }

    /**
     * Scales the view from zero to full size around its centre over 1000 ms; positions other than
     * 0 are ignored.
     */
    void playScaleAnimation(View view, final int position) {
        if (position == 0) {
            ScaleAnimation fade_in = new ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            fade_in.setDuration(ANIMATION_SPEED / 3);
            view.startAnimation(fade_in);
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when the list is null or empty, so a placeholder is still bound.
        return mLogList != null && mLogList.size() > 0 ? mLogList.size() : 1;
    }

    /**
     * Looks up each child view once when the holder is created, so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView inComingMsg;
        public TextView mNotetext;
        public TextView outGoingLikedMsg;
        public ImageView outGoingLikedImgStatus;
        public ImageView inComingLikedImgStatus;
        public TextView inComingTime;
        public TextView outGoingMsg;
        public TextView outGoingTime;
        public TextView inComingLikedMsg;
        public RelativeLayout incomingLayout;
        public RelativeLayout outGoingLayout;
        public ImageView heartIv;
        public ImageView tayEditIv;
        public ImageView senderIv;
        public TextView tayMsg;
        public TextView senderName;
        public TextView locationName;
        public ImageView locIv;
        public LinearLayout no_message_layout;
        public ImageView receiverLocationIv;
        public TextView receiverLocationText;
        public TextView receiverName;
        public ImageView receiverIv;

        public ViewHolder(RelativeLayout view) {
            super(view);
            inComingMsg = (TextView) view.findViewById(AppResources.f.incoming_msg);
            inComingTime = (TextView) view.findViewById(AppResources.f.incoming_time);
            outGoingLikedMsg = (TextView) view.findViewById(AppResources.f.outgoing_like_msg);
            outGoingLikedImgStatus = (ImageView) view.findViewById(AppResources.f.outgoing_like_state);
            mNotetext = (TextView) view.findViewById(AppResources.f.note_tv);
            outGoingMsg = (TextView) view.findViewById(AppResources.f.outgoing_msg);
            outGoingTime = (TextView) view.findViewById(AppResources.f.outgoingtime);
            inComingLikedMsg = (TextView) view.findViewById(AppResources.f.incoming_liked_msg);
            inComingLikedImgStatus = (ImageView) view.findViewById(AppResources.f.incoming_liked_state);
            incomingLayout = (RelativeLayout) view.findViewById(AppResources.f.incoming_layout);
            outGoingLayout = (RelativeLayout) view.findViewById(AppResources.f.outgoing_layout);
            heartIv = (ImageView) view.findViewById(AppResources.f.heart_iv);
            tayEditIv = (ImageView) view.findViewById(AppResources.f.edit_iv);
            tayMsg = (TextView) view.findViewById(AppResources.f.tay_msg);
            senderIv = (ImageView) view.findViewById(AppResources.f.senderImage);
            locationName = (TextView) view.findViewById(AppResources.f.locationName);
            locIv = (ImageView) view.findViewById(AppResources.f.locIv);
            senderName = (TextView) view.findViewById(AppResources.f.senderName);
            receiverIv = (ImageView) view.findViewById(AppResources.f.receiverIv);
            receiverLocationText = (TextView) view.findViewById(AppResources.f.receiverLocationName);
            receiverName = (TextView) view.findViewById(AppResources.f.receiverName);
            receiverLocationIv = (ImageView) view.findViewById(AppResources.f.receiverLocIv);
        }
    }

    /**
     * A null list is ignored. Otherwise it replaces the current list, is sorted newest first in
     * place, and every row is redrawn.
     */
    public void updateLogList(ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logList) {
        if (logList != null) {
            mLogList = logList;
            Collections.sort(mLogList, new SortByDateTime());
            notifyDataSetChanged();
        }
    }


    /*
    * Get numeric UNIX timestamp from text format of yyyy-MM-dd'T'HH:mm:ss
    * */
    public long parseTimestamp(String dateStr) {

        // Keeps the first 19 characters, the date and time, dropping any fraction or zone suffix
        // such as ".000Z". Input shorter than 19 characters throws here. The rest is read as UTC,
        // not local time.
        dateStr = dateStr.substring(0, 19);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date date = format.parse(dateStr);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns 0, which formatTimeAgo maps to null.
        return 0;
    }

    /**
     * Parses the same way as parseTimestamp but returns the Date, or null when parsing fails; the
     * sort below uses it.
     */
    public Date parseDate(String dateStr) {

        dateStr = dateStr.substring(0, 19);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date date = format.parse(dateStr);
            long timeStamp = date.getTime();
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Raw Comparator that orders entries newest first, because d2.compareTo(d1) is negative when
     * the first entry is later. Example: an entry created at 10:00 sorts before one created at
     * 09:00.
     */
    public class SortByDateTime implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareDateTime((ThinkingAboutYouLog.DataBean.LogsBean) o1, (ThinkingAboutYouLog.DataBean.LogsBean) o2);
        }

        public int compareDateTime(ThinkingAboutYouLog.DataBean.LogsBean event1, ThinkingAboutYouLog.DataBean.LogsBean event2) {
            long diff = System.currentTimeMillis();
            Date d1 = parseDate(event1.getThinkingAboutYouMessage().getCreatedAt());
            Date d2 = parseDate(event2.getThinkingAboutYouMessage().getCreatedAt());
            return d2.compareTo(d1);
        }
    }

    /**
     * Logs analytics and passes the position and log id to onRemoveLogEntry without removing the
     * entry itself. mContext must be a CloveBaseActivity. Any exception, such as one from a stale
     * position, is printed and swallowed.
     */
    public void handleSwipeDelete(RecyclerView.ViewHolder viewHolder,RecyclerView recyclerView) {
        if (mLogList.size() > 0) {
            int position = viewHolder.getAdapterPosition();
            try {
                ThinkingAboutYouLog.DataBean.LogsBean item = mLogList.get(position);
                CloveAnalyticsModel mixPannelModel = CloveAnalyticsModel.create();
                mixPannelModel.setScreenName2(Screen.tau_messages.toString());
                mixPannelModel.setUiElementName2(UiElement.message_textbox.toString());
                // Type 0, outgoing, picks the outgoing delete description; any other type picks
                // the incoming one.
                if(mLogList.get(position).getThinkingAboutYouMessage().getType()==0){
                    mixPannelModel.setDescriptionKey2(Description.delete_outgoing_message.toString());
                }else {
                    mixPannelModel.setDescriptionKey2(Description.delete_incoming_message.toString());
                }
                ((CloveBaseActivity) mContext).logEvent2(CloveAnalyticsEvent.SWIPE_RIGHT,mixPannelModel);
                mSmileBackIInterface.onRemoveLogEntry(position, item.getId());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only removes the entry from the list and sends no notify call, so the RecyclerView has to be
     * updated by the caller.
     */
    public void removeItem(int position){
        mLogList.remove(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only hands a recycled holder back
        // to the same position.
        return position;
    }
}
