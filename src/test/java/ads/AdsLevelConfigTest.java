/*
 * Robolectric tests of ad placement config. The first draws levels from each placement's config
 * repeatedly and checks every draw is a non-empty list of admob or applovin levels with an extra
 * part. The second writes its own JSON into ConfigManager under "ad_levelpart_info". It then
 * checks group shares, level order, the all-zero case, and a config whose parsing stops early.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miribex.blendeffect.adlevelpart.AdConfigLoader;
import com.miribex.blendeffect.adlevelpart.AdLevelConfig;
import com.miribex.blendeffect.adlevelpart.AdPlacementIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import services.ConfigManager;

/** Parsing of the ad config and the weighted choice of a group. */
@RunWith(RobolectricTestRunner.class)
public class AdsLevelConfigTest {

    @Test
    public void shippedConfigGivesLoadersForEveryPlacement() {
        // The app-open id is a literal while the other four come from AdPlacementIds; each must
        // load a config with a pickable group.
        String[] placements = {"base_appopenad", AdPlacementIds.getRewardedAdId(),
                AdPlacementIds.getBaseInterstitialId(), AdPlacementIds.getEditorBannerId(),
                AdPlacementIds.getShareNativeId()};
        for (String placement : placements) {
            // Twenty draws per placement, because pickRandomLevel chooses a group at random and
            // every group it can pick must pass.
            for (int i = 0; i < 20; i++) {
                List<AdLevelConfig.AdLevel> levels =
                        AdLevelConfig.load(RuntimeEnvironment.getApplication(), placement).pickRandomLevel();
                assertNotNull(placement, levels);
                assertFalse(placement, levels.isEmpty());
                for (AdLevelConfig.AdLevel level : levels) {
                    // A level entry has the form "network,extra", as the second test's JSON shows:
                    // the id is the part before the comma.
                    assertTrue(placement, level.getAdId().equals("admob") || level.getAdId().equals("applovin"));
                    assertFalse(placement, level.getExtra().isEmpty());
                }
            }
        }
        // Fixed numbers from the shipped config; these assertions change whenever that config is
        // edited.
        assertEquals(35, AdConfigLoader.getOvertime(RuntimeEnvironment.getApplication(), "admob_appopen"));
        assertEquals(3, AdConfigLoader.getAppOpenInt("appopenad_user"));
    }

    @Test
    public void groupsArePickedByRateAndKeepLevelOrder() {
        // Placement p has groups with rates 25, 0 and 75, summing to 100; placement zero has one
        // group at rate 0.
        ConfigManager.setString("ad_levelpart_info", "{\"p\":{\"group_count\":\"3\","
                + "\"group1\":{\"group_rate\":\"25\",\"level_count\":\"2\",\"level1\":\"admob,a1\",\"level2\":\"applovin,a2\"},"
                + "\"group2\":{\"group_rate\":\"0\",\"level_count\":\"1\",\"level1\":\"admob,b1\"},"
                + "\"group3\":{\"group_rate\":\"75\",\"level_count\":\"1\",\"level1\":\"admob,c1\"}},"
                + "\"zero\":{\"group_count\":\"1\",\"group1\":{\"group_rate\":\"0\",\"level_count\":\"1\",\"level1\":\"admob,z\"}}}");
        AdLevelConfig config = AdLevelConfig.load(RuntimeEnvironment.getApplication(), "p");
        int first = 0;
        // With 4000 draws, a 25% share has a standard deviation near 0.7 percentage points, so the
        // 20–30% window is about seven deviations on each side.
        int draws = 4000;
        for (int i = 0; i < draws; i++) {
            List<AdLevelConfig.AdLevel> levels = config.pickRandomLevel();
            String extra = levels.get(0).getExtra();
            assertFalse("a zero-rate group is never picked", extra.equals("b1"));
            if (extra.equals("a1")) {
                first++;
                // When group1 is drawn, its two levels come back in level1, level2 order with both
                // parts parsed.
                assertEquals("applovin", levels.get(1).getAdId());
                assertEquals("a2", levels.get(1).getExtra());
            }
        }
        double share = first / (double) draws;
        assertTrue("share of a 25% group: " + share, share > 0.2 && share < 0.3);
        // A placement whose only group has rate 0 yields null rather than an empty list.
        assertNull(AdLevelConfig.load(RuntimeEnvironment.getApplication(), "zero").pickRandomLevel());
        // group2's level has no extra part, so parsing stops there: group1 is all that is left
        ConfigManager.setString("ad_levelpart_info", "{\"p\":{\"group_count\":\"2\","
                + "\"group1\":{\"group_rate\":\"10\",\"level_count\":\"1\",\"level1\":\"admob,a1\"},"
                + "\"group2\":{\"group_rate\":\"90\",\"level_count\":\"1\",\"level1\":\"admob\"}}}");
        // Twenty reloads always give a1, even though group2 carried 90 of the weight.
        for (int i = 0; i < 20; i++) {
            assertEquals("a1", AdLevelConfig.load(RuntimeEnvironment.getApplication(), "p").pickRandomLevel().get(0).getExtra());
        }
    }
}
