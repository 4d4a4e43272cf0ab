/*
 * Handles the end of the output image's fade-out: it hides the image, applies the effect view, and
 * 20 ms later posts a ResetAlphaRunnable that restores the image's opacity and, when showBottomBar
 * is set, animates the bottom bar.
 */
package com.miribex.blendeffect.effect.cut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeOutListener extends AnimatorListenerAdapter {
    final CutSpiralActivity activity;
    final boolean showBottomBar;

    FadeOutListener(CutSpiralActivity activity, boolean showBottomBar) {
        this.activity = activity;
        this.showBottomBar = showBottomBar;
    }

    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // INVISIBLE keeps the image's layout space while its alpha is being restored.
        this.activity.outputImgView.setVisibility(View.INVISIBLE);
        this.activity.applyEffectView();
        this.activity.uiHandler.postDelayed(new ResetAlphaRunnable(this), 20);
    }
}
