/*
 * Drives the photo editor activity through its opening path and checks the result at each stage.
 * The photo is decoded and trimmed, and the cut mask comes from the local cutout server, from the
 * on-disk cache or, when neither yields a subject, from the manual mask editor. Only after that is
 * the effect view built into the spiral container. Each test starts the editor through
 * EditorTestBase.open and polls with waitFor, because decoding, cutting and view building finish
 * on later looper turns rather than within setup. The last test covers the back key, its exit
 * dialog and the return to the photo picker.
 */
package com.miribex.blendeffect.effect.cut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.*;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.manual.ManualAdjustMaskActivity;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.effect.view.BaseCutView;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cutout.CutoutUtils;

/** Opening the editor, the auto-cut and the back dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest extends EditorTestBase {

    @Test
    public void openDecodesTrimsAndShowsPhotoThenAutoProcesses() throws Exception {
        CutSpiralActivity a = open(photo("open", true), effect("Transparent"));
        // Waits for both the decoded bitmap and the progress text, so the assertions below run
        // only once the auto-process step has begun.
        waitFor(() -> a.srcBitmap != null && "Auto process ...".contentEquals(a.progressTextView.getText()));
        // 201x161 is trimmed to even sides so the half-size request maps back exactly.
        assertEquals(200, a.srcBitmap.getWidth());
        assertEquals(160, a.srcBitmap.getHeight());
        assertSame(a.srcBitmap, ((BitmapDrawable) a.srcImgView.getDrawable()).getBitmap());
        waitFor(() -> a.effectView != null);
    }

    @Test
    public void openWithoutEffectClosesThePage() throws Exception {
        // A photo without a cut_effect extra makes the editor finish within setup itself, so no
        // waiting is needed before the check.
        CutSpiralActivity a = open(photo("noeffect", true), null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void openWithoutUriAsksForAnImage() {
        CutSpiralActivity a = open(null, effect("Transparent"));
        assertEquals("Please select an image!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoCutMasksCachesFlashesPreviewThenBuildsEffectView() throws Exception {
        Uri uri = photo("cut", true);
        CutSpiralActivity a = open(uri, effect("Transparent"));
        waitFor(() -> a.resultBitmap != null);
        assertSame(a.resultBitmap, ((BitmapDrawable) a.outputImgView.getDrawable()).getBitmap());
        // Point (100, 80) lies inside the red block drawn by photo() and (5, 5) in the plain
        // background, so the mask must be opaque at the first and clear at the second.
        assertEquals(255, Color.alpha(a.maskBitmap.getPixel(100, 80)));
        assertEquals(0, Color.alpha(a.maskBitmap.getPixel(5, 5)));
        // A successful cut leaves a mask file at the cache path derived from the photo Uri; the
        // cached-mask test below places its own file at that same path.
        assertTrue(new File(CutoutUtils.getCachePath(ctx, uri.toString())).exists());
        // The preview tints the subject magenta and leaves the background as it was.
        int tinted = a.resultBitmap.getPixel(100, 80);
        assertTrue(Color.blue(tinted) > 60 && Color.green(tinted) < 30 && Color.red(tinted) > 200);
        assertEquals(BG, a.resultBitmap.getPixel(5, 5));
        waitFor(() -> a.effectView != null);
        assertTrue(a.effectView instanceof BaseCutView);
        assertSame(a.effectView, ((ViewGroup) a.findViewById(R.id.ly_spiral_container)).getChildAt(0));
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
    }

    @Test
    public void cachedMaskIsUsedWithoutAskingTheServer() throws Exception {
        Uri uri = photo("cached", true);
        Bitmap mask = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.WHITE);
        // An all-white 200x160 mask, the size of the trimmed photo, is written where the editor
        // looks for a cached cut, and only then is the server taken down.
        write(new File(CutoutUtils.getCachePath(ctx, uri.toString())), mask);
        serverDown();
        CutSpiralActivity a = open(uri, effect("Transparent"));
        waitFor(() -> a.effectView != null);
        // The whole frame, as cached; the server would have left the corners out.
        assertEquals(255, Color.alpha(a.maskBitmap.getPixel(5, 5)));
        // No activity was started for a result, so the manual mask editor was not opened.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void unreachableServerOpensManualEditorWithEmptyMask() throws Exception {
        // With the server unreachable there is no automatic cut, and the editor must fall back to
        // the manual editor with an empty mask.
        serverDown();
        CutSpiralActivity a = open(photo("down", true), effect("Transparent"));
        Intent manual = assertManualEditorOpenedEmpty(a);
        // The editor's OK (293) hands back a drawn mask; the first effect view is then built.
        ManualAdjustMaskActivity.maskBitmap.eraseColor(Color.WHITE);
        shadowOf(a).receiveResult(manual, 293, null);
        waitFor(() -> a.effectView != null);
        // The corner pixel is opaque only because the test painted the manual editor's mask white,
        // which shows the effect view took the mask handed back by that editor.
        assertEquals(255, Color.alpha(a.effectView.maskBitmap.getPixel(5, 5)));
    }

    @Test
    public void photoWithoutSubjectGivesEmptyMaskAndManualEditor() throws Exception {
        Uri uri = photo("plain", false);
        CutSpiralActivity a = open(uri, effect("Transparent"));
        assertManualEditorOpenedEmpty(a);
        // A photo with no subject gives an empty mask, and that empty result is not written to the
        // cache.
        assertFalse(new File(CutoutUtils.getCachePath(ctx, uri.toString())).exists());
    }

    /**
     * Shared checks for the fallback path: the manual editor was started from the cut effect with
     * aiFailed set, and its static mask matches the trimmed photo width and has no visible pixels.
     * It also shares the editor's source bitmap. Returns the started intent so the caller can feed
     * a result back.
     */
    private Intent assertManualEditorOpenedEmpty(CutSpiralActivity a) throws Exception {
        Intent manual = started(a, ManualAdjustMaskActivity.class);
        assertEquals("fromCutEffect", manual.getStringExtra("From"));
        assertTrue(ManualAdjustMaskActivity.aiFailed);
        Bitmap mask = ManualAdjustMaskActivity.maskBitmap;
        assertEquals(200, mask.getWidth());
        assertTrue(CutoutUtils.getVisibleRect(mask).isEmpty());
        assertSame(a.srcBitmap, ManualAdjustMaskActivity.originBitmap);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cutBtn).getVisibility());
        return manual;
    }

    @Test
    public void backShowsExitDialogWhoseOkReturnsToPickerWithFreshEditor() throws Exception {
        CutSpiralActivity a = open(photo("back", true), effect("D13"));
        waitFor(() -> a.effectView != null);
        // onKeyDown returning true means the editor consumed the back key, and it shows its dialog
        // instead of finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, a.backDialog.getVisibility());
        assertFalse(a.isFinishing());
        // OK on the exit dialog opens the picker with a next_activity_intent that reopens this
        // editor with the same effect and the fromReselect flag, and this editor finishes.
        a.findViewById(R.id.backDialogOkBtn).performClick();
        Intent picker = started(a, GalleryActivity.class);
        Intent next = picker.getParcelableExtra("next_activity_intent");
        assertEquals(CutSpiralActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("D13", ((EffectRes) next.getSerializableExtra("cut_effect")).getName());
        assertEquals("true", next.getStringExtra("fromReselect"));
        assertTrue(a.isFinishing());
    }
}
