/*
 * Lets the user position a masked cutout of the source photo over a playing effect video and
 * export the result. setupRes builds every buffer and places the TransformController over the
 * cutout. It then adds the video view, a preview image and a loading overlay as children in that
 * order, so later ones sit on top. During a gesture the preview shows a checkerboard with the
 * cutout, redrawn in onDraw. When the gesture ends, the cutout is redrawn into blendBitmap and
 * handed to the BlendFilter driving the video, and touch pauses for a second. renderResult starts
 * an asynchronous export whose progress reaches the callback through VideoSaveListener.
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
import android.graphics.RectF;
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

import blendfilter.BlendFilter;
import videoexport.VideoExporter;
import touch.TransformController;
import filters.FilterBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoEfTAView extends EffectView {
	
	
	private EffectVideoView videoView;
	
	float scale = 0.8f;
	float centerXRatio = 0.5f;
	float centerYRatio = 0.5f;
	private Bitmap maskedBitmap;//fg
	private Bitmap blendBitmap;//blend
	private Bitmap displayBitmap;
	private Bitmap checkerBitmap;
	private Bitmap backBitmap;
	private TransformController touchEditor;
	/**
	 * Path of the foreground video, set in setupRes and read by both the live video view and the
	 * exporter.
	 */
	String fgPath = "";	

	/**
	 * Set by each renderResult call and read later by the result runnable to scan the finished
	 * file.
	 */
	String savePath;
	
	private FrameLayout loadingLayout;
	private ImageView previewView;


	public VideoEfTAView(Context context, int _viewWidth, int _viewHeight) {
		super(context, _viewHeight, _viewWidth);

		setWillNotDraw(false);
	}
	
	 /**
	  * Fourteen digits at second resolution in the default time zone, so two exports started
	  * within the same second get the same file name.
	  */
	 public static String getCurrentTimeString(){
	        Date date = new Date();
	        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	        String str = format.format(date);
	        return str;
	    }
	 private BlendFilter filter;
	    /**
	     * Needs maskedBitmap sized like the source, as setupRes makes it. Source and mask are both
	     * drawn at identity, so the mask must align with the source pixel for pixel. With either
	     * bitmap null it returns, and maskedBitmap keeps its previous content.
	     */
	    private void drawFgMask(){
	        if(sourceBitmap == null)return;
	        if(maskBitmap == null)return;
	        Canvas canvas = new Canvas(maskedBitmap);

	        canvas.drawBitmap(sourceBitmap,new Matrix(),null);
	        Paint paint = new Paint();
	        canvas.drawBitmap(sourceBitmap,new Matrix(),null);
	        // DST_IN leaves the source visible only where the mask has alpha.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        canvas.drawBitmap(maskBitmap,new Matrix(),paint);
	    }

	    /**
	     * Updating the matrix first makes the preview follow the ongoing gesture.
	     */
	    private void drawDisplay(){
	        touchEditor.updateMatrix();
	        Canvas canvas = new Canvas(displayBitmap);
	        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
	        Rect source = new Rect(0,0,checkerBitmap.getWidth(),checkerBitmap.getHeight());
	        Rect desRect = new Rect(0,0,displayBitmap.getWidth(),displayBitmap.getHeight());
	        // The checkerboard is stretched over the whole buffer so transparent parts of the
	        // cutout show it.
	        canvas.drawBitmap(checkerBitmap,source,desRect,null);
	        // The draw filter is set after the checkerboard, so only the cutout is drawn with
	        // bitmap filtering and anti-aliasing.
	        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG));
	        drawFgMask();
	        
	        canvas.drawBitmap(maskedBitmap,touchEditor.getMatrix(),null);
	    }

	    /**
	     * Produces a transparent view-sized image holding only the cutout at its current
	     * transform; it becomes the BlendFilter's bitmap, and the background is not drawn here. It
	     * needs touchEditor and blendBitmap, so setupRes creates both before setupVideoView calls
	     * it.
	     */
	    private void drawBlend(){
	        Canvas canvas = new Canvas(blendBitmap);
	        canvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
	        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG));
	        Rect source = null;
	        if(backBitmap!=null){
	            source = new Rect(0,0,backBitmap.getWidth(),backBitmap.getHeight());
	        }
	        drawFgMask();
	        
	        canvas.drawBitmap(maskedBitmap,touchEditor.getMatrix(),null);
	    }
	    
	 
	/**
	 * Builds a path under the public Pictures directory, in a folder named by the app_name
	 * resource of the imported R class, with a timestamped .mp4 name; the folder is created when
	 * missing.
	 */
	public static String createVideoPath(Context context) {
        String AppName = context.getResources().getString(R.string.app_name);
        String cWantedPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + AppName;

        File cDirFolder = new File(cWantedPath);
        if (!cDirFolder.exists()) {
            cDirFolder.mkdirs();
        }

        String currentTimeString = getCurrentTimeString();
        String cFilePath = cWantedPath + "/" + currentTimeString + ".mp4";

        return cFilePath;
    }

    /**
     * Asks the media scanner to index the saved file; the completion listener does nothing and
     * failures are only printed.
     */
    static void scanFile(String path, Context mContext){

        try {
            String[] paths = { path };
            MediaScannerConnection.scanFile(mContext ,paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
	
	/**
	 * defaultScale fits the bitmap's shorter side to the view's shorter side. With a crop,
	 * cropScale is the share of that short side the crop's longer side would cover at
	 * defaultScale, so cropRectBitmapScale reduces to scale times shortSide over the longer crop
	 * side. Example: a 1080x1920 view, 1000x1500 source and 400x600 crop at (200, 300) give
	 * defaultScale 1.08, cropScale 0.6 and scale 1.44. Then cX = 540 - 288 - 288 = -36 and cY =
	 * 960 - 432 - 432 = 96, placing the crop centre (400, 600) at the view centre (540, 960).
	 */
	private void setupTouchView(Bitmap bmp){
        float shortSide = viewWidth>viewHeight?viewHeight:viewWidth;
        float minSide = bmp.getWidth()>bmp.getHeight()?bmp.getHeight():bmp.getWidth();
        float defaultScale = shortSide*1.0f/minSide;

        touchEditor = new TransformController(this,maskedBitmap,bmp){
            @Override
            public void onTransformStart() {
                super.onTransformStart();
                // Showing the preview during a gesture reveals the checkerboard rendering from
                // onDraw above the video.
                previewView.setVisibility(VISIBLE);
            }

            @Override
            public void onTransformEnd() {
                super.onTransformEnd();


                // The blend is rebuilt and passed to the filter. Touch is then disabled and the
                // loading overlay shown for a fixed 1000 ms, after which touch returns and both
                // overlays hide.
                drawBlend();
                touchEditor.setTouchEnabled(false);
                filter.setBitmap(blendBitmap);
                loadingLayout.setVisibility(VISIBLE);
                previewView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        touchEditor.setTouchEnabled(true);
                        previewView.setVisibility(INVISIBLE);
                        loadingLayout.setVisibility(INVISIBLE);
                    }
                },1000);

            }
        };
        if(cropRect!=null) {
            int w = cropRect.right - cropRect.left;
            int h = cropRect.bottom - cropRect.top;
            float cropScale = (w > h ? w : h) * defaultScale * 1.0f / shortSide;
            float cropRectBitmapScale = defaultScale*scale/cropScale;
            float cX = viewWidth*centerXRatio-cropRect.left*cropRectBitmapScale-w*0.5f*cropRectBitmapScale;
            float cY = viewHeight*centerYRatio-cropRect.top*cropRectBitmapScale-h*0.5f*cropRectBitmapScale;
            touchEditor.setPosition(cX, cY, cropRectBitmapScale);
        }else{
            touchEditor.setPosition(0,0,defaultScale);
        }
        touchEditor.setMinScale(0.3f);
        touchEditor.setMaxScale(4.0f);
    }
	
	/**
	 * Online resources read the foreground video from storage and others from assets. The video
	 * view is sized to the view and added first, so the preview and loading layers added later
	 * draw over it.
	 */
	private void setupVideoView(EffectRes res){

		drawBlend();
		videoView = new EffectVideoView(context);
		videoView.setVideo(fgPath,res.isOnlineRes()?MovieRenderer.VideoLocationType.SDCard: MovieRenderer.VideoLocationType.Asset);
		filter = new BlendFilter();
		filter.setBitmap(blendBitmap);
		videoView.setFilter(filter);
		addView(videoView,new FrameLayout.LayoutParams(viewWidth,viewHeight));
	}
	
	
	 /**
	  * Splits the view into 28 by 28 cells, so cells are square only for a square view. A cell is
	  * dark when its column and row parities differ: (0,1) is dark, (1,1) is light.
	  */
	 private void drawCheckerboard(){
	        checkerBitmap = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);

	        Canvas canvas = new Canvas(checkerBitmap);
	        Paint paint = new Paint();
	        paint.setStyle(Paint.Style.FILL);
	        int col = 28;
	        int row = 28;
	        float cellWidth = viewWidth*1.0f/col;
	        float cellHeight = viewHeight*1.0f/row;

	        RectF dest;
	        for(int i = 0;i<col;i++){
	            for(int j = 0;j<row;j++){
	                dest = new RectF(i*cellWidth,j*cellHeight,(i+1)*cellWidth,(j+1)*cellHeight);
	                boolean isDarkSquare = (!(i%2==0))^(!(j%2==0));
	                if(isDarkSquare)
	                    paint.setColor(0xFFDBDAD7);
	                else
	                    paint.setColor(0xFFF7F8F4);
	                canvas.drawRect(dest,paint);
	            }
	        }

	    }

	/**
	 * FIT_XY stretches the view-sized displayBitmap to the child's bounds; the preview starts
	 * hidden and is shown only during gestures.
	 */
	private void initPreview(){
		previewView = new ImageView(context);
		previewView.setImageBitmap(displayBitmap);
		previewView.setScaleType(ImageView.ScaleType.FIT_XY);
		previewView.setVisibility(INVISIBLE);
		addView(previewView,new FrameLayout.LayoutParams(viewWidth,viewHeight));
	}
	/**
	 * The overlay is clickable so that, while visible, it consumes taps meant for the views
	 * beneath. The indicator is a tenth of the view in each direction, centred. The overlay starts
	 * GONE.
	 */
	private void initLoading(){
		loadingLayout = new FrameLayout(context);
		loadingLayout.setClickable(true);
		loadingLayout.setBackgroundColor(0x55000000);
		loadingLayout.setVisibility(GONE);
		AVLoadingIndicatorView indicatorView = new AVLoadingIndicatorView(context);
		indicatorView.setIndicator("BallPulseIndicator");
		indicatorView.show();
		loadingLayout.addView(indicatorView,new FrameLayout.LayoutParams((int) (0.1*viewWidth), (int) (0.1*viewHeight), Gravity.CENTER));
		addView(loadingLayout,new FrameLayout.LayoutParams(viewWidth,viewHeight));
	}

	@Override
	public Bitmap renderResult(int outputW, int outputH, ResultCallback resultCallback) {
		savePath = createVideoPath(context);
		FilterBase exportFilter = new BlendFilter();
		exportFilter.setBitmap(blendBitmap);
		VideoExporter exporter = VideoExporter.create(context,exportFilter,fgPath,effectRes.isOnlineRes()? MovieRenderer.VideoLocationType.SDCard:MovieRenderer.VideoLocationType.Asset,savePath,outputW,outputH);
		exporter.setListener(new VideoSaveListener(this,resultCallback,null,exporter));
		exporter.start();
		return null;
	}
	
	@Override
	public void onReset() {
		super.onReset();

		if (videoView != null) {
			videoView.release();
			videoView = null;
		}
	}

	@Override
	public void onEditStart() {
		super.onEditStart();
		if (videoView != null) videoView.resume();
	}

	@Override
	public void onEditEnd() {
		super.onEditEnd();
		if (videoView != null) videoView.pause();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawDisplay();
		previewView.setImageBitmap(displayBitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(touchEditor!=null &&filter!=null &&blendBitmap!=null ){
	        touchEditor.handleTouch(event);
	    }
		return true;
	}

	@Override
	public void setupRes(EffectRes _effectRes, Bitmap _sourceBitmap, Bitmap _maskBitmap, Rect _cropRect) {
		super.setupRes(_effectRes, _sourceBitmap, _maskBitmap, _cropRect);
		fgPath = _effectRes.getFgPath();
		maskedBitmap = Bitmap.createBitmap(_sourceBitmap.getWidth(),_sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		drawCheckerboard();
		backBitmap = _effectRes.getBgBitmap(context);
		blendBitmap = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
		displayBitmap = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
		
		setupTouchView(_sourceBitmap);
		touchEditor.updateMatrix();
		setupVideoView(_effectRes);
		initPreview();
		initLoading();
		
		invalidate();
	}

	@Override
	public String getVideoSavePath() {
		return savePath;
	}

}
