package lanvivel.commons.thinkingaboutyou;

/**
 * Actions of the message log rows.
 */
public interface SmileBackInterface {
    /**
     * Answers a received message with a smile; id is the log entry id.
     */
    void onSmileBack(int id);

    /**
     * Deletes the user's copy of the entry shown at position.
     */
    void onRemoveLogEntry(int position, int logId);
}
