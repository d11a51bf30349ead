package lanvivel.commons.inbox.model;

/**
 * Kinds of inbox entries and notifications. Only the two request types get Yes/No buttons in the
 * inbox.
 */
public enum CloveInboxMessageTypes {
    GENERIC_MESSAGE,
    NOMINEE_ACCEPT_REJECT_MESSAGE,
    INVITEE_ACCEPT_REJECT_MESSAGE,
    YOU_WERE_NOMINATED_MESSAGE,
    YOU_WERE_INVITED_MESSAGE,
    FITNESS_ACCEPT_REJECT_MESSAGE,
    FITNESSBUDDY_CHEER_MESSAGE,
    THINKING_ABOUT_YOU,
    SMILE_BACK
}
