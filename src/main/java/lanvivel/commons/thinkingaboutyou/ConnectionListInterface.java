package lanvivel.commons.thinkingaboutyou;

/**
 * Row actions of the connection list; position is the row's adapter position.
 */
public interface ConnectionListInterface {
    void onAccept(int position);

    void onReject(int position);

    void onDelete(int position);
}
