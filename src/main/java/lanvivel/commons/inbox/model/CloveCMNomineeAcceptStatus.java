package lanvivel.commons.inbox.model;

/**
 * Answer to a guardian or clover request, as the server stores it in acceptStatus.
 */
public enum CloveCMNomineeAcceptStatus {
    NO_ACTION_YET(0),
    ACCEPT(1),
    REJECT(2);

    private final int value;

    CloveCMNomineeAcceptStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
