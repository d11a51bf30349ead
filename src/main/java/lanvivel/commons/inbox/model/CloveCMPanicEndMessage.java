package lanvivel.commons.inbox.model;

/**
 * Bus event posted when a panic has ended (rescued, false alarm or closed by a guardian).
 */
public class CloveCMPanicEndMessage {
    private final String panicCode;

    public CloveCMPanicEndMessage(String panicCode) {
        this.panicCode = panicCode;
    }

    public String getPanicCode() {
        return panicCode;
    }
}
