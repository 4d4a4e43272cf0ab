/*
 * Base class for the cut-out effect views. It holds the effect resource, source image, mask, crop
 * rectangle and the fixed view size passed to the constructor. Its hooks do nothing and
 * renderResult returns null, so subclasses override what they need.
 */
package com.miribex.blendeffect.effect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.miribex.blendeffect.effect.spiral.EffectRes;

import cutout.CutoutUtils;

public class EffectView extends FrameLayout {
    public EffectRes effectRes;

    public Rect cropRect;
    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    protected int viewHeight;
    protected int viewWidth;

    public Context context;

    public EffectView(Context context, int vHeight, int vWidth) {
        super(context);
        viewHeight = vHeight;
        viewWidth = vWidth;
        this.context = context;
    }

    /**
     * A null crop is replaced by the mask's visible rectangle, so subclasses should read cropRect
     * only after calling this.
     */
    public void setupRes(EffectRes effectRes, Bitmap originBitmap, Bitmap maskBitmap, Rect crop) {
        this.effectRes = effectRes;
        this.sourceBitmap = originBitmap;
        this.maskBitmap = maskBitmap;
        if (crop!=null){
            this.cropRect = crop;
        }else {
            this.cropRect = CutoutUtils.getVisibleRect(maskBitmap);
        }
    }

    public void onCutClicked() {
    }

    public void onReset() {
    }

    public void onDoubleClicked() {
    }

    public void onDrag(float dx, float dy) {
    }

    /**
     * The default returns null and never calls the callback.
     */
    public Bitmap renderResult(int width, int height,  ResultCallback resultCallback) {
        return null;
    }

    public interface ResultCallback{
        /**
         * The subclasses shown report a finished still image as success true, isVideo false and
         * progress 100.
         */
        void onResult(boolean success,boolean isVideo, Bitmap out, int progress);
    }

    public void onEditStart(){

    }

    public void onEditEnd(){

    }

    /**
     * Returns an empty string unless overridden.
     */
    public String getVideoSavePath(){
        return "";
    }

}
