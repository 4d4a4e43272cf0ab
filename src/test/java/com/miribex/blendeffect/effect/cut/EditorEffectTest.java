/*
 * Exercises what happens after the first cut. Switching effect types swaps the view inside the
 * spiral container, and choosing PhotoAlbum fetches a background photo through the gallery. The
 * cut handle leaves for the manual editor and a double tap for the picker, while the group tabs
 * and the effect list follow each other. Further tests cover online effects, where a recommended
 * one raises the reward dialog and a new one is downloaded from a MockWebServer before it is
 * applied, as well as the compare button and both save paths. Every test first waits through
 * ready() for the initial effect view, since each later step replaces or reads that view.
 */
package com.miribex.blendeffect.effect.cut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.activity.ShareActivity;
import com.miribex.blendeffect.effect.manual.ManualAdjustMaskActivity;
import com.miribex.blendeffect.effect.spiral.*;
import com.miribex.blendeffect.effect.view.*;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.*;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;
import okhttp3.mockwebserver.*;
import okio.Buffer;

/** Effect views by type, the effect bar, compare, saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorEffectTest extends EditorTestBase {

    /**
     * Opens the editor on a photo with a subject and returns once the first effect view exists.
     */
    private CutSpiralActivity ready(EffectRes effect) throws Exception {
        CutSpiralActivity a = open(photo("fx", true), effect);
        waitFor(() -> a.effectView != null);
        return a;
    }

    /**
     * Sends each action in turn to the centre of the view, all stamped with the same time, so
     * DOWN, UP, DOWN, UP arrives as a quick double tap.
     */
    private static void touch(View view, int... actions) {
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
    }

    @Test
    public void eachEffectTypeGetsItsViewAndGalleryPicksABackground() throws Exception {
        CutSpiralActivity a = ready(effect("Transparent"));
        assertTrue(a.effectView instanceof BaseCutView);
        // A double-exposure effect built by hand from asset paths under effect_de.
        EffectRes dx = new EffectRes();
        dx.setName("DX");
        dx.setType(EffectRes.Type.DoubleExposure);
        dx.setFgPath("effect_de/drip_103/main_fg.png");
        dx.setBgPath("effect_de/drip_103/main_bg.png");
        // Each row pairs an effect with the view class that applyEffectView must create for its
        // type.
        Object[][] cases = {{effect("D13"), DripCutView.class}, {dx, DoubleExposureView.class},
                {video("v1", EffectRes.Type.DripVideo), VideoEfView.class},
                {video("v2", EffectRes.Type.DripVideoTA), VideoEfTAView.class}};
        for (Object[] c : cases) {
            a.currentEffect = (EffectRes) c[0];
            a.applyEffectView();
            waitFor(() -> ((Class<?>) c[1]).isInstance(a.effectView));
            assertSame(c[0], a.effectView.effectRes);
            // The container must hold exactly one child after each switch, so the old view is
            // replaced rather than stacked.
            assertEquals(1, a.<android.widget.FrameLayout>findViewById(R.id.ly_spiral_container).getChildCount());
        }
        a.currentEffect = effect("PhotoAlbum");
        a.applyEffectView();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
        // PhotoAlbum builds no view at once; it starts the gallery for a result with request code
        // 56 and waits for the picked photo.
        assertEquals(56, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo("bg", false)));
        waitFor(() -> a.bgImgView.getDrawable() != null);
        Bitmap bg = ((BitmapDrawable) a.bgImgView.getDrawable()).getBitmap();
        // The background keeps the picked photo's full 201-pixel width; only the editor's source
        // photo is trimmed to even sides.
        assertEquals(201, bg.getWidth());
        assertEquals(View.VISIBLE, a.bgImgView.getVisibility());
        // The picked photo becomes the effect view's background, and Save puts it around the subject.
        waitFor(() -> a.effectView instanceof PhotoEffectView
                && a.effectView.getParent() == a.findViewById(R.id.ly_spiral_container));
        a.findViewById(R.id.top_ok_container).performClick();
        Uri uri = Uri.parse(started(a, ShareActivity.class).getStringExtra("uri"));
        Bitmap saved = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(uri));
        assertEquals(201, saved.getWidth());
        // The corner keeps the background photo's colour, while the scan below looks for a pure
        // red pixel from the subject and stops at the first hit.
        assertEquals(BG, saved.getPixel(2, 2));
        boolean subject = false;
        // i walks the pixels in row-major order: x = i % 201, y = i / 201.
        for (int i = 0; i < 201 * 161 && !subject; i++) {
            subject = saved.getPixel(i % 201, i / 201) == Color.RED;
        }
        assertTrue(subject);
    }

    @Test
    public void cutHandleOpensManualEditorAndDoubleTapReselectsPhoto() throws Exception {
        CutSpiralActivity a = ready(effect("D13"));
        // onCutClicked opens the manual editor for a result with request code 292 and hands over
        // the editor's own mask bitmap through the static field, the same object and not a copy.
        a.effectView.onCutClicked();
        IntentForResult manual = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ManualAdjustMaskActivity.class.getName(), manual.intent.getComponent().getClassName());
        assertEquals(292, manual.requestCode);
        assertSame(a.maskBitmap, ManualAdjustMaskActivity.maskBitmap);
        // Two taps in quick succession count as a double tap, which sends the user back to the
        // picker to choose another photo for the same effect.
        touch(a.effectView, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        Intent next = started(a, GalleryActivity.class).getParcelableExtra("next_activity_intent");
        assertEquals("true", next.getStringExtra("fromReselect"));
        assertEquals("uri", next.getStringExtra("type"));
        assertEquals("D13", ((EffectRes) next.getSerializableExtra("cut_effect")).getName());
    }

    @Test
    @Config(qualifiers = "w200dp-h600dp")
    public void groupTabsAndEffectListStayInStep() throws Exception {
        // The 200dp width from @Config leaves only part of the effect list on screen, so the
        // scrolls below change which items are visible.
        CutSpiralActivity a = ready(effect("Transparent"));
        RecyclerView tabs = a.findViewById(R.id.effectTopbarRecyclerView);
        EffectGroupAdapter tabAdapter = (EffectGroupAdapter) tabs.getAdapter();
        RecyclerView list = a.effectRecyclerView;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Tab 2 ("Drip") scrolls the list to its first effect, D13.
        tabs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_main).performClick();
        waitFor(() -> layout.findFirstCompletelyVisibleItemPosition() == 2
                && tabAdapter.selectedHolder.getAdapterPosition() == 2);
        // Scrolling the list back selects the first tab.
        list.scrollBy(-1000, 0);
        waitFor(() -> tabAdapter.selectedHolder.getAdapterPosition() == 0);
        // A small scroll forward brings position 2 back into the layout, so its view holder can be
        // found and tapped.
        list.scrollBy(200, 0);
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Tapping the effect thumbnail in the list, not the tab, applies the effect.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgView).performClick();
        waitFor(() -> a.effectView instanceof DripCutView);
        assertEquals("D13", a.effectView.effectRes.getName());
    }

    @Test
    public void lockedRecEffectAsksForRewardAndNewEffectDownloadsThenApplies() throws Exception {
        // Builds an in-memory zip holding two blank 40x40 PNGs named main_bg.png and main_fg.png,
        // which is served as the download body for the second effect.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[]{"main_bg.png", "main_fg.png"}) {
                out.putNextEntry(new ZipEntry(name));
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        MockWebServer web = new MockWebServer();
        // Only one response is queued, so the server answers a single download request.
        web.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        web.start();
        try {
            CutSpiralActivity a = ready(effect("Transparent"));
            EffectOnlineRes rec = online("rec1", EffectRes.Type.Drip);
            rec.setRec(true);
            // selectOnlineEffect is private and is reached through EditorTestBase.call.
            call(a, "selectOnlineEffect", new Class<?>[]{EffectRes.class}, rec);
            View rewardDialog = a.findViewById(R.id.effect_watch_ad_dialog_container);
            // A recommended effect shows the reward dialog and leaves the current Transparent view
            // in place.
            assertEquals(View.VISIBLE, rewardDialog.getVisibility());
            assertTrue(a.effectView instanceof BaseCutView);
            // The dialog is hidden by hand so it does not stand over the next selection.
            rewardDialog.setVisibility(View.GONE);
            EffectOnlineRes res = online("dl1", EffectRes.Type.Drip);
            res.setZipUri(web.url("/dl1.zip").toString());
            call(a, "selectOnlineEffect", new Class<?>[]{EffectRes.class}, res);
            View progress = a.findViewById(R.id.download_progressBar);
            // The progress overlay shows while the zip downloads and is hidden again once the
            // downloaded effect has been applied.
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> a.effectView instanceof DripCutView);
            assertSame(res, a.effectView.effectRes);
            assertEquals(View.GONE, progress.getVisibility());
        } finally {
            // Shut down in finally, so the server stops even when an assertion fails.
            web.shutdown();
        }
    }

    @Test
    public void holdingCompareShowsUntouchedPhoto() throws Exception {
        CutSpiralActivity a = ready(effect("Transparent"));
        View cmp = a.findViewById(R.id.cmpBtn);
        // Holding the compare button shows the source image view and hides the effect view;
        // releasing it reverses both.
        touch(cmp, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, a.srcImgView.getVisibility());
        assertEquals(View.INVISIBLE, a.effectView.getVisibility());
        // The source view still shows the red subject at (100, 80), so it holds the photo without
        // any effect applied.
        assertEquals(Color.RED, ((BitmapDrawable) a.srcImgView.getDrawable()).getBitmap().getPixel(100, 80));
        touch(cmp, MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, a.srcImgView.getVisibility());
        assertEquals(View.VISIBLE, a.effectView.getVisibility());
    }

    /** The file lies in Pictures/<app_name>/ and the save ring ended at 100 with the text. */
    private void assertSaved(CutSpiralActivity a, File file, String text) {
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ctx.getString(R.string.app_name)), file.getParentFile());
        assertEquals(100, a.<RingProgressBar>findViewById(R.id.progress_bar_1).getProgress());
        assertEquals(text, a.<TextView>findViewById(R.id.txt_save_progressbar).getText().toString());
    }

    @Test
    public void savePictureWritesPngUnderPicturesAndOpensShare() throws Exception {
        CutSpiralActivity a = ready(effect("Transparent"));
        // top_ok_container is the save control; the saved Uri reaches ShareActivity as the uri
        // extra.
        a.findViewById(R.id.top_ok_container).performClick();
        Uri uri = Uri.parse(started(a, ShareActivity.class).getStringExtra("uri"));
        Bitmap saved = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(uri));
        assertTrue(uri.getPath().endsWith(".png"));
        assertSaved(a, new File(uri.getPath()), "Save as picture");
        // The saved picture is 1080 pixels wide, unlike the 200-pixel source photo.
        assertEquals(1080, saved.getWidth());
        // The None effect keeps a transparent background around the opaque red subject.
        assertEquals(0, Color.alpha(saved.getPixel(2, 2)));
        boolean subject = false;
        // Stepping by 7 samples about one pixel in seven over 1080 rows of 1080, which is enough
        // to land inside a solid red region.
        for (int i = 0; i < 1080 * 1080 && !subject; i += 7) {
            subject = saved.getPixel(i % 1080, i / 1080) == Color.RED;
        }
        assertTrue(subject);
    }

    @Test
    public void saveVideoFollowsExportProgressThenOpensShare() throws Exception {
        // A DripVideo effect made by video() saves as an mp4 whose path comes from the effect
        // view.
        CutSpiralActivity a = ready(video("vsave", EffectRes.Type.DripVideo));
        a.findViewById(R.id.top_ok_container).performClick();
        // The video path is passed as the uri_video extra, not as uri.
        File file = new File(started(a, ShareActivity.class).getStringExtra("uri_video"));
        assertEquals(a.effectView.getVideoSavePath(), file.getPath());
        assertTrue(file.getName().endsWith(".mp4") && file.exists());
        assertSaved(a, file, "Save as video");
    }
}
