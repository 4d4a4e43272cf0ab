/*
 * Receives export progress from VideoExporter and wraps each update in a VideoSaveResultRunnable,
 * which reads this object's owner, callback, bitmap and exporter fields. The runnable is posted so
 * the result callback always runs on the main thread.
 */
package com.miribex.blendeffect.effect.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import videoexport.VideoExporter;

class VideoSaveListener implements VideoExporter.ExportListener {
    final VideoEfTAView owner;
    final EffectView.ResultCallback callback ;
    /**
     * VideoEfTAView passes null here, so progress reports from the video export carry no bitmap.
     */
    final Bitmap bitmap;
    final VideoExporter exporter;

    @Override
    public void onProgress(VideoExporter exporter, boolean finished,int progress) {
        Log.d("xlbtest","videosave listener:finished + progress "+finished + progress);
        // Updates reach the callback on the UI thread, through the Activity when the context is
        // one and through the main looper otherwise.
        if(owner.context instanceof Activity){
            ((Activity) owner.context).runOnUiThread(new VideoSaveResultRunnable(this,finished,progress));
        } else {
            new Handler(Looper.getMainLooper()).post(new VideoSaveResultRunnable(this,finished,progress));
        }
    }

    VideoSaveListener(VideoEfTAView owner, EffectView.ResultCallback callback, Bitmap bitmap, VideoExporter exporter) {
        this.owner = owner;
        this.callback = callback;
        this.bitmap = bitmap;
        this.exporter = exporter;
    }
}
