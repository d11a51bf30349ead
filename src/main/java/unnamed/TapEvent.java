package unnamed;

/**
 * Bus event posted when the watch reports a tap during pairing; carries the LED state the watch
 * sent with it.
 */
public class TapEvent {
    private final int ledState;

    public TapEvent(int ledState) {
        this.ledState = ledState;
    }
}
