package unnamed;

/**
 * Bus event with the watch's battery level in percent.
 */
public class BatteryLevelEvent {
    private final int level;

    public BatteryLevelEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
