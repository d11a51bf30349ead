package lanvivel.commons.fitnesscommons.model;

import android.database.Cursor;

import lanvivel.commons.fitnesscommons.FitnessDatabase;

/**
 * One row of the fitness notification table: a cheer, nudge or congratulation from a buddy.
 */
public class FitnessNotificationData {
    private int id;
    private String senderUserId;
    private String senderUserName;
    /**
     * The kind of reaction, e.g. "cheer".
     */
    private String type;
    private String message;
    private String date;

    /**
     * Reads the row the cursor is on.
     */
    public FitnessNotificationData(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(FitnessDatabase.KEY_ID));
        senderUserId = cursor.getString(cursor.getColumnIndex(FitnessDatabase.KEY_SENDER_USER_ID));
        senderUserName = cursor.getString(cursor.getColumnIndex(FitnessDatabase.KEY_SENDER_USER_NAME));
        type = cursor.getString(cursor.getColumnIndex(FitnessDatabase.KEY_TYPE));
        message = cursor.getString(cursor.getColumnIndex(FitnessDatabase.KEY_MESSAGE));
        date = cursor.getString(cursor.getColumnIndex(FitnessDatabase.KEY_NOTIFICATION_DATE));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBuddyUserId() {
        return senderUserId;
    }

    /**
     * The sender's user id, from which the list builds the sender's picture URL.
     */
    public String getProfileUrl() {
        return senderUserId;
    }

    public String getBuddyName() {
        return senderUserName;
    }

    public String getNotificationType() {
        return type;
    }

    public String getReactName() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
