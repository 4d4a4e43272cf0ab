/*
 * Plays a run of raw image resources as a frame animation on an ImageView. start reads the
 * consecutive resources into byte arrays on a background thread and hands the list back on the
 * main looper. Playback then shows one frame at a time, decoding the next frame's bitmap on a
 * worker thread while the current one is on screen. A frame advances only when both its delay has
 * passed and the next bitmap is decoded: whichever finishes first sets the next frame's ready
 * flag, and the second one moves on. The ImageView is held weakly, so playback stops once it is
 * gone.
 */
package app.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片加载器
 */
public class ImageLoader {
    boolean looping = false;
    /**
     * 开始播放
     *
     * @param position   第一帧的原始资源ID
     * @param count      一共要播放的数量
     * @param imageView  播放的视图
     * @param loop       是否循环播放
     */
    public void start(int position, int count, ImageView imageView, boolean loop, Runnable onStart, Runnable onFinish) {
        looping = loop;
        WeakReference<ImageView> ref = new WeakReference<>(imageView);
        // imageView.getContext() is read here, before the weak reference takes over, so the view
        // must be non-null at this point.
        decodeFrames(position, imageView.getContext(), count, frames -> startPlayback(onStart, loop, ref, onFinish, frames));
    }

    private void startPlayback(Runnable onStart, boolean loop, WeakReference<ImageView> ref, Runnable onFinish, List<Frame> frames) {
        // No frame could be read, so there is nothing to play.
        if (frames.isEmpty()) {
            return;
        }
        // onStart runs on the main looper, only once at least one frame was read, just before the
        // first frame is shown.
        if(onStart != null){
            onStart.run();
        }
        if(!loop){
            playSequence(frames, ref, onFinish);
        }else {
            playLooped(frames, ref, onFinish);
        }
    }

    /**
     * 顺序播放
     */
    private void playSequence(List<Frame> frames, WeakReference<ImageView> ref, Runnable onFinish){
        loadFrame(frames, ref, onFinish, 0);
    }

    /**
     * 循环播放
     */
    private void playLooped(List<Frame> frames, WeakReference<ImageView> ref, Runnable onFinish){
        loopFrame(frames, ref,onFinish, 0);
    }

    private static void notifyFrames(FramesCallback framesCallback, ArrayList list) {
        if (framesCallback != null) {
            framesCallback.onFramesLoaded(list);
        }
    }

    private static void decodeFrames(int firstResId, Context context, int frameCount, FramesCallback framesCallback) {
        decodeRawFramesAsync(firstResId, context, frameCount, framesCallback);
    }

    private static void decodeRawFramesAsync(int firstResId, Context context, int frameCount, FramesCallback framesCallback) {
        // Each call starts its own thread. This thread only reads bytes; turning them into bitmaps
        // is left to playback.
        new Thread(()->decodeRawFrames(frameCount, context, firstResId, framesCallback)).start();
    }

