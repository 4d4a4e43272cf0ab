/*
 * Each test rewrites "ad_levelpart_info" through config() and then asks AppOpenAdPolicy again. The
 * assertions only hold if the policy reads the current string on each call. The three tests cover
 * the user-type gate, the daily cap with the show interval, and the load rate at its two extremes.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miribex.blendeffect.application.PicLayerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ads.appopen.AppOpenAdPolicy;
import services.ConfigManager;

/** The app-open gates, read from the "appopenad_config" section of the ad config. */
@RunWith(RobolectricTestRunner.class)
public class AdsPolicyTest {

    /**
     * All four fields are written as JSON strings; the values are spliced in raw, so they must not
     * contain quotes.
     */
    private static void config(String rate, String maxcount, String showtimes, String user) {
        ConfigManager.setString("ad_levelpart_info", "{\"appopenad_config\":{"
                + "\"appopenad_load_rate\":\"" + rate + "\",\"appopenad_maxcount\":\"" + maxcount + "\","
                + "\"appopenad_showtimes\":\"" + showtimes + "\",\"appopenad_user\":\"" + user + "\"}}");
    }

    @Test
    public void userTypeSelectsFirstDayOrLaterUsers() {
        // Row is the day (0 first day, 1 later day) and column is user type minus one. Type 1
        // passes only on the first day, 2 only on later days, 3 on both and 4 on neither.
        boolean[][] expected = {
                // user type 1, 2, 3, 4 for a first-day user, then for a later-day user
                {true, false, true, false},
                {false, true, true, false}};
        for (int day = 0; day < 2; day++) {
            // Sets the static flag directly; it stays set after this test.
            PicLayerApplication.isFirstDay = day == 0;
            for (int user = 1; user <= 4; user++) {
                // The other fields are fixed at permissive values so only the user type decides
                // the result.
                config("100", "3", "60", "" + user);
                assertEquals("user " + user + " day " + day, expected[day][user - 1],
                        AppOpenAdPolicy.matchesUserType());
            }
        }
    }

    @Test
    public void aRecordedShowCountsAgainstDailyCapAndInterval() {
        // A cap of one show with a showtimes interval of 60, and user type 3 so the day does not
        // matter.
        config("100", "1", "60", "3");
        assertTrue(AppOpenAdPolicy.isUnderDailyLimit());
        assertTrue(AppOpenAdPolicy.isIntervalElapsed());

        // Records one show through both calls; the cap and interval checks that follow must see
        // it.
        AppOpenAdPolicy.recordShowTime();
        AppOpenAdPolicy.incrementDailyShowCount();

        assertEquals(1, AppOpenAdPolicy.getDailyShowCount());
        assertFalse(AppOpenAdPolicy.isUnderDailyLimit());
        assertFalse(AppOpenAdPolicy.isIntervalElapsed());
        // Raising the cap to two and the interval to zero reopens both gates with the same
        // recorded show, so the limits come from the config at each check.
        config("100", "2", "0", "3");
        assertTrue(AppOpenAdPolicy.isUnderDailyLimit());
        assertTrue(AppOpenAdPolicy.isIntervalElapsed());
    }

    @Test
    public void loadRateZeroNeverPassesAndHundredAlwaysDoes() {
        // 200 rounds because the rate check is random; at 0 and 100 the outcome must never vary.
        for (int i = 0; i < 200; i++) {
            config("0", "3", "60", "3");
            assertFalse(AppOpenAdPolicy.passesLoadRate());
            config("100", "3", "60", "3");
            assertTrue(AppOpenAdPolicy.passesLoadRate());
        }
    }
}
