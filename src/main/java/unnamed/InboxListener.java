package unnamed;

import lanvivel.commons.inbox.model.InboxMessageModel;

/**
 * Receives Yes/No taps from InboxAdapter, with the position captured at bind time.
 */
public interface InboxListener {
    /**
     * Fired when "YES" or "NO" is clicked on a nomination message
     */
    void onAccept(boolean accepted, InboxMessageModel model, int position);

    /**
     * Fired when "YES" or "NO" is clicked on an invitation message
     */
    void onReject(boolean accepted, InboxMessageModel model, int position);
}
