/*
 * Shows a one-time sample panel, already present in the activity's layout, that plays a muted,
 * looping video. A preference flag records that the panel has appeared. show hides the panel when
 * the flag is set; otherwise it shows the panel, sets the flag at once and wires the close and OK
 * buttons, which both hide it and pause the video. Analytics events are logged when the panel is
 * shown and when either button is pressed.
 */
package com.miribex.blendeffect.effect.cut;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.backgrounderaser.cutout.photoeditor.R;

import prefs.PreferenceHelper;
import analytics.Analytics;

public class EffectSampleDialog {


    public static boolean isSampleShown(Context context) {
        String has_show = PreferenceHelper.getString(context, "effect_sample_dialog", "has_show");
        // Only the exact stored string "show" counts as shown; null or any other value means the
        // panel has not appeared yet.
        return has_show != null && has_show.equals("show");
    }

    public static void markSampleShown(Context context) {
        String has_show = PreferenceHelper.getString(context, "effect_sample_dialog", "has_show");
        // Writes only when nothing is stored, so an existing value is never overwritten.
        if (has_show == null || has_show.length() <= 0) {
            PreferenceHelper.putString(context, "effect_sample_dialog", "has_show", "show");
        }
    }

    private VideoView videoView;

    void show(Activity activity) {
        final View dialogView = activity.findViewById(R.id.dialog_effect_sample);
        if (isSampleShown(activity)) {
            dialogView.setVisibility(View.GONE);
            return;
        }

        dialogView.setVisibility(View.VISIBLE);
        // The flag is set when the panel appears, not when it is dismissed, so the panel shows
        // once even if neither button is pressed.
        markSampleShown(activity);
        Analytics.logEvent("HomePoP_Show");

        activity.findViewById(R.id.btn_effectsample_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseVideo();
                dialogView.setVisibility(View.GONE);
                Analytics.logEvent("HomePoP_Close");
            }
        });

        activity.findViewById(R.id.btn_effectsample_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView.setVisibility(View.GONE);
                pauseVideo();
                trackOkClick();
            }
        });

        try {
            videoView = activity.findViewById(R.id.video_view);
            // Builds an android.resource URI from the package name and the raw resource id of the
            // bundled video.
            String path = "android.resource://" + activity.getPackageName() + "/" + R.raw.effect_sample;
            videoView.setVideoURI(Uri.parse(path));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Volume is set to zero on both channels before playback starts.
                    mp.setVolume(0.0f, 0.0f);
                    playVideo();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting on completion makes the video loop until it is paused.
                    playVideo();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If show returned early, videoView is still null, and the resulting exception is caught and
     * logged.
     */
    public void playVideo(){
        try {
            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseVideo(){
        try {
            videoView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackOkClick() {
        Analytics.logEvent("HomePoP_Click");
    }

}
