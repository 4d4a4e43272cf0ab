/*
 * Composites a masked, user-transformable cutout over a background image and hands that frame to a
 * BitmapFilter on an EffectVideoView. setupRes must come first: it allocates the working bitmaps,
 * builds the TransformController, then stacks the video, preview and cover child views. While the
 * user drags, the preview shows outputBitmap, rebuilt in onDraw. When a gesture ends,
 * renderFiltered rebuilds filteredBitmap for the filter and a dim cover blocks touch for one
 * second. renderResult starts an asynchronous MP4 export whose outcome reaches the caller through
 * SaveListener.
 */
package com.miribex.blendeffect.effect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.effect.video_effect.render.MovieRenderer;
import com.miribex.blendeffect.effect.video_effect.ui.EffectVideoView;
import com.wang.avi.AVLoadingIndicatorView;
import com.wang.avi.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import filters.FilterBase;
import touch.TransformController;
import videoexport.VideoExporter;
import videofilter.BitmapFilter;

public class VideoEfView extends EffectView {
    /**
     * Built in setupTouchView; onTouchEvent ignores touches until it exists.
     */
    private TransformController touchController;
    /**
     * Source-sized scratch bitmap where composeMask leaves the masked cutout.
     */
    private Bitmap blendBitmap;
    private EffectVideoView videoView;
    private Bitmap bgBitmap;

    private BitmapFilter filter;
    private ImageView previewView;
    private FrameLayout coverView;

    /**
     * Local time to the second as 14 digits, used as the video file name.
     */
    public static String getCurrentTimeString() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * View-sized composite read by the video filter. It is rebuilt only when a gesture ends or the
     * video view is set up.
     */
    private Bitmap filteredBitmap;
    private Bitmap outputBitmap;

    /**
     * The crop's long side fills 0.8 of the view's short side, with its center at 50% of the width
     * and 45% of the height.
     */
    float fitScale = 0.8f;
    float centerXRatio = 0.5f;
    float centerYRatio = 0.45f;

    /**
     * Needs blendBitmap, so setupRes must have run. If either input is missing, blendBitmap is
     * left unchanged.
     */
    private void composeMask() {
        if (sourceBitmap == null) {
            return;
        }
        if (maskBitmap == null) {
            return;
        }
        Canvas tempCanvas = new Canvas(blendBitmap);

        Matrix matrix = new Matrix();
        tempCanvas.drawBitmap(sourceBitmap, matrix, null);

        Paint paint = new Paint();
        tempCanvas.drawBitmap(sourceBitmap, matrix, null);
        // DST_IN keeps the source only where the mask has alpha, scaling its alpha by the mask's.
        // All draws use the identity matrix, so the mask must line up with the source at the
        // origin.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tempCanvas.drawBitmap(maskBitmap, matrix, paint);
    }

    /**
     * 功能：主区域将合成后结果画出
     */
    private void renderOutput() {

        // Pulls in the latest gesture transform first; renderFiltered skips this and reuses the
        // matrix last computed.
        touchController.updateMatrix();
        Canvas canvas = new Canvas(this.outputBitmap);
        // CLEAR mode ignores the color and wipes to transparent, so the previous frame does not
        // show through.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (bgBitmap != null) {
            Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            // The background is stretched to filteredBitmap's size, which matches outputBitmap
            // since both are viewWidth by viewHeight.
            Rect dst = new Rect(0, 0, filteredBitmap.getWidth(), filteredBitmap.getHeight());
            canvas.drawBitmap(bgBitmap, src, dst, null);
        }

