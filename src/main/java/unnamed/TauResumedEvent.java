package unnamed;

/**
 * Bus event posted when the Thinking About You screen comes back to the front, so the home tile
 * refreshes its counts.
 */
public class TauResumedEvent {
}
