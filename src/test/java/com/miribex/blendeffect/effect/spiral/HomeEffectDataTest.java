/*
 * Tests EffectManagerNew against a local EffectContentServer whose URL is passed through the
 * "effect.url" system property. Packs can be served from a temporary folder named by
 * "effectpacks.dir". Each load calls getData with a callback that fills a one-element Boolean
 * array, and waitFor pumps the main looper until that slot is set. reset nulls the singleton by
 * reflection, so the next load builds a new manager that must read the NetJsonCache disk cache or
 * the network again. The tests cover caching and expiry, fallback when the cache is corrupt and no
 * server runs, version and device filtering, and how each effect's type is chosen.
 */
package com.miribex.blendeffect.effect.spiral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import localserver.EffectContentServer;
import services.ConfigManager;

/** The online effect list: disk cache with max-age, version/device filters, type rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeEffectDataTest {
    /**
     * Holds the pack tree built by packs; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stopping the server and clearing the URL lets the next test start its own server.
        EffectContentServer.stop();
        System.clearProperty("effect.url");
    }

    @Test
    public void listIsCachedThenShownStaleWhileRefetchingAfterExpiry() throws Exception {
        // With no pack folder the server uses its default content, which yields six effects.
        String url = serve(null);
        NetJsonCache cache = new NetJsonCache(ctx, "effect");
        // Before the first load nothing is cached, so the entry counts as expired; after loading
        // it is fresh.
        assertTrue(cache.isExpires(ctx, url));
        assertTrue(load());
        assertEquals(6, EffectManagerNew.getInstance(ctx).getCount());
        assertFalse(cache.isExpires(ctx, url));

        // With the server gone and a new manager, the load still succeeds with six effects, read
        // from the disk cache.
        EffectContentServer.stop();
        reset();
        assertTrue(load());
        assertEquals(6, EffectManagerNew.getInstance(ctx).getCount());

        // A max-age of 1 followed by a 5 ms sleep leaves the entry expired with a max-age
        // recorded, as the assert confirms.
        NetJsonCache.setNetApiMaxAge(ctx, url, 1);
        Thread.sleep(5);
        assertTrue(cache.isExpires(ctx, url) && cache.isMaxSet(ctx, url));
        reset();
        List<Object> notes = new ArrayList<>();
        EffectManagerNew.getInstance(ctx).addObserver((o, arg) -> notes.add(arg));
        Boolean[] result = new Boolean[1];
        EffectManagerNew.getInstance(ctx).getData(ctx, callback(result));
        // The count is already six right after getData returns, so the stale cached list is shown.
        // The callback then reports an error because no server runs, and no "date_error_click"
        // notice is posted.
        assertEquals(6, EffectManagerNew.getInstance(ctx).getCount());
        waitFor(result);
        assertFalse(result[0]);
        assertFalse(notes.contains("date_error_click"));
    }

    @Test
    public void brokenCachedListWithNoNetworkKeepsTheBuiltInGroups() throws Exception {
        serve(null);
        assertTrue(load());
        // The "effect" cache lives under netjson/effect. Every file is overwritten with truncated
        // JSON so parsing fails.
        for (File cached : new File(ctx.getCacheDir(), "netjson/effect").listFiles()) {
            Files.write(cached.toPath(), "{\"data\":".getBytes());
        }
        EffectContentServer.stop();
        reset();
        assertFalse(load());
        List<String> groups = new ArrayList<>();
        for (List<EffectRes> group : EffectManagerNew.getInstance(ctx).getEffectGroupListForSimple()) {
            groups.add(group.get(0).getGroupname());
        }
        // With neither cache nor network, only the three built-in groups remain; each group is
        // named by its first member.
        assertEquals("[None, PhotoAlbum, Drip]", groups.toString());
    }

    @Test
    public void effectsOutsideTheVersionRangeOrOnListedDevicesAreDropped() throws Exception {
        serve(packs());
        // The device list is comma separated, and adding Build.MODEL puts this device on it. v1,
        // the only DripVideo effect, is dropped while t1 of type DripVideoTA stays. future and old
        // fall outside the version range, and exact, bounded on both sides by the current version,
        // passes.
        ConfigManager.setString("dripvideo_device", "Pixel 2," + Build.MODEL);
        assertTrue(load());
        assertEquals("[exact, keep, o1, p1, t1, u1]", online().keySet().toString());
    }

    @Test
    public void typeComesFromDescElseFromGroupName() throws Exception {
        serve(packs());
        assertTrue(load());
        // A non-empty desc sets the type, as for u1. With an empty desc the group name decides:
        // OneStrokePainting gives Drip and Portraits gives DoubleExposure.
        assertEquals("{exact=Drip, keep=Drip, o1=Drip, p1=DoubleExposure, t1=DripVideoTA, u1=DoubleExposure, v1=DripVideo}",
                online().toString());
    }

    /**
     * Builds nine effects in six groups. Version bounds are set relative to the app's own version
     * code, so the test holds for any build.
     */
    private File packs() throws Exception {
        long version = EffectManagerNew.getAppVersionCode(ctx);
        pack("Drip", "Drip", "keep", "");
        pack("Drip", "Drip", "future", "min_version=" + (version + 1));
        pack("Drip", "Drip", "old", "max_version=" + (version - 1));
        pack("Drip", "Drip", "exact", "min_version=" + version + "\nmax_version=" + version);
        pack("Clips", "DripVideo", "v1", "");
        pack("ClipsTA", "DripVideoTA", "t1", "");
        pack("OneStrokePainting", "", "o1", "");
        pack("Upside Down", "DoubleExposure", "u1", "");
        pack("Portraits", "", "p1", "");
        return tmp.getRoot();
    }

    /**
     * Layout is group/effect/effect.properties, with group.properties beside the effect folders.
     * Repeated calls for one group rewrite the same desc line, and props may carry several lines
     * separated by \n.
     */
    private void pack(String group, String desc, String effect, String props) throws Exception {
        File dir = new File(tmp.getRoot(), group + "/" + effect);
        dir.mkdirs();
        Files.write(new File(dir.getParentFile(), "group.properties").toPath(), ("desc=" + desc).getBytes());
        Files.write(new File(dir, "effect.properties").toPath(), props.getBytes());
    }

    private String serve(File packs) throws Exception {
        // The pack property is cleared right after start, so it only affects this start call.
        if (packs != null) System.setProperty("effectpacks.dir", packs.getPath());
        String url = EffectContentServer.start(0);
        System.clearProperty("effectpacks.dir");
        System.setProperty("effect.url", url);
        // Resetting here makes the next getInstance build a manager that reads the new URL.
        reset();
        return url;
    }

    private static void reset() throws Exception {
        // Nulls the static singleton, since otherwise getInstance would keep returning the manager
        // with its already loaded list.
        java.lang.reflect.Field f = EffectManagerNew.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private Map<String, String> online() {
        // TreeMap sorts by name so toString order is stable for the asserts; built-in effects are
        // skipped.
        Map<String, String> types = new TreeMap<>();
        for (EffectRes res : EffectManagerNew.getInstance(ctx).getEffectsForEditor()) {
            if (res.isOnlineRes()) types.put(res.getName(), res.getType().name());
        }
        return types;
    }

    private boolean load() throws Exception {
        Boolean[] result = new Boolean[1];
        EffectManagerNew.getInstance(ctx).getData(ctx, callback(result));
        waitFor(result);
        return result[0];
    }

    private static EffectManagerNew.OnlineDataCallBack callback(Boolean[] result) {
        return new EffectManagerNew.OnlineDataCallBack() {
            @Override
            public void getDataSuc() {
                result[0] = true;
            }

            @Override
            public void getDataError() {
                result[0] = false;
            }
        };
    }

    private static void waitFor(Boolean[] result) throws InterruptedException {
        // Polls for up to 15 seconds, idling the main looper every 20 ms so callbacks posted there
        // can run; null means no answer yet.
        long end = System.currentTimeMillis() + 15000;
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
