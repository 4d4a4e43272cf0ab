/*
 * Plays a video through a VideoRenderer on this SurfaceView's surface, using a Timer that asks the
 * renderer for one frame per tick. setVideo reads the stream's MediaFormat to set the tick period.
 * surfaceCreated builds or reuses the renderer and applies the stored filter and video to a new
 * one. surfaceChanged passes the size and starts the timer the first time. The filter, path and
 * location are kept in fields so a renderer created later still receives them, and release stops
 * the timer for good and destroys the renderer.
 */
package com.miribex.blendeffect.effect.video_effect.ui;

import android.content.Context;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.miribex.blendeffect.effect.video_effect.render.MovieRenderer;
import com.miribex.blendeffect.effect.video_effect.render.VideoRenderer;

import java.util.Timer;
import java.util.TimerTask;

import org.aurona.instafilter.filter.gpu.father.GPUImageFilter;

import videoinfo.VideoFormatReader;

public class EffectVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private Context context;
    private VideoRenderer renderer;
    private Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread at the period chosen in surfaceChanged, not on the UI thread.
     */
    private TimerTask frameTask = new TimerTask() {
        @Override
        public void run() {
            // release() may null the field on the UI thread meanwhile.
            VideoRenderer current = renderer;
            if (current != null) {
                current.renderFrame();
            }
        }
    };
    /**
     * True once the task has been scheduled or the timer cancelled; a java.util.Timer task cannot
     * be scheduled twice and a cancelled Timer rejects new schedules, so this one flag guards both
     * cases.
     */
    private boolean timerScheduled;
    /**
     * Milliseconds between frame requests; stays 0 until setVideo reads a format, and
     * surfaceChanged then falls back to 30.
     */
    private int frameDelay;
    private GPUImageFilter filter;
    private String videoPath;
    private MovieRenderer.VideoLocationType videoLocation;
    private boolean needRestart;

    public EffectVideoView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        getHolder().addCallback(this);
    }

    public EffectVideoView(Context context) {
        super(context);
        this.context = context;
        getHolder().addCallback(this);
    }

    /**
     * Timer and task are cancelled before the renderer is destroyed, so no new frame is requested
     * from it. timerScheduled is set, so a later surfaceChanged never tries to reschedule the
     * cancelled timer.
     */
    public void release() {
        timer.cancel();
        frameTask.cancel();
        timerScheduled = true;
        if (renderer!=null){
            renderer.destroy();
            renderer=null;
        }
    }

    public void resume() {
        if (renderer!=null){
            renderer.resume();
        }
    }

    public void pause() {
        if (renderer!=null){
            renderer.pause();
        }
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        if (renderer!=null){
            renderer.setFilter(filter);
        }
    }

    public void setNeedRestart() {
        needRestart = true;
        if (renderer!=null){
            renderer.restart();
        }
    }

    /**
     * Path and location are stored before the format is read, so a renderer built later in
     * surfaceCreated gets them even when the format can't be read and this method returns early.
     */
    public void setVideo(String videoPath, MovieRenderer.VideoLocationType videoLocation) {
        this.videoPath = videoPath;
        this.videoLocation = videoLocation;

        MediaFormat mediaFormat = null;
        if (videoLocation == MovieRenderer.VideoLocationType.SDCard) {
            mediaFormat = VideoFormatReader.readFromFile(videoPath);
        } else if (videoLocation == MovieRenderer.VideoLocationType.Asset) {
            mediaFormat = VideoFormatReader.readFromAsset(context, videoPath);
        }

        if (mediaFormat==null){
            return;
        }

        int frameRate = 30;
        if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        // Integer division: 30 fps gives 33 ms and 24 fps gives 41 ms.
        frameDelay = 1000 / frameRate;

        // Only an existing renderer is updated here; when there is none, surfaceCreated applies
        // the stored values.
        if (renderer!=null){
            renderer.setVideo(videoPath, videoLocation);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("VideoFilterView", "surfaceChanged");
        renderer.setViewSize(width, height);

        // Scheduling happens only on the first surfaceChanged; later size changes only update the
        // renderer's view size.
        if (!timerScheduled) {
            if (frameDelay<=0){
                frameDelay = 30;
            }
            // Starts immediately with a fixed delay of frameDelay between runs, one renderFrame
            // per run.
            timer.schedule(frameTask, 0, frameDelay);
            timerScheduled = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("VideoFilterView", "surfaceCreated");
        // A new renderer is built when none exists or when the old one's holder has no valid
        // surface; otherwise the existing renderer is kept and only told the surface is ready.
        if (renderer==null || renderer.getSurfaceHolder() == null || !renderer.getSurfaceHolder().getSurface().isValid()) {
            renderer = new VideoRenderer(context, getHolder());
            renderer.setFilter(filter);
            renderer.setVideo(videoPath, videoLocation);
            renderer.start();
        }
        renderer.onSurfaceReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Neither the timer nor the renderer is touched here; release is the only teardown.
        Log.d("VideoFilterView", "surfaceDestroyed");
    }
}
