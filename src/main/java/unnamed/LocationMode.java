package unnamed;

/**
 * Chooses the update interval and distance used by LocationHelper.requestLocation.
 */
public enum LocationMode {
    //VERY FREQ for every 10 seconds
    MODE_VERY_FREQUENT,

    //FREQ for every 1 minutes
    MODE_FREQUENT,

    //NORMAL for every 30 minutes
    MODE_NORMAL_MODE
}
