/*
 * Robolectric tests that drive TransformController directly and read its placement back by mapping
 * target points through getMatrix(). The 40x20 target starts at (100,50) with scale 2 and bounds
 * 0.3..4. Host counts invalidate() calls, and the subclass counts the start and end hooks.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static views.ViewsTouch.ev;
import static views.ViewsTouch.pointer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import touch.TransformController;

/** The placement rules the effect views rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTransformTest {
    /**
     * Counts invalidate() so a test can tell that the controller asked for a redraw.
     */
    static class Host extends View {
        int invalidations;

        Host(Context c) {
            super(c);
        }

        @Override
        public void invalidate() {
            invalidations++;
            super.invalidate();
        }
    }

    private Host host;
    private TransformController tc;
    private int starts;
    private int ends;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
        Bitmap target = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        tc = new TransformController(host, target, target) {
            @Override
            public void onTransformStart() {
                starts++;
            }

            @Override
            public void onTransformEnd() {
                ends++;
            }
        };
        // The video views place before they set the bounds.
        tc.setPosition(100, 50, 2f);
        tc.setMinScale(0.3f);
        tc.setMaxScale(4f);
    }

    private float[] map(float x, float y) {
        float[] p = {x, y};
        tc.getMatrix().mapPoints(p);
        return p;
    }

    private void assertMaps(float x, float y, float ex, float ey) {
        float[] p = map(x, y);
        assertEquals(ex, p[0], 0.01f);
        assertEquals(ey, p[1], 0.01f);
    }

    @Test
    public void placementIsScaleThenTranslateAndSurvivesSync() {
        // (0,0) lands on the translation, and (40,20)x2 + (100,50) = (180,90): scale first, then
        // translate.
        assertMaps(0, 0, 100, 50);
        assertMaps(40, 20, 180, 90);
        // Rebuilding the matrix twice must not stack the transform.
        tc.updateMatrix();
        tc.updateMatrix();
        assertMaps(40, 20, 180, 90);
        assertEquals(2f, tc.getScale(), 0f);
        tc.setPosition(0, 0, 9f);
        assertEquals("bounds never clamp a placement", 9f, tc.getScale(), 0f);
    }

    @Test
    public void oneFingerDragMovesAndInvalidates() {
        host.invalidations = 0;
        // The net move from (10,10) to (60,10) is +50,0, so the origin goes to (150,50); the
        // detour through (40,30) leaves no trace and scale stays 2.
        tc.handleTouch(ev(MotionEvent.ACTION_DOWN, 10, 10));
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 40, 30));
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 60, 10));
        tc.handleTouch(ev(MotionEvent.ACTION_UP, 60, 10));
        assertMaps(0, 0, 150, 50);
        assertEquals(2f, tc.getScale(), 0f);
        assertEquals(1, starts);
        assertEquals(1, ends);
        assertTrue(host.invalidations >= 2);
    }

    @Test
    public void pinchScalesAboutMidpointWithinBounds() {
        // Midpoint (120,100) less (100,50), divided by scale 2: (10,25).
        float[] under = {10, 25}; // target point under the midpoint (120,100)
        tc.handleTouch(ev(MotionEvent.ACTION_DOWN, 100, 100));
        tc.handleTouch(ev(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 140, 100));
        // A gap going from 40 to 60 is x1.5, so 2 becomes 3, with the midpoint still at x = 120.
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 90, 100, 150, 100));
        assertEquals(3f, tc.getScale(), 0.001f);
        assertMaps(under[0], under[1], 120, 100);
        // Gap 240 would give 12; it is clamped to the maximum 4.
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 0, 100, 240, 100));
        assertEquals(4f, tc.getScale(), 0.001f);
        assertMaps(under[0], under[1], 120, 100);
        // Gap 2 pushes the scale below the minimum, so it is clamped to 0.3; each step keeps
        // (10,25) under the midpoint.
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 119, 100, 121, 100));
        assertEquals(0.3f, tc.getScale(), 0.001f);
        assertMaps(under[0], under[1], 120, 100);
        // Lifting pointer 0 leaves the finger at (121,100); moving it +10,+10 shifts the target by
        // the same with no jump, and the whole pinch is one start and one end.
        tc.handleTouch(ev(pointer(MotionEvent.ACTION_POINTER_UP, 0), 119, 100, 121, 100));
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 131, 110));
        tc.handleTouch(ev(MotionEvent.ACTION_UP, 131, 110));
        assertMaps(under[0], under[1], 130, 110);
        assertEquals(1, starts);
        assertEquals(1, ends);
    }

    @Test
    public void twoFingerTwistRotatesAboutMidpoint() {
        tc.handleTouch(ev(MotionEvent.ACTION_DOWN, 100, 100));
        tc.handleTouch(ev(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 140, 100));
        // The fingers turn from horizontal to vertical with the gap still 40: a 90 degree
        // clockwise turn on screen at scale 2, so unit x maps to (0,2).
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 120, 80, 120, 120));
        float[] o = map(0, 0);
        float[] x = map(1, 0);
        assertEquals(0f, x[0] - o[0], 0.01f);
        assertEquals(2f, x[1] - o[1], 0.01f);
        assertMaps(10, 25, 120, 100);
    }

    @Test
    public void handleDragTurnsAndScalesAboutTargetCentreAtOnce() {
        // Turn 90 degrees and scale x1.5 to 3 about the target centre (20,10), which stays at
        // (140,70); (40,10), 20 px right of it, ends 60 px below it.
        tc.drag(90f, 1.5f);
        assertEquals(3f, tc.getScale(), 0.001f);
        assertMaps(20, 10, 140, 70);
        float[] c = map(20, 10);
        float[] r = map(40, 10);
        assertEquals(0f, r[0] - c[0], 0.01f);
        assertEquals(60f, r[1] - c[1], 0.01f);
        // x10 would give 30; it is clamped to 4, with the centre still fixed.
        tc.drag(0f, 10f);
        assertEquals(4f, tc.getScale(), 0.001f);
        assertMaps(20, 10, 140, 70);
    }

    @Test
    public void disabledControllerIgnoresTouches() {
        tc.setTouchEnabled(false);
        tc.handleTouch(ev(MotionEvent.ACTION_DOWN, 10, 10));
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 50, 50));
        tc.handleTouch(ev(MotionEvent.ACTION_UP, 50, 50));
        assertMaps(0, 0, 100, 50);
        assertEquals(0, starts + ends);
        tc.setTouchEnabled(true);
        // Touch works again once re-enabled: +40,+40 moves the origin to (140,90).
        tc.handleTouch(ev(MotionEvent.ACTION_DOWN, 10, 10));
        tc.handleTouch(ev(MotionEvent.ACTION_MOVE, 50, 50));
        tc.handleTouch(ev(MotionEvent.ACTION_UP, 50, 50));
        assertMaps(0, 0, 140, 90);
    }
}
