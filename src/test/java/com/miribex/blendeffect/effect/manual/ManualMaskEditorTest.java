/*
 * Robolectric tests that drive the manual mask editor through its real layout. Each test seeds the
 * activity's static origin bitmap, mask bitmap and flags, then launches it from a plain Activity
 * that starts it for a result. The tests then click buttons and inject touch strokes. stroke maps
 * mask coordinates onto the view with a fit-and-center scale, so pixel checks read the mask at the
 * same coordinates the stroke used. Outcomes are read from the result code, the static maskBitmap,
 * the view's result bitmap, the button enabled states and the latest toast.
 */
package com.miribex.blendeffect.effect.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.backgrounderaser.cutout.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The manual mask editor, opened the way the cut screen opens it (request 292). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualMaskEditorTest {

    /**
     * Size of the seeded bitmaps; stroke and every pixel check work in this 200 by 100 mask space.
     */
    private static final int W = 200;
    private static final int H = 100;

    private ManualAdjustMaskActivity editor;
    private SplashContainerView view;

    /** As CutSpiralActivity: statics set, "From" = "fromCutEffect", started for result 292. */
    private void open(boolean aiFailed) {
        // The origin is one opaque colour, and the new ARGB_8888 mask starts fully transparent, so
        // any alpha of 255 read later comes from a paint stroke.
        Bitmap origin = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        origin.eraseColor(Color.rgb(40, 120, 200));
        ManualAdjustMaskActivity.originBitmap = origin;
        ManualAdjustMaskActivity.maskBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        ManualAdjustMaskActivity.aiFailed = aiFailed;
        ManualAdjustMaskActivity.tipPending = true;
        // The intent is recorded rather than launched, so the test takes the recorded intent back
        // and builds the editor from it; the editor then sees the same extras the caller sent.
        Activity cutScreen = Robolectric.setupActivity(Activity.class);
        Intent intent = new Intent(cutScreen, ManualAdjustMaskActivity.class);
        intent.putExtra("From", "fromCutEffect");
        cutScreen.startActivityForResult(intent, 292);
        Intent started = shadowOf(cutScreen).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(ManualAdjustMaskActivity.class, started).setup().get();
        // Idling runs posted layout work; the width check matters because stroke divides the view
        // size by W and H, and a zero width would put every touch at one point.
        shadowOf(Looper.getMainLooper()).idle();
        view = editor.findViewById(R.id.color_splash_view);
        assertTrue(view.getWidth() > 0);
    }

    /**
     * Idling after the click lets posted work such as hiding a dialog, undo or finish complete
     * before the asserts.
     */
    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags one finger over the view through the given mask points (x, y pairs). */
    private void stroke(float... maskPoints) {
        // s fits the mask inside the view without distortion, and ox and oy center it. For a 400
        // by 300 view, s = min(2, 3) = 2, ox = 0 and oy = 50, so mask point (100, 50) becomes
        // (200, 150).
        float s = Math.min((float) view.getWidth() / W, (float) view.getHeight() / H);
        float ox = (view.getWidth() - W * s) / 2;
        float oy = (view.getHeight() - H * s) / 2;
        // All events share downTime t, so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        int n = maskPoints.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(t, action, ox + maskPoints[2 * i] * s, oy + maskPoints[2 * i + 1] * s);
        }
        // UP repeats the last point; an odd trailing value is ignored, and at least one x, y pair
        // is required or the index goes negative.
        touch(t, MotionEvent.ACTION_UP, ox + maskPoints[2 * n - 2] * s, oy + maskPoints[2 * n - 1] * s);
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling is safe once dispatch has returned, because the event is not used afterwards.
        event.recycle();
    }

    /**
     * Only alpha is read, since painting and erasing show up in the mask's alpha channel.
     */
    private static int alpha(Bitmap mask, int x, int y) {
        return Color.alpha(mask.getPixel(x, y));
    }

    @Test
    public void paintThenEraseThenOkReturnsTheEditedMask() {
        open(true);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tipDialog).getVisibility());
        click(R.id.tipDialogOkBtn);

        // A paint stroke runs along y = 50 from x 20 to 180. A vertical erase at x = 100 then cuts
        // it, so (40, 50) and (160, 50) stay painted, (100, 50) is cleared, and (40, 5) is never
        // touched.
        stroke(20, 50, 100, 50, 180, 50);
        click(R.id.splash_sub_Linear);
        stroke(100, 10, 100, 90);
        click(R.id.top_ok_container);

        assertTrue(editor.isFinishing());
        // The edited mask is written back to the static field at the full 200 by 100 size.
        assertEquals(293, shadowOf(editor).getResultCode());
        Bitmap mask = ManualAdjustMaskActivity.maskBitmap;
        assertEquals(W, mask.getWidth());
        assertEquals(H, mask.getHeight());
        assertEquals(255, alpha(mask, 40, 50));
        assertEquals(255, alpha(mask, 160, 50));
        assertEquals(0, alpha(mask, 100, 50));
        assertEquals(0, alpha(mask, 40, 5));
    }

    @Test
    public void undoAndRedoRestoreTheMaskAndTheirButtons() {
        open(false);
        View undo = editor.findViewById(R.id.splash_undu_container);
        View redo = editor.findViewById(R.id.splash_redu_container);
        assertFalse(undo.isEnabled());

        // The stroke crosses (100, 50), which is the pixel undo must clear to 0 and redo must
        // restore to 255.
        stroke(60, 50, 140, 50);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        click(R.id.splash_undu_container);
        assertEquals(0, alpha(view.getResultBitmap(), 100, 50));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        click(R.id.splash_redu_container);
        assertEquals(255, alpha(view.getResultBitmap(), 100, 50));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void okWithNothingDrawnAfterAutoCutFailureAsksForADrawing() {
        open(true);
        click(R.id.tipDialogOkBtn);
        click(R.id.top_ok_container);

        assertFalse(editor.isFinishing());
        assertEquals("Please draw\u00A0the area you want", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterAutoCutFailureAsksAndItsOkReturns294() {
        open(true);
        click(R.id.tipDialogOkBtn);
        // With aiFailed set, back opens a confirm dialog instead of finishing; only that dialog's
        // OK closes the screen with 294, and originBitmap is still set afterwards.
        click(R.id.top_back_container);
        assertFalse(editor.isFinishing());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.backDialog).getVisibility());

        click(R.id.backDialogOkBtn);
        assertTrue(editor.isFinishing());
        assertEquals(294, shadowOf(editor).getResultCode());
        assertNotNull(ManualAdjustMaskActivity.originBitmap);
    }
}
