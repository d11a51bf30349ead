package lanvivel.commons.panichandlernew;

/**
 * How a panic ended; the name is sent as rescueStatus when the panic is closed.
 */
public enum RescueStatus {
    RESCUED,
    FALSE_ALARM
}
