/*
 * Effect view built by BackgroundBitmapCallback: after the base handling, a cut click opens the
 * activity's cutout editor and a double click relaunches the gallery with the callback's image
 * uri.
 */
package com.miribex.blendeffect.effect.cut;

import android.content.Context;

import com.miribex.blendeffect.effect.view.PhotoEffectView;

class BackgroundPhotoView extends PhotoEffectView {
    final BackgroundBitmapCallback owner;

    BackgroundPhotoView(BackgroundBitmapCallback owner, Context context, int viewHeight, int viewWidth) {
        super(context, viewWidth, viewHeight);
        this.owner = owner;
    }

    public void onCutClicked() {
        super.onCutClicked();
        this.owner.activity.openCutoutEditor();
    }

    public void onDoubleClicked() {
        super.onDoubleClicked();
        this.owner.activity.relaunchGallery(this.owner.uri.toString());
    }
}
