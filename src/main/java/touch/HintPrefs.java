package touch;

/**
 * One-shot flags for the edit frame's hide and show hints. Each consume call answers whether that
 * hint was already used in this process, and marks it used.
 */
public class HintPrefs {
    private static boolean hideUsed;
    private static boolean showUsed;

    public static synchronized boolean consumeHide() {
        boolean used = hideUsed;
        hideUsed = true;
        return used;
    }

    public static synchronized boolean consumeShow() {
        boolean used = showUsed;
        showUsed = true;
        return used;
    }
}