    private static void decodeRawFrames(int frameCount, Context context, int from, FramesCallback framesCallback) {

        ArrayList list = new ArrayList<>();

        // Frames come from consecutive resource IDs: a first ID of R and a count of 3 read R, R+1
        // and R+2. The first failing read stops the loop, so if R+2 fails the list holds two
        // frames and playback goes on with them.
        for (int i = 0; i < frameCount; i++) {
            try (InputStream inputStream = context.getResources().openRawResource(from + i)) {
                byte[] bytes = readBytes(inputStream);
                Frame frame = new Frame();
                frame.data = bytes;
                // Every frame gets the same 55 ms delay.
                frame.duration = 55;
                list.add(frame);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // The result is posted to the main looper, so the callback and whatever it starts run
        // there, even for an empty list.
        mainHandler.post(() -> {
            notifyFrames(framesCallback,list);
        });
    }

    public interface FramesCallback {
        void onFramesLoaded(List<Frame> frames);
    }

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built with the no-argument constructor, this handler is bound to the looper of the thread
     * that initialises the class, which must have one; it runs the per-frame delays.
     */
    private static Handler delayHandler = new Handler();

    /**
     * Runs after a frame's delay in sequence playback. It acts only while the view still shows
     * this frame's drawable, compared by identity, so a timer that fires after the view's image
     * has changed does nothing. It then takes its half of the handshake with the next frame, or
     * runs onFinish after the last frame.
     */
    private void advanceFrame(WeakReference imageRef, Frame frame, int index, List frames, Runnable runnable) {
        ImageView imageView = (ImageView) imageRef.get();
        if (imageView == null) {
            return;
        }
        if (imageView.getDrawable() == frame.drawable) {
            int i = index + 1;
            if (i < frames.size()) {
                Frame nextFrame = (Frame) frames.get(i);
                // ready already set means the decoder finished first, so this timer advances;
                // otherwise it marks ready and leaves the advance to the decoder's post.
                if (nextFrame.ready) {
                    loadFrame(frames, imageRef, runnable, i);
                } else {
                    nextFrame.ready = true;
                }
            } else if (runnable != null) {
                runnable.run();
            }
        }
    }

    private void loopFrame(List<Frame> frames, WeakReference<ImageView> imageRef, Runnable runnable, int index){
        // Only the looped path checks this flag, once per frame, before doing anything else.
        if(this.cancelled){
            return;
        }

        Frame frame = frames.get(index);
        ImageView imageView = imageRef.get();
        if (imageView == null) {
            return;
        }
        // Frame 0 is decoded here only in the first cycle. Later cycles get it from the last
        // frame's prefetch.
        if (frame.drawable == null) {
            byte[] bytes = frame.data;
            frame.drawable = new BitmapDrawable(imageView.getContext().getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        // Moving on recycles the previous frame's bitmap, the last frame's one when frame 0 comes
        // round again. Resetting its ready flag restarts the handshake for its next turn.
        Frame lastFrame = frames.get((index + frames.size() - 1) % frames.size());
        // With four frames, index 0 looks back at (0 + 4 - 1) % 4 = 3. In the first cycle frame 3
        // has no drawable yet, and this check passes over it.
        if (lastFrame.drawable != null) {
            ((BitmapDrawable) lastFrame.drawable).getBitmap().recycle();
            lastFrame.drawable = null;
            lastFrame.ready = false;
        }
        imageView.setImageDrawable(frame.drawable);
        // Timer half of the handshake; it continues only if the view still shows this frame.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = imageRef.get();
                if (imageView == null) {
                    return;
                }
                if (imageView.getDrawable() == frame.drawable) {
                    // After the last frame the handshake is with frame 0, as in the prefetch.
                    int i = (index + 1) % frames.size();
                    Frame nextFrame = frames.get(i);
                    if (nextFrame.ready) {
                        loopFrame(frames, imageRef, runnable, i);
                    } else {
                        nextFrame.ready = true;
                    }
                }
            }
        }, frame.duration);
        // Decoder half of the handshake, started for every frame, so in looped mode the last frame
        // prefetches frame 0 for the next cycle.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same as (index + 1) % size: with four frames, index 3 wraps to 0.
                final int nextIndex = (index + 1) < frames.size() ? index + 1 : 0;
                final Frame nextFrame = frames.get(nextIndex);
                ImageView imageView = imageRef.get();
                if (imageView == null) {
                    return;
                }
                byte[] bytes = nextFrame.data;
                nextFrame.drawable = new BitmapDrawable(imageView.getContext().getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                // The decode runs on this thread; the handshake and the playback go back to the
                // main looper.
                mainHandler.post(() -> {
                    if (nextFrame.ready) {
                        loopFrame(frames, imageRef, runnable, nextIndex);
                    } else {
                        nextFrame.ready = true;
                    }
                });
            }
        }).start();
    }

    private boolean cancelled = false;
    /**
     * 加载播放
     */
    private void loadFrame(List<Frame> frames, WeakReference<ImageView> imageRef, Runnable runnable, int index) {
        Frame frame = frames.get(index);
        ImageView imageView = imageRef.get();
        if (imageView == null) {
            return;
        }
        // Frame 0 is decoded here on the calling thread because nothing prefetched it. Every later
        // frame was decoded by the previous call's worker, and its predecessor's bitmap is
        // recycled before the new drawable is set.
        if (index == 0) {
            byte[] bytes = frame.data;
            frame.drawable = new BitmapDrawable(imageView.getContext().getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            Frame lastFrame = frames.get(index - 1);
            ((BitmapDrawable) lastFrame.drawable).getBitmap().recycle();
            lastFrame.drawable = null;
            lastFrame.ready = false;
        }
        imageView.setImageDrawable(frame.drawable);
        delayHandler.postDelayed(() -> advanceFrame(imageRef, frame, index, frames, runnable), frame.duration);
        // No worker starts after the last frame, so advanceFrame finds no next frame and runs
        // onFinish once the delay has passed.
        if (index + 1 < frames.size()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = imageRef.get();
                    if (imageView == null) {
                        return;
                    }
                    Frame nextFrame = frames.get(index + 1);
                    byte[] bytes = nextFrame.data;
                    nextFrame.drawable = new BitmapDrawable(imageView.getContext().getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    // The decode stays on the worker; the ready check and the next loadFrame go
                    // back to the main looper, so the worker never touches the flag.
                    mainHandler.post(() -> {
                        if (nextFrame.ready) {
                            loadFrame(frames, imageRef, runnable, index + 1);
                        } else {
                            nextFrame.ready = true;
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Reads the whole stream into memory through a 4096-byte buffer; the count returned by the
     * copy is not used here.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream()) {
            copyStreamCapped(inputStream, byteBuffer);
            return byteBuffer.toByteArray();
        }
    }

    public static int copyStreamCapped(InputStream inputStream, OutputStream outputStream) throws IOException {
        long count = copyStreamBuffered(inputStream, outputStream);
        // A total above Integer.MAX_VALUE cannot fit the int result, so -1 is returned instead;
        // the data has still been written.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyStreamBuffered(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyStreamWithBuffer(inputStream, outputStream, 4096);
    }

    public static long copyStreamWithBuffer(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        return copyStream(inputStream, outputStream, new byte[bufferSize]);
    }

    public static long copyStream(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
        long count = 0;
        // Loops until read returns -1; a read of 0 bytes writes nothing and loops again. The total
        // is kept as a long.
        while (true) {
            int readBytes = inputStream.read(buffer);
            if (-1 == readBytes) {
                return count;
            }
            outputStream.write(buffer, 0, readBytes);
            count += readBytes;
        }
    }

    /**
     * Per-frame state shared between the main looper and the decoder threads. data is filled once
     * while reading, drawable is set by a decoder and cleared when the frame's bitmap is recycled,
     * and ready records that one side of the handshake has finished.
     */
    public static class Frame {
        byte[] data; /*图片数据*/
        int duration; /*等待时长*/
        Drawable drawable; /*Drawable*/
        boolean ready = false; /*是否已经准备好*/
    }
}
