package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

/**
 * The messages of the onboarding chat revealed so far, each with the user's answer once the chat
 * has moved past it, and at the end a "typing" row while the footer is shown. A message of type 1
 * carries the number of chosen guardians (its "%d").
 */
public class ChatOnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int GUARDIAN_COUNT_MESSAGE = 1;

    private final ArrayList<ChatOnboardingItem> items;
    private final ItemClickListener listener;
    /**
     * Index of the last revealed message; -1 shows none.
     */
    private int lastIndex = -1;
    private boolean showFooter;
    private int guardianCount;

    public ChatOnboardingAdapter(ArrayList<ChatOnboardingItem> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Shows the messages up to and including index lastIndex.
     */
    public void setItemCount(int lastIndex) {
        this.lastIndex = lastIndex;
        notifyDataSetChanged();
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public void setGuardianCount(int guardianCount) {
        this.guardianCount = guardianCount;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return lastIndex + 1 + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position > lastIndex ? TYPE_FOOTER : TYPE_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.chat_onboarding_typing, parent, false)) {
            };
        }
        return new MessageViewHolder(inflater.inflate(R.layout.chat_onboarding_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof MessageViewHolder)) {
            return;
        }
        MessageViewHolder holder = (MessageViewHolder) viewHolder;
        final ChatOnboardingItem item = items.get(position);
        String message = item.getMessage();
        if (item.getType() == GUARDIAN_COUNT_MESSAGE) {
            message = String.format(message, guardianCount);
        }
        holder.messageText.setText(message);
        // The answer shows once the chat has gone past its message.
        if (position < lastIndex && !AppUtils.isNullOrEmpty(item.getReplyText())) {
            holder.replyText.setText(item.getReplyText());
            holder.replyText.setVisibility(View.VISIBLE);
        } else {
            holder.replyText.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView replyText;

        MessageViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.chat_message_tv);
            replyText = (TextView) itemView.findViewById(R.id.chat_reply_tv);
        }
    }

    public interface ItemClickListener {
        void onItemClick(ChatOnboardingItem item);
    }
}
