/*
 * Shows a masked cut-out of the source image over a checkerboard, lets the user move and scale it
 * by touch, and can render the same composition to a bitmap of any size. setupRes checks the crop
 * rectangle and builds the edit overlay, the crop-sized bitmap, the checkerboard and the
 * TransformController. Until it succeeds, drawContent draws nothing. Each draw re-masks the crop,
 * then draws it through the controller's matrix scaled from view size to the target rectangle.
 * Touch events go first to the overlay and then, unless its activeHandle is 4, to the controller.
 */
package com.miribex.blendeffect.effect.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.miribex.blendeffect.effect.spiral.EffectRes;

import touch.TransformController;

public class BaseCutView extends EffectView {
    EditTouchHelper cutOverlay;
    /**
     * View-sized background built once in setupRes; drawn in preview only, never in renderResult
     * output.
     */
    private Bitmap checkerBitmap;
    /**
     * Sized to the crop rectangle, not the whole source, and refilled from source and mask on
     * every draw.
     */
    private Bitmap cropBitmap;
    private TransformController touchController;
    /**
     * Fraction of the view's short side that the crop's longer side fills at start.
     */
    float scale = 0.6F;
    /**
     * These two ratios place the crop's center at start, as fractions of view width and height.
     */
    float centerXRatio = 0.5F;
    float centerYRatio = 0.5F;

    public BaseCutView(Context context, int vh, int vw) {
        super(context, vh, vw);
        this.setWillNotDraw(false);
    }


