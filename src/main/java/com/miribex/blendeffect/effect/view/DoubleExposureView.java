/*
 * Blends a masked cut-out over a background using a color matrix, then draws a fixed overlay image
 * on top; the cut-out can be moved and scaled by touch. setupRes loads the background when the
 * EffectRes changes, checks the crop rectangle, and creates the edit overlay, a crop-sized and a
 * view-sized working bitmap, the overlay image and the TransformController. Each draw composes the
 * transformed cut-out onto white in the view-sized bitmap. It then stretches the background, the
 * filtered blend and the overlay image, in that order, onto the target rectangle. drawContent
 * draws nothing until setupRes has succeeded and all bitmaps exist.
 */
package com.miribex.blendeffect.effect.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import com.miribex.blendeffect.effect.spiral.EffectRes;

import bitmaps.BitmapUtils;
import touch.TransformController;

public class DoubleExposureView extends EffectView {
    /**
     * Loaded from a fixed asset path in setupRes and drawn over everything except the handles.
     */
    private Bitmap overlayBitmap;

    EditTouchHelper cutOverlay;
    /**
     * Replaced only when setupRes receives a different EffectRes instance.
     */
    private Bitmap backgroundBitmap;

    private Bitmap cropBitmap;
    /**
     * View-sized scratch layer holding the transformed cut-out on white, rebuilt every frame.
     */
    private Bitmap blendBitmap;
    private TransformController touchController;
    /**
     * Fraction of the view's short side that the crop's longer side fills at start.
     */
    float scale = 0.65F;
    float centerXRatio = 0.5F;
    float centerYRatio = 0.5F;

    public DoubleExposureView(Context context, int vh, int vw) {
        super(context, vh, vw);
        this.setWillNotDraw(false);
    }

    /**
     * Clears the scratch layer to transparent, refreshes the masked crop, and draws it through the
     * controller's matrix in view coordinates. DST_OVER then paints white only behind existing
     * pixels, so every area the cut-out leaves transparent becomes opaque white.
     */
    private void composeBlend() {
        Canvas canvas = new Canvas(blendBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        drawCropMask();
        Matrix matrix = touchController.getMatrix();
        canvas.drawBitmap(cropBitmap, matrix, null);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
    }

    /**
     * Copies the crop region of the source, then scales each pixel by the mask's alpha through
     * DST_IN, so pixels outside the mask turn transparent.
     */
    private void drawCropMask() {
        Canvas canvas = new Canvas(cropBitmap);
        Rect cropSrcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect cropDstRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
        canvas.drawBitmap(sourceBitmap, cropSrcRect, cropDstRect, null);
        Paint maskpaint = new Paint();
        maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap, cropSrcRect, cropDstRect, maskpaint);
    }

    private void setupTouchView(Bitmap bmp) {
        int shortSide = viewWidth > viewHeight ? viewHeight : viewWidth;
        touchController = new TransformController(this, cropBitmap, bmp);
        touchController.setMinScale(0.3F);
        touchController.setMaxScale(4F);
        if (cropRect!=null){
            int cw = cropRect.right - cropRect.left;
            int ch = cropRect.bottom - cropRect.top;
            // Example: a 1080 by 1920 view and a 400 by 800 crop give 1.35 * 0.65 = 0.8775, so x =
            // 540 - 175.5 = 364.5 and y = 960 - 351 = 609, centering the crop.
            float scale = shortSide * 1.0F / (cw > ch ? cw : ch);
            scale *= this.scale;
            float x = viewWidth * centerXRatio - cw * 0.5F * scale;
            float y = viewHeight * centerYRatio - ch * 0.5F * scale;
            touchController.setPosition(x, y, scale);
        }else {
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
     * isOutput only drops the handles. The blended layer is built at view size and stretched to
     * rc, so the output size changes how much it is scaled, not how many pixels it is built from.
     */
    protected void drawContent(Canvas canvas, Rect rc,boolean isOutput) {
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

        // If any of these bitmaps is missing, nothing is drawn.
        if (blendBitmap == null || sourceBitmap == null
                || maskBitmap == null
                || backgroundBitmap == null
                || overlayBitmap == null
        ) {
            return;
        }
        // Turns on anti-aliasing and bitmap filtering for every later draw on this canvas, which
        // smooths the stretched bitmaps.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        composeBlend();

        Rect blendSrcRect = new Rect(0, 0, blendBitmap.getWidth(), blendBitmap.getHeight());
        Rect backgroundSrcRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        canvas.drawBitmap(backgroundBitmap, backgroundSrcRect,rc, null);

        if (blendBitmap!=null){
            Paint maskpaint = new Paint();
            // Each of R, G and B becomes 0.5R + 0.5G + 0.25B, and alpha becomes 0.3(R + G + B) +
            // 0.1A, clamped. Opaque white stays opaque white, while opaque black becomes black at
            // about 10% alpha (0.1 * 255 = 25.5), so dark parts of the blend let the background
            // show through.
            float[] colorFloats = getCmFloats();
            ColorMatrix cm = new ColorMatrix(colorFloats);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            maskpaint.setColorFilter(filter);
            canvas.drawBitmap(blendBitmap, blendSrcRect, rc, maskpaint);
        }

        Rect overlaySrcRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        canvas.drawBitmap(overlayBitmap, overlaySrcRect, rc, null);

        if (!isOutput){
            // Handles are drawn with the controller's matrix as is, without mapping it to rc.
            cutOverlay.initPoints(cropRect);
            cutOverlay.draw(canvas, touchController.getMatrix(), touchController.getScale());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rc = new Rect(0, 0, getWidth(), getHeight());

        drawContent(canvas,rc,false);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed; without an overlay, events are dropped.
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
        // The check runs before the superclass overwrites effectRes, so the background is reloaded
        // only for a new resource instance.
        if (this.effectRes!=effectRes){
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
                }

                @Override
                public void onDoubleTap() {
                    super.onDoubleTap();
                    onDoubleClicked();
                }
            };
            cutOverlay.loadIcons(context);
            cutOverlay.initPoints(this.cropRect);
            cropBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            // Matches the view size because composeBlend draws the cut-out with the
            // view-coordinate touch matrix.
            blendBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            // Reloaded on every successful setupRes, even when the EffectRes is unchanged.
            overlayBitmap = BitmapUtils.loadBitmap(context.getResources(), "effect_de/testfg2.png");
            setupTouchView(cropBitmap);
            invalidate();
        } else {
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

    /**
     * A row-major 4 by 5 ColorMatrix: the rows produce R, G, B and A from (R, G, B, A, 1), and a
     * new array is built on each call.
     */
    private static float[] getCmFloats() {
        return new float[]{
                0.5F, 0.5F, 0.25F, 0.0F, 0.0F,
                0.5F, 0.5F, 0.25F, 0.0F, 0.0F,
                0.5F, 0.5F, 0.25F, 0.0F, 0.0F,
                0.3F, 0.3F, 0.3F, 0.1F, 0.0F
        };
    }
}
