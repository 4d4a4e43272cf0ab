/*
 * Draws an editing frame around a crop region and turns single-finger touches on its corners into
 * rotate and scale drags reported to the host EffectView. initPoints sets the four corners in
 * crop-local coordinates and loadIcons decodes the handle images. Both must run before draw or any
 * touch, since those read the points and bitmaps without null checks. Each draw maps the corners
 * through the given matrix and writes the results back into the same fields, so the hit tests in
 * onTouch compare screen-space event coordinates with the last drawn positions. Delayed runnables
 * posted on ACTION_UP toggle whether the frame is shown.
 */
package com.miribex.blendeffect.effect.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.backgrounderaser.cutout.photoeditor.R;

import analytics.Analytics;
import bitmaps.BitmapUtils;
import app.image.ClickThrottle;
import touch.HintPrefs;

public class EditTouchHelper {
    /**
     * Corner positions. initPoints sets them in crop-local space, and each draw overwrites them
     * with their matrix-mapped screen positions.
     */
    PointF topLeftPoint;
    PointF bottomLeftPoint;
    PointF bottomRightPoint;
    PointF topRightPoint;
    /**
     * Same object as the centerPoint of the last draw, so it holds the mapped tap-icon center. It
     * is null until the first draw, a case isTouchingTapArea allows for.
     */
    PointF rotatePoint;

    Bitmap zoomIcon;
    Bitmap cutoutIcon;
    Bitmap tapIcon;

    private final EffectView host;


    /**
     * 0 means no handle; 1 to 4 are top-left, top-right, bottom-left and bottom-right, as set by
     * onActionDown.
     */
    int activeHandle =0;

    /**
     * Starts true. draw skips everything while it is false, and only the runnables posted on
     * ACTION_UP change it.
     */
    private boolean visible = true;

    /**
     * Set after a double tap so that visibility runnables still pending return without effect.
     * Every ACTION_DOWN clears it before the double-tap check.
     */
    private boolean suppressHide;

    Bitmap loadScaledBitmap(int resId, Context context, int width, int height) {
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapUtils.decodeResource(resources, resId);
        return BitmapUtils.scaleBitmap(bitmap, width, height, false, 0);
    }

    /**
     * Shared by all instances. It sets the handle icon size, the 45 px centering offset in
     * drawHandle, the tap icon's height and how far the tap icon sits above the top edge.
     */
    static int iconSize = 90;

    public EditTouchHelper(EffectView host) {
        this.host = host;
    }

    void draw(Canvas canvas, Matrix matrix, float rotate) {
        if (!visible) {
            return;
        }
        // Midpoint of the top edge, raised by half an icon (45 px) in crop-local space. It is
        // computed before mapping, so the offset is scaled and rotated with the frame.
        PointF centerPoint = new PointF((this.topLeftPoint.x + this.topRightPoint.x) * 0.5f, (this.topLeftPoint.y + this.topRightPoint.y) * 0.5f - iconSize * 0.5f);
        rotatePoint = centerPoint;
        float[] points = new float[10];
        points[0] = topLeftPoint.x;
        points[1] = topLeftPoint.y;
        points[2] = topRightPoint.x;
        points[3] = topRightPoint.y;
        points[4] = bottomLeftPoint.x;
        points[5] = bottomLeftPoint.y;
        points[6] = bottomRightPoint.x;
        points[7] = bottomRightPoint.y;
        // rotatePoint uses centerPoint for mapping
        points[8] = centerPoint.x;
        points[9] = centerPoint.y;
        // Maps all five points in one call. Writing them back puts the corner fields in screen
        // space, which the touch hit tests rely on.
        matrix.mapPoints(points);
        topLeftPoint.x = points[0];
        topLeftPoint.y = points[1];
        topRightPoint.x = points[2];
        topRightPoint.y = points[3];
        bottomLeftPoint.x = points[4];
        bottomLeftPoint.y = points[5];
        bottomRightPoint.x = points[6];
        bottomRightPoint.y = points[7];
        centerPoint.x = points[8];
        centerPoint.y = points[9];

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff8a6ef6);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(6.f);

        canvas.drawLine(topLeftPoint.x, topLeftPoint.y, topRightPoint.x, topRightPoint.y, paint);
        canvas.drawLine(topLeftPoint.x, topLeftPoint.y, bottomLeftPoint.x, bottomLeftPoint.y, paint);
        canvas.drawLine(bottomRightPoint.x, bottomRightPoint.y, topRightPoint.x, topRightPoint.y, paint);
        canvas.drawLine(bottomRightPoint.x, bottomRightPoint.y, bottomLeftPoint.x, bottomLeftPoint.y, paint);

