/*
 * Checks the application start that Robolectric runs before each test. The first test reads what
 * that start left behind. It expects the first-day flag to be set and today's date to be stored
 * under "temp"/"firstdate". It also expects exactly one memory-class flag, the ad config to equal
 * the bundled asset, and an app-open ad manager to exist. The second test stores an older date and
 * clears the static flag. It then runs onCreate again and checks that the stored date survives and
 * the flag stays false.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.miribex.blendeffect.application.PicLayerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import prefs.PreferenceHelper;
import services.ConfigManager;

/** The application start, as Robolectric runs it from the manifest before each test. */
@RunWith(RobolectricTestRunner.class)
public class AdsStartTest {

    @Test
    public void firstLaunchIsFirstDayAndLoadsAdConfig() throws Exception {
        PicLayerApplication app = (PicLayerApplication) RuntimeEnvironment.getApplication();
        // Formatted with the same yyyy-MM-dd pattern as the stored value, so the strings compare
        // equal on the day the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        assertTrue(PicLayerApplication.isFirstDay);
        assertEquals(today, PreferenceHelper.getString(app, "temp", "firstdate"));
        // Each set flag adds one, so the sum counts set flags; 1 means exactly one memory class
        // was chosen, never none or two.
        int flags = (PicLayerApplication.isLowMemory ? 1 : 0) + (PicLayerApplication.isMediumMemory ? 1 : 0)
                + (PicLayerApplication.isLargeMemory ? 1 : 0);
        assertEquals(1, flags);

        try (InputStream in = app.getAssets().open("ad_json_local.json")) {
            // The "\A" delimiter matches only at the input's start, so next() returns the whole
            // asset as one string.
            String asset = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertEquals(asset, ConfigManager.getString("ad_levelpart_info"));
        }
        assertNotNull(PicLayerApplication.appOpenAdManager);
        assertEquals(app, PicLayerApplication.getAppContext());
    }

    @Test
    public void launchOnALaterDayIsNotFirstDay() {
        PicLayerApplication app = (PicLayerApplication) RuntimeEnvironment.getApplication();
        PreferenceHelper.putString(app, "temp", "firstdate", "2001-02-03");
        // The static flag still holds true from the start Robolectric already ran, so it is
        // cleared here; otherwise the assertion below would pass whatever onCreate did.
        PicLayerApplication.isFirstDay = false;

        // A second start over the seeded date; it must neither set the flag nor overwrite the
        // older date.
        app.onCreate();

        assertFalse(PicLayerApplication.isFirstDay);
        assertEquals("2001-02-03", PreferenceHelper.getString(app, "temp", "firstdate"));
    }
}
