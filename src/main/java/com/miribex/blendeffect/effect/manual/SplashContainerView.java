package com.miribex.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.backgrounderaser.cutout.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Brush view of the manual mask editor. Shows the photo fitted into the view with the selection
 * (the mask's alpha) tinted over it, and paints or erases a working copy of the mask, in mask
 * pixels, through the fit and zoom matrix. In move mode one finger pans and two fingers zoom.
 * Strokes are kept so they can be undone and redone.
 */
public class SplashContainerView extends View {

    private static final float MAX_ZOOM = 8f;

    private Bitmap origin;
    private Bitmap mask;
    /** The edited mask, at the origin's size. */
    private Bitmap work;
    private Canvas workCanvas;
    private final Matrix fitMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final List<Stroke> strokes = new ArrayList<>();
    /** How many of the strokes are applied; the rest can be redone. */
    private int applied;
    private Stroke live;
    private boolean addMode = true;
    private boolean moveMode;
    private boolean blackAndWhite;
    private boolean soft;
    private boolean preview;
    private int strokeWidth = 40;
    private float lastX;
    private float lastY;
    private float lastSpread;
    private SplashView.ControlEnableListener listener;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint layerPaint = new Paint();
    private final Paint blackPaint = new Paint();
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffColorFilter tintFilter;
    private final PorterDuffColorFilter whiteFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    public SplashContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintFilter = new PorterDuffColorFilter(getResources().getColor(R.color.main_sel_color), PorterDuff.Mode.SRC_IN);
        blackPaint.setColor(Color.BLACK);
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeWidth(3f);
        previewPaint.setColor(Color.WHITE);
    }

    /**
     * Shows origin with a copy of mask (null: empty) to edit, fitted into the view, whose size the
     * screen sets to its width by viewHeight. Drops the history.
     */
    public void setSrcBitmap(Bitmap origin, Bitmap mask, int viewHeight) {
        this.origin = origin;
        this.mask = mask;
        if (work != null) {
            work.recycle();
        }
        work = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
        workCanvas = new Canvas(work);
        strokes.clear();
        applied = 0;
        live = null;
        rebuild();
        userMatrix.reset();
        fit();
        notifyControls();
        if (listener != null) {
            listener.onReady();
        }
        invalidate();
    }

    public void setControlEnableListener(SplashView.ControlEnableListener listener) {
        this.listener = listener;
    }

    /** A new bitmap with the edited mask at the origin's size, or null when nothing is shown. */
    public Bitmap getResultBitmap() {
        if (work == null || work.isRecycled()) {
            return null;
        }
        return work.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** True shows the mask alone, white on black. */
    public void setBlackAndWhiteMode(boolean blackAndWhite) {
        this.blackAndWhite = blackAndWhite;
        invalidate();
    }

    public boolean hasEdits() {
        return applied > 0;
    }

    public void undo() {
        if (applied > 0) {
            applied--;
            rebuild();
            notifyControls();
            invalidate();
        }
    }

    public void redo() {
        if (applied < strokes.size()) {
            strokes.get(applied++).draw(workCanvas);
            notifyControls();
            invalidate();
        }
    }

    /** Drops the zoom and pan. */
    public void resetPosition() {
        userMatrix.reset();
        notifyControls();
        invalidate();
    }

    /** Discards every edit, back to the mask that was set. */
    public void resetAll() {
        strokes.clear();
        applied = 0;
        if (work != null) {
            rebuild();
        }
        notifyControls();
        invalidate();
    }

    /** 3 is the soft brush, 4 the hard one. */
    public void setPaintBrushStyle(int style) {
        soft = style == 3;
    }

    /** Width in view pixels of the following strokes. */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    /** Shows the brush size in the middle of the view until applyStroke. */
    public void refresh() {
        preview = true;
        invalidate();
    }

    public void applyStroke() {
        preview = false;
        invalidate();
    }

    /** True paints the selection in, false erases it. */
    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    public void setMoveMode(boolean moveMode) {
        this.moveMode = moveMode;
        live = null;
    }

    /** Frees the working mask and history; recycles the origin and mask too when recycle is true. */
    public void release(boolean recycle) {
        if (work != null) {
            work.recycle();
        }
        work = null;
        workCanvas = null;
        strokes.clear();
        applied = 0;
        live = null;
        if (recycle) {
            if (origin != null && !origin.isRecycled()) {
                origin.recycle();
            }
            if (mask != null && !mask.isRecycled()) {
                mask.recycle();
            }
        }
        origin = null;
        mask = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (work == null || work.isRecycled() || origin == null || origin.isRecycled()) {
            return;
        }
        int w = work.getWidth();
        int h = work.getHeight();
        canvas.save();
        canvas.concat(matrix());
        if (blackAndWhite) {
            canvas.drawRect(0, 0, w, h, blackPaint);
        } else {
            canvas.drawBitmap(origin, 0, 0, bitmapPaint);
        }
        // The mask and the stroke in progress are drawn in a layer that is tinted as a whole.
        layerPaint.setColorFilter(blackAndWhite ? whiteFilter : tintFilter);
        layerPaint.setAlpha(blackAndWhite ? 255 : 128);
        canvas.saveLayer(0, 0, w, h, layerPaint);
        canvas.drawBitmap(work, 0, 0, bitmapPaint);
        if (live != null) {
            canvas.drawPath(live.path, live.paint);
        }
        canvas.restore();
        canvas.restore();
        if (preview) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, strokeWidth / 2f, previewPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (work == null || work.isRecycled()) {
            return false;
        }
        if (moveMode) {
            move(event);
        } else {
            paint(event);
        }
        invalidate();
        return true;
    }

    private void paint(MotionEvent event) {
        float[] p = {event.getX(), event.getY()};
        matrix().invert(inverse);
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                live = new Stroke(brush(strokeWidth / drawMatrix.mapRadius(1f)));
                live.path.moveTo(p[0], p[1]);
                live.path.lineTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (live != null) {
                    live.path.lineTo(p[0], p[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (live != null) {
                    live.path.lineTo(p[0], p[1]);
                    live.draw(workCanvas);
                    while (strokes.size() > applied) {
                        strokes.remove(strokes.size() - 1);
                    }
                    strokes.add(live);
                    applied++;
                    live = null;
                    ManualAdjustMaskActivity.hasUserDrawn = true;
                    notifyControls();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                live = null;
                break;
        }
    }

    /** Pans by the move of the pointers' centre and zooms by the change of their spread. */
    private void move(MotionEvent event) {
        int action = event.getActionMasked();
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = 0;
        float x = 0;
        float y = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        float spread = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                spread += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
            }
        }
        spread /= count;
        if (action == MotionEvent.ACTION_MOVE) {
            userMatrix.postTranslate(x - lastX, y - lastY);
            if (count > 1 && lastSpread > 0) {
                float zoom = userMatrix.mapRadius(1f);
                float s = Math.max(1f / zoom, Math.min(spread / lastSpread, MAX_ZOOM / zoom));
                userMatrix.postScale(s, s, x, y);
            }
            notifyControls();
        }
        lastX = x;
        lastY = y;
        lastSpread = spread;
    }

    private Paint brush(float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(Color.WHITE);
        if (!addMode) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        if (soft) {
            paint.setMaskFilter(new BlurMaskFilter(width / 4f, BlurMaskFilter.Blur.NORMAL));
        }
        return paint;
    }

    /** Redraws the working mask from the mask that was set plus the applied strokes. */
    private void rebuild() {
        work.eraseColor(Color.TRANSPARENT);
        if (mask != null && !mask.isRecycled()) {
            workCanvas.drawBitmap(mask, null, new Rect(0, 0, work.getWidth(), work.getHeight()), bitmapPaint);
        }
        for (int i = 0; i < applied; i++) {
            strokes.get(i).draw(workCanvas);
        }
    }

    private void fit() {
        if (origin == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float s = Math.min((float) getWidth() / origin.getWidth(), (float) getHeight() / origin.getHeight());
        fitMatrix.setScale(s, s);
        fitMatrix.postTranslate((getWidth() - origin.getWidth() * s) / 2f, (getHeight() - origin.getHeight() * s) / 2f);
    }

    private Matrix matrix() {
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(userMatrix);
        return drawMatrix;
    }

    private void notifyControls() {
        if (listener != null) {
            listener.onUndoEnabled(applied > 0);
            listener.onRedoEnabled(applied < strokes.size());
            listener.onResetEnabled(applied > 0);
            listener.onPosResetEnabled(!userMatrix.isIdentity());
        }
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }

        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }
}
