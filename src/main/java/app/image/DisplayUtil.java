package app.image;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display metrics in pixels, and dp to pixel conversion.
 */
public class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The display diagonal in pixels, e.g. about 2203 for 1080x1920.
     */
    public static double getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.hypot(metrics.widthPixels, metrics.heightPixels);
    }
}
