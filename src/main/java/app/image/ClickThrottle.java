package app.image;

/**
 * Debounces repeated actions with one key and timestamp shared by both methods. A call is allowed
 * when its key differs from the last one seen or enough time has passed, and every call, allowed
 * or not, records its key and time.
 */
public class ClickThrottle {
    private static int lastKey = 0;
    private static long lastTime = 0;
    public static int CODE_1 = 590593;
    public static int CODE_2 = 590594;
    public static int HOME_GALLERY_KEY = 590595;
    public static int CODE_4 = 590596;
    public static int SHARE_EFFECT_KEY = 590597;
    public static int BACK_HOME_KEY = 590598;
    public static int ALBUM_KEY = 590599;
    public static int RESELECT_KEY = 590600;
    public static int DOUBLE_TAP_ID = 590601;

    public static boolean shouldHandle(int key) {
        long currentTime = System.currentTimeMillis();
        boolean allow;

        // The comparison is strict, and refused calls also move the time: the same key at 0 ms and
        // 500 ms is refused, and again at 1000 ms, because the time is now 500.
        if (key != lastKey || (currentTime - lastTime) > 600) {
            allow = true;
        } else {
            allow = false;
        }

        lastKey = key;
        lastTime = currentTime;
        return allow;
    }

    public static boolean shouldHandleWithin(int key, int interval) {
        long currentTime = System.currentTimeMillis();
        boolean allow;

        if (key != lastKey || (currentTime - lastTime) > interval) {
            allow = true;
        } else {
            allow = false;
        }

        lastKey = key;
        lastTime = currentTime;
        return allow;
    }
}
