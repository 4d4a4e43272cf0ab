/*
 * Takes a bitmap loaded as a new background and rebuilds the cut-out effect view, but only when
 * the activity's current effect is of Gallery type. It resets the old view, selects list item 1,
 * and fits a rectangle with the bitmap's aspect ratio into the screen area above a 250dp band. It
 * then swaps a new view into the container and gives it the activity's source, mask and this
 * background. The new view size and the view itself are written straight back into the activity's
 * fields.
 */
package com.miribex.blendeffect.effect.cut;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.effect.view.PhotoEffectView;

import app.image.DisplayUtil;

import com.miribex.blendeffect.effect.manual.BitmapLoader;

class BackgroundBitmapCallback implements BitmapLoader.Callback {
    final CutSpiralActivity activity;
    final Uri uri;

    BackgroundBitmapCallback(CutSpiralActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        // A null bitmap or an effect that is not of Gallery type leaves the screen unchanged.
        if (bitmap != null) {
            EffectRes res = this.activity.currentEffect;
            if (res != null && res.getType().equals(EffectRes.Type.Gallery)) {
                if (this.activity.effectView != null) {
                    this.activity.effectView.onReset();
                }
                if (this.activity.effectAdapter != null) {
                    this.activity.effectAdapter.setSelectedPosition(1);
                }
                // The available area is the full screen width by the screen height minus 250dp.
                this.activity.viewHeight = DisplayUtil.getScreenHeight(this.activity) - DisplayUtil.dip2px(this.activity, 250.0f);
                this.activity.viewWidth = DisplayUtil.getScreenWidth(this.activity);
                int width = this.activity.viewWidth;
                int height = this.activity.viewHeight;
                float scaleRatio = (bitmap.getWidth() * 1.0f) / bitmap.getHeight();
                // fit the bitmap's aspect ratio inside the available area
                if (width * 1.0f / height > scaleRatio) {
                    width = (int) (this.activity.viewHeight * scaleRatio);
                } else {
                    height = (int) (this.activity.viewWidth / scaleRatio);
                }
                this.activity.viewHeight = height;
                this.activity.viewWidth = width;
                // The constructor takes height before width and passes them to the superclass as
                // width then height.
                this.activity.effectView = new BackgroundPhotoView(this, this.activity, this.activity.viewHeight, this.activity.viewWidth);
                ViewGroup group = this.activity.findViewById(R.id.ly_spiral_container);
                // The container is cleared so that the new view is the only child, centred at the
                // fitted size.
                group.removeAllViews();
                group.addView(this.activity.effectView, new FrameLayout.LayoutParams(this.activity.viewWidth, this.activity.viewHeight, Gravity.CENTER));
                this.activity.fitViewSize(this.activity.viewWidth, this.activity.viewHeight, false);
                this.activity.effectView.setupRes(this.activity.currentEffect, this.activity.srcBitmap, this.activity.maskBitmap, this.activity.maskRect);
                ((PhotoEffectView) this.activity.effectView).setupBackBmp(bitmap);
            }
        }
    }
}
