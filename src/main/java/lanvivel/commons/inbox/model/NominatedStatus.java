package lanvivel.commons.inbox.model;

/**
 * Status carried by a nomination push: the user was made a guardian, or that nomination was
 * withdrawn (see CloveCMMessageTypes.YOU_WERE_NOMINATED_REMOVED_MESSAGE).
 */
public enum NominatedStatus {
    NOMINATED,
    REMOVED
}
