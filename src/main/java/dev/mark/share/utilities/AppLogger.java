/*
 * Debug, error and warning logging calls whose bodies are all empty, so calling them has no
 * effect.
 */
package dev.mark.share.utilities;

public final class AppLogger {

    public static void logDebug(String tag, String message){
    }
    public static void logError(String tag, String message, Exception exception) {
    }
    public static void logWarning(String tag, String message){
    }
}
