/*
 * Drives the home screen as a user would. A local content server supplies the effects, and the
 * test waits for the pager, then taps the first recommended tile. It steps through the watch-video
 * overlay offline and then online, and finally presses Apply. The server is started once for the
 * whole class, and its URL is passed through a system property.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.adlevelpart.effectrewardad.EffectLoadingAdView;
import com.miribex.blendeffect.effect.cut.EffectGalleryActivity;
import com.miribex.blendeffect.effect.spiral.EffectGroupRes;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectOnlineRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import localserver.EffectContentServer;

/**
 * The rewarded unlock on the home screen, with the ad SDK stand-ins that never fill: a locked
 * recommended effect asks for a video, the load fails, the free view offers the effect, and Apply
 * lets the effect go on (download, then the photo picker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsRewardTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port; its returned URL is stored in the effect.url
        // system property before any test runs.
        System.setProperty("effect.url", EffectContentServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        EffectContentServer.stop();
    }

    /**
     * Each round lets other threads run for 25 ms, then runs everything queued on the main looper,
     * so results posted back from other threads get delivered. For example, 200 rounds wait
     * roughly 5 s.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Sets Wi-Fi and mobile to the same state through the connectivity shadow.
     */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // The arguments are detailed state, network type, subtype 0, available, and the
            // matching coarse state.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void failedVideoFallsBackToFreeApplyAndTheEffectGoesOn() throws Exception {
        // The app's own launcher intent, so the home activity starts as it would from the
        // launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible.
        EffectGalleryActivity home = Robolectric.buildActivity(EffectGalleryActivity.class, launch).setup().get();
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Waits up to 200 rounds, about 5 s, for the pager to have an adapter with at least three
        // pages.
        for (int i = 0; i < 200 && (pager.getAdapter() == null || pager.getAdapter().getCount() < 3); i++) {
            idle(1);
        }

        // Find the recommended effect the content server lists, and tap its tile.
        List<EffectGroupRes> groups = EffectManagerNew.getInstance(home).getGroupsForHome();
        // -1 marks "not found". The outer loop stops once a group is set, and break ends the inner
        // loop, so the first recommended entry in group order wins.
        int group = -1;
        int position = -1;
        for (int g = 0; g < groups.size() && group < 0; g++) {
            List<EffectRes> list = groups.get(g).getEffectResList();
            for (int p = 0; p < list.size(); p++) {
                if (list.get(p).isRec()) {
                    group = g;
                    position = p;
                    break;
                }
            }
        }
        assertTrue("a recommended effect is listed", group >= 0);
        // Kept so its download state and name can be checked at the end.
        EffectOnlineRes rec = (EffectOnlineRes) groups.get(group).getEffectResList().get(position);
        // false skips the animation, so the page settles within the following idle rounds.
        pager.setCurrentItem(group, false);
        idle(4);
        RecyclerView grid = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The current page is the attached child whose left edge equals the pager's scroll
            // offset.
            if (page.getLeft() == pager.getScrollX()) {
                grid = page.findViewById(R.id.recyclerview);
            }
        }
        assertNotNull(grid);
        // The holder at this position must already be laid out, or
        // findViewHolderForAdapterPosition returns null.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgView).performClick();
        idle(2);

        ViewGroup overlay = home.findViewById(R.id.effect_watch_ad_dialog_container);
        View watch = overlay.findViewById(R.id.btn_watch);
        assertTrue("the watch-video prompt shows", watch.isShown());
        // Found by type among the overlay's direct children.
        View loading = null;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof EffectLoadingAdView) loading = overlay.getChildAt(i);
        }

        // Without network: a toast, and nothing loads.
        setNetwork(false);
        // Pressed while offline, the overlay must stay on the prompt.
        watch.performClick();
        idle(2);
        assertEquals("No Internet connection. Please try later.", ShadowToast.getTextOfLatestToast());
        assertTrue(watch.isShown());
        assertFalse(loading.isShown());

        // With network: the loading view, then every loader fails and the free view takes over.
        setNetwork(true);
        watch.performClick();
        // Asserted before any idling: the click alone shows the loading view, before any failed
        // load is delivered.
        assertTrue(loading.isShown());
        // Four rounds give the failing loads time to report back on the main thread.
        idle(4);
        assertFalse(loading.isShown());
        assertFalse(watch.isShown());
        View apply = overlay.findViewById(R.id.btn_applay);
        assertTrue("the free view shows", apply.isShown());

        // Granted before Apply, since the step after the download opens the photo picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        apply.performClick();
        Intent next = null;
        // Polls up to 200 rounds, about 5 s, covering both the download and the start of the next
        // activity.
        for (int i = 0; i < 200 && next == null; i++) {
            idle(1);
            // Each call takes the next recorded start off the shadow's queue, so the loop stops at
            // the first started activity.
            next = shadowOf(home).getNextStartedActivity();
        }
        // The effect was downloaded and the photo picker opens, to go on to the editor with it.
        assertFalse(apply.isShown());
        assertTrue(rec.isDownloaded());
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        // The picker carries the editor intent as an extra; that intent's cut_effect extra must
        // name the same recommended effect.
        Intent editor = next.getParcelableExtra("next_activity_intent");
        assertEquals(rec.getName(), ((EffectRes) editor.getSerializableExtra("cut_effect")).getName());
    }
}
