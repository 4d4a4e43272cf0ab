/*
 * Full-size overlay that inflates view_loadingad into itself and is shown while a rewarded ad
 * loads. RewardAdController adds it to its container, shows it when loading starts, and hides it
 * on load, failure or back press. The controller checks isShowing to decide whether a late ad
 * result still applies.
 */
package com.miribex.blendeffect.adlevelpart.effectrewardad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.backgrounderaser.cutout.photoeditor.R;

public class EffectLoadingAdView extends ConstraintLayout {
    private Context context;





    public EffectLoadingAdView(Context context) {
        super(context);
        this.context = context;
        inflateLayout(context);
    }


    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of this view;
     * each constructor calls this once.
     */
    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_loadingad, this, true);
    }

    public EffectLoadingAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout(context);
    }

    public EffectLoadingAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateLayout(context);
    }


    /**
     * The change is posted to the view's message queue, so the view turns GONE only after the
     * current work finishes; isShowing called right after hide still returns true.
     */
    public void hide() {

        this.post(new Runnable() {
            @Override
            public void run() {
                EffectLoadingAdView.this.setVisibility(GONE);
            }
        });
    }

    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }

    /**
     * Unlike hide, this sets VISIBLE immediately.
     */
    public void show() {

        this.setVisibility(VISIBLE);
    }
}
