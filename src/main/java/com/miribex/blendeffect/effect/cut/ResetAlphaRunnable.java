/*
 * Restores the output image to full opacity after the fade-out has hidden it, then animates the
 * bottom bar only when the owning listener was created with showBottomBar.
 */
package com.miribex.blendeffect.effect.cut;

class ResetAlphaRunnable implements Runnable {
    final FadeOutListener owner;

    ResetAlphaRunnable(FadeOutListener listener) {
        this.owner = listener;
    }

    public void run() {
        this.owner.activity.outputImgView.setAlpha(1.0f);
        if (this.owner.showBottomBar) {
            this.owner.activity.animateBottomBar();
        }
    }
}
