/*
 * Overlay offered when a rewarded ad fails to load, letting the user apply the effect anyway. It
 * inflates view_free, shows the effect's preview image through bindEffect, and reports the apply
 * button to an ApplyListener. The close button only hides the view. Both buttons log an analytics
 * event.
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

public class FreeView extends ConstraintLayout {
    // 统计ID: VideoRes_Dialog_close2
    private ImageView mainImage;
    private EffectRes effectRes;
    private Context context;
    private ApplyListener listener;


    public interface ApplyListener {
        void onApply();
    }

    /**
     * The listener given here can be replaced later through setFreeViewClickListener.
     */
    public FreeView(Context context, ApplyListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_free, this, true);


        ImageView btnClose = view.findViewById(R.id.btn_videoad_close2);
        ImageView btnAply = view.findViewById(R.id.btn_applay);
        mainImage = view.findViewById(R.id.img_watchviedo_main2);


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FreeView.this.hide();
                Analytics.logEvent("VideoRes_Dialog_close2");
            }
        });


        btnAply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onApplyClicked();
            }

        });
    }

    /**
     * Logs the click before calling the listener. The view does not hide itself here, so the
     * listener has to do that, as RewardAdController's does.
     */
    private void onApplyClicked() {
        Analytics.logEvent("VideoRes_Dialog_applyclick");

        if (listener != null) {
            listener.onApply();
        }
    }


    /**
     * A null effect is ignored and leaves the image and visibility unchanged. Otherwise the icon
     * loads with a placeholder, and the view becomes visible immediately.
     */
    public void bindEffect(EffectRes effectRes) {

        if (effectRes != null) {
            this.effectRes = effectRes;

            ImageLoader.load(effectRes.getDisIconPath(), mainImage, R.drawable.bg_placeholder);

            setVisibility(VISIBLE);
        }
    }

    /**
     * Visibility changes on a later pass of the message queue, so isShowing stays true until then.
     */
    public void hide() {

        this.post(new Runnable() {
            @Override
            public void run() {
                FreeView.this.setVisibility(GONE);
            }
        });
    }

    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }


    public void setFreeViewClickListener(ApplyListener listener) {
        this.listener = listener;
    }


}
