/*
 * Composites a movable cutout of the source image over a background bitmap. setupBackBmp allocates
 * a crop-sized buffer and a view-sized buffer, builds the touch helper and positions the
 * TransformController. It needs cropRect, so setupRes calls it again when the background arrived
 * first. On every draw, renderMask cuts the crop out of the source and keeps only masked pixels,
 * and renderOutput places that cutout through the controller's matrix. drawEffect then layers
 * background and output onto the canvas, adding handles only on screen, and renderResult runs the
 * same path into a background-sized bitmap.
 */
package com.miribex.blendeffect.effect.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.miribex.blendeffect.effect.spiral.EffectRes;

import touch.TransformController;

public class PhotoEffectView extends EffectView {
    EditTouchHelper touchHelper;
    float scale = 0.8f;
    float centerXRatio = 0.5f;
    float centerYRatio = 0.45f;

    private Bitmap backBitmap;

    public PhotoEffectView(Context context, int _viewWidth, int _viewHeight) {
        super(context, _viewHeight, _viewWidth);
        setWillNotDraw(false);
    }

    private Bitmap cropBitmap;
    private Bitmap outputBitmap;
    private TransformController touchEditor;

    /**
     * Clears the whole view-sized buffer to transparent (CLEAR ignores the colour), then rebuilds
     * the cutout so the matrix draw reflects the current crop and mask.
     */
    private void renderOutput() {
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        renderMask();

        canvas.drawBitmap(cropBitmap, touchEditor.getMatrix(), null);

    }

    /**
     * cropBitmap has the crop's size, so the crop maps 1:1. A 300x400 crop fills the whole
     * 300x400 buffer.
     */
    private void renderMask() {
        Canvas canvas = new Canvas(cropBitmap);
        canvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        // The same rect is used for the mask below, so mask and source must share pixel
        // coordinates for the cutout to line up.
        Rect source = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect destRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
        canvas.drawBitmap(sourceBitmap, source, destRect, null);

        Rect destRect2 = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps the copied source pixels only where the mask has alpha, scaled by it, which
        // turns the crop into a cutout with transparent surroundings.
        canvas.drawBitmap(maskBitmap, source, destRect2, paint);

    }

    /**
     * Needs setupBackBmp to have created the controller, helper and buffers; until then it draws
     * nothing.
     */
    private void drawEffect(Canvas canvas, Rect rect, boolean rendering) {
        if (touchEditor == null) return;

        // While the helper reports activeHandle 4, the matrix is left as it is; onTouchEvent also
        // withholds events from the controller in that state.
        if (touchHelper.activeHandle != 4) {
            touchEditor.updateMatrix();
        }
        renderOutput();
        Rect source = null;
        Rect des = null;
        // Without a background nothing is composited, though the handles below are still drawn on
        // screen.
        if (backBitmap != null) {
            source = new Rect(0, 0, backBitmap.getWidth(), backBitmap.getHeight());
            des = rect;
            // In rendering mode both layers fill the background's own size, so the view-sized
            // output buffer is scaled onto it and the passed rect is not used.
            if(rendering){
                des = new Rect(0,0,backBitmap.getWidth(),backBitmap.getHeight());
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(backBitmap,source,des,paint);

            // The output buffer is view-sized, so its whole area maps onto the same destination as
            // the background.
            source = new Rect(0,0,viewWidth,viewHeight);
            canvas.drawBitmap(outputBitmap,source,des,null);
        }

        // Handles appear only on screen; their points are recomputed from cropRect on each draw
        // and placed through the current matrix and scale.
        if(!rendering) {
            touchHelper.initPoints(cropRect);
            touchHelper.draw(canvas, touchEditor.getMatrix(), touchEditor.getScale());
        }
    }


    /**
     * Example for the cropped case: a 1080x1920 view and a 300x400 crop give shortSide 1080 and
     * maxW 400, so defaultScale is 2.7 times 0.8, or 2.16. cX is then 540 minus 150*2.16 = 216 and
     * cY is 864 minus 200*2.16 = 432, putting the crop's centre at (540, 864), the point set by
     * the two ratios.
     */
    private void setupTouchView(Bitmap bmp) {
        float shortSide = viewWidth > viewHeight ? viewHeight : viewWidth;

        touchEditor = new TransformController(this, cropBitmap, bmp);
        touchEditor.setMinScale(0.3f);
        touchEditor.setMaxScale(4.0f);
        if (cropRect != null) {
            int w = cropRect.right - cropRect.left;
            int h = cropRect.bottom - cropRect.top;
            int maxW = w > h ? w : h;
            // The crop's longer side is fitted to the view's shorter side, then reduced by scale
            // so it covers 80% of it.
            float defaultScale = shortSide * 1.0f / maxW;

            defaultScale *= scale;
            float cX = viewWidth * centerXRatio - w * 0.5f * defaultScale;
            float cY = viewHeight * centerYRatio - h * 0.5f * defaultScale;
            touchEditor.setPosition(cX, cY, defaultScale);
        } else {
            float minSide = bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth();
            float defaultScale = shortSide * 1.0f / minSide;
            touchEditor.setPosition(0, 0, defaultScale);
        }

        touchEditor.updateMatrix();
    }

    @Override
    public Bitmap renderResult(int outputW, int outputH, ResultCallback resultCallback) {
        Bitmap resultBmp = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);
        Rect rect = new Rect(0, 0, outputW, outputH);
        drawEffect(canvas, rect,true);
        resultCallback.onResult(true, false, resultBmp, 100);
        return resultBmp;
    }