        // Only the bottom corners get icons. A press on bottom-left triggers onCutoutTap on
        // release, and bottom-right drives rotateAndScale.
        drawHandle(canvas, cutoutIcon, bottomLeftPoint);
        drawHandle(canvas, zoomIcon, bottomRightPoint);
        Matrix rotateTapMatrix = new Matrix();

        // Rotates the tap icon about its own center, then moves that center onto rotatePoint; a
        // 374x90 icon, for example, is shifted by 187 and 45.
        rotateTapMatrix.postRotate(rotate, tapIcon.getWidth() * .5f, tapIcon.getHeight() * .5f);
        rotateTapMatrix.postTranslate(rotatePoint.x - tapIcon.getWidth() * .5f, rotatePoint.y - tapIcon.getHeight() * .5f);
        canvas.drawBitmap(tapIcon, rotateTapMatrix, null);
    }

    void drawHandle(Canvas canvas, Bitmap bitmap, PointF point) {
        Matrix matrix = new Matrix();
        // iconSize / 2 is integer division (45 for 90), which centers the icon on point.
        matrix.postTranslate(point.x - (iconSize / 2), point.y - (iconSize / 2));
        canvas.drawBitmap(bitmap, matrix, null);
    }

    boolean isTouchingHandle(MotionEvent event, PointF point) {
        float x = event.getX();
        float y = event.getY();
        float pointX = point.x;
        // The strict bounds give an 80x80 box around the point, so a touch exactly 40 px away
        // misses.
        return x > pointX - 40.0f && x < pointX + 40.0f && y > point.y - 40.0f && y < point.y + 40.0f;
    }

    boolean isTouchingTapArea(MotionEvent event, PointF point) {

        if (point == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float pointX = point.x;
        // Twice the handle reach: a 160x160 box around the tap icon center.
        return x > pointX - 80.0f && x < pointX + 80.0f && y > point.y - 80.0f && y < point.y + 80.0f;
    }

    void onActionDown(MotionEvent event) {
        // With more than one pointer, no handle is selected and the last position is not updated.
        if (event.getPointerCount() > 1) {
            activeHandle = 0;
        } else {
            // The first hit wins in this order, which matters when the frame is small enough for
            // the boxes to overlap. With no hit, activeHandle keeps the 0 that onTouch set.
            if (isTouchingHandle(event, topLeftPoint)) {
                activeHandle = 1;
            } else if (isTouchingHandle(event, topRightPoint)) {
                activeHandle = 2;
            } else if (isTouchingHandle(event, bottomLeftPoint)) {
                activeHandle = 3;
            } else if (isTouchingHandle(event, bottomRightPoint)) {
                activeHandle = 4;
            }

            if (visible) {
                if (activeHandle != 3 && activeHandle != 4) {
                    HintPrefs.consumeHide();
                    Log.d("EditTouchViewT", "onActionDown: hide");
                }

            } else {
                HintPrefs.consumeShow();
                Log.d("EditTouchViewT", "onActionDown: show");
            }
            // Baseline for the first ACTION_MOVE delta.
            lastX = event.getX();
            lastY = event.getY();
        }
    }

    void onActionMove(MotionEvent event) {
        // Each move yields only the step since the previous event. The baseline advances even when
        // no handle is active.
        float offsetX = event.getX() - lastX;
        float offsetY = event.getY() - lastY;
        lastX = event.getX();
        lastY = event.getY();
        // Only the bottom-right handle responds to moves; the other corners are hit-tested but not
        // dragged.
        if (activeHandle == 4) {
            rotateAndScale(offsetX, offsetY);
        }
    }

    void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reset before hit testing, because onActionDown leaves the value unchanged when
                // no corner is hit.
                activeHandle = 0;
                onActionDown(event);
                if (isTouchingTapArea(event, rotatePoint)) {
                    Analytics.logEvent("DoubleC_cutbutton_click");
                }
                suppressHide = false;
                // When the throttle check returns true, the down ends here. Otherwise a visible
                // frame treats it as a double tap and blocks pending visibility changes.
                if (ClickThrottle.shouldHandleWithin(ClickThrottle.DOUBLE_TAP_ID, 200)) {
                    break;
                }

                if (visible) {
                    onDoubleTap();
                    suppressHide = true;
                    if (isTouchingTapArea(event, rotatePoint)) {
                        Analytics.logEvent("DoubleC_button_click");
                    } else {
                        Analytics.logEvent("DoubleC_Anypart_click");
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                host.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release after a press on the bottom-left handle counts as a cutout tap,
                // whether or not the finger moved.
                if (activeHandle == 3) {
                    onCutoutTap();
                }
                if (!HintPrefs.consumeHide()) {
                    // Hide fires after 300 ms and show after 400 ms, so if both are posted the
                    // frame ends up visible. Either one does nothing if a double tap sets
                    // suppressHide first.
                    host.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (suppressHide) {
                                return;
                            }
                            visible = false;
                            host.invalidate();
                            Log.d("EditTouchViewT", "onActionUp: hide");
                        }
                    }, 300);

                }

                if (!HintPrefs.consumeShow()) {
                    host.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (suppressHide) {
                                return;
                            }
                            visible = true;
                            host.invalidate();
                            Log.d("EditTouchViewT", "onActionUp: show");
                        }
                    }, 400);

                }
                host.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                host.invalidate();
                break;
        }
    }

    /**
     * Empty here. It is called on ACTION_UP after a bottom-left press, so an override receives
     * cutout taps.
     */
    public void onCutoutTap() {

    }

    /**
     * Empty here. It is called on a down that passes the throttle check while the frame is
     * visible.
     */
    public void onDoubleTap() {

    }

    // Rotation angle and scale factor from dragging the bottom-right handle around the center
    void rotateAndScale(float dx, float dy) {
        // Worked example: center (0,0), bottom-right (100,0) and drag (0,100) give new (100,100).
        // The cosine is 10000/(100*141.4) = 0.707, so 45 degrees. The cross product 10000 is
        // non-negative, so the angle stays +45, and a scale of 141.4/100 = 1.414 goes to
        // host.onDrag.
        float newX = this.bottomRightPoint.x + dx;
        float newY = this.bottomRightPoint.y + dy;
        float centerX = getCenterX();
        float centerY = getCenterY();
        float newDx = newX - centerX;
        float newDy = newY - centerY;
        float oldDx = this.bottomRightPoint.x - getCenterX();
        float oldDy = this.bottomRightPoint.y - getCenterY();
        double dot = (oldDx * newDx) + (oldDy * newDy);
        double oldLength = Math.sqrt((oldDx * oldDx) + (oldDy * oldDy));
        try {
            float angle = ((float) Math.acos((float) (dot / (oldLength * Math.sqrt((newDx * newDx) + (newDy * newDy)))))) * 180.0f / 3.14159f;
            // The sign of the cross product sets the direction. With screen y pointing down,
            // positive means clockwise on screen.
            angle *= (oldDx * newDy) - (newDx * oldDy) >= 0.0f ? 1.0f : -1.0f;
            float scale = (float) (Math.sqrt((newDx * newDx) + (newDy * newDy)) / Math.sqrt((oldDx * oldDx) + (oldDy * oldDy)));
            // A zero-length vector (the handle on the center) divides by zero, and rounding can
            // push the cosine past 1 so that acos gives NaN. Such steps are dropped.
            if (!Float.isNaN(angle) && !Float.isNaN(scale) && !Float.isInfinite(angle) && !Float.isInfinite(scale)) {
                host.onDrag(angle, scale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Last touch position, set on a single-pointer down and on every move.
     */
    private float lastX;
    private float lastY;

    /**
     * Must run before draw. The tap icon is scaled to (int)(90*4.16) = 374 by 90 px, the other two
     * to 90 by 90.
     */
    void loadIcons(Context context) {
        cutoutIcon = loadIcon(R.drawable.ic_editview_cutout, context);
        zoomIcon = loadIcon(R.drawable.ic_editview_zoom, context);
        tapIcon = loadScaledBitmap(R.drawable.ic_editview_dbclicktap, context, (int) (iconSize * 4.16f), iconSize);
    }

    /**
     * The rect's offset is dropped: (10,20)-(110,70) gives corners (0,0), (100,0), (0,50) and
     * (100,50).
     */
    void initPoints(Rect cropRect) {
        int cropWidth = cropRect.right - cropRect.left;
        int cropHeight = cropRect.bottom - cropRect.top;
        this.topLeftPoint = new PointF(0.0f, 0.0f);
        this.topRightPoint = new PointF(cropWidth, 0.0f);
        this.bottomLeftPoint = new PointF(0.0f, cropHeight);
        this.bottomRightPoint = new PointF(cropWidth, cropHeight);
    }

    Bitmap loadIcon(int resId, Context context) {
        return loadScaledBitmap(resId, context, iconSize, iconSize);
    }

    /**
     * Mean of the four corners, which is the center of any parallelogram, including rotated and
     * scaled rectangles.
     */
    float getCenterX() {
        return (this.topLeftPoint.x + this.topRightPoint.x + this.bottomRightPoint.x + this.bottomLeftPoint.x) / 4.0f;
    }

    float getCenterY() {
        return (this.topLeftPoint.y + this.topRightPoint.y + this.bottomRightPoint.y + this.bottomLeftPoint.y) / 4.0f;
    }
}
