package touch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Placement of a target bitmap inside a host view: scale, then rotation, then translation. One
 * finger drags it; two fingers pinch-scale and rotate it about their midpoint. Every change
 * invalidates the host.
 */
public class TransformController {
    private final View host;
    private final Bitmap target;
    private final Matrix matrix = new Matrix();

    private float x;
    private float y;
    private float scale = 1f;
    private float rotation;
    // Open bounds until the caller sets them, so an initial placement is never clamped.
    private float minScale = 0f;
    private float maxScale = Float.MAX_VALUE;

    private boolean enabled = true;
    private boolean inGesture;
    private boolean pinching;
    private boolean rebase;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;

    /**
     * ref is the source the target was cut from; the placement needs only the target.
     */
    public TransformController(View host, Bitmap target, Bitmap ref) {
        this.host = host;
        this.target = target;
        updateMatrix();
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Places the target's top-left corner at (x, y) in host coordinates at the given scale.
     */
    public void setPosition(float x, float y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        changed();
    }

    /**
     * Rebuilds the matrix from the placement. Safe to call any number of times.
     */
    public void updateMatrix() {
        matrix.setScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(x, y);
    }

    /**
     * Maps target-bitmap coordinates to host coordinates.
     */
    public Matrix getMatrix() {
        return matrix;
    }

    public float getScale() {
        return scale;
    }

    public void setTouchEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Rotates by angleDeg and scales by factor about the target's centre, at once.
     */
    public void drag(float angleDeg, float factor) {
        float[] c = {target.getWidth() * 0.5f, target.getHeight() * 0.5f};
        matrix.mapPoints(c);
        transformAbout(c[0], c[1], angleDeg, factor);
        changed();
    }

    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (!enabled && !inGesture) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                inGesture = true;
                pinching = false;
                lastX = event.getX();
                lastY = event.getY();
                onTransformStart();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    pinching = true;
                    startPair(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2 && rebase) {
                    rebase = false;
                    startPair(event);
                } else if (pinching && event.getPointerCount() >= 2) {
                    float mx = midX(event);
                    float my = midY(event);
                    float s = span(event);
                    float a = angle(event);
                    x += mx - lastX;
                    y += my - lastY;
                    transformAbout(mx, my, a - lastAngle, lastSpan > 0 ? s / lastSpan : 1f);
                    lastSpan = s;
                    lastAngle = a;
                    lastX = mx;
                    lastY = my;
                } else if (!pinching) {
                    x += event.getX() - lastX;
                    y += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                changed();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // The finger left on the screen carries on dragging from where it is.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    pinching = false;
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                } else {
                    // Another finger remains paired; measure the new pair on the next move.
                    rebase = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                if (inGesture) {
                    inGesture = false;
                    onTransformEnd();
                }
                break;
        }
        return true;
    }

    /** Called when a touch gesture begins. */
    public void onTransformStart() {
    }

    /** Called when a touch gesture ends (up or cancel). */
    public void onTransformEnd() {
    }

    /**
     * Scales (clamped to [min, max]; a scale already outside is not pushed further out) and rotates
     * the placement about the host point (px, py).
     */
    private void transformAbout(float px, float py, float angleDeg, float factor) {
        float lo = Math.min(minScale, scale);
        float hi = Math.max(maxScale, scale);
        float newScale = Math.max(lo, Math.min(hi, scale * factor));
        float f = newScale / scale;
        double r = Math.toRadians(angleDeg);
        float cos = (float) Math.cos(r);
        float sin = (float) Math.sin(r);
        float dx = (x - px) * f;
        float dy = (y - py) * f;
        x = px + dx * cos - dy * sin;
        y = py + dx * sin + dy * cos;
        scale = newScale;
        rotation += angleDeg;
    }

    private void changed() {
        updateMatrix();
        host.invalidate();
    }

    /** Takes the two pointers' spread, angle and centre as the start of the next pinch step. */
    private void startPair(MotionEvent e) {
        lastSpan = span(e);
        lastAngle = angle(e);
        lastX = midX(e);
        lastY = midY(e);
    }

    private static float span(MotionEvent e) {
        return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    private static float midX(MotionEvent e) {
        return (e.getX(0) + e.getX(1)) * 0.5f;
    }

    private static float midY(MotionEvent e) {
        return (e.getY(0) + e.getY(1)) * 0.5f;
    }
}
