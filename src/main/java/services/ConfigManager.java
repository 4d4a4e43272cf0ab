package services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local config store: string values by key, null when a key is absent. init() starts it empty;
 * values are set by the app's own loaders (AdConfigManager feeds "ad_levelpart_info").
 */
public class ConfigManager {

    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public static void init() {
        values.clear();
    }

    public static String getString(String key) {
        return key == null ? null : values.get(key);
    }

    public static void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
