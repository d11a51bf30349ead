package unnamed;

/**
 * Bus event telling the inbox screen that the stored messages changed.
 */
public class InboxUpdateEvent {
}
