/*
 * Shows inbox messages as cards in a RecyclerView and turns Yes/No taps on nomination and
 * invitation messages into InboxListener calls. bindItem fills each card from the shared items
 * list. Nomination taps go to onAccept and invitation taps go to onReject, each through a dispatch
 * method that checks the listener for null. applyAcceptResult and applyInviteResult record an
 * outcome by making the message generic and appending it, so the buttons disappear on the next
 * bind. removeItem deletes a card with a Snackbar undo and saves the list to InboxStore after each
 * change, which keeps the list and the store in step.
 */
package unnamed;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanvivel.commons.inbox.model.CloveInboxMessageTypes;
import lanvivel.commons.inbox.model.InboxMessageModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adapter for the inbox list
 */
public class InboxAdapter extends RecyclerView.Adapter {
    /**
     * Log tag used by the click handlers.
     */
    private final String className = InboxAdapter.class.getSimpleName();

    /**
     * This holds the caller's list itself, not a copy. The adapter reads, removes and reinserts
     * entries in it, so the caller sees those changes, and getItemCount follows its size.
     */
    ArrayList<InboxMessageModel> items;
    InboxListener listener;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, which ignores viewType, so the cast to
        // ItemViewHolder always holds.
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = createItemViewHolder(parent, viewType);
        return holder;
    }


    public InboxAdapter(ArrayList<InboxMessageModel> items, InboxListener listener) {
        this.items = items;
        this.listener = listener;
    }


    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The layout's root must
        // be a LinearLayout, or the cast below throws ClassCastException.
        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.inbox_card_layout, parent, false);

        ItemViewHolder holder = new ItemViewHolder((LinearLayout) view);
        return holder;
    }

    public void bindItem(final ItemViewHolder holder, final int position) {
        // Holders are recycled, so every view on the card is set again on each bind. position must
        // be a valid index into items.
        final InboxMessageModel item = items.get(position);


        //Set message
        holder.messageText.setText(item.getMessage());
        //Set Title
        if (holder.titleText != null) {
            // titleText is null when the layout has no title_tv, so the title is set only when
            // that view exists.
            holder.titleText.setText(item.getTitle());
        }

        //Format timestamps
        holder.timestampText.setText(formatTimestamp(item.getTimestamp()));

        // Nomination and invitation cards share the same two buttons but route taps differently:
        // nomination goes through dispatchAccept and invitation through dispatchReject, each with
        // true for Yes and false for No.
        if (item.getMessageType() == CloveInboxMessageTypes.YOU_WERE_NOMINATED_MESSAGE) {
            holder.noButton.setVisibility(View.VISIBLE);
            holder.yesButton.setVisibility(View.VISIBLE);
            // Click handlers read the holder's current adapter position and re-read the list at
            // that index when clicked.
            holder.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    // NO_POSITION means the row was removed or the adapter is waiting for a layout
                    // pass. The tap is dropped instead of indexing the list with -1.
                    if (pos == RecyclerView.NO_POSITION) return;
                    Logger.log(className, "Yes clicked on position " + pos);
                    dispatchAccept(true, items.get(pos), pos);
                }
            });

            holder.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    Logger.log(className, "NO clicked on position " + pos);
                    dispatchAccept(false, items.get(pos), pos);
                }
            });
        } else if (item.getMessageType() == CloveInboxMessageTypes.YOU_WERE_INVITED_MESSAGE) {
            holder.noButton.setVisibility(View.VISIBLE);
            holder.yesButton.setVisibility(View.VISIBLE);

            holder.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    Logger.log(className, "Yes clicked on position " + pos);
                    dispatchReject(true, items.get(pos), pos);

                }
            });

            holder.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    Logger.log(className, "NO clicked on position " + pos);
                    dispatchReject(false, items.get(pos), pos);
                }
            });


        } else {
            // A recycled holder may still show buttons from a nomination or invitation card, so
            // they are hidden explicitly. GONE also removes the space they took on the card.
            holder.noButton.setVisibility(View.GONE);
            holder.yesButton.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list reference without any notify call, so the caller must notify the adapter
     * afterwards for the rows to change.
     */
    public void setItems(ArrayList<InboxMessageModel> items) {
        this.items = items;
    }

    public void removeItem(RecyclerView.ViewHolder viewHolder, final RecyclerView recyclerView) {
        // The index is captured once, and undo reinserts the model at this same index.
        final int position = viewHolder.getAdapterPosition();

        final InboxMessageModel model = items.get(position);

        Snackbar messageRemovedSnack =
                Snackbar.make(recyclerView, "Message Removed", Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The model held by this closure goes back into the list. The view is then
                        // told of the single insertion, scrolled to it, and the restored list is
                        // saved again.
                        items.add(position, model);
                        notifyItemInserted(position);
                        recyclerView.scrollToPosition(position);
                        InboxStore.getInstance().saveMessages(recyclerView.getContext(), items);
                    }
                });
        messageRemovedSnack.show();


        // The Snackbar is built before the removal, so the undo closure already holds the model.
        // notifyItemRemoved animates just this row instead of rebinding every row.
        items.remove(position);
        notifyItemRemoved(position);

        //Current changes
        InboxStore.getInstance().saveMessages(recyclerView.getContext(), items);

    }


    /**
     * Formats in a fixed offset of minus five hours thirty minutes, whatever the device zone, with
     * no daylight saving. For example, timestamp 0 gives "1969-12-31 18:30". A new formatter is
     * made on every call.
     */
    private String formatTimestamp(long timestamp) {
        Date d = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-0530"));
        String dateString = sdf.format(d);

        return dateString;
    }


    /**
     * With no listener the tap is ignored.
     */
    private void dispatchAccept(boolean bYes, InboxMessageModel model, int position) {
        //Propagate to listener
        if (listener != null) {
            listener.onAccept(bYes, model, position);
        }
    }



    /**
     * Records a nomination outcome. The type becomes GENERIC_MESSAGE, so the next bind hides the
     * buttons, and " You Accepted" or " You Rejected" is appended: "Nominated." becomes
     * "Nominated. You Accepted". Each call appends again, and notifyDataSetChanged rebinds every
     * row.
     */
    public void applyAcceptResult(int position, boolean accepted) {
        items.get(position).setMessageType(CloveInboxMessageTypes.GENERIC_MESSAGE);
        String temp = items.get(position).getMessage();
        if (accepted) {
            temp += (" You Accepted");
        } else {
            temp += (" You Rejected");
        }

        items.get(position).setMessage(temp);
        notifyDataSetChanged();

    }


    private void dispatchReject(boolean bYes, InboxMessageModel model, int position) {
        //Propagate to listener
        if (listener != null) {
            listener.onReject(bYes, model, position);
        }
    }



    /**
     * Makes the same change as applyAcceptResult for an invitation answered through onReject.
     * position must still index the same item, or a different message is altered.
     */
    public void applyInviteResult(int position, boolean accepted) {
        items.get(position).setMessageType(CloveInboxMessageTypes.GENERIC_MESSAGE);

        String temp = items.get(position).getMessage();
        if (accepted) {
            temp += (" You Accepted");
        } else {
            temp += (" You Rejected");
        }
        items.get(position).setMessage(temp);

        notifyDataSetChanged();

    }





    /**
     * Looks up the card's views once, at creation, so bindItem only sets their contents.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        //Views
        public TextView messageText; //Message
        public Button yesButton;
        public Button noButton;
        public TextView timestampText;

        public TextView titleText;
        public LinearLayout rootLayout;


        public ItemViewHolder(LinearLayout v) {
            super(v);
            this.rootLayout = v;
            messageText = (TextView) v.findViewById(AppResources.id.message_text);
            yesButton = (Button) v.findViewById(AppResources.id.button_yes);
            noButton = (Button) v.findViewById(AppResources.id.button_no);
            timestampText = (TextView) v.findViewById(AppResources.id.timestamp_tv);
            titleText = (TextView) v.findViewById(AppResources.id.title_tv);
        }


    }
}
