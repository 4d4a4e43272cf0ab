package prefs;

import android.content.Context;

/**
 * String values in named SharedPreferences files.
 */
public class PreferenceHelper {

    /** Returns null when the key has never been written. */
    public static String getString(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