    /**
     * Copies the crop region of the source into cropBitmap, then draws the same mask region with
     * DST_IN, which keeps each copied pixel scaled by the mask's alpha, so pixels outside the mask
     * turn transparent.
     */
    private void drawMaskedCrop() {
        Canvas canvas = new Canvas(cropBitmap);
        Rect cropSrcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect cropDstRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
        canvas.drawBitmap(sourceBitmap, cropSrcRect, cropDstRect, null);
        Paint maskpaint = new Paint();
        maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap, cropSrcRect, cropDstRect, maskpaint);
    }

    private void drawCheckerboard() {
        // The grid is always 28 by 28 cells whatever the aspect ratio, so cells are rectangles: a
        // 1080 by 1920 view gives cells of about 38.6 by 68.6 pixels.
        int blockSize = 28;
        checkerBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(checkerBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        float blockWidth = viewWidth / (float) blockSize;
        float blockHeight = viewHeight / (float) blockSize;
        for (int i = 0; i < blockSize; i++) {
            for (int j = 0; j < blockSize; j++) {
                RectF rect = new RectF(i * blockWidth, j * blockHeight, (i + 1) * blockWidth, (j + 1) * blockHeight);
                // XOR of the two parities alternates the colors along both rows and columns.
                boolean isDarkSquare = (i % 2 == 0) ^ (j % 2 == 0);
                if (isDarkSquare) {
                    paint.setColor(0xFFDBDAD7);
                } else {
                    paint.setColor(0xFFF7F8F4);
                }
                canvas.drawRect(rect, paint);
            }
        }
    }

    private void setupTouchView(Bitmap bmp) {
        int shortSide = viewWidth > viewHeight ? viewHeight : viewWidth;
        touchController = new TransformController(this, cropBitmap, cropBitmap);
        touchController.setMinScale(0.3F);
        touchController.setMaxScale(4F);
        if (cropRect!=null){
            int cw = cropRect.right - cropRect.left;
            int ch = cropRect.bottom - cropRect.top;
            // Example: a 1080 by 1920 view and a 400 by 800 crop give 1080 / 800 = 1.35, times 0.6
            // = 0.81; then x = 540 - 200 * 0.81 = 378 and y = 960 - 400 * 0.81 = 636, which puts
            // the crop's center on the view's center.
            float scale = shortSide * 1.0F / (cw > ch ? cw : ch);
            scale *= this.scale;
            float x = viewWidth * centerXRatio - cw * 0.5F * scale;
            float y = viewHeight * centerYRatio - ch * 0.5F * scale;
            touchController.setPosition(x, y, scale);
        }else {
            // With no crop rectangle, the bitmap's shorter side is scaled to the view's short side
            // and placed at the origin.
            float scale = shortSide * 1.0F / (bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth());
            touchController.setPosition(0, 0, scale);
        }
    }

    @Override
    public Bitmap renderResult(int width, int height, ResultCallback resultCallback) {
        Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        Rect dstRect=new Rect(0,0,width,height);
        drawContent(canvas,dstRect,true);
        resultCallback.onResult(true,false,bitmap,100);
        return bitmap;
    }

    @Override
    public void onDrag(float dx, float dy) {
        super.onDrag(dx, dy);
        if (touchController!=null){
            touchController.drag(dx, dy);
        }
    }



    /**
     * Shared by preview and output; isOutput only drops the checkerboard and the handles. Draws
     * nothing until setupRes has created both the controller and the overlay.
     */
    protected void drawContent(Canvas canvas, Rect rc,boolean isOutput) {
        if (touchController==null){
            return;
        }
        if (cutOverlay == null) {
            return;
        }
        // While the overlay's activeHandle is 4, the controller's previous matrix is reused
        // instead of being recomputed.
        if (cutOverlay.activeHandle != 4) {
            touchController.updateMatrix();
        }

        if (!isOutput && checkerBitmap!=null){
            Rect src = new Rect(0, 0, checkerBitmap.getWidth(), checkerBitmap.getHeight());
            canvas.drawBitmap(checkerBitmap, src, rc, null);
        }

        drawMaskedCrop();

        // The touch matrix works in view coordinates; post-scaling maps it onto rc. A 2160-wide
        // result from a 1080-wide view gives sx = 2, which doubles both the crop's offset and its
        // size.
        float sx = rc.width() * 1.0F / viewWidth;
        float sy = rc.height() * 1.0F / viewHeight;
        Matrix touchMatrix = new Matrix();
        touchMatrix.set(touchController.getMatrix());
        touchMatrix.postScale(sx, sy);

        canvas.drawBitmap(cropBitmap, touchMatrix, null);

        if (!isOutput){
            // Handle positions are reset from the crop rectangle every frame and then drawn
            // through the same matrix as the cut-out.
            cutOverlay.initPoints(cropRect);
            cutOverlay.draw(canvas, touchMatrix, touchController.getScale());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rc = new Rect(0, 0, viewWidth, viewHeight);
        drawContent(canvas,rc,false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed; until setupRes succeeds there is no overlay and events are
        // simply dropped.
        if (cutOverlay != null) {
            cutOverlay.onTouch(event);
            if (touchController!=null){
                if (cutOverlay.activeHandle != 4) {
                    touchController.handleTouch(event);
                }
            }
        }
        return true;
    }


    @Override
    public void setupRes(EffectRes effectRes, Bitmap originBitmap, Bitmap maskBitmap, Rect crop) {
        // The superclass sets cropRect first, either from the argument or from the mask's visible
        // area, so the size check below sees the final rectangle.
        super.setupRes(effectRes, originBitmap, maskBitmap, crop);
        // 获取裁剪矩形的尺寸
        int cropWidth = this.cropRect.right - this.cropRect.left;
        int cropHeight = this.cropRect.bottom - this.cropRect.top;
        // 确保裁剪矩形的尺寸是有效的
        if (cropWidth > 0 && cropHeight > 0) {
            // The overlay's tap callbacks forward to the EffectView hooks so subclasses can react
            // to them.
            cutOverlay = new EditTouchHelper(this) {
                @Override
                public void onCutoutTap() {
                    super.onCutoutTap();
                    onCutClicked();
                    Log.d("BaseCutViewT", "onBtnCutClicked: ");
                }

                @Override
                public void onDoubleTap() {
                    super.onDoubleTap();
                    onDoubleClicked();
                    Log.d("BaseCutViewT", "onDoubleClicked: ");
                }
            };
            cutOverlay.loadIcons(context);
            cutOverlay.initPoints(this.cropRect);
            cropBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            drawCheckerboard();
            setupTouchView(cropBitmap);
            invalidate();
        } else {
            // An empty or inverted crop rectangle shows a message and closes the hosting Activity
            // when the context is one.
            Toast.makeText(context, "Error,Please Select a new Image with Person", Toast.LENGTH_SHORT).show();
            if (context instanceof Activity){
                try {
                    ((Activity)context).finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
