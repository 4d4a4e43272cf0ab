/*
 * Sends every public entry point to one private formatter that joins the event name and its
 * parameters with spaces into one debug line. The public overloads differ only in signature. Each
 * Context argument is ignored, and key, value and flag are appended as text. logLoadTime is the
 * only one that computes a value, the elapsed milliseconds.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Fire-and-forget event logger shared by every screen. Events go to logcat under the tag
 * "Analytics"; a null Context is allowed and nothing here throws.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static void log(String event, Object... params) {
        // String.valueOf turns a null event into the text "null"; append(Object) treats null
        // parameters the same way.
        StringBuilder line = new StringBuilder(String.valueOf(event));
        // For example, event "save", key "type", value "png" and flag true give the line "save
        // type png true".
        for (Object param : params) {
            line.append(' ').append(param);
        }
        Log.d(TAG, line.toString());
    }

    public static void logEvent(String event) {
        log(event);
    }

    /**
     * The Context is ignored, so this logs exactly like logEvent(String).
     */
    public static void logEvent(Context context, String event) {
        log(event);
    }

    public static void logEvent(String event, String key, String value) {
        log(event, key, value);
    }

    public static void logEvent(Context context, String event, String key, String value, boolean flag) {
        log(event, key, value, flag);
    }

    /**
     * The output is the same as the five-argument logEvent; the flag only appears as "true" or
     * "false" at the end.
     */
    public static void logFlaggedEvent(Context context, String event, String key, String value, boolean flag) {
        log(event, key, value, flag);
    }

    /**
     * This logs "page" followed by the name, e.g. "page home".
     */
    public static void logPage(String page) {
        log("page", page);
    }

    public static void trackEvent(Context context, String event) {
        log(event);
    }

    public static void onEvent(Context context, String event) {
        log(event);
    }

    public static void sendEvent(String event) {
        log(event);
    }

    public static void logGlobalEvent(String event) {
        log(event);
    }

    public static void logSimpleEvent(String event) {
        log(event);
    }

    public static void logDetailEvent(Context context, String event) {
        log(event);
    }

    public static void logEventWithValue(Context context, String event, String key, String value) {
        log(event, key, value);
    }

    public static void logEventWithParam(Context context, String event, String key, String value) {
        log(event, key, value);
    }

    public static void logEventDetail(Context context, String event, String key, String value) {
        log(event, key, value);
    }

    public static void logGroupEvent(Context context, String event, String key, String value) {
        log(event, key, value);
    }

    public static void logValueEvent(Context context, String event, String key, String value) {
        log(event, key, value);
    }

    public static void logParamEvent(Context context, String event, String key, String value) {
        log(event, key, value);
    }

    public static void logLoadTime(long startMs, String event) {
        // Elapsed wall-clock time since startMs; a startMs 1000 ms in the past logs the event
        // followed by 1000, and a future startMs gives a negative number.
        log(event, System.currentTimeMillis() - startMs);
    }
}
