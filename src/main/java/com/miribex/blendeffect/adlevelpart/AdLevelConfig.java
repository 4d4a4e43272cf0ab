/*
 * Holds the parsed ad configuration as weighted groups of ad levels and picks one group at random
 * in proportion to its rate. AdConfigLoader fills an instance through setGroupCount and addGroup;
 * pickRandomLevel then returns the chosen group's level list. The nested group and level classes
 * are plain holders filled during parsing.
 */
package com.miribex.blendeffect.adlevelpart;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdLevelConfig {
    private String configKey;
    private int groupCount;

    private List<AdLevelGroup> groups = new ArrayList<>();

    public AdLevelConfig(String configKey) {
        this.configKey = configKey;
    }

    public List<AdLevel> pickRandomLevel() {
        // The loop runs over the declared count, but never past the groups added: a config that
        // failed midway keeps only the groups parsed before the failure.
        int groupCount = Math.min(getGroupCount(), groups.size());
        // 设置累计概率区间
        List<Integer> sumList = new ArrayList<>();
        // sumList holds running totals of the rates: rates 30, 50 and 20 give [30, 80, 100] and a
        // sum of 100.
        int sum = 0;
        for (int i = 0; i < groupCount; i++) {
            sum += groups.get(i).getRate();
            sumList.add(sum);
        }
        // A total of zero or less, from no groups or all-zero rates, returns null; nextInt would
        // throw for a bound that is not positive.
        if(sum<=0)
            return  null;
        Random random = new Random();
        // randomNum is uniform in [0, sum).
        int randomNum = random.nextInt(sum);

        // 定位GroupIndex
        int chooseIndex = -1;
        // The first running total greater than randomNum picks the group: with [30, 80, 100], a
        // draw of 45 selects index 1, so each group's chance is its rate divided by the sum.
        for (int i = 0; i < sumList.size(); i++) {
            if (randomNum < sumList.get(i)) {
                chooseIndex = i;
                break;
            }
        }
        // Returns null if no running total exceeded randomNum.
        if (chooseIndex < 0)
            return null;
        // This is the group's own list rather than a copy, so a caller that changes it changes the
        // config.
        return groups.get(chooseIndex).getLevels();
    }


    /**
     * Delegates to AdConfigLoader and passes the context on.
     */
    public static AdLevelConfig load(Context context, String configKey) {
        return AdConfigLoader.loadLevelConfig(context,  configKey);
    }

    public void addGroup(AdLevelGroup group) {
        groups.add(group);
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    /**
     * One weighted group; rate is its weight in pickRandomLevel, and index is 1-based as the
     * loader sets it.
     */
    public static class AdLevelGroup {
        private int index;
        private int rate;
        private boolean bottomFill;
        private int levelCount;
        private List<AdLevel> levels = new ArrayList<>();

        public void addLevel(AdLevel level) {
            levels.add(level);
        }

        public int getRate() {
            return rate;
        }

        public List<AdLevel> getLevels() {
            return levels;
        }

        public void setBottomFill(boolean bottomFill) {
            this.bottomFill = bottomFill;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setLevelCount(int levelCount) {
            this.levelCount = levelCount;
        }
    }

    /**
     * One ad entry built from an "adId,extra" pair. It carries its own 1-based position, its
     * group's 1-based index and its group's bottom-fill flag.
     */
    public static class AdLevel {
        private String adId;
        private String extra;
        private boolean bottomFill;
        private int index;
        private int groupIndex;

        public String getAdId() {
            return adId;
        }

        public String getExtra() {
            return extra;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setBottomFill(boolean bottomFill) {
            this.bottomFill = bottomFill;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setGroupIndex(int groupIndex) {
            this.groupIndex = groupIndex;
        }
    }
}
