package unnamed;

/**
 * Bus event with the watch's Bluetooth connection state.
 */
public class BtConnectionEvent {

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTED
    }

    private final ConnectionState state;

    public BtConnectionEvent(ConnectionState state) {
        this.state = state;
    }

    public ConnectionState getState() {
        return state;
    }
}
