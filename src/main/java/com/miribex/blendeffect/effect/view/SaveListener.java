/*
 * Receives progress reports from a VideoExporter and hands each one to a FinishRunnable posted to
 * the UI thread through the view's Activity, carrying the callback, bitmap and exporter the
 * listener was built with. If the view's context is not an Activity, reports are only logged and
 * the callback never runs.
 */
package com.miribex.blendeffect.effect.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import videoexport.VideoExporter;

class SaveListener implements VideoExporter.ExportListener {

        final VideoEfView view;
        final EffectView.ResultCallback callback;
        final Bitmap bitmap;
        final VideoExporter exporter;

        public void onProgress(final VideoExporter exporter, final boolean finished, final int progress) {
            Log.d("xlbtest", "videosave listener:finished + progress " + finished + progress);
            if (view.context instanceof Activity) {
                ((Activity) view.context).runOnUiThread(new FinishRunnable(this, finished, progress));
            }
        }

        SaveListener(VideoEfView view, EffectView.ResultCallback callback, Bitmap bitmap, VideoExporter exporter) {
            this.view = view;
            this.callback = callback;
            this.bitmap = bitmap;
            this.exporter = exporter;
        }
    }
