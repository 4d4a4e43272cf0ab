/*
 * Reads ad settings from one JSON string that ConfigManager returns for the key
 * "ad_levelpart_info" and turns it into typed values. loadLevelConfig builds an AdLevelConfig of
 * weighted groups, each holding an ordered list of ad levels. getAppOpenInt and getOvertime each
 * read a single integer from the "appopenad_config" and "overtimes" sections. Every method reads
 * and parses the whole string again on each call, so nothing is kept between calls.
 */
package com.miribex.blendeffect.adlevelpart;

import android.content.Context;

import org.json.JSONObject;

import services.ConfigManager;

public class AdConfigLoader {

    /**
     * Parses the object under configKey. It holds "group_count" groups named "group1", "group2"
     * and so on, each with "group_rate", "bottom_fill" and "level_count" levels named "level1" and
     * so on, whose values are "adId,extra" strings. Any exception stops parsing and returns the
     * config with only the groups finished so far. An empty or missing string returns a config
     * with no groups.
     */
    public static AdLevelConfig loadLevelConfig(Context context, String configKey) {
        AdLevelConfig config = new AdLevelConfig(configKey);
        String configContent = readConfigJson();
        if (configContent != null && configContent.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(configContent);
                JSONObject configObject = jsonObject.getJSONObject(configKey);
                // Counts are stored as strings, so optString is used with parseInt; a missing key
                // yields an empty string, parseInt throws, and the load ends.
                int groupCount = Integer.parseInt(configObject.optString("group_count"));
                config.setGroupCount(groupCount);
                for (int groupIndex=0;groupIndex<groupCount;groupIndex+=1) {
                    AdLevelConfig.AdLevelGroup group = new AdLevelConfig.AdLevelGroup();
                    group.setIndex(groupIndex+ 1);

                    JSONObject  groupConfig = configObject.getJSONObject("group" + (groupIndex + 1));
                    group.setRate(Integer.parseInt(groupConfig.optString("group_rate")));
                    // Only the exact string "0" turns bottom fill off; a missing key gives "",
                    // which counts as on.
                    boolean bottomFill = !groupConfig.optString("bottom_fill").equals("0");
                    group.setBottomFill(bottomFill);
                    int levelCount = Integer.parseInt(groupConfig.optString("level_count"));
                    group.setLevelCount(levelCount);
                    for (int levelIndex=0;levelIndex<levelCount;levelIndex+=1) {
                        AdLevelConfig.AdLevel level = new AdLevelConfig.AdLevel();
                        // A value of "abc,1" gives adId "abc" and extra "1"; a value with no comma
                        // gives a one-element array, so levelConfig[1] throws and parsing stops.
                        String[] levelConfig= groupConfig.optString("level" + (levelIndex + 1)).split(",") ;
                        level.setAdId( levelConfig[0]);
                        level.setExtra(levelConfig[1]);
                        level.setBottomFill(bottomFill);
                        level.setIndex(levelIndex + 1);
                        level.setGroupIndex(groupIndex + 1);
                        group.addLevel(level);
                    }
                    // The group is added only after all its levels have parsed, so a failure
                    // inside a group drops that whole group.
                    config.addGroup(group);
                }
            } catch (Exception e) {

            }
        }
        return config;
    }

    // Reads an integer from the appopenad_config section, 0 if missing
    public static int getAppOpenInt(String configKey) {
        // Any failure, including a missing section or key, falls through the catch to return 0.
        String configContent = readConfigJson();

        if (configContent != null && configContent.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(configContent);
                JSONObject configObject = jsonObject.getJSONObject("appopenad_config");
                return   Integer.parseInt(configObject.optString(configKey));

            } catch (Exception e) {

            }
        }
        return 0;
    }

    /**
     * Returns the integer stored under the key `from` in "overtimes", falling back to 35 when the
     * string is empty or any lookup or parse fails.
     */
    public static int getOvertime(Context context, String from) {
        String configContent = readConfigJson();
        if (configContent != null && configContent.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(configContent);
                JSONObject overObj = jsonObject.getJSONObject("overtimes");
                return Integer.parseInt(overObj.optString(from));
            } catch (Exception e) {
                return 35;
            }
        } else {
            return 35;
        }

    }

    private static String readConfigJson() {
        return ConfigManager.getString("ad_levelpart_info");
    }
}