        composeMask();
        canvas.drawBitmap(blendBitmap, touchController.getMatrix(), null);
    }

    private void renderFiltered() {

        Canvas canvas = new Canvas(this.filteredBitmap);
        canvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (bgBitmap != null) {
            Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            Rect dst = new Rect(0, 0, filteredBitmap.getWidth(), filteredBitmap.getHeight());
            canvas.drawBitmap(bgBitmap, src, dst, null);
        }

        composeMask();
        canvas.drawBitmap(blendBitmap, touchController.getMatrix(), null);
    }


    /**
     * Builds <public Pictures>/<app_name>/<timestamp>.mp4, creating the folder when absent;
     * app_name is read through the R class imported above.
     */
    public static String buildVideoPath(Context context) {
        String savePath;
        String appName = context.getResources().getString(R.string.app_name);
        savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + appName;
        File path = new File(savePath);
        if (!path.exists()) {
            // 若指定文件夹不存在，则创建文件夹
            path.mkdirs();
        }
        String timeUnique = getCurrentTimeString();
        savePath += "/" + timeUnique + ".mp4";
        return savePath;
    }

    /**
     * Null until renderResult runs; FinishRunnable scans this path after a successful export.
     */
    String videoSavePath;

    /**
     * Asks the system media scanner to index the file. The completion callback does nothing, and
     * any exception is only printed.
     */
    static void scanMediaFile(String filePath, Context context) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worked example: a 1080x1920 view and a 2000x1500 bitmap give defScale 1080/1500 = 0.72. A
     * 400x600 crop at (100,200) gives cropScale 600*0.72/1080 = 0.4 and scale 0.72*0.8/0.4 = 1.44,
     * which equals 0.8*1080/600.
     */
    private void setupTouchView(final Bitmap orgBitmap) {
        int shortSide = this.viewWidth > this.viewHeight ? this.viewHeight : this.viewWidth;

        int minSide = orgBitmap.getWidth() > orgBitmap.getHeight() ? orgBitmap.getHeight() : orgBitmap.getWidth();

        float defScale = (shortSide * 1.f / minSide);

        touchController = new TransformController(this, blendBitmap, orgBitmap) {
            @Override
            public void onTransformStart() {
                super.onTransformStart();
                previewView.setVisibility(VISIBLE);
            }

            // The settled composite goes to the filter while touch is off and the cover shows.
            // After 1000 ms, touch returns and the preview and cover are hidden.
            @Override
            public void onTransformEnd() {
                super.onTransformEnd();
                renderFiltered();
                touchController.setTouchEnabled(false);
                filter.setBitmap(filteredBitmap);
                coverView.setVisibility(VISIBLE);

                previewView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        touchController.setTouchEnabled(true);
                        previewView.setVisibility(INVISIBLE);
                        coverView.setVisibility(INVISIBLE);
                    }
                }, 1000);


            }
        };
        if (cropRect != null) {
            int cw = cropRect.right - cropRect.left;
            int ch = cropRect.bottom - cropRect.top;
            int longSide = cw > ch ? cw : ch;

            float cropScale = longSide * defScale * 1.f / shortSide;

            float scale = defScale * fitScale / cropScale;
            // Each offset is the anchor point minus the scaled crop center; for the example, x =
            // 540 - 300*1.44 = 108 and y = 864 - 500*1.44 = 144.
            touchController.setPosition(viewWidth * centerXRatio - cropRect.left * scale - cw * 0.5f * scale, viewHeight * centerYRatio - cropRect.top * scale - ch * 0.5f * scale, scale);

        } else
            touchController.setPosition(0, 0, defScale);
        //设置拖动比例的最小值与最大值
        touchController.setMinScale(.3f);
        touchController.setMaxScale(4.f);
    }

    String fgPath = "";

    /**
     * Needs touchController and its matrix, since renderFiltered draws through them before the
     * filter receives the bitmap. Online resources play from storage, others from assets.
     */
    private void setupVideoView(EffectRes res) {
        renderFiltered();
        videoView = new EffectVideoView(context);
        videoView.setVideo(fgPath, res.isOnlineRes() ? MovieRenderer.VideoLocationType.SDCard : MovieRenderer.VideoLocationType.Asset);
        filter = new BitmapFilter();
        filter.setBitmap(filteredBitmap);
        videoView.setFilter(filter);
        addView(videoView, new FrameLayout.LayoutParams(viewWidth, viewHeight));
    }

    private void setupPreview() {
        previewView = new ImageView(context);
        // FIT_XY stretches outputBitmap to the view size; the preview stays hidden until a
        // transform starts.
        previewView.setImageBitmap(outputBitmap);
        previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        previewView.setVisibility(INVISIBLE);
        addView(previewView, new FrameLayout.LayoutParams(viewWidth, viewHeight));
    }

    private void setupCover() {
        coverView = new FrameLayout(context);
        // Clickable so it absorbs touches while shown; the 0x55 alpha dims the video by about a
        // third.
        coverView.setClickable(true);
        coverView.setBackgroundColor(0x55000000);
        coverView.setVisibility(GONE);
        AVLoadingIndicatorView indicatorView = new AVLoadingIndicatorView(context);
        indicatorView.setIndicator("BallPulseIndicator");
        indicatorView.show();
        int iw = (int) (viewWidth * 0.1);
        int ih = (int) (viewHeight * 0.1);
        coverView.addView(indicatorView, new FrameLayout.LayoutParams(iw, ih, Gravity.CENTER));
        addView(coverView, new FrameLayout.LayoutParams(viewWidth, viewHeight));
    }

    public VideoEfView(Context context, int viewWidth, int viewHeight) {
        super(context, viewHeight, viewWidth);
        // ViewGroups skip onDraw unless this flag is cleared, and onDraw is where the preview
        // composite is rebuilt.
        this.setWillNotDraw(false);
    }

    @Override
    public Bitmap renderResult(int newW, int newH, final ResultCallback callback) {
        // The export runs asynchronously, so the return value is always null and the result
        // arrives through the callback via SaveListener.
        videoSavePath = buildVideoPath(context);
        // A separate filter wrapping the same filteredBitmap as the live one.
        FilterBase tempFilter = new BitmapFilter();
        tempFilter.setBitmap(filteredBitmap);
        VideoExporter videoExporter = VideoExporter.create(context, tempFilter, fgPath, effectRes.isOnlineRes() ? MovieRenderer.VideoLocationType.SDCard : MovieRenderer.VideoLocationType.Asset, videoSavePath, newW, newH);
        videoExporter.setListener(new SaveListener(this, callback, null, videoExporter));
        videoExporter.start();
        return null;
    }


    @Override
    public void onReset() {
        // Releases and drops the video view, so onEditStart and onEditEnd skip it afterwards.
        super.onReset();
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }

    @Override
    public void onEditStart() {
        super.onEditStart();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onEditEnd() {
        super.onEditEnd();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every invalidate rebuilds outputBitmap. previewView must already exist, so setupRes has
        // to run before the first draw.
        renderOutput();
        previewView.setImageBitmap(outputBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are ignored until setupRes has created these.
        if (touchController != null && filter != null && filteredBitmap != null) {
            touchController.handleTouch(event);
        }

        // Always consuming the event keeps the later events of the gesture coming to this view.
        return true;
    }

    @Override
    public void setupRes(EffectRes res, Bitmap bmp, Bitmap mask, Rect boundingBox) {
        super.setupRes(res, bmp, mask, boundingBox);
        fgPath = res.getFgPath();
        // Order matters here: blendBitmap comes before the controller that receives it, the matrix
        // update before setupVideoView draws through it, and the children in video, preview, cover
        // stacking order.
        blendBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        // May be null; both render methods then leave the background transparent.
        bgBitmap = res.getBgBitmap(context);
        filteredBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        outputBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        setupTouchView(bmp);
        touchController.updateMatrix();
        setupVideoView(res);
        setupPreview();
        setupCover();

        invalidate();
    }

    @Override
    public String getVideoSavePath() {
        return videoSavePath;
    }
}
