package lanvivel.commons.thinkingaboutyou;

/**
 * A "Thinking About You" connection as the server lists it for one user: the sender asked the
 * recipient to pair, and the entry is listed for both of them (userId is the user it is listed
 * for). Read from GET thinkingAboutYou/connection ("data.connections") and kept in preferences.
 * A fresh instance (userId 0, no status) stands for "no connection".
 */
public class TAUConnectionModel {
    private int connectionId;
    /**
     * The user this entry is listed for.
     */
    private int userId;
    /**
     * The user who sent the request, and the one who received it (0 while the number has no
     * account).
     */
    private int senderId;
    private int connectedUserId;
    /**
     * Name, number and picture of the other person.
     */
    private String name;
    private String phoneNumber;
    private String profilePicUrl;
    /**
     * "PENDING", "ACCEPTED", "REJECTED" or "DISCONNECTED".
     */
    private String status;
    private boolean accepted;
    private boolean rejected;
    /**
     * True for the connection the user chose as their current one.
     */
    private boolean configured;
    /**
     * True when the user sent the request, so only the other side can accept it.
     */
    private boolean sentByUser;
    /**
     * True when the user created the connection; such a connection can only be deleted.
     */
    private boolean createdByUser;

    public int getConnectionId() {
        return connectionId;
    }

    public int getUserId() {
        return userId;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getConnectedUserId() {
        return connectedUserId;
    }

    public int getRecipientId() {
        return connectedUserId;
    }

    public String getName() {
        return name;
    }

    public String getContactName() {
        return name;
    }

    public String getConnectedUserName() {
        return name;
    }

    public String getRecipientName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getPhotoUrl() {
        return profilePicUrl;
    }

    public String getDpUrl() {
        return profilePicUrl;
    }

    public String getImageUrl() {
        return profilePicUrl;
    }

    public String getConnectedUserProfilePicUrl() {
        return profilePicUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getConnectionStatus() {
        return status;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Same flag as isAccepted: only an accepted connection can carry messages.
     */
    public boolean isActive() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isSentByUser() {
        return sentByUser;
    }

    public boolean isCreatedByUser() {
        return createdByUser;
    }
}
