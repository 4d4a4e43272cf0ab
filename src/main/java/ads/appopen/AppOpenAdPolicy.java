/*
 * Static gatekeeping for app-open ads. It uses integers from AdConfigLoader and state kept in the
 * "appopen_ad_config" preferences: the last show time as a millisecond string, and a per-day show
 * count under a key built from the local date. AppOpenAdManager.loadNextAd checks the gates before
 * loading, and AdMobAppOpenLoader.show writes back through recordShowTime and
 * incrementDailyShowCount.
 */
package ads.appopen;

import android.content.Context;

import com.miribex.blendeffect.adlevelpart.AdConfigLoader;
import com.miribex.blendeffect.application.PicLayerApplication;

import prefs.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppOpenAdPolicy {
    public static boolean passesLoadRate() {
        // The load rate is a percentage. A roll in 1..100 passes when it is at most the rate: a
        // rate of 30 passes 30 rolls in 100, 0 never passes, 100 always passes. A negative rate
        // becomes "-5" and fails isNumeric, so it never passes.
        return rollWithRate(100, "" + AdConfigLoader.getAppOpenInt("appopenad_load_rate"));

    }

    public static boolean isUnderDailyLimit() {
        int maxcount = AdConfigLoader.getAppOpenInt("appopenad_maxcount");
        int today_showcount = getDailyShowCount();
        // The comparison is strict: a maxcount of 3 allows loads while the count is 0 to 2, and a
        // maxcount of 0 blocks every load.
        return today_showcount <  maxcount;
    }

    public static boolean isIntervalElapsed() {
        int showtimes = AdConfigLoader.getAppOpenInt("appopenad_showtimes");
        long last_show_time = getLastShowTime();
        // showtimes is in seconds: with 60 and a last show at t, the check passes from t + 60000
        // ms. A device that has never shown an ad reads 0 and passes.
        return (System.currentTimeMillis() - last_show_time - showtimes * 1000) >= 0;
    }

    public static boolean matchesUserType() {
        int appopenad_user = AdConfigLoader.getAppOpenInt("appopenad_user");
        // 3 means every user, 1 means first-day users only, 2 means users past their first day;
        // any other value blocks loading.
        if (appopenad_user == 3) {
            return true;
        } else if (appopenad_user == 1 && PicLayerApplication.isFirstDay) {
            return true;
        } else if (appopenad_user == 2 && !PicLayerApplication.isFirstDay) {
            return true;
        }
        return false;
    }


    public static long getLastShowTime() {
        String lastshowtime = PreferenceHelper.getString(getAppContext(), "appopen_ad_config", "lastshowtime");
        long value = 0;
        try {
            // A stored value that is missing or does not parse falls back to 0, which is treated
            // as never shown.
            value = Long.parseLong(lastshowtime);
        } catch (Exception e) {

        }
        return value;
    }


    private static String getDailyCountKey() {
        long now = System.currentTimeMillis();
        // The date uses the default time zone, so the key changes at local midnight and each day's
        // count starts from 0.
        String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(new Date(now));
        String countKey = "showcount_" + today;
        return countKey;
    }


    public static int getDailyShowCount() {
        String countKey = getDailyCountKey();

        String str_today_count = PreferenceHelper.getString(getAppContext(), "appopen_ad_config", countKey);
        int value = 0;
        try {
            value = Integer.parseInt(str_today_count);
        } catch (Exception e) {

        }
        return value;
    }

    public static Boolean rollWithRate(int max, String displaychance) {
        if (isNumeric(displaychance)) {
            Random ran = new Random();
            // nextInt(max) yields 0..max-1, so adding 1 gives 1..max.
            int roll = ran.nextInt(max) + 1; // [1, max]
            return roll <= Integer.parseInt(displaychance);
        } else {
            return false;
        }
    }


    public static void recordShowTime() {
        String curren_time = "" + System.currentTimeMillis();
        PreferenceHelper.putString(getAppContext(), "appopen_ad_config", "lastshowtime", curren_time);
    }

    public static void incrementDailyShowCount() {
        // Reads, then writes today's key; the first show of a day goes from the unparsed fallback
        // 0 to "1".
        int showcount = getDailyShowCount();
        String newCount = "" + (showcount + 1);
        String countKey = getDailyCountKey();
        PreferenceHelper.putString(getAppContext(), "appopen_ad_config", countKey, newCount);
    }

    private static Context getAppContext() {
        return PicLayerApplication.getAppContext();
    }

    public static boolean isNumeric(String str) {
        if (str != null) {
            // Only unsigned digit strings pass; null, empty strings and signs are rejected.
            return str.matches("^\\d+$");
        }
        return false;
    }


}
