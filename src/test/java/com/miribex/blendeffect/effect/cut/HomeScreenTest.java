/*
 * Drives the effect gallery home screen against a local effect content server, whose URL goes into
 * the effect.url system property. setUp also clears the EffectManagerNew singleton by reflection,
 * so each test loads its effects fresh from the server. Tests launch screens with launch() or
 * launchLoaded(), reach a page's grid and an effect's cell with grid() and item(), and then check
 * downloads, the picker intent, load-more, the upgrade panel, the sample dialog and the order in
 * which back closes things. Every launched controller is kept in one list so that tearDown can
 * close them all.
 */
package com.miribex.blendeffect.effect.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectOnlineRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.image.ClickThrottle;
import localserver.EffectContentServer;
import services.ConfigManager;

/** The home screen's jobs, against the effect content server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class HomeScreenTest {
    /**
     * The two media permissions, granted up front in tests that must reach the picker without
     * being asked.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    /**
     * Every controller launched during a test, including a second screen where one is opened, so
     * that tearDown closes each of them.
     */
    private final List<ActivityController<EffectGalleryActivity>> launched = new ArrayList<>();
    private String url;

    @Before
    public void setUp() throws Exception {
        url = EffectContentServer.start(0);
        System.setProperty("effect.url", url);
        // Clearing the static mInstance makes the next getInstance build a new manager, so no
        // effects loaded by an earlier test carry over.
        java.lang.reflect.Field f = EffectManagerNew.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        ClickThrottle.shouldHandle(ClickThrottle.CODE_1);
    }

    @After
    public void tearDown() {
        // destroyed activities leave the one event bus
        for (ActivityController<EffectGalleryActivity> c : launched) c.pause().stop().destroy();
        EffectContentServer.stop();
        System.clearProperty("effect.url");
    }

    @Test
    public void openHomeShowsGroupTabsAndGridsWithThumbnailsAndBadges() throws Exception {
        EffectGalleryActivity a = launchLoaded();
        // Once loading is done, the progress bar is hidden and the first three tabs read All, Drip
        // and DoubleExposure.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        RecyclerView tabs = a.findViewById(R.id.recyclerview_top);
        for (int i = 0; i < 3; i++) {
            TextView label = tabs.getChildAt(i).findViewById(R.id.txt_main);
            assertEquals(new String[]{"All", "Drip", "DoubleExposure"}[i], label.getText().toString());
        }
        RecyclerView drip = grid(a, 1);
        // The Drip page holds 5 items. D13 has no hot badge, drip_wave has one, drip_rain shows
        // the new badge and dx_forest the rec badge.
        assertEquals(5, drip.getAdapter().getItemCount());
        assertEquals(View.GONE, item(drip, "D13").findViewById(R.id.img_hot).getVisibility());
        assertEquals(View.VISIBLE, item(drip, "drip_wave").findViewById(R.id.img_hot).getVisibility());
        assertEquals(View.VISIBLE, item(drip, "drip_rain").findViewById(R.id.img_new).getVisibility());
        assertEquals(View.VISIBLE, item(grid(a, 2), "dx_forest").findViewById(R.id.img_rec).getVisibility());
        View online = item(grid(a, 1), "drip_wave").findViewById(R.id.imgView);
        // An online effect's thumbnail arrives asynchronously, so the test waits until it is set.
        waitFor(() -> ((android.widget.ImageView) online).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tabTapMovesPagerAndSwipeMovesTab() throws Exception {
        EffectGalleryActivity a = launchLoaded();
        RecyclerView tabs = a.findViewById(R.id.recyclerview_top);
        ViewPager pager = a.findViewById(R.id.view_pager);
        // Tapping tab 2 moves the pager to page 2; moving the pager to page 1 then gives tab 1 the
        // selected background and tab 2 the plain one.
        tabs.getChildAt(2).findViewById(R.id.txt_main).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        idle();
        assertEquals(R.drawable.btn_gallery_topitembg_select, tabBackground(tabs, 1));
        assertEquals(R.drawable.btn_gallery_topitembg, tabBackground(tabs, 2));
    }

    @Test
    public void builtInEffectAsksPermissionThenOpensPicker() throws Exception {
        EffectGalleryActivity a = launchLoaded();
        click(item(grid(a, 0), "D13"));
        // Without the media permissions the first tap asks for them with request code 1 instead of
        // opening the picker; the grant is then fed back through onRequestPermissionsResult.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        a.onRequestPermissionsResult(1, MEDIA, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertPickerFor(a, "D13");
    }

    @Test
    public void onlineEffectDownloadsThenOpensPickerAndLaterOpensAtOnce() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        EffectGalleryActivity a = launchLoaded();
        View overlay = a.findViewById(R.id.download_progressBar);
        // drip_wave has no files yet, so the tap shows the download overlay. When it hides, the
        // ring stands at 100 and the picker opens with the effect's fg and bg files on disk.
        click(item(grid(a, 1), "drip_wave"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor(() -> overlay.getVisibility() == View.GONE);
        assertEquals(100, ((io.netopen.hotbitmapgg.library.view.RingProgressBar) a.findViewById(R.id.progress_bar_dl)).getProgress());
        EffectRes effect = assertPickerFor(a, "drip_wave");
        assertTrue(new File(effect.getFgPath()).isFile() && new File(effect.getBgPath()).isFile());

        ClickThrottle.shouldHandle(ClickThrottle.CODE_1);
        click(item(grid(a, 1), "drip_wave"));
        // The second tap finds the files present and opens the picker at once, without showing the
        // overlay.
        assertEquals(View.GONE, overlay.getVisibility());
        assertPickerFor(a, "drip_wave");
    }

    @Test
    public void failedDownloadHidesOverlayAndToasts() throws Exception {
        EffectGalleryActivity a = launchLoaded();
        // Stopping the server after loading makes the download fail: the overlay hides, a toast
        // appears and no picker opens.
        EffectContentServer.stop();
        View overlay = a.findViewById(R.id.download_progressBar);
        click(item(grid(a, 1), "drip_rain"));
        waitFor(() -> overlay.getVisibility() == View.GONE);
        assertEquals("Internet error, please check and try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void brokenArchiveIsReportedAndLeavesTheEffectNotDownloaded() throws Exception {
        EffectGalleryActivity a = launchLoaded();
        com.miribex.blendeffect.effect.spiral.EffectOnlineRes rain = null;
        for (EffectRes res : EffectManagerNew.getInstance(a).getEffectsForEditor()) {
            if (res.getName().equals("drip_rain")) rain = (com.miribex.blendeffect.effect.spiral.EffectOnlineRes) res;
        }
        byte[] zip;
        // Fetches the real archive from the content server so that half of it can be served below.
        try (java.io.InputStream in = new URL(rain.zipUri).openStream()) {
            zip = in.readAllBytes();
        }
        // the archive cut off halfway, as an interrupted transfer leaves it
        okhttp3.mockwebserver.MockWebServer web = new okhttp3.mockwebserver.MockWebServer();
        web.enqueue(new okhttp3.mockwebserver.MockResponse().setBody(new okio.Buffer().write(zip, 0, zip.length / 2)));
        // zipUri is a plain field on the online effect; pointing it at the MockWebServer makes the
        // tap download the truncated body.
        rain.zipUri = web.url("/drip_rain.zip").toString();
        View overlay = a.findViewById(R.id.download_progressBar);
        click(item(grid(a, 1), "drip_rain"));
        waitFor(() -> overlay.getVisibility() == View.GONE);
        web.shutdown();
        assertEquals("Internet error, please check and try again.", ShadowToast.getTextOfLatestToast());
        // A broken archive leaves the effect marked as not downloaded.
        assertFalse(rain.isDownloaded());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loadMoreRefetchesAndReportsBadNetwork() throws Exception {
        // The port is kept so the server can later be restarted at the same URL that the property
        // already holds.
        int port = new URL(url).getPort();
        EffectContentServer.stop();
        EffectGalleryActivity a = launch();
        ViewPager pager = a.findViewById(R.id.view_pager);
        waitFor(() -> !EffectManagerNew.getInstance(a).inPorcess && pager.getAdapter() != null);
        // Launched with no server, the pager settles on two pages once loading stops.
        assertEquals(2, pager.getAdapter().getCount());

        // The first load-more fails and toasts; after the restart, the second one brings in the
        // third page.
        loadMore(a);
        waitFor(() -> ShadowToast.showedToast("Bad Network,Please Try Again"));
        EffectContentServer.start(port);
        loadMore(a);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // On page 2's grid the footer sits at position 2 and shows the no-more text.
        View footer = grid(a, 2).findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, footer.findViewById(R.id.txt_nomore).getVisibility());
    }

    @Test
    public void upgradePanelShowsWhenConfigVersionIsHigher() throws Exception {
        // A config app_version of 99 with a show rate of 100 makes the upgrade panel appear at
        // launch; confirming opens the store page and hides the panel.
        ConfigManager.setString("app_version", "99");
        ConfigManager.setString("upgrade_dialog_show_rate", "100");
        EffectGalleryActivity a = launch();
        View panel = a.findViewById(R.id.ly_upgrade);
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.btn_upgrade_confirme).performClick();
        assertEquals("market://details?id=com.backgrounderaser.cutout.photoeditor",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void sampleDialogShowsOnceAndOpensTheDripSample() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        EffectGalleryActivity a = launch();
        // The first launch shows the sample dialog, and its OK opens the picker for D13. A second
        // launch in the same test no longer shows it, so the shown state outlives the screen.
        assertEquals(View.VISIBLE, a.findViewById(R.id.dialog_effect_sample).getVisibility());
        a.findViewById(R.id.btn_effectsample_ok).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.dialog_effect_sample).getVisibility());
        assertPickerFor(a, "D13");
        EffectGalleryActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.dialog_effect_sample).getVisibility());
    }

    @Test
    public void backClosesRewardDialogThenDownloadOverlayThenLeaves() throws Exception {
        EffectGalleryActivity a = launchLoaded();
        View wave = item(grid(a, 1), "drip_wave");
        View forest = item(grid(a, 2), "dx_forest");
        // drip_wave starts a download and dx_forest raises the reward dialog above it. Back then
        // closes the reward dialog first and the overlay second, and only the third back finishes
        // the screen.
        click(wave);
        click(forest);
        ViewGroup ads = a.findViewById(R.id.effect_watch_ad_dialog_container);
        View overlay = a.findViewById(R.id.download_progressBar);
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        back(a);
        assertEquals(View.GONE, ads.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        back(a);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    private EffectGalleryActivity launch() {
        launched.add(Robolectric.buildActivity(EffectGalleryActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    /**
     * Waits until the pager adapter has three pages, the loaded state the tests build on.
     */
    private EffectGalleryActivity launchLoaded() throws Exception {
        EffectGalleryActivity a = launch();
        ViewPager pager = a.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        return a;
    }

    /**
     * Switches the pager to the page without animation and idles. It then searches the pager's
     * children for the grid whose adapter groupIndex matches, since a child's index need not equal
     * its page number.
     */
    private static RecyclerView grid(EffectGalleryActivity a, int page) {
        ViewPager pager = a.findViewById(R.id.view_pager);
        pager.setCurrentItem(page, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = pager.getChildAt(i).findViewById(R.id.recyclerview);
            if (((EffectGalleryAdapter) grid.getAdapter()).groupIndex == page) return grid;
        }
        throw new AssertionError("no page " + page);
    }

    /**
     * Finds the effect's position in the adapter's group list and returns the item view there;
     * that position must already be laid out, or the view holder is null.
     */
    private static View item(RecyclerView grid, String name) {
        List<EffectRes> list = ((EffectGalleryAdapter) grid.getAdapter()).groups.get(((EffectGalleryAdapter) grid.getAdapter()).groupIndex).getEffectResList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(name)) return grid.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no effect " + name);
    }

    private static void click(View item) {
        item.findViewById(R.id.imgView).performClick();
    }

    /**
     * Taps the footer at the last position of page 0's grid, checks that its loading view shows,
     * then advances main looper time by 2000 ms.
     */
    private static void loadMore(EffectGalleryActivity a) {
        RecyclerView grid = grid(a, 0);
        View footer = grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView;
        footer.findViewById(R.id.txt_load_more).performClick();
        idle();
        assertEquals(View.VISIBLE, grid(a, 0).findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.view_loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private static int tabBackground(RecyclerView tabs, int i) {
        // Returns the drawable resource the tab label's background was created from, which is how
        // tests tell selected tabs from unselected ones.
        return shadowOf(tabs.getChildAt(i).findViewById(R.id.txt_main).getBackground()).getCreatedFromResId();
    }

    private static EffectRes assertPickerFor(EffectGalleryActivity a, String effect) {
        // Takes the next started activity, which must be the picker, carrying a
        // next_activity_intent that opens the editor with the named effect.
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), picker.getComponent().getClassName());
        Intent next = picker.getParcelableExtra("next_activity_intent");
        assertEquals(CutSpiralActivity.class.getName(), next.getComponent().getClassName());
        EffectRes res = (EffectRes) next.getSerializableExtra("cut_effect");
        assertEquals(effect, res.getName());
        return res;
    }

    private static void back(EffectGalleryActivity a) {
        // Sends DOWN then UP, and idles so the handling has run before the caller checks.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike EditorTestBase.waitFor, this is bounded by 15 seconds of wall-clock time, and each
     * round only runs main-looper tasks already due, without advancing the clock.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
