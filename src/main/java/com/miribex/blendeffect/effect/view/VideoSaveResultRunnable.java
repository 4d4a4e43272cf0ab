/*
 * Delivers one progress update to the callback. On the final update it also indexes the saved file
 * with the media scanner and releases the exporter.
 */
package com.miribex.blendeffect.effect.view;

class VideoSaveResultRunnable implements Runnable {
    final VideoSaveListener listener;
    final boolean finished;
    final int progress;

    @Override
    public void run() {
        // The second argument is true on this video path, unlike the synchronous result in
        // PhotoEffectView.
        listener.callback.onResult(finished, true, listener.bitmap, progress);

        if (finished) {
            VideoEfTAView.scanFile(listener.owner.savePath, listener.owner.context);
            listener.exporter.release();
        }
    }

    VideoSaveResultRunnable(VideoSaveListener listener, boolean finished, int progress) {
        this.listener = listener;
        this.finished = finished;
        this.progress = progress;
    }
}
