/*
 * Builds touchscreen finger events for the views tests, with pointer i at the i-th x,y pair and id
 * i, and packs a pointer index into an action.
 */
package views;

import android.view.InputDevice;
import android.view.MotionEvent;

/** Builds finger events for the views tests: ev(action, x0, y0, x1, y1, ...). */
final class ViewsTouch {
    private ViewsTouch() {
    }

    static MotionEvent ev(int action, float... xy) {
        // Integer division: an odd trailing value is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // Down and event times are both 0 for every event.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** ACTION_POINTER_DOWN/UP for the pointer at index. */
    static int pointer(int action, int index) {
        // For example, POINTER_DOWN (5) for index 1 gives 5 | 1 << 8 = 0x105.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
}
