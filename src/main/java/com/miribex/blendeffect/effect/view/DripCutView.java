/*
 * Draws a masked cut-out of the source between a background and a foreground image taken from the
 * EffectRes. The cut-out can be moved and scaled by touch, and the same composition can be
 * rendered at any size. setupRes loads both images when the EffectRes changes, checks the crop
 * rectangle, and builds the edit overlay, the crop-sized bitmap and the TransformController. Each
 * draw re-masks the crop, then layers background, transformed cut-out and foreground onto the
 * target rectangle, adding handles in preview only. Touch events go to the overlay first and then,
 * unless its activeHandle is 4, to the controller.
 */
package com.miribex.blendeffect.effect.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.miribex.blendeffect.effect.spiral.EffectRes;

import touch.TransformController;

public class DripCutView extends EffectView {
    /**
     * Drawn after the cut-out, so it sits on top of it; skipped when null.
     */
    private Bitmap foregroundBitmap;
    EditTouchHelper cutOverlay;
    private Bitmap backgroundBitmap;
    /**
     * Protected so subclasses can reach the masked crop; refilled on every draw.
     */
    protected Bitmap cropBitmap;
    private TransformController touchController;
    float scale = 0.6F;
    float centerXRatio = 0.5F;
    float centerYRatio = 0.5F;

    public DripCutView(Context context, int vh, int vw) {
        super(context, vh, vw);
        this.setWillNotDraw(false);
    }


    /**
     * If the mask is null or recycled, the masking step is skipped and the crop holds the unmasked
     * source region.
     */
    private void drawCropMask() {
        Canvas canvas = new Canvas(cropBitmap);
        Rect cropSrcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect cropDstRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
        canvas.drawBitmap(sourceBitmap, cropSrcRect, cropDstRect, null);
        Paint maskpaint = new Paint();
        maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (maskBitmap!=null&&!maskBitmap.isRecycled()){
            canvas.drawBitmap(maskBitmap, cropSrcRect, cropDstRect, maskpaint);
        }
    }

    /**
     * Draws nothing until setupRes has built both the controller and the overlay; isOutput only
     * drops the handles.
     */
    private void drawContent(Canvas canvas, Rect rc,boolean isOutput) {
        if (touchController==null){
            return;
        }
        if (cutOverlay == null) {
            return;
        }
        // While the overlay's activeHandle is 4, the previous matrix is reused.
        if (cutOverlay.activeHandle != 4) {
            touchController.updateMatrix();
        }

        drawCropMask();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // Either layer may be null, and a null layer is simply left out.
        if (backgroundBitmap!=null){
            Rect backgroundSrcRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
            canvas.drawBitmap(backgroundBitmap, backgroundSrcRect, rc, null);
        }


        // Maps the view-space touch matrix onto rc; a 2160-wide output from a 1080-wide view
        // doubles both the cut-out's position and its size.
        float sx = rc.width() * 1.0F / viewWidth;
        float sy = rc.height() * 1.0F / viewHeight;
        Matrix touchMatrix = new Matrix();
        touchMatrix.set(touchController.getMatrix());
        touchMatrix.postScale(sx, sy);

        canvas.drawBitmap(cropBitmap, touchMatrix, null);

        if (foregroundBitmap!=null){
            Rect src = new Rect(0, 0, foregroundBitmap.getWidth(), foregroundBitmap.getHeight());
            canvas.drawBitmap(foregroundBitmap, src, rc, null);
        }
        if (!isOutput){
            cutOverlay.initPoints(cropRect);
            cutOverlay.draw(canvas, touchMatrix, touchController.getScale());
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
            // Example: a 720 by 1280 view and a 600 by 300 crop give 720 / 600 = 1.2, times 0.6 =
            // 0.72; then x = 360 - 300 * 0.72 = 144 and y = 640 - 150 * 0.72 = 532.
            float scale = shortSide * 1.0F / (cw > ch ? cw : ch);
            scale *= this.scale;
            float x = viewWidth * centerXRatio - cw * 0.5F * scale;
            float y = viewHeight * centerYRatio - ch * 0.5F * scale;
            touchController.setPosition(x, y, scale);
        }else {
            // With no crop rectangle, the bitmap's shorter side is scaled to the view's short side
            // at the origin.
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rc = new Rect(0, 0, viewWidth, viewHeight);

        drawContent(canvas,rc,false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed; until setupRes succeeds there is no overlay and events are
        // dropped.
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
        // The check runs before the superclass overwrites effectRes, so both images are reloaded
        // only for a different resource instance.
        if (this.effectRes!=effectRes){
            this.foregroundBitmap = effectRes.getFgBitmap(context);
            this.backgroundBitmap = effectRes.getBgBitmap(context);
        }
        super.setupRes(effectRes, originBitmap, maskBitmap, crop);
        // 获取裁剪矩形的尺寸
        int cropWidth = this.cropRect.right - this.cropRect.left;
        int cropHeight = this.cropRect.bottom - this.cropRect.top;
        // 确保裁剪矩形的尺寸是有效的
        if (cropWidth > 0 && cropHeight > 0) {
            cutOverlay = new EditTouchHelper(this) {
                @Override
                public void onCutoutTap() {
                    super.onCutoutTap();
                    onCutClicked();
                    Log.d("DripCutViewT", "onBtnCutClicked: ");
                }

                @Override
                public void onDoubleTap() {
                    super.onDoubleTap();
                    onDoubleClicked();
                    Log.d("DripCutViewT", "onDoubleClicked: ");
                }
            };
            cutOverlay.loadIcons(context);
            cutOverlay.initPoints(this.cropRect);
            cropBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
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
