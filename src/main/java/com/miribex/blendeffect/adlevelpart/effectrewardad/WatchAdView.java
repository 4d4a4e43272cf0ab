/*
 * Prompt overlay that asks the user to watch a rewarded ad to unlock an effect. It inflates
 * view_watchad and shows the effect's preview through bindEffect. It forwards the watch button to
 * a WatchAdListener, and the close button hides it and logs an analytics event. RewardAdController
 * creates it and calls bindEffect from setEffect.
 */
package com.miribex.blendeffect.adlevelpart.effectrewardad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import imaging.ImageLoader;

import analytics.Analytics;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectRes;

public class WatchAdView extends ConstraintLayout {
    // 统计ID: VideoRes_Dialog_close1
    private ImageView mainImage;
    private EffectRes effectRes;
    private Context context;
    private WatchAdListener listener;


    public interface WatchAdListener {
        void onWatch();
    }

    public WatchAdView(Context context, WatchAdListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_watchad, this, true);

        ImageView btnClose = view.findViewById(R.id.btn_videoad_close1);
        ImageView btnWatch = view.findViewById(R.id.btn_watch);
        mainImage = view.findViewById(R.id.img_watchviedo_main);

        // Closing only hides the prompt and logs the event; it does not call the listener, so no
        // ad load starts.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatchAdView.this.hide();
                Analytics.logEvent("VideoRes_Dialog_close1");

            }
        });


        btnWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchClicked();
            }

        });
    }


    /**
     * With a null listener, tapping watch does nothing.
     */
    private void onWatchClicked() {
        if (listener != null) {
            listener.onWatch();
        }
    }


    /**
     * A null effect is ignored. Otherwise the icon loads with a placeholder and the prompt becomes
     * visible immediately, so binding an effect is what opens the prompt.
     */
    public void bindEffect(EffectRes effectRes) {

        if (effectRes != null) {
            this.effectRes = effectRes;

            ImageLoader.load(effectRes.getDisIconPath(), mainImage, R.drawable.bg_placeholder);

            setVisibility(VISIBLE);
        }
    }

    /**
     * Posted like the other overlays' hide, so isShowing stays true until the queued change runs.
     */
    public void hide() {

        this.post(new Runnable() {
            @Override
            public void run() {
                WatchAdView.this.setVisibility(GONE);
            }
        });
    }

    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }


    /**
     * Stores the effect without loading its image or changing visibility, unlike bindEffect.
     */
    public void setEffectRes(EffectRes effectRes) {
        this.effectRes = effectRes;
    }


}
