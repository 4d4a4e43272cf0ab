/*
 * Checks that ImageLoader plays numbered drawables as a looping animation in an ImageView. A
 * Context wrapper records every thread that asks for resources, so the test can count decodes done
 * on the main thread. An ImageView subclass records each drawable it is handed and the uptime at
 * that moment. The first test drives the main looper in small steps until 80 frames have shown. It
 * then checks decode threads, gaps between frames, and which bitmaps are still unrecycled. The
 * second test asks for zero frames and expects nothing at all.
 */
package app.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.backgrounderaser.cutout.photoeditor.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The looped loading animation as the editor and the mask editor start it: 35 ani_process frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramePlaybackTest {
    /**
     * Filled from any thread that decodes, so every access is synchronized on the list itself.
     */
    private final List<Thread> resourceThreads = new ArrayList<>();
    /**
     * Filled by setImageDrawable, parallel to shown: entry i is the uptime at which drawable i
     * appeared.
     */
    private final List<Long> shownAt = new ArrayList<>();
    private final List<Drawable> shown = new ArrayList<>();
    private final Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Resources getResources() {
            synchronized (resourceThreads) {
                resourceThreads.add(Thread.currentThread());
            }
            return super.getResources();
        }
    };
    private final ImageView view = new ImageView(ctx) {
        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            shownAt.add(SystemClock.uptimeMillis());
            shown.add(drawable);
        }
    };

    @Test
    public void framesDecodeOffTheMainThreadAndEachShowsItsTimeOverTwoCycles() throws Exception {
        // Building the ImageView in a field initializer already called getResources on the main
        // thread; clearing drops those calls so only decode calls are counted.
        resourceThreads.clear();
        new ImageLoader().start(R.drawable.ani_process00001, 35, view, true, null, null);
        long deadline = System.currentTimeMillis() + 60000;
        // Each round advances the main looper's virtual clock by 5 ms and sleeps 1 ms of real time
        // so background decoders can finish. 80 frames is more than two 35-frame cycles. The 60 s
        // real deadline stops the loop if frames stop coming.
        while (shown.size() < 80 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(1);
        }
        assertEquals(80, shown.size());
        int onMain = 0;
        synchronized (resourceThreads) {
            for (Thread t : resourceThreads) {
                // Counts entries made on the main looper's own thread.
                onMain += t == Looper.getMainLooper().getThread() ? 1 : 0;
            }
        }
        // only the first frame of the first cycle is decoded on the main thread
        assertEquals(1, onMain);
        // Gaps use the uptime clock that idleFor advances, so a gap under 55 ms means a frame was
        // shown early.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue("frame " + i + " came after " + (shownAt.get(i) - shownAt.get(i - 1)) + " ms",
                    shownAt.get(i) - shownAt.get(i - 1) >= 55);
        }
        // After all 80 frames only one bitmap may remain unrecycled, so each replaced frame must
        // have been recycled.
        int live = 0;
        for (Drawable d : shown) {
            live += ((BitmapDrawable) d).getBitmap().isRecycled() ? 0 : 1;
        }
        assertEquals(1, live);
    }

    @Test
    public void noReadableFrameShowsNothingAndDoesNotThrow() throws Exception {
        boolean[] started = {false};
        // A count of 0 gives no frame to read; the callback that would set started must never run.
        new ImageLoader().start(R.drawable.ani_process00001, 0, view, true, () -> started[0] = true, null);
        // The real sleep lets any background work finish before a second of virtual main-looper
        // time is run.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(started[0]);
        assertTrue(shown.isEmpty());
    }
}
