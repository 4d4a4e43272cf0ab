package tracking;

import android.content.Context;

import analytics.Analytics;

/**
 * Page visit tracking: logs "<page class>_<action>" as a page event.
 */
public class PageTracker {

    public static void track(Context context, String action) {
        Analytics.logPage(context.getClass().getSimpleName() + "_" + action);
    }
}
