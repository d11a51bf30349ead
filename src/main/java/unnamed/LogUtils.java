/*
 * Logging entry points whose bodies are empty, so every tag and message passed is discarded.
 */
package unnamed;

public class LogUtils {

    public static void logDebug(String tag, String message) {}

    public static void logInfo(String tag, String message) {}

    public static void logWarning(String tag, String message) {}
}