    @Override
    public void onDrag(float x, float y) {
        super.onDrag(x, y);
        if (touchEditor != null) touchEditor.drag(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect(0, 0, viewWidth, viewHeight);
        drawEffect(canvas, rect,false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHelper != null) {
            touchHelper.onTouch(event);

            if (touchEditor != null && touchHelper.activeHandle != 4) {
                touchEditor.handleTouch(event);
            }
        }
        return true;
    }

    /**
     * The bitmap is stored even without a crop so that setupRes can finish the setup later. Each
     * successful call replaces the helper, both buffers and the controller.
     */
    public void setupBackBmp(Bitmap bmp) {
        backBitmap = bmp;
        if (cropRect == null) return;

        int w = cropRect.right - cropRect.left;
        int h = cropRect.bottom - cropRect.top;
        // A zero-size crop or view would make Bitmap.createBitmap throw, so that case shows a
        // message and closes the hosting Activity instead.
        if (w > 0 && h > 0 && viewWidth>0&&viewHeight>0) {

            // Taps on the cutout icon and double taps are forwarded to onCutClicked and
            // onDoubleClicked on this view.
            EditTouchHelper editTouchHelper = new EditTouchHelper(this) {
                @Override
                public void onCutoutTap() {
                    super.onCutoutTap();
                    PhotoEffectView.this.onCutClicked();
                    Log.d("PhotoEffectViewT", "onBtnCutClicked: ");
                }

                @Override
                public void onDoubleTap() {
                    super.onDoubleTap();
                    PhotoEffectView.this.onDoubleClicked();
                    Log.d("PhotoEffectViewT", "onDoubleClicked: ");
                }
            };
            editTouchHelper.loadIcons(context);
            editTouchHelper.initPoints(cropRect);
            touchHelper = editTouchHelper;

            // cropBitmap matches the crop exactly, while outputBitmap matches the view, which
            // drawEffect relies on when it maps the whole view area.
            cropBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            outputBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);


            setupTouchView(cropBitmap);
            invalidate();
        } else {
            Toast.makeText(context, "Error,Please Select a new Image with Person", Toast.LENGTH_SHORT).show();
            if (context instanceof Activity) {
                try {
                    ((Activity) context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setupRes(EffectRes _effectRes, Bitmap _sourceBitmap, Bitmap _maskBitmap, Rect _cropRect) {
        // After the base class takes the new resources, a background set earlier is reapplied so
        // the buffers and transform follow the new crop.
        super.setupRes(_effectRes, _sourceBitmap, _maskBitmap, _cropRect);
        if (backBitmap != null) setupBackBmp(backBitmap);
        invalidate();
    }
}
