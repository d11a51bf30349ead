package unnamed;

/**
 * The app's log under the names the callers use; every call goes to LogUtils at the debug, info
 * or warning level.
 */
public class Logger {

    public static void log(String tag, String message) {
        LogUtils.logDebug(tag, message);
    }

    public static void d(String tag, String message) {
        log(tag, message);
    }

    public static void debug(String tag, String message) {
        log(tag, message);
    }

    public static void a(String tag, String message) {
        log(tag, message);
    }

    public static void i(String tag, String message) {
        LogUtils.logInfo(tag, message);
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void w(String tag, String message) {
        LogUtils.logWarning(tag, message);
    }

    public static void e(String tag, String message) {
        w(tag, message);
    }

    public static void error(String tag, Object message) {
        w(tag, String.valueOf(message));
    }
}
