/*
 * Defines five notification modes. Each mode pairs a server-style string name with an integer
 * index.
 */
package lanvivel.commons.model.entities;

public enum NotificationType {
    /**
     * The index values do not follow the order of declaration. For example, AT_HOME.ordinal() is 0
     * but AT_HOME.getIndex() is 1, and CUSTOMISE has index 0.
     */
    AT_HOME("HOME", 1),
    AT_WORK("OFFICE", 2),
    CUSTOMISE("CUSTOM", 0),
    ON("ALL", 3),
    OFF("NONE", 4);

    private final String name;
    private final int index;

    NotificationType(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Returns the custom string, not Enum.name(). For example, AT_WORK.getName() gives "OFFICE"
     * while AT_WORK.name() gives "AT_WORK".
     */
    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
