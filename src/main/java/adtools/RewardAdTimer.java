package adtools;

import android.content.Context;

import prefs.PreferenceHelper;

/**
 * Remembers, per effect, when a rewarded ad (or the free offer in its place) was shown, so the
 * reward can be checked against a watch that really started.
 */
public class RewardAdTimer {

    private static final String FILE = "reward_ad_timer";
    private static final int LOAD_TIMEOUT_SECONDS = 30;

    /** Records the start time for the effect; a null name is kept under the empty key. */
    public static void startTracking(Context context, String effectName) {
        PreferenceHelper.putString(context, FILE, key(effectName), "" + System.currentTimeMillis());
    }

    /** True once a watch was started for this effect. */
    public static boolean isAdFinished(Context context, String effectName) {
        return PreferenceHelper.getString(context, FILE, key(effectName)) != null;
    }

    /** How long a rewarded ad may take to load. */
    public static int getTimeoutSeconds() {
        return LOAD_TIMEOUT_SECONDS;
    }

    private static String key(String effectName) {
        return effectName == null ? "" : effectName;
    }
}
