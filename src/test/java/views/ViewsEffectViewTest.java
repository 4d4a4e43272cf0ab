/*
 * Robolectric tests that render the effect views with native graphics and check their pixels,
 * touch gestures and video saves. setUp builds a resumed activity, a FrameLayout host and the
 * photo and mask. effect() supplies the layers, and dripView() and videoView() attach a 200 px
 * view and call setupRes. render() asks for a 100x100 result, so render coordinates are screen
 * ones halved. Touches go through send() with ViewsTouch events, and the DripCutView hooks report
 * through the cuts and doubles counters.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static views.ViewsTouch.ev;
import static views.ViewsTouch.pointer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.effect.view.BaseCutView;
import com.miribex.blendeffect.effect.view.DripCutView;
import com.miribex.blendeffect.effect.view.EffectView;
import com.miribex.blendeffect.effect.view.VideoEfTAView;
import com.miribex.blendeffect.effect.view.VideoEfView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The effect views as CutSpiralActivity builds them: a 200 px square view, a 100x100 photo (blue,
 * with a red 40x40 subject at 30..70) and a mask opaque over the subject only. The subject is
 * placed at 60 % of the view: 40..160 on screen, 20..80 in a 100x100 render.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsEffectViewTest {
    private static final int V = 200;
    private Activity activity;
    private FrameLayout container;
    private Bitmap photo;
    private Bitmap mask;
    /**
     * Bumped by the dripView() hooks; JUnit builds a new instance for each test, so both start at
     * 0.
     */
    private int cuts;
    private int doubles;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Bounds are exclusive, so rows and columns 30..69 form the 40x40 subject; the mask,
        // transparent as created, is opaque only there.
        for (int y = 30; y < 70; y++) {
            for (int x = 30; x < 70; x++) {
                photo.setPixel(x, y, Color.RED);
                mask.setPixel(x, y, Color.WHITE);
            }
        }
    }

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Each call gives new 100x100 layers: solid green behind, and in front yellow rows 0..9 over
     * transparency, so each layer can be told apart by colour.
     */
    private EffectRes effect(EffectRes.Type type) {
        EffectRes res = new EffectRes() {
            @Override
            public Bitmap getBgBitmap(Context context) {
                return solid(Color.GREEN);
            }

            @Override
            public Bitmap getFgBitmap(Context context) {
                Bitmap fg = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 10; y++) {
                    for (int x = 0; x < 100; x++) {
                        fg.setPixel(x, y, Color.YELLOW);
                    }
                }
                return fg;
            }
        };
        res.setType(type);
        return res;
    }

    private DripCutView dripView() {
        DripCutView v = new DripCutView(activity, V, V) {
            @Override
            public void onCutClicked() {
                cuts++;
            }

            @Override
            public void onDoubleClicked() {
                doubles++;
            }
        };
        container.addView(v, new FrameLayout.LayoutParams(V, V));
        v.setupRes(effect(EffectRes.Type.Drip), photo, mask, null);
        // An on-screen draw places the edit frame's handles.
        v.draw(new Canvas(Bitmap.createBitmap(V, V, Bitmap.Config.ARGB_8888)));
        return v;
    }

    /**
     * got[0] is set only if the callback ran before renderResult returned, with success and a
     * still image; otherwise the assert fails. The tests inspect the returned bitmap.
     */
    private static Bitmap render(EffectView v) {
        final Bitmap[] got = new Bitmap[1];
        Bitmap out = v.renderResult(100, 100, (ok, isVideo, bmp, p) -> got[0] = ok && !isVideo ? bmp : null);
        assertNotNull(got[0]);
        return out;
    }

    private static void send(View v, MotionEvent... events) {
        for (MotionEvent e : events) {
            v.dispatchTouchEvent(e);
        }
    }

    @Test
    public void dripViewLayersSubjectBetweenEffectBackgroundAndForeground() {
        // Subject at 20..80 in the render: (50,50) and (25,75) fall inside, (15,50) and (85,85)
        // outside show green, and (50,5) lies in the yellow rows.
        Bitmap out = render(dripView());
        assertEquals(Color.RED, out.getPixel(50, 50));
        assertEquals(Color.RED, out.getPixel(25, 75));
        assertEquals(Color.GREEN, out.getPixel(15, 50));
        assertEquals(Color.GREEN, out.getPixel(85, 85));
        assertEquals(Color.YELLOW, out.getPixel(50, 5));
    }

    @Test
    public void noneViewSavesSubjectOnTransparent() {
        // With the None effect no background is drawn, so the area outside the subject stays
        // transparent.
        BaseCutView v = new BaseCutView(activity, V, V);
        container.addView(v, new FrameLayout.LayoutParams(V, V));
        v.setupRes(effect(EffectRes.Type.None), photo, mask, null);
        Bitmap out = render(v);
        assertEquals(Color.RED, out.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, out.getPixel(10, 10));
    }

    @Test
    public void fingerDragMovesTheSubject() {
        DripCutView v = dripView();
        // 40 screen px to the right, in two 20 px steps, is 20 px in the render: the subject moves
        // to 40..100, uncovering (30,50) and covering (95,50).
        send(v, ev(MotionEvent.ACTION_DOWN, 100, 100), ev(MotionEvent.ACTION_MOVE, 120, 100),
                ev(MotionEvent.ACTION_MOVE, 140, 100), ev(MotionEvent.ACTION_UP, 140, 100));
        Bitmap out = render(v);
        assertEquals(Color.GREEN, out.getPixel(30, 50));
        assertEquals(Color.RED, out.getPixel(95, 50));
    }

    @Test
    public void pinchEnlargesTheSubjectUpToTheLimit() {
        DripCutView v = dripView();
        // The finger gap grows from 40 to 200 px, a factor of 5 about x = 100, the subject's
        // centre; the 40 px subject starts at 120 screen px, scale 3, hence 15 before the limit.
        send(v, ev(MotionEvent.ACTION_DOWN, 80, 100),
                ev(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 80, 100, 120, 100),
                ev(MotionEvent.ACTION_MOVE, 0, 100, 200, 100),
                ev(pointer(MotionEvent.ACTION_POINTER_UP, 1), 0, 100, 200, 100),
                ev(MotionEvent.ACTION_UP, 0, 100));
        Bitmap out = render(v);
        // Scale 4 (the maximum) instead of 15: the subject spans 10..90.
        assertEquals(Color.RED, out.getPixel(15, 50));
        // At scale 15 the subject would cover the whole render, so green here proves the clamp.
        assertEquals(Color.GREEN, out.getPixel(5, 50));
    }

    @Test
    public void cutHandleAndDoubleTapReachTheViewHooks() throws Exception {
        // (40,160) is the subject frame's bottom-left corner on screen, where a tap counts as a
        // cut and not as a double tap.
        DripCutView v = dripView();
        Thread.sleep(250);
        send(v, ev(MotionEvent.ACTION_DOWN, 40, 160), ev(MotionEvent.ACTION_UP, 40, 160));
        assertEquals(1, cuts);
        assertEquals(0, doubles);
        Thread.sleep(250);
        // Two taps at the subject's centre with no pause between them count as one double tap and
        // no cut.
        send(v, ev(MotionEvent.ACTION_DOWN, 100, 100), ev(MotionEvent.ACTION_UP, 100, 100));
        send(v, ev(MotionEvent.ACTION_DOWN, 100, 100), ev(MotionEvent.ACTION_UP, 100, 100));
        assertEquals(1, doubles);
        assertEquals(1, cuts);
    }

    private VideoEfView videoView(File fg) {
        EffectRes res = effect(EffectRes.Type.DripVideo);
        res.setFgPath(fg.getPath());
        res.setOnlineRes(true);
        VideoEfView v = new VideoEfView(activity, V, V);
        container.addView(v, new FrameLayout.LayoutParams(V, V));
        v.setupRes(res, photo, mask, null);
        return v;
    }

    @Test
    public void overlayVideoSaveOnANonActivityContextStillFinishes() throws Exception {
        EffectRes res = effect(EffectRes.Type.DripVideoTA);
        res.setFgPath(fgVideo().getPath());
        res.setOnlineRes(true);
        VideoEfTAView v = new VideoEfTAView(new android.content.ContextWrapper(activity), V, V);
        container.addView(v, new FrameLayout.LayoutParams(V, V));
        v.setupRes(res, photo, mask, null);
        final List<Boolean> finished = new ArrayList<>();
        assertNull(v.renderResult(1080, 1080, (done, isVideo, bmp, p) -> finished.add(done)));
        // Up to 500 rounds of 10 ms, about 5 s: the sleep lets background work run and idle() runs
        // what was posted to the main looper, until done = true arrives.
        for (int i = 0; i < 500 && !finished.contains(true); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished.contains(true));
        assertTrue(new File(v.getVideoSavePath()).isFile());
    }

    private File fgVideo() throws Exception {
        // 300 KiB that are not a real video; only the file's length is compared with the saved
        // result.
        File fg = new File(activity.getCacheDir(), "main_fg.mp4");
        try (FileOutputStream out = new FileOutputStream(fg)) {
            out.write(new byte[300 * 1024]);
        }
        return fg;
    }

    @Test
    public void videoViewShowsPreviewWhileDraggingThenWaitsASecond() throws Exception {
        VideoEfView v = videoView(fgVideo());
        // Preview and cover are found by child position, so these rest on the order in which
        // VideoEfView adds its children.
        View preview = v.getChildAt(1);
        View cover = v.getChildAt(2);
        send(v, ev(MotionEvent.ACTION_DOWN, 100, 100), ev(MotionEvent.ACTION_MOVE, 130, 100));
        assertEquals(View.VISIBLE, preview.getVisibility());
        send(v, ev(MotionEvent.ACTION_UP, 130, 100));
        assertEquals(View.VISIBLE, cover.getVisibility());
        // idleFor moves the main looper's clock on 1000 ms and runs the delayed posts due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(View.INVISIBLE, cover.getVisibility());
    }

    @Test
    public void videoSaveReportsProgressThenFinishesWithFile() throws Exception {
        File fg = fgVideo();
        VideoEfView v = videoView(fg);
        final List<Integer> progress = new ArrayList<>();
        final List<Boolean> finished = new ArrayList<>();
        assertNull(v.renderResult(1080, 1080, (done, isVideo, bmp, p) -> {
            assertTrue(isVideo);
            finished.add(done);
            progress.add(p);
        }));
        for (int i = 0; i < 500 && !finished.contains(true); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Another pause and idle catch any callback posted after the finishing one, so the checks
        // see the whole sequence.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int last = finished.size() - 1;
        // last > 1 needs at least three callbacks, so at least two progress reports precede the
        // finish.
        assertTrue(last > 1);
        assertEquals(Boolean.TRUE, finished.get(last));
        assertFalse(finished.subList(0, last).contains(true));
        assertEquals(100, (int) progress.get(last));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1) && progress.get(i) <= 100);
        }
        File saved = new File(v.getVideoSavePath());
        assertTrue(saved.getName().endsWith(".mp4"));
        // The saved .mp4 matches the foreground file's 300 KiB length.
        assertEquals(fg.length(), saved.length());
    }
}
