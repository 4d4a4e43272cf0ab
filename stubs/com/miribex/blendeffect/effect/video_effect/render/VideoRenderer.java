package com.miribex.blendeffect.effect.video_effect.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import org.aurona.instafilter.filter.gpu.father.GPUImageFilter;

import filters.FilterBase;

/**
 * Stand-in for the app's video renderer (a MediaCodec decoder drawing through OpenGL; not available
 * here). Each frame it draws the filter's overlay bitmap, stretched to the surface, in place of
 * the filtered video frame.
 */
public class VideoRenderer {
    private final SurfaceHolder holder;
    private GPUImageFilter filter;
    private final Rect frame = new Rect();
    private boolean started;
    private boolean paused;
    private boolean destroyed;

    public VideoRenderer(Context context, SurfaceHolder holder) {
        this.holder = holder;
    }

    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    public synchronized void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public synchronized void setVideo(String videoPath, MovieRenderer.VideoLocationType location) {
    }

    public synchronized void setViewSize(int width, int height) {
        frame.set(0, 0, width, height);
    }

    public synchronized void start() {
        started = true;
    }

    public void onSurfaceReady() {
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void restart() {
        resume();
    }

    public synchronized void destroy() {
        destroyed = true;
    }

    public synchronized void renderFrame() {
        if (!started || paused || destroyed || frame.isEmpty()
                || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            Bitmap overlay = filter instanceof FilterBase ? ((FilterBase) filter).getBitmap() : null;
            if (overlay != null && !overlay.isRecycled()) {
                canvas.drawBitmap(overlay, null, frame, null);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
