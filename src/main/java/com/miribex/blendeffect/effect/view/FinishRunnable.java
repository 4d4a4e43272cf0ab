/*
 * Forwards one export report to the result callback, always with true as its second argument. When
 * the success flag (the exporter's finished value) is set, it also scans the saved video file and
 * releases the exporter.
 */
package com.miribex.blendeffect.effect.view;

class FinishRunnable implements Runnable {
    final SaveListener listener;
    final boolean success;
    final int progress;

    public void run() {
        listener.callback.onResult(success, true, listener.bitmap, progress);
        if (success) {
            VideoEfView.scanMediaFile(listener.view.videoSavePath, listener.view.context);
            listener.exporter.release();
        }
    }

    FinishRunnable(SaveListener listener, boolean success, int progress) {
        this.listener = listener;
        this.success = success;
        this.progress = progress;
    }
}
