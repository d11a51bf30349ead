package unnamed;

/**
 * What the app knows about the connected watch (read from its device-information service).
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }
}
