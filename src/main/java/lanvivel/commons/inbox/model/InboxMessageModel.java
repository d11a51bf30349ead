package lanvivel.commons.inbox.model;

/**
 * One inbox entry, stored as JSON by InboxStore.
 */
public class InboxMessageModel {
    private String message;
    private CloveInboxMessageTypes messageType;
    /**
     * Extra text of the push; kept with the entry but not shown.
     */
    private String details;
    /**
     * Id of the user who sent the request; a request entry's answer is posted for this id.
     */
    private String userId;
    private String extra;
    private String title;
    private long timestamp;

    public InboxMessageModel(String message, CloveInboxMessageTypes messageType, String details,
                             String userId, String extra, String title, long timestamp) {
        this.message = message;
        this.messageType = messageType;
        this.details = details;
        this.userId = userId;
        this.extra = extra;
        this.title = title;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CloveInboxMessageTypes getMessageType() {
        return messageType;
    }

    public void setMessageType(CloveInboxMessageTypes messageType) {
        this.messageType = messageType;
    }

    public String getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
