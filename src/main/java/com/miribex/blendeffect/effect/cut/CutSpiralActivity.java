/*
 * Runs the cut-out effect screen: it takes a source photo and a grey-scale person mask, shows the
 * masked result, lets the user pick an effect template, and renders and saves that effect as a
 * picture or a video. The source and mask either arrive through static fields of
 * ManualAdjustMaskActivity or are rebuilt from the intent's image uri. In that case a cached mask
 * file is used when one exists, and otherwise a segmentation request is sent with OkHttp from a
 * HandlerThread. A returned score map is upscaled to the source size in mergeMask, checked for a
 * visible area above 100 square pixels, cached to disk and blended into a flashing preview whose
 * end builds the EffectView. Bitmaps are shared through fields between the UI thread, the worker
 * thread and OkHttp callbacks, while the busy and saving flags keep editor launches, effect
 * switches and saves from overlapping.
 */
package com.miribex.blendeffect.effect.cut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.activity.ShareActivity;
import com.miribex.blendeffect.adlevelpart.AdPlacementIds;
import com.miribex.blendeffect.adlevelpart.effectrewardad.RewardAdController;
import com.miribex.blendeffect.application.PicLayerApplication;
import com.miribex.blendeffect.effect.manual.BitmapLoader;
import com.miribex.blendeffect.effect.manual.ManualAdjustMaskActivity;
import com.miribex.blendeffect.effect.manual.NoRecycleImageView;
import com.miribex.blendeffect.effect.spiral.EffectGroupRes;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectOnlineRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.effect.view.BaseCutView;
import com.miribex.blendeffect.effect.view.DoubleExposureView;
import com.miribex.blendeffect.effect.view.DripCutView;
import com.miribex.blendeffect.effect.view.EffectView;
import com.miribex.blendeffect.effect.view.PhotoEffectView;
import com.miribex.blendeffect.effect.view.VideoEfTAView;
import com.miribex.blendeffect.effect.view.VideoEfView;
import com.miribex.blendeffect.gallery.view.GalleryActivity;
import com.miribex.blendeffect.utils.FixExceptionLinearLayoutManager;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.aurona.instafilter.filter.gpu.core.GPUImage;
import org.aurona.sysutillib.bitmap.output.save.SaveDIR;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import analytics.Analytics;
import bannerad.BannerAd;
import bannerad.BannerAdLoader;
import cutout.CutoutUtils;
import filter.BlurFilter;
import nativead.NativeAdLoader;
import rewardad.RewardedAdLoader;
import save.OnSaveListener;
import app.image.BitmapSaver;
import app.image.ClickThrottle;
import app.image.DisplayUtil;
import app.image.ImageLoader;
import prefs.PreferenceHelper;
import tracking.PageTracker;
import unlock.UnlockStore;
import util.BitmapCache;
import crypto.RsaEncryptor;

/**
 * 抠图特效Activity
 * 自动或手动抠图后进入此页面，带掩模的图片展示在viewContainer里，选择特效后保存
 */
public class CutSpiralActivity extends AppCompatActivity {
    /**
     * Styles the save button; onCreate calls applyButtonStyle once, after the lists and the reward
     * ad are set up.
     */
    private final SaveButtonStyler saveButtonStyler = new SaveButtonStyler();
    /**
     * Set in onCreate when the intent carries a non-empty fromReselect extra, which
     * relaunchGallery and goBackToGallery add. It gates the DoubleC analytics events and is copied
     * to ManualAdjustMaskActivity.fromDoubleCut by openManualMask.
     */
    boolean fromReselect;
    /**
     * Created in setupRewardAd. While it is null, effect list clicks are ignored and a locked
     * online effect cannot show the watch-ad dialog. It also gets the first chance to handle the
     * back key.
     */
    private RewardAdController rewardAd;
    /**
     * Background uri string from the photobgdata extra. applyEffectView loads it once for a
     * Gallery-type effect instead of opening the picker, and goBackToGallery forwards it to the
     * next effect page.
     */
    private String bgData;
    /**
     * Self-reposting runnable that drives the picture save ring; onVideoSaveProgress builds a new
     * one for each finished picture render.
     */
    private Runnable progressRunnable;

    /**
     * Group and list positions of the effect from the cut_effect extra, looked up in
     * EffectManagerNew during onCreate; setupEffectLists uses them to preselect and scroll to that
     * effect.
     */
    private int initialGroupPos = 0;
    private int initialEffectPos = 0;

    /**
     * Group tabs above the effect list; kept in step with the list's scroll position and reset in
     * onDestroy.
     */
    private EffectGroupAdapter topBarAdapter;
    View compareBtn;
    RecyclerView effectRecyclerView;
    EffectListAdapter effectAdapter;
    /**
     * The active effect renderer; null until applyEffectView builds one for the current effect
     * type, and replaced when the type changes or a video view needs new bitmaps.
     */
    EffectView effectView;

    /**
     * Set by the loader callback in loadBannerAd; paused, resumed and destroyed along with the
     * activity.
     */
    BannerAd adView;

    /**
     * Stacked preview layers: srcImgView shows the plain source, outputImgView the tinted mask
     * blend, and bgImgView a background picked for a Gallery effect.
     */
    NoRecycleImageView srcImgView;
    NoRecycleImageView outputImgView;
    NoRecycleImageView bgImgView;
    ImageView lastShownView;

    TextView progressTextView;
    View tipDialog;
    CardView viewContainer;
    View progressContainer;
    FrameLayout bottomBar;
    View backDialog;

    /**
     * srcBitmap is the source photo, maskBitmap its mask at the same size, scaledBitmap the
     * downscaled copy sent for segmentation, resultBitmap the preview blend and bgBitmap the
     * chosen background. onDestroy recycles each of these that is still live.
     */
    Bitmap srcBitmap, bgBitmap, extraBitmap
            , scaledBitmap
            , maskBitmap, resultBitmap;
    /**
     * Background thread for cache work and for starting the segmentation request; workHandler
     * posts to it, and onDestroy quits it.
     */
    HandlerThread workThread;
    Handler workHandler;
    /**
     * Bounding box of the mask's visible pixels, from CutoutUtils.getVisibleRect. An area of 100
     * square pixels or less counts as an empty mask, and nulling the field makes checkMaskRect
     * recompute it for a new mask.
     */
    Rect maskRect = null;

    /**
     * The selected effect; it must come in through the intent, otherwise onCreate finishes.
     */
    EffectRes currentEffect;
    /**
     * Only download messages for this resource are handled by onDownloadMessage.
     */
    EffectRes downloadingEffect;
    /**
     * Last online effect chosen in selectOnlineEffect; the reward listener applies it once an ad
     * pays out.
     */
    EffectOnlineRes onlineEffect = null;
    /**
     * Uri string of the photo from the intent data when no source bitmap was handed over; it also
     * keys the cached mask file.
     */
    String sourcePath;
    /**
     * Static so that the static SaveCallback can hide the save overlay; each onCreate assigns it
     * again.
     */
    private static ConstraintLayout saveProgressLayout;

    /**
     * Guards the maskRect recomputation in checkMaskRect, which runs both on the worker thread and
     * on the OkHttp callback thread.
     */
    Object lock = new Object();
    /**
     * Set while an editor launch, a background load or a save is in flight; selectEffect,
     * saveEffect and openCutoutEditor refuse to start while it is set.
     */
    private boolean busy = false;
    /**
     * True from saveEffect until the render reports completion; the back key is swallowed while it
     * is set.
     */
    private boolean saving = false;
    /**
     * Makes bgData load at most once, so later Gallery selections open the picker instead.
     */
    private boolean galleryRequested = false;
    /**
     * Set once a background has loaded; it decides whether releasing the compare button brings
     * back bgImgView or outputImgView.
     */
    private boolean hasBgImage = false;
    /**
     * Main-thread handler for the delayed UI steps; onVideoSaveProgress replaces it with a new
     * handler for each picture save.
     */
    Handler uiHandler = new Handler();
    private String requestKey = null;

    //动画
    boolean animating = false;
    /**
     * Factor by which the source is downscaled before segmentation and by which mergeMask upscales
     * the returned score map. The source is cropped to a multiple of it, and mergeMask supports
     * only 1, 2 and 3.
     */
    int scaleFactor = 2;
    boolean autoCutFailed;
    /**
     * Percent shown on the save ring during a picture save; progressRunnable advances it by one
     * per tick.
     */
    private int progressCounter;
    /**
     * Debounces onBackRequested for 500 ms.
     */
    boolean backEnabled = true;
    /**
     * Horizontal scroll of the effect list in pixels. It is summed from onScrolled and seeded from
     * the initial position at 100dp per item.
     */
    int scrollOffset = 0;
    /**
     * Size passed to BitmapLoader for the source and background loads; loadSourceImage sets it to
     * 1080, 1280 or 1440 from the display size.
     */
    int pickSize = 1 * 1440;
    //总宽度
    int maxWidth = 1080;
    //总高度
    int maxHeight = 1080;
    //动画开始时的宽度
    int oldViewWidth = 1080;
    //动画开始时的高度
    int oldViewHeight = 1080;
    //显示界面的宽度
    int viewWidth = 1080;
    //显示界面的高度
    int viewHeight = 1080;



    /**
     * Takes over the source and mask that ManualAdjustMaskActivity left in its static fields and
     * clears them there. It then starts the worker thread, sizes the preview, wires the compare
     * button and the effect lists, and loads the source from the intent uri when no live bitmap
     * was handed over.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutspiral);
        saveProgressLayout = findViewById(R.id.save_progressBar);
        EventBus.getDefault().register(this);
        bindViews();

        srcBitmap = ManualAdjustMaskActivity.originBitmap;
        maskBitmap = ManualAdjustMaskActivity.maskBitmap;
        ManualAdjustMaskActivity.originBitmap = null;
        ManualAdjustMaskActivity.maskBitmap = null;

        startWorkThread();

        if (null != srcBitmap && !srcBitmap.isRecycled()) {
            srcImgView.setImageBitmap(srcBitmap);
            // Caches the source under src_tmp on the worker thread, so loadTmpSource can restore
            // it after srcBitmap is dropped.
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveSourceTmp();
                }
            }, 100);
        } else {
            srcImgView.setImageBitmap(null);
            if (getIntent().getData() != null) {
                sourcePath = getIntent().getData().toString();
            }
        }

        Analytics.logEvent(this, "EnterEffect");

        bindViews();

        srcImgView.setFromName("CutEffectSrcImgView");
        outputImgView.setFromName("CutEffectOutImgView");
        bgImgView.setFromName("CutEffectBgImgView");
        // Preview bounds are the screen width less 20dp, and the screen height less 210dp and
        // another 20dp. Example at 1080 by 2340 px with density 3: 1020 by 1650 px.
        maxWidth = DisplayUtil.getScreenWidth(this) - DisplayUtil.dip2px(this, 20);
        maxHeight = DisplayUtil.getScreenHeight(this) - DisplayUtil.dip2px(this, 210) - DisplayUtil.dip2px(this, 20);

        viewWidth = maxWidth;
        viewHeight = maxHeight;
        outputImgView.setVisibility(View.INVISIBLE);

        // Static flags read by ManualAdjustMaskActivity; aiFailed is reset here and set again by
        // openManualMask when segmentation fails.
        ManualAdjustMaskActivity.tipPending = true;
        ManualAdjustMaskActivity.aiFailed = false;

        String reselectFlag = getIntent().getStringExtra("fromReselect");
        if (reselectFlag != null && reselectFlag.length() > 0) {
            fromReselect = true;
            Analytics.logGlobalEvent("DoubleC_autocut_enter");
        }

        // Press-and-hold compare. ACTION_DOWN shows the plain source, restoring it from src_tmp if
        // needed, and hides the effect and blend layers. ACTION_UP or ACTION_CANCEL restores the
        // effect view and either the background or the blend layer. Returning true consumes the
        // gesture so the release is delivered here.
        findViewById(R.id.cmpBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    bgImgView.setVisibility(View.INVISIBLE);
                    if (null == srcBitmap || srcBitmap.isRecycled()) {
                        srcBitmap = loadTmpSource();
                    }
                    if (null != srcBitmap && !srcBitmap.isRecycled()) {
                        srcImgView.setImageBitmap(srcBitmap);
                        srcImgView.setVisibility(View.VISIBLE);
                    } else {
                        srcImgView.setImageBitmap(null);
                    }
                    effectView.setVisibility(View.INVISIBLE);
                    outputImgView.setVisibility(View.INVISIBLE);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    srcImgView.setVisibility(View.INVISIBLE);
                    effectView.setVisibility(View.VISIBLE);
                    if (hasBgImage) {
                        // A recycled bitmap cannot be drawn, so it is detached from the view
                        // before the layer is shown again.
                        if (null == bgBitmap || bgBitmap.isRecycled()) {
                            bgBitmap = null;
                            bgImgView.setImageBitmap(null);
                        }
                        bgImgView.setVisibility(View.VISIBLE);
                    } else {
                        bgImgView.setVisibility(View.INVISIBLE);
                        if (null == resultBitmap || resultBitmap.isRecycled()) {
                            resultBitmap = null;
                            outputImgView.setImageBitmap(null);
                        }
                        outputImgView.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });

        // Without an effect there is nothing to render, so the page finishes before any list or ad
        // is set up.
        currentEffect = (EffectRes) getIntent().getSerializableExtra("cut_effect");
        if (null == currentEffect) {
            finish();
            return;
        }

        initialGroupPos = EffectManagerNew.getInstance(this).getEffectGroupByRes(currentEffect);
        initialEffectPos = EffectManagerNew.getInstance(this).getEffectPosByRes(currentEffect);

        bgData = getIntent().getStringExtra("photobgdata");

        setupEffectLists();
        setupRewardAd();

        // No live bitmap was handed over, so the source is decoded from sourcePath and then
        // segmented or matched against a cached mask.
        if (null == srcBitmap || srcBitmap.isRecycled()) {
            loadSourceImage();
        }

        ImageLoader imgLoader = new ImageLoader();
        ImageView gifView = findViewById(R.id.gifView);
        imgLoader.start(R.drawable.ani_process00001, 35, gifView, true, null, null);

        saveButtonStyler.applyButtonStyle(this);

        loadBannerAd();
        PageTracker.track(this, "enter");
    }

    /**
     * Detaches the bitmaps from the image views before recycling them, so no view draws a recycled
     * bitmap. It also resets the effect view and group adapter, destroys the banner, quits the
     * worker thread with quitSafely, which drops delayed tasks not yet due, and unregisters from
     * EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        srcImgView.setImageBitmap(null);
        outputImgView.setImageBitmap(null);
        bgImgView.setImageBitmap(null);

        if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        scaledBitmap = null;

        if (null != srcBitmap && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
        }
        srcBitmap = null;

        if (null != bgBitmap && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
        }
        bgBitmap = null;

        if (null != extraBitmap && !extraBitmap.isRecycled()) {
            extraBitmap.recycle();
        }
        extraBitmap = null;

        if (null != maskBitmap && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        maskBitmap = null;

        if (null != resultBitmap && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        resultBitmap = null;

        if (null != effectView) {
            effectView.onReset();
        }
        effectView = null;

        if (topBarAdapter != null) {
            topBarAdapter.reset();
            topBarAdapter = null;
        }

        if (null != adView) {
            adView.destroy();
        }
        adView = null;

        workThread.quitSafely();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives download events over EventBus on the main thread. Only messages with arg2 equal to
     * 1 and an EffectOnlineRes payload pass, and once a download was started here only that
     * resource's messages pass. The payload's download message chooses between hiding the overlay
     * on error, applying on finish, and showing the percentage carried in msg.arg1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadMessage(Message msg) {
        if (msg.arg2 != 1) {
            return;
        }

        if (!(msg.obj instanceof EffectOnlineRes)) {
            return;
        }

        EffectOnlineRes downRes = (EffectOnlineRes) msg.obj;
        if (downloadingEffect != null) {
            if (!downloadingEffect.equals(downRes)) {
                return;
            }
        }

        if (downRes.getDownloadMessage().equals("DownloadError")) {
            findViewById(R.id.download_progressBar).setVisibility(View.GONE);

        } else if (downRes.getDownloadMessage().equals("DownloadFinish")) {
            View downloadProgressView = findViewById(R.id.download_progressBar);
            // The finished effect is applied only while the progress overlay is still up; after
            // the back key has dismissed it, the download completes without changing the effect.
            if (downloadProgressView.getVisibility() == View.VISIBLE) {
                downloadProgressView.setVisibility(View.GONE);
                selectEffect((EffectRes) msg.obj);
            }

        } else if (downRes.getDownloadMessage().equals("DownloadProgress")) {
            RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_dl);
            ringProgressBar.setProgress(msg.arg1);
        }
    }

    /**
     * Back is handled in priority order: the reward ad, an ongoing save that swallows it, the
     * download overlay, the exit dialog, and finally onBackRequested to show that dialog. Every
     * back press is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rewardAd != null && rewardAd.onBackPressed()) {
                return true;
            }
            if (saving) {
                return true;
            }
            if (findViewById(R.id.download_progressBar).getVisibility() == View.VISIBLE) {
                findViewById(R.id.download_progressBar).setVisibility(View.GONE);
                return true;
            }
            if (backDialog.getVisibility() == View.VISIBLE) {
                backDialog.setVisibility(View.GONE);
                return true;
            }
            onBackRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new intent for this page finishes the current instance and starts a fresh one, so bitmaps
     * and state are rebuilt from the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    /**
     * Pauses the effect view through onEditStart and pauses the banner.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (effectView != null) {
            effectView.onEditStart();
        }

        if (null != adView) {
            adView.pause();
        }
    }

    /**
     * Resumes the effect view through onEditEnd, preloads the share page's native ad, resumes the
     * banner and loads the rewarded ad; ad errors are caught and printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (effectView != null) {
            effectView.onEditEnd();
        }

        try {
            NativeAdLoader.getInstance(getApplicationContext(), AdPlacementIds.getShareNativeId()).preload(this, null);
            if (null != adView) {
                adView.resume();
            }
            resumeAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles four result pairs: 291 with 4 loads a background from the loca_bg_uri extra; 292
     * with 293 takes back the edited source and mask from ManualAdjustMaskActivity; 292 with 294
     * finishes; 56 with RESULT_OK loads the picked gallery image as a background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 291 && resultCode == 4) {
            showProgress("");
            if (null != data) {
                String imageUri = data.getStringExtra("loca_bg_uri");
                // The 50 ms delay lets the progress overlay appear before the load starts; an
                // empty uri only releases busy and hides the overlay.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(imageUri)) {
                            loadBackground(imageUri, true);
                        } else {
                            busy = false;
                            hideProgress();
                        }
                    }
                }, 50);
            } else {
                busy = false;
                hideProgress();
            }
        }

        if (requestCode == 292 && resultCode == 293) {
            showProgress("");

            // Logged once per page when a reselected photo comes back from the editor;
            // autoCutFailed stops repeats.
            if (fromReselect && !autoCutFailed) {
                autoCutFailed = true;
                Analytics.logGlobalEvent("DoubleC_autocutfail_toedit");
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != srcBitmap && srcBitmap.isRecycled()) {
                        if (srcBitmap != ManualAdjustMaskActivity.originBitmap) {
                            srcImgView.setImageBitmap(null);
                            if (!srcBitmap.isRecycled()) {}
                        }
                    }

                    // The editor returns its bitmaps through the same static fields used on the
                    // way in; when originBitmap is gone, the src_tmp cache is the fallback.
                    srcBitmap = ManualAdjustMaskActivity.originBitmap;
                    if (null != srcBitmap && !srcBitmap.isRecycled()) {
                        srcImgView.setImageBitmap(srcBitmap);
                    } else {
                        srcBitmap = loadTmpSource();
                        if (null != srcBitmap && !srcBitmap.isRecycled()) {
                            srcImgView.setImageBitmap(srcBitmap);
                        } else {
                            srcBitmap = null;
                            srcImgView.setImageBitmap(null);
                        }
                    }

                    // The old mask is recycled only when the editor returned a different bitmap,
                    // because the same object may come back.
                    if (null != maskBitmap && !maskBitmap.isRecycled()) {
                        if (maskBitmap != ManualAdjustMaskActivity.maskBitmap) {
                            maskBitmap.recycle();
                        }
                    }
                    // Clearing maskRect makes the next checkMaskRect compute bounds for the new
                    // mask.
                    maskRect = null;
                    maskBitmap = ManualAdjustMaskActivity.maskBitmap;

                    ManualAdjustMaskActivity.originBitmap = null;
                    ManualAdjustMaskActivity.maskBitmap = null;

                    if (null != srcBitmap && !srcBitmap.isRecycled()) {
                        if (null != maskBitmap && !maskBitmap.isRecycled()) {
                            // The new blend replaces resultBitmap; the previous blend was recycled
                            // by openCutoutEditor before the editor opened.
                            resultBitmap = blendResult(srcBitmap, maskBitmap);
                            clearPreview();
                            if (null != resultBitmap && !resultBitmap.isRecycled()) {
                                outputImgView.setImageBitmap(resultBitmap);
                                outputImgView.setVisibility(View.VISIBLE);
                                // Without an effect view yet (after a failed auto-cut), the fade
                                // end builds the first one.
                                fadeInOutput(effectView == null);
                                if (effectView != null) {
                                    // A video effect view is rebuilt from scratch with the new
                                    // bitmaps rather than updated through setupRes.
                                    if (effectView instanceof VideoEfView) {
                                        effectView.onReset();
                                        effectView = null;
                                        applyEffectView();
                                    } else {
                                        effectView.setupRes(currentEffect, srcBitmap, maskBitmap, maskRect);
                                    }
                                }
                            } else {
                                resultBitmap = null;
                                outputImgView.setImageBitmap(null);
                                outputImgView.setVisibility(View.INVISIBLE);
                                if (effectView != null && effectView instanceof VideoEfView) {
                                    effectView.onReset();
                                    effectView = null;
                                    applyEffectView();
                                }
                            }
                        }
                    }
                    hideProgress();
                }
            }, 100);
        }

        if (requestCode == 292 && resultCode == 294) {
            finish();
        }

        // Request 56 is the single-photo picker that applyEffectView opens for a Gallery effect.
        if (requestCode == 56 && resultCode == RESULT_OK) {
            loadPickedImage(data.getData());
        }
    }

    /**
     * Inflate view references from XML into fields.
     */
    private void bindViews() {
        srcImgView = findViewById(R.id.srcImgView);
        outputImgView = findViewById(R.id.outputImgView);
        bgImgView = findViewById(R.id.bgImgView);
        effectRecyclerView = findViewById(R.id.effectRecyclerView);

        viewContainer = findViewById(R.id.viewContainer);
        progressContainer = findViewById(R.id.progressContainer);
        progressTextView = findViewById(R.id.progressTextView);
        bottomBar = findViewById(R.id.bottomBar);
        // The bottom bar starts hidden; showBottomBar reveals it once an effect view is applied.
        bottomBar.setVisibility(View.GONE);

        tipDialog = findViewById(R.id.tipDialog);
        backDialog = findViewById(R.id.backDialog);

        compareBtn = findViewById(R.id.cmpBtn);
        compareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCutoutEditor();
            }
        });
        findViewById(R.id.top_back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackRequested();
            }
        });

        // The OK button that starts saveEffect stays hidden until an effect is applied or
        // segmentation fails.
        View topOk = findViewById(R.id.top_ok_container);
        topOk.setVisibility(View.GONE);
        topOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveEffect();
            }
        });

        findViewById(R.id.cutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCutoutEditor();
            }
        });

        findViewById(R.id.tipDialogOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTipDialog();
            }
        });
        findViewById(R.id.tipDialogCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTipDialog();
            }
        });

        findViewById(R.id.backDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBackDialog();
            }
        });
        findViewById(R.id.backDialogOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackToGallery();
            }
        });
        findViewById(R.id.backDialogCancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBackDialog();
            }
        });
    }

    /**
     * Starts the HandlerThread behind workHandler. It has to run before anything posts to
     * workHandler, which onCreate does right after taking the handed-over bitmaps.
     */
    private void startWorkThread() {
        workThread = new HandlerThread("handlerThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                }
            }
        };
    }

    /**
     * True when the current view already shows the selected effect, compared by the concatenation
     * of name and group name. Gallery effects never match, so each Gallery selection goes back to
     * choosing a background.
     */
    private boolean isSameEffect() {
        if (null != effectView && null != effectView.effectRes) {
            EffectRes effectRes = effectView.effectRes;
            boolean sameName = (effectRes.getName() + effectRes.getGroupname()).equals(currentEffect.getName() + currentEffect.getGroupname());

            return (sameName && !effectRes.getType().equals(EffectRes.Type.Gallery));
        }
        return false;
    }

    /**
     * True when the current view can be reused through setupRes because its effect has the same
     * type. DripVideo and Gallery views never count, so selecting a DripVideo effect builds a new
     * view unless it is the effect already shown.
     */
    private boolean isSameType() {
        if (null != effectView && null != effectView.effectRes) {
            EffectRes effectRes = effectView.effectRes;
            boolean sameType = effectRes.getType().equals(currentEffect.getType());
            if (effectRes.getType().equals(EffectRes.Type.DripVideo)) {
                sameType = false;
            }
            return (sameType && !effectRes.getType().equals(EffectRes.Type.Gallery));
        }
        return false;
    }

    /**
     * Loads the rewarded ad, catching and printing any error.
     */
    private void resumeAd() {
        try {
            if (getAdManager() != null)
                getAdManager().load(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloaded online effects apply at once; others start a download and are applied by
     * onDownloadMessage when it finishes.
     */
    private void applyOnlineEffect(EffectOnlineRes onlineRes) {
        if (onlineRes.isDownloaded()) {
            selectEffect(onlineRes);
        } else {
            downloadEffect(onlineRes);
        }
    }

    /**
     * 调用 ManualAdjustMaskActivity 进行手动抠图
     */
    private void openManualMask() {
        if (isFinishing()) {
            return;
        }
        // Marks segmentation as failed for ManualAdjustMaskActivity before the editor is launched.
        ManualAdjustMaskActivity.aiFailed = true;
        openCutoutEditor();

        ManualAdjustMaskActivity.fromDoubleCut = fromReselect;
        if (fromReselect) {
            Analytics.logGlobalEvent("DoubleC_menucut_enter");
        }
    }

    /**
     * A recommended effect that the user has not unlocked shows the watch-ad dialog, and the
     * reward listener applies onlineEffect after the ad. Without a reward controller a locked
     * effect is ignored. Unlocked or non-recommended effects go straight to applyOnlineEffect.
     */
    private void selectOnlineEffect(EffectRes eff) {
        if (eff == null) {
            return;
        }

        onlineEffect = (EffectOnlineRes) eff;
        if (onlineEffect.isRec()) {
            boolean unlocked = UnlockStore.isUnlocked(this, onlineEffect.getName());
            if (!unlocked) {
                if (rewardAd == null) {
                    return;
                }
                findViewById(R.id.effect_watch_ad_dialog_container).setVisibility(View.VISIBLE);
                rewardAd.setEffect(onlineEffect);
            } else {
                applyOnlineEffect(onlineEffect);
            }
        } else {
            applyOnlineEffect(onlineEffect);
        }
    }

    /** 下载在线特效资源 */
    public void downloadEffect(EffectOnlineRes effRes) {
        // Remembered so onDownloadMessage ignores events from other downloads.
        downloadingEffect = effRes;
        effRes.downloadRes(CutSpiralActivity.this, 0, 1);

        View progressView = findViewById(R.id.download_progressBar);
        progressView.setVisibility(View.VISIBLE);
        RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_dl);
        ringProgressBar.setProgress(0);
        TextView dlProgressTextView = findViewById(R.id.txt_dl_progressbar);
        dlProgressTextView.setVisibility(View.VISIBLE);
    }

    /**
     * 选择特效，创建对应的 EffectView
     */
    private void selectEffect(EffectRes res) {
        // A null selection clears currentEffect, after which applyEffectView returns without doing
        // anything.
        if (res == null) {
            currentEffect = null;
            return;
        }

        Analytics.logGroupEvent(this, "EffectClick", res.getGroupname(), res.getName());
        Analytics.logGroupEvent(this, "EffectClick_Nogroup", "df", res.getName());

        if (res.getType().equals(EffectRes.Type.DripVideo)) {
            Analytics.logGlobalEvent("VideoClick");
        } else {
            Analytics.logGlobalEvent("PictureClick");
        }

        // The click analytics above are logged even when busy rejects the selection.
        if (busy) return;

        currentEffect = res;

        Analytics.logValueEvent(this, "EffectClick", "df", res.getName());
        final String effectName = res.getName();
        Analytics.logFlaggedEvent(null, "Effect_edit_click_" + res.getGroupname(), "df", effectName, true);
        Analytics.logFlaggedEvent(null, "EffectTemplateClick_" + res.getGroupname(), "df", effectName, true);
        applyEffectView();
    }

    /**
     * select template effect
     */
    public void applyEffectView() {
        // Both a live source and a live mask are required; until segmentation or the editor
        // supplies a mask, selecting an effect changes nothing on screen.
        if (currentEffect == null || srcBitmap == null || srcBitmap.isRecycled()
                || maskBitmap == null || maskBitmap.isRecycled()) {
            return;
        }
        // The tip overlay and the bottom bar come up before the same-effect check, so they appear
        // even when no view is rebuilt.
        showTipView();
        showBottomBar();

        if (isSameEffect()) return;
        boolean isSame = isSameType();

        // A Gallery effect needs a background rather than a view. The first time with bgData it
        // loads that uri; otherwise it opens a throttled single-photo gallery whose result comes
        // back as request 56.
        if (currentEffect.getType().equals(EffectRes.Type.Gallery)) {
            if (bgData != null && bgData.length() > 0 && !galleryRequested) {
                galleryRequested = true;
                loadPickedImage(Uri.parse(bgData));
            } else {
                if (!ClickThrottle.shouldHandle(ClickThrottle.ALBUM_KEY)) {
                    return;
                }

                Analytics.logGlobalEvent("EditAlbumClick");
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("max_select_pic_number_key", 1);
                intent.putExtra("show_people_tip_key", true);
                intent.putExtra("use_close_btn", "true");
                startActivityForResult(intent, 56);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
            return;
        }

        // A view is built when none exists or the type changed; the old view is reset first.
        if (effectView == null || !isSame) {
            if (effectView != null) {
                effectView.onReset();
            }

            // Square side: the smaller of the screen height less 182dp and the screen width. At
            // 2340 by 1080 px with density 3 that is min(1794, 1080) = 1080.
            int vSize = Math.min(DisplayUtil.getScreenHeight(this) - DisplayUtil.dip2px(this, 182)
                    , DisplayUtil.getScreenWidth(this));
            // The anonymous subclasses route the view's cut button to openCutoutEditor and its
            // double button to reselectPhoto; the two video views get no such hooks.
            if (currentEffect.getType().equals(EffectRes.Type.DoubleExposure)) {
                effectView = new DoubleExposureView(this, vSize, vSize) {

                    @Override
                    public void onCutClicked() {
                        super.onCutClicked();
                        openCutoutEditor();
                    }

                    @Override
                    public void onDoubleClicked() {
                        super.onDoubleClicked();
                        reselectPhoto();
                    }
                };
            } else if (currentEffect.getType().equals(EffectRes.Type.None)) {
                effectView = new BaseCutView(this, vSize, vSize) {

                    @Override
                    public void onCutClicked() {
                        super.onCutClicked();
                        openCutoutEditor();
                    }

                    @Override
                    public void onDoubleClicked() {
                        super.onDoubleClicked();
                        reselectPhoto();
                    }
                };
            } else if (currentEffect.getType().equals(EffectRes.Type.DripVideo)) {
                effectView = new VideoEfView(this, vSize, vSize);
            } else if (currentEffect.getType().equals(EffectRes.Type.DripVideoTA)) {
                effectView = new VideoEfTAView(this, vSize, vSize);
            } else {
                effectView = new DripCutView(this, vSize, vSize) {

                    @Override
                    public void onCutClicked() {
                        super.onCutClicked();
                        openCutoutEditor();
                    }

                    @Override
                    public void onDoubleClicked() {
                        super.onDoubleClicked();
                        reselectPhoto();
                    }
                };
            }

            // The container animates toward a square that fits in maxWidth by maxHeight.
            fitViewSize(vSize, vSize, true);

            final ViewGroup parent = findViewById(R.id.ly_spiral_container);
            // Only one effect view lives in the container at a time.
            parent.removeAllViews();
            parent.addView(effectView, new FrameLayout.LayoutParams(vSize, vSize, Gravity.CENTER));
            srcImgView.setVisibility(View.INVISIBLE);
        }

        // Reused or new, the view receives the current effect, both bitmaps and the mask bounds.
        effectView.setupRes(currentEffect, srcBitmap, maskBitmap, maskRect);
    }

    /**
     * 保存特效结果
     */
    public void saveEffect() {
        // Throttled per OK button, then refused while busy or saving, without a live source, or
        // without an effect view.
        if (!ClickThrottle.shouldHandle(R.id.top_ok_container)) {
            return;
        }
        if (busy || saving || null == srcBitmap || srcBitmap.isRecycled() || effectView == null) {
            return;
        }
        // Both flags stay set until the render and save finish. SaveCallback, openShare or a
        // missing result clear busy, and onVideoSaveProgress clears saving.
        busy = true;
        saving = true;
        progressCounter = 0;

        Analytics.logEvent(this, "EffectTemplateSave");
        final String effectName = currentEffect.getName();
        Analytics.logFlaggedEvent(null, "Effect_save_click_" + currentEffect.getGroupname(), "df", effectName, true);
        Analytics.logFlaggedEvent(null, "EffectTemplateClick_" + currentEffect.getGroupname(), "df", effectName, true);

        if (effectView != null && effectView instanceof PhotoEffectView) {
            Analytics.logGlobalEvent("SaveAlbumBg");
        }

        if (currentEffect != null) {
            View saveProgressView = findViewById(R.id.save_progressBar);
            saveProgressView.setVisibility(View.VISIBLE);
            RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_1);
            ringProgressBar.setProgress(0);
            TextView savePBarTextView = findViewById(R.id.txt_save_progressbar);
            savePBarTextView.setVisibility(View.GONE);

            if (currentEffect.getType().equals(EffectRes.Type.DripVideo)) {
                Analytics.logGlobalEvent("VideoClickSave");
            }

            // The render size comes from the effect resource, not from the source bitmap.
            int width = currentEffect.getWidth();
            int height = currentEffect.getHeight();

            // renderResult reports its progress and completion through onVideoSaveProgress.
            effectView.renderResult(width, height, new EffectView.ResultCallback() {
                @Override
                public void onResult(boolean isFinish, boolean isVideo, Bitmap bitmap, int progress) {
                    onVideoSaveProgress(srcBitmap, isFinish, isVideo, bitmap, progress);
                }
            });
        } else {
            saveToGallery(srcBitmap, false);
            saving = false;
        }
    }

    /**
     * 保存进度回调
     */
    protected void onVideoSaveProgress(Bitmap srcBitmap, final boolean isFinish, final boolean isVideo, final Bitmap bitmap, final int progress) {
        Log.d("xlbtest", "videosave listener:progress " + progress);
        // Video renders drive the ring directly and open the share page when finished. A finished
        // picture render starts progressRunnable, which shows a timed ring from 0 to 100 in 10 ms
        // steps, about one second, before saving the rendered bitmap and recycling it afterwards.
        // A non-video callback that is not finished saves the source bitmap without recycling it.
        if (isVideo) {
            RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_1);
            ringProgressBar.setProgress(progress);
            TextView savePBarTextView = findViewById(R.id.txt_save_progressbar);
            savePBarTextView.setVisibility(View.VISIBLE);
            savePBarTextView.setText("Save as video");

            if (isFinish) {
                final View saveProgressView = findViewById(R.id.save_progressBar);
                saveProgressView.setVisibility(View.GONE);
                openShare();
                saving = false;

                Analytics.logGroupEvent(this, "EffectSave", currentEffect.getGroupname(), currentEffect.getName());
                Analytics.logGroupEvent(this, "EffectSave_Nogroup", "df", currentEffect.getName());

                Analytics.logGlobalEvent("VideoSave");
            }
            return;
        } else if (isFinish) {
            uiHandler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_1);
                    ringProgressBar.setProgress(progressCounter++);
                    TextView savePBarTextView = findViewById(R.id.txt_save_progressbar);
                    savePBarTextView.setVisibility(View.VISIBLE);
                    savePBarTextView.setText("Save as picture");

                    // After the tick that shows 100 the counter reads 101, so the save starts: 101
                    // runs with 100 delays of 10 ms in between.
                    if (progressCounter >= 101) {
                        progressCounter = 100;
                        saveToGallery(bitmap, true);
                        saving = false;
                    } else {
                        uiHandler.postDelayed(progressRunnable, 10);
                    }
                }
            };
            uiHandler.post(progressRunnable);
            // saving is cleared by progressRunnable once the save has started.
            return;
        } else {
            saveToGallery(srcBitmap, false);
        }
        saving = false;
    }

    /**
     * Saves a PNG into the Pictures directory through BitmapSaver, and SaveCallback continues on
     * success or error. The flag says whether the bitmap is recycled after a successful save.
     */
    private void saveToGallery(final Bitmap destbitmap, final boolean recycleAfterSave) {
        // A missing or recycled bitmap clears busy and hides the progress so the page does not stay
        // locked.
        if (destbitmap == null || destbitmap.isRecycled()) {
            busy = false;
            saveProgressLayout.setVisibility(View.GONE);
            return;
        }
        Analytics.logGroupEvent(this, "EffectSave", currentEffect.getGroupname(), currentEffect.getName());
        Analytics.logGroupEvent(this, "EffectSave_Nogroup", "df", currentEffect.getName());
        Analytics.logGlobalEvent("PictureSave");

        BitmapSaver.saveBitmap(PicLayerApplication.getAppContext(), destbitmap, SaveDIR.PICTURES,
                Bitmap.CompressFormat.PNG, new SaveCallback(this, recycleAfterSave, destbitmap));
    }

    /**
     * Receives the save result and holds the activity only weakly. On success it opens
     * ShareActivity with the file uri and clears busy. On error it clears busy and hides the
     * progress.
     */
    static class SaveCallback implements OnSaveListener {
        private WeakReference<CutSpiralActivity> activityRef;
        private boolean recycleAfterSave;
        /**
         * Recycled after a successful save only when recycleAfterSave is set and the activity is
         * still alive.
         */
        private Bitmap savedBitmap;

        public SaveCallback(CutSpiralActivity activity, boolean recycleAfterSave, Bitmap bitmap) {
            this.activityRef = new WeakReference<>(activity);
            this.recycleAfterSave = recycleAfterSave;
            this.savedBitmap = bitmap;
        }
        @Override
        public void onSaved(final Uri fileUri) {
            CutSpiralActivity activity = activityRef.get();
            // When the activity is gone or finishing nothing happens, so the bitmap is not
            // recycled and no share page opens.
            if (null != activity && !activity.isFinishing()) {
                saveProgressLayout.setVisibility(View.GONE);
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra("uri", fileUri.toString());
                activity.startActivity(intent);
                activity.busy = false;
                if (recycleAfterSave) {
                    savedBitmap.recycle();
                }
            }
        }
        /**
         * Clears busy and hides the overlay whenever the activity object still exists, even if it
         * is finishing.
         */
        @Override
        public void onError(Exception e) {
            if (activityRef.get() != null) {
                activityRef.get().busy = false;
                saveProgressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 结果图淡入淡出结束后的处理
     */
    static class FadeOutListener extends AnimatorListenerAdapter {
        private final WeakReference<CutSpiralActivity> activityRef;
        /**
         * Whether the end of the flash should build the effect view through applyEffectView.
         */
        private final boolean applyEffect;

        FadeOutListener(CutSpiralActivity activity, boolean applyEffect) {
            this.activityRef = new WeakReference<>(activity);
            this.applyEffect = applyEffect;
        }

        /**
         * Returns early if the activity was collected or is finishing; otherwise the blend layer
         * is hidden and, when asked, applyEffectView builds the effect view.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            CutSpiralActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.outputImgView.setVisibility(View.INVISIBLE);
            if (applyEffect) {
                activity.applyEffectView();
            }
        }
    }

    /**
     * Clears busy and opens ShareActivity with the effect view's video save path as uri_video;
     * does nothing if the page is finishing.
     */
    private void openShare() {
        if (isFinishing()) {
            return;
        }
        busy = false;
        Intent shareIntent = new Intent(this, ShareActivity.class);
        shareIntent.putExtra("uri_video", effectView.getVideoSavePath());
        startActivity(shareIntent);
    }

    /**
     * After blurring, grey above 150 becomes fully opaque, grey below 90 fully transparent, and
     * the band in between ramps linearly. Example: grey 120 gives (120 - 90) / 60 * 256 = 128, and
     * grey 150 gives 256, capped to 255.
     */
    private static final int THRESHOLD_HIGH = 150;
    private static final int THRESHOLD_MID_LOW = 90;
    private static final int VALUE_RANGE = 60;  // THRESHOLD_HIGH - THRESHOLD_MID_LOW
    private static final float ALPHA_RATIO = 256.0f;
    /**
     * Upscales a grey score map by scaleFactor into an ARGB mask the size of srcBitmap, with white
     * RGB and the grey level as alpha. The map must be exactly the source size divided by
     * scaleFactor, for example 540 by 720 with factor 2 for a 1080 by 1440 source. Maps up to 256
     * by 256 are block-copied, blurred and thresholded; larger ones are block-copied straight into
     * alpha. A size mismatch returns null; errors are caught and printed, and whatever mask exists
     * by then is returned.
     */
    private Bitmap mergeMask(Bitmap srcBitmap, Bitmap maskBitmap, int scaleFactor) {
        Bitmap mask = null;
        try {
            int width = maskBitmap.getWidth();
            int height = maskBitmap.getHeight();

            // On a mismatch the score map is recycled here, which the caller's isRecycled check
            // allows for.
            if (width * scaleFactor != srcBitmap.getWidth()
                    || height * scaleFactor != srcBitmap.getHeight()) {
                maskBitmap.recycle();
                return null;
            }

            // Only the low byte of each pixel, the blue channel, is read as the grey score.
            int len = width * height;
            int[] aOnlyMaskArr = new int[len];
            maskBitmap.getPixels(aOnlyMaskArr, 0, width, 0, 0, width, height);

            boolean isSmallMap = false;
            if (width <= 256 && height <= 256) {
                isSmallMap = true;
            }

            int newLen = srcBitmap.getWidth() * srcBitmap.getHeight();
            int[] newArgbMaskArr = new int[newLen];

            // With factor 1 no resize is needed: the map itself is rewritten in place with grey as
            // alpha and returned, so the caller must not recycle it as a separate score map.
            if (scaleFactor == 1) {
                for (int i = 0; i < len; i++) {
                    int graySc = aOnlyMaskArr[i] & 0xFF;
                    aOnlyMaskArr[i] = 0xFFFFFF | (graySc << 24);
                }
                maskBitmap.setPixels(aOnlyMaskArr, 0, width, 0, 0, width, height);
                return maskBitmap;
            }

            if (isSmallMap) {
                int[] mSrcColors = null;
                try {
                    mSrcColors = new int[newLen];
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // Each map pixel fills a 2 by 2 block. Example: the map pixel at row 3, column 5
                // in a 1080-wide target fills rows 6 and 7 at columns 10 and 11, that is indices
                // 6*1080+10, 7*1080+10, 6*1080+11 and 7*1080+11.
                if (scaleFactor == 2) {
                    for (int i = 0; i < len; i++) {
                        int row = i / width;
                        int col = i % width;
                        int grayValue = aOnlyMaskArr[i] & 0xFF;
                        // Here the block is opaque grey so the blur works on colour; alpha is set
                        // only after thresholding.
                        int outColor = 0xFF000000 | (grayValue << 16) | (grayValue << 8) | grayValue;
                        mSrcColors[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        mSrcColors[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        mSrcColors[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        mSrcColors[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                    }
                } else if (scaleFactor == 3) {
                    // Same layout as factor 2 with a 3 by 3 block, nine writes per map pixel.
                    for (int i = 0; i < len; i++) {
                        int graySc = aOnlyMaskArr[i] & 0xFF;
                        int row = i / width;
                        int col = i % width;
                        int outColor = 0xFF000000 | (graySc << 16) | (graySc << 8) | graySc;
                        mSrcColors[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        mSrcColors[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        mSrcColors[(scaleFactor * row + 2) * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        mSrcColors[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        mSrcColors[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col + 2] = outColor;
                        mSrcColors[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        mSrcColors[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col + 2] = outColor;
                        mSrcColors[(scaleFactor * row + 2) * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        mSrcColors[(scaleFactor * row + 2) * srcBitmap.getWidth() + scaleFactor * col + 2] = outColor;
                    }
                } else {
                    throw new Exception("Not Support");
                }

                mask = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                mask.setPixels(mSrcColors, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

                // 放大后的低分辨率掩模先做模糊，再按阈值映射为透明度
                GPUImage gpuImg = new GPUImage(this);
                // GPUImage applies BlurFilter to soften the blocky edges of the small upscaled map
                // before thresholding.
                BlurFilter blurFilter = new BlurFilter(2.0f);
                gpuImg.setFilter(blurFilter);
                Bitmap blurred = gpuImg.getBitmapWithFilterApplied(mask);
                // The blurred pixels overwrite mSrcColors, and the threshold pass reads their low
                // byte.
                blurred.getPixels(mSrcColors, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

                for (int i = 0; i < newLen; i++) {
                    int graySc = mSrcColors[i] & 0xFF;
                    if (graySc > THRESHOLD_HIGH) {
                        graySc = 0xFF;
                    } else if (graySc < THRESHOLD_MID_LOW) {
                        graySc = 0;
                    } else {
                        graySc = Math.min(0xFF, (int) ((graySc - THRESHOLD_MID_LOW) / (float) VALUE_RANGE * ALPHA_RATIO));
                    }
                    // Result pixels are white with the thresholded value as alpha, for example
                    // 0x80FFFFFF for the grey 120 case.
                    newArgbMaskArr[i] = 0xFFFFFF | (graySc << 24);
                }

                // The blurred copy is no longer needed; mask still holds the unblurred block image
                // until its pixels are replaced below.
                blurred.recycle();
            } else {
                if (scaleFactor == 2) {
                    for (int i = 0; i < len; i++) {
                        int graySc = aOnlyMaskArr[i] & 0xFF;
                        int row = i / width;
                        int col = i % width;
                        // Large maps skip blurring: grey goes straight into alpha with white RGB,
                        // in the same block layout as the small-map branch.
                        int outColor = (graySc << 24) | 0xFFFFFF;
                        newArgbMaskArr[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        newArgbMaskArr[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                    }
                } else if (scaleFactor == 3) {
                    for (int i = 0; i < len; i++) {
                        int alpha = (aOnlyMaskArr[i] & 0xFF) << 24;
                        int row = i / width;
                        int col = i % width;
                        int outColor = alpha | 0xFFFFFF;
                        newArgbMaskArr[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 2) * srcBitmap.getWidth() + scaleFactor * col] = outColor;
                        newArgbMaskArr[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        newArgbMaskArr[scaleFactor * row * srcBitmap.getWidth() + scaleFactor * col + 2] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 1) * srcBitmap.getWidth() + scaleFactor * col + 2] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 2) * srcBitmap.getWidth() + scaleFactor * col + 1] = outColor;
                        newArgbMaskArr[(scaleFactor * row + 2) * srcBitmap.getWidth() + scaleFactor * col + 2] = outColor;
                    }
                } else {
                    throw new Exception("Not Support");
                }
            }

            // The large-map path has not created a bitmap yet, so one is made here. The small-map
            // path reuses the bitmap it already has.
            if (mask == null || mask.isRecycled()) {
                mask = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            mask.setPixels(newArgbMaskArr, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mask;
    }

    /**
     * Stores the source in BitmapCache under src_tmp; loadTmpSource reads it back when srcBitmap
     * has been dropped or recycled.
     */
    private void saveSourceTmp() {
        if (null != srcBitmap && !srcBitmap.isRecycled()) {
            BitmapCache.put("src_tmp", srcBitmap);
        }
    }

    /**
     * With a live source but no mask it goes straight to loadCachedResult. Otherwise it decodes
     * sourcePath through BitmapLoader, crops it to a multiple of scaleFactor, adopts a mask from
     * the disk cache when one exists, and either previews that mask after 3 s or starts the
     * segmentation path. Without a path it shows a toast and finishes.
     */
    public void loadSourceImage() {
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            if (null == maskBitmap || maskBitmap.isRecycled()) {
                clearLoading();
                loadCachedResult();
            }
            return;
        }
        if (!TextUtils.isEmpty(sourcePath)) {
            showProgress("Load image...");
            final Uri uri = Uri.parse(sourcePath);
            pickSize = 1 * 1440;
            // The load size follows DisplayUtil.getDisplaySize: below 2560 it is 1080, below 3584
            // it is 1280, otherwise 1440.
            double screenSize = DisplayUtil.getDisplaySize(getApplicationContext());
            if (screenSize < 2560.0) {
                pickSize = 1 * 1080;
            } else if (screenSize < 3584.0) {
                pickSize = 1 * 1280;
            }

            BitmapLoader.loadBitmap(this, uri, pickSize, new BitmapLoader.Callback() {
                @Override
                public void onLoaded(Bitmap photo) {
                    if (photo == null || photo.isRecycled()) {
                        return;
                    }
                    int wid = photo.getWidth();
                    int hei = photo.getHeight();
                    int sf = scaleFactor;
                    // mergeMask needs the source to be exactly scaleFactor times the map, hence
                    // the crop. Example with factor 2: 1081 by 1441 leaves remainders 1 and 1, so
                    // a 1080 by 1440 copy is drawn from the rectangle (0, 0, 1080, 1440).
                    int remW = wid % sf;
                    int remH = hei % sf;
                    int dstW = wid - remW;
                    int dstH = hei - remH;
                    // 宽高裁剪为缩放倍数的整数倍
                    if (remW > 0 || remH > 0) {
                        // A side shorter than scaleFactor cannot be cropped to a positive size, so
                        // the page finishes.
                        if (dstW <= 0 || dstH <= 0) {
                            finish();
                            return;
                        }
                        Bitmap subBitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(subBitmap);
                        Rect sourceRect = new Rect(remW / 2, remH / 2, dstW, dstH);
                        Rect targetRect = new Rect(0, 0, dstW, dstH);
                        canvas.drawBitmap(photo, sourceRect, targetRect, null);
                        photo.recycle();
                        photo = subBitmap;
                    }
                    srcBitmap = photo;
                    // A mask saved for this path by an earlier segmentation replaces any current
                    // mask.
                    String tmpPath = CutoutUtils.getCachePath(CutSpiralActivity.this, sourcePath);
                    File tmpFile = new File(tmpPath);

                    if (tmpFile.exists()) {
                        try {
                            Bitmap maskBitmapCache = BitmapFactory.decodeFile(tmpPath);
                            if (maskBitmapCache != null && !maskBitmapCache.isRecycled()) {
                                if (maskBitmap != null && !maskBitmap.isRecycled()) {
                                    maskBitmap.recycle();
                                }
                                maskBitmap = maskBitmapCache;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The cropped source is cached on the worker thread so loadTmpSource can bring
                    // it back.
                    workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            saveSourceTmp();
                        }
                    });
                    if (null != maskBitmap && !maskBitmap.isRecycled()) {
                        // Cached mask: show the source, fit the container to it, then after 3 s
                        // blend and flash the result; if blending fails the effect view is applied
                        // directly.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_usecache");
                                if (srcBitmap != null && !srcBitmap.isRecycled()) {
                                    srcImgView.setImageBitmap(srcBitmap);
                                    fitViewSize(srcBitmap.getWidth(), srcBitmap.getHeight(), false);
                                } else {
                                    srcImgView.setImageBitmap(null);
                                }
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        clearPreview();
                                        resultBitmap = blendResult(srcBitmap, maskBitmap);
                                        if (null != resultBitmap && !resultBitmap.isRecycled()) {
                                            outputImgView.setImageBitmap(resultBitmap);
                                            outputImgView.setVisibility(View.VISIBLE);
                                            fadeInResult();
                                        } else {
                                            applyEffectView();
                                            resultBitmap = null;
                                            outputImgView.setImageBitmap(null);
                                            outputImgView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 3000);
                            }
                        });
                    } else {
                        // No cached mask: show the source and an auto-process message, then
                        // loadCachedResult looks again and falls back to segmentation.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (srcBitmap != null && !srcBitmap.isRecycled()) {
                                    srcImgView.setImageBitmap(srcBitmap);
                                    fitViewSize(srcBitmap.getWidth(), srcBitmap.getHeight(), false);
                                } else {
                                    srcImgView.setImageBitmap(null);
                                }
                                outputImgView.setVisibility(View.INVISIBLE);
                                showProgress("Auto process ...");
                                clearLoading();
                                loadCachedResult();
                            }
                        });
                    }
                }
            });
        } else {
            Toast.makeText(this, "Please select an image!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void clearLoading() {
    }

    /**
     * Acts only when no live mask exists. With a source, the worker thread tries the cached mask
     * file, and a mask whose visible area exceeds 100 square pixels is blended and flashed on the
     * UI thread after 1 s. Otherwise the source is downscaled by scaleFactor, reusing a live
     * scaledBitmap, and handed to requestCutout. Without a source, or with a live mask, it only
     * hides the progress.
     */
    private void loadCachedResult() {
        if (null == maskBitmap || maskBitmap.isRecycled()) {
            if (srcBitmap != null && !srcBitmap.isRecycled()) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Built from getCacheDir plus getCacheName, the same form requestCutout
                        // uses when it saves a mask.
                        String tmpPath = CutoutUtils.getCacheDir(CutSpiralActivity.this) + CutoutUtils.getCacheName(sourcePath);
                        File tmpFile = new File(tmpPath);

                        if (tmpFile.exists()) {
                            try {
                                Bitmap maskBitmapCache = BitmapFactory.decodeFile(tmpPath);
                                if (maskBitmapCache != null && !maskBitmapCache.isRecycled()) {
                                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                                        maskBitmap.recycle();
                                    }
                                    maskBitmap = maskBitmapCache;
                                    checkMaskRect();
                                    // checkMaskRect drops a mask at or under 100 square pixels and
                                    // leaves maskRect small, so a null or tiny rectangle falls
                                    // through to segmentation.
                                    if (null != maskRect && (maskRect.right - maskRect.left) * (maskRect.bottom - maskRect.top) > 100) {
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                clearPreview();
                                                Analytics.logGlobalEvent("Effect_edit");
                                                resultBitmap = blendResult(srcBitmap, maskBitmap);
                                                if (null != resultBitmap && !resultBitmap.isRecycled()) {
                                                    outputImgView.setImageBitmap(resultBitmap);
                                                    outputImgView.setVisibility(View.VISIBLE);
                                                    fadeInResult();
                                                } else {
                                                    applyEffectView();
                                                    resultBitmap = null;
                                                    outputImgView.setImageBitmap(null);
                                                    outputImgView.setVisibility(View.INVISIBLE);
                                                }
                                                hideProgress();
                                                Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_usecache");
                                            }
                                        }, 1000);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 没有可用缓存时，缩小原图后请求自动抠图
                        if (srcBitmap != null && !srcBitmap.isRecycled()
                                && (scaledBitmap == null || scaledBitmap.isRecycled())) {
                            // Example with factor 2: a 1080 by 1440 source is drawn with bitmap
                            // filtering into a 540 by 720 copy.
                            int sWidth = srcBitmap.getWidth() / scaleFactor;
                            int sHeight = srcBitmap.getHeight() / scaleFactor;
                            scaledBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(scaledBitmap);
                            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                            Rect src = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
                            Rect dst = new Rect(0, 0, sWidth, sHeight);
                            canvas.drawBitmap(srcBitmap, src, dst, null);
                        }
                        // requestCutout handles a null or recycled bitmap by hiding the progress.
                        requestCutout(scaledBitmap);
                    }
                });
            } else {
                clearPreview();
                hideProgress();
            }
        } else {
            clearPreview();
            hideProgress();
        }
    }

    /**
     * Draws the source, then the mask through a colour matrix that ignores the mask's colour and
     * takes every channel from its alpha: red 0.957, green 0, blue 0.69 and alpha 0.5 times it. A
     * fully opaque mask pixel becomes about (244, 0, 176) at half opacity over the photo, while
     * transparent mask pixels leave the photo as it is. Returns null when either input is missing
     * or recycled.
     */
    private Bitmap blendResult(Bitmap src, Bitmap mask) {
        if (src == null || src.isRecycled() || mask == null || mask.isRecycled()) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
            0, 0, 0, 0.957f, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0.69f, 0,
            0, 0, 0, 0.5f, 0
        });
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        paint.setAntiAlias(true);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);
        return result;
    }

    /**
     * Posts the downscaled image as the base64 form field img, plus an RSA-encrypted JSON string
     * in data holding a package name, the time in seconds and a fixed string, with 15 s connect,
     * read and write timeouts. The URL is the cutout.url system property, or a built-in default.
     * On success data.scoremap is decoded, merged by mergeMask, cached when it covers more than
     * 100 square pixels and blended into the preview; every other outcome makes sure a mask
     * exists, opens the manual editor and shows the cut and OK buttons.
     */
    private void requestCutout(final Bitmap sendBitmap) {
        Analytics.logEvent(this, "EffectEnterAiCutout");
        if (null == sendBitmap || sendBitmap.isRecycled()) {
            clearPreview();
            hideProgress();
            return;
        }

        if (TextUtils.isEmpty(requestKey)) {
            SharedPreferences sharedPreferences = getSharedPreferences("SplashCfg", Context.MODE_PRIVATE);
            requestKey = sharedPreferences.getString("RequestCfg", "TTT");
        }

        // startTime feeds both the failure classification and the AICutoutTime bucket.
        final long startTime;
        try {
            startTime = System.currentTimeMillis();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient mOkHttpClient = builder.connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();

            String imgBase64 = CutoutUtils.encodeBase64(sendBitmap);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", "com.backgrounderaser.cutout.photoeditor");
            long currentTimeMills = System.currentTimeMillis() / 1000;
            // Seconds since the epoch, narrowed to int.
            jsonObject.put("ts", (int)currentTimeMills);
            jsonObject.put("data", "app.layer.com");

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("img", imgBase64);

            String encryStr = RsaEncryptor.encrypt(jsonObject.toString(),
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAto4URLiN/OkTVcD1XNF8\nZ7Guj0TP6ZhsWb3qr9ycv6ZG4ZUI/781SmzKqJLYlb2xAXJj+6wqkiqwLWE/VYlI\n+42G3o466iZt2KCfu/ce+OAeJYbAcFUzkZFGnH+VorZ63YMWx6SHIpJHKYsFdCcg\nwcbPlXkOL37/f9VrzcD1DJAMPAFn7kMRWbWKqCzQskJzi3KyJmcnydbuP8bvXs4/\nYSKqTg0kH12aWZbeNVTGhNli7raOONeN4LTYcgaihER1Rkp0a1gb86bfoco2c3IA\njPp8D9NMeR8t7IRoy70Fhn9H2oJZ3o6RSMCiaSNokK+XYyxTUbdZfxwdy8l9P2CB\n1QIDAQAB");
            formBuilder.add("data", encryStr);

            // The system property "cutout.url" points the request at a local stand-in server.
            String reqUrl = System.getProperty("cutout.url", new String(Base64.decode("aHR0cHM6Ly9waWNsYXllci5zcXVhcmVwaWMxLmNvbS9BZF9saWJyYXJ5L3B1YmxpYy9hbmQvUGljTGF5ZXIvZ2V0U2VnbWVudA==".getBytes(), Base64.DEFAULT)));

            Log.d("xlbtest", "request enqueue");

            FormBody body = formBuilder.build();
            Call call = mOkHttpClient.newCall(new Request.Builder()
                    .url(reqUrl)
                    .post(body)
                    .build());

            Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_request");

            // OkHttp runs these callbacks on its own threads, so UI work is posted with
            // runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_failure");
                    long curTime = System.currentTimeMillis();

                    // Failures within the 15 s timeout count as network errors and later ones as
                    // timeouts; for example, a failure after 4 s logs cutout_failure_networkerror.
                    if (curTime - startTime < 15000) {
                        Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_failure_networkerror");
                    } else {
                        Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_failure_timeout");
                    }

                    // The downscaled copy has been sent, so it is released unless it is the source
                    // itself.
                    if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
                        if (scaledBitmap != srcBitmap) {
                            scaledBitmap.recycle();
                        }
                    }
                    scaledBitmap = null;

                    reportCutoutTime(startTime);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The editor needs a mask, so a transparent one the size of the source
                            // is created when none survives.
                            if (null == maskBitmap || maskBitmap.isRecycled()) {
                                if (null != srcBitmap && !srcBitmap.isRecycled()) {
                                    maskBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                }
                            }
                            clearPreview();
                            hideProgress();

                            openManualMask();
                            findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
                            findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_response");
                    if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
                        if (scaledBitmap != srcBitmap) {
                            scaledBitmap.recycle();
                        }
                    }
                    scaledBitmap = null;

                    reportCutoutTime(startTime);
                    try {
                        String responseMessage = response.body().string();
                        String scoreMapBase64 = null;
                        // Invalid JSON or a missing data.scoremap leaves scoreMapBase64 null and
                        // leads to the manual-editor fallback at the end.
                        if (JSON.isValid(responseMessage)) {
                            JSONObject responseBody = (JSONObject) JSON.parse(responseMessage);
                            int status = 0;

                            if (responseBody.containsKey("status")) {
                                status = responseBody.getIntValue("status");
                            }
                            if (responseBody.containsKey("data")) {
                                JSONObject data = responseBody.getJSONObject("data");
                                if (data.containsKey("scoremap")) {
                                    scoreMapBase64 = data.getString("scoremap");
                                }
                            }
                            if (responseBody.containsKey("msg")) {
                                String msg = responseBody.getString("msg");
                            }
                        }

                        if (scoreMapBase64 != null) {
                            Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_response_ok");
                            Bitmap scoreMapBitmap = CutoutUtils.decodeBase64(scoreMapBase64);
                            if (null != scoreMapBitmap && !scoreMapBitmap.isRecycled()) {
                                Bitmap mask = mergeMask(srcBitmap, scoreMapBitmap, scaleFactor);
                                if (null != mask && !mask.isRecycled()) {
                                    if (null != maskBitmap && !maskBitmap.isRecycled()) {
                                        maskBitmap.recycle();
                                    }
                                    maskBitmap = mask;
                                    checkMaskRect();

                                    // A mask that passes the area check is written to the cache,
                                    // replacing any old file, so the next load of the same path
                                    // skips the request.
                                    if (null != maskRect && (maskRect.right - maskRect.left) * (maskRect.bottom - maskRect.top) > 100) {
                                        String tmpPath = CutoutUtils.getCacheDir(CutSpiralActivity.this);
                                        String newPath = tmpPath + CutoutUtils.getCacheName(sourcePath);
                                        File maskFile = new File(newPath);
                                        if (maskFile.exists()) {
                                            try {
                                                maskFile.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            File parent = new File(tmpPath);
                                            try {
                                                if (!parent.exists()) {
                                                    parent.mkdirs();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        CutoutUtils.saveBitmap(mask, maskFile);
                                    }
                                }
                                // The score map is recycled unless mergeMask already recycled it
                                // or returned it as the mask itself, as it does for factor 1.
                                if (!scoreMapBitmap.isRecycled() && scoreMapBitmap != mask) {
                                    scoreMapBitmap.recycle();
                                }

                                if (null != maskBitmap && !maskBitmap.isRecycled()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Analytics.logGlobalEvent("Effect_edit");
                                            if (fromReselect) {
                                                Analytics.logGlobalEvent("DoubleC_autocutok_toedit");
                                            }
                                            Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_response_ok_havepic");
                                            clearPreview();
                                            resultBitmap = blendResult(srcBitmap, maskBitmap);
                                            if (null != resultBitmap && !resultBitmap.isRecycled()) {
                                                outputImgView.setImageBitmap(resultBitmap);
                                                outputImgView.setVisibility(View.VISIBLE);
                                                fadeInResult();
                                            } else {
                                                applyEffectView();
                                                resultBitmap = null;
                                                outputImgView.setImageBitmap(null);
                                                outputImgView.setVisibility(View.INVISIBLE);
                                            }
                                            hideProgress();

                                            if (null != srcBitmap && !srcBitmap.isRecycled()) {}

                                            if (null != maskBitmap && !maskBitmap.isRecycled()) {}
                                        }
                                    });
                                    // Success returns here; every other outcome reaches the
                                    // fallback below.
                                    return;
                                } else {
                                    Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_response_ok_nopic");
                                }

                            }

                        } else {
                            Analytics.logDetailEvent(CutSpiralActivity.this, "cutout_response_error");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Fallback after a bad response, a missing mask or an exception while handling
                    // the body.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != srcBitmap && !srcBitmap.isRecycled()) {
                                if (null == maskBitmap || maskBitmap.isRecycled()) {
                                    maskBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                }
                                clearPreview();
                                hideProgress();
                            }
                            openManualMask();
                            findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
                            findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Errors while building or sending the request take the same manual-editor fallback.
            e.printStackTrace();
            Analytics.logDetailEvent(this, "cutout_unknow_error");
            if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
                if (scaledBitmap != srcBitmap) {
                    scaledBitmap.recycle();
                }
            }
            scaledBitmap = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == maskBitmap || maskBitmap.isRecycled()) {
                        if (null != srcBitmap && !srcBitmap.isRecycled()) {
                            maskBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        }
                    }
                    clearPreview();
                    hideProgress();

                    openManualMask();
                    findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Logs the elapsed time in 2 s buckets up to 10+; for example, 5300 ms falls in 4-6.
     */
    private void reportCutoutTime(long startTime) {
        long cost = System.currentTimeMillis() - startTime;
        String costStr;
        if (cost < 2000) {
            costStr = "0-2";
        } else if (cost < 4000) {
            costStr = "2-4";
        } else if (cost < 6000) {
            costStr = "4-6";
        } else if (cost < 8000) {
            costStr = "6-8";
        } else if (cost < 10000) {
            costStr = "8-10";
        } else {
            costStr = "10+";
        }
        Analytics.logParamEvent(this, "AICutoutTime", "df", costStr);
    }

    /**
     * Recomputes maskRect when it is null or covers 100 square pixels or less. If the new bounds
     * are still that small the mask counts as empty and is recycled and nulled, so callers
     * re-check maskBitmap afterwards. Example: a 10 by 10 box has area 100 and is rejected, while
     * 11 by 10 passes.
     */
    private void checkMaskRect() {
        synchronized (lock) {
            if (null == maskRect || (maskRect.right - maskRect.left) * (maskRect.bottom - maskRect.top) <= 100) {
                maskRect = CutoutUtils.getVisibleRect(maskBitmap);
                if ((maskRect.right - maskRect.left) * (maskRect.bottom - maskRect.top) <= 100) {
                    //Mask error, mask image is empty.
                    if (!(null == maskBitmap || maskBitmap.isRecycled())) {
                        maskBitmap.recycle();
                    }
                    maskBitmap = null;
                    Log.d("xlbtest", "onResponse: scoremap rect is <0: true");
                }
                Log.d("xlbtest", "onResponse: scoremap rect is <0: false");
            }
        }
    }

    /**
     * Returns whatever BitmapCache holds under src_tmp, which may be null.
     */
    private Bitmap loadTmpSource() {
        return BitmapCache.get("src_tmp");
    }

    private void clearPreview() {
    }

    /**
     * Flashes the blend and builds the effect view when the flash ends.
     */
    private void fadeInResult() {
        fadeInOutput(true);
    }

    /**
     * Fits a bitmap's aspect ratio into the given bounds, full width first and then capped by
     * height. Example: 1080 by 1440 in 1020 by 1500 gives 1020 by 1360. The result goes to
     * viewWidth and viewHeight and is applied at once or animated.
     */
    private void fitSize(int bitmapWidth, int bitmapHeight, int maxWidth, int maxHeight, boolean animated) {
        int layoutHeight;
        int layoutWidth = maxWidth;
        layoutHeight = layoutWidth * bitmapHeight / bitmapWidth;
        if (layoutHeight > maxHeight) {
            layoutHeight = maxHeight;
            layoutWidth = layoutHeight * bitmapWidth / bitmapHeight;
        }
        viewWidth = layoutWidth;
        viewHeight = layoutHeight;
        if (animated) {
            animateViewSize();
        } else {
            viewContainer.getLayoutParams().width = viewWidth;
            viewContainer.getLayoutParams().height = viewHeight;
            viewContainer.requestLayout();
        }
    }

    /**
     * Same fit with maxWidth and maxHeight as bounds. Example: 1000 by 3000 in 1020 by 1650 first
     * gives height 3060, over the limit, so the height becomes 1650 and the width 1650 * 1000 /
     * 3000 = 550.
     */
    final void fitViewSize(int wid, int hei, boolean animated) {
        int newHei, newWid;
        newWid = maxWidth;
        newHei = maxWidth * hei / wid;
        if (newHei > maxHeight) {
            newHei = maxHeight;
            newWid = maxHeight * wid / hei;
        }
        viewWidth = newWid;
        viewHeight = newHei;
        if (animated) {
            animateViewSize();
        } else {
            viewContainer.getLayoutParams().width = viewWidth;
            viewContainer.getLayoutParams().height = viewHeight;
            viewContainer.requestLayout();
        }
    }

    /**
     * Hides the preview container and shows the bottom bar with the cut and OK buttons once an
     * effect is applied.
     */
    private void showBottomBar() {
        viewContainer.setVisibility(View.GONE);

        bottomBar.setVisibility(View.VISIBLE);
        findViewById(R.id.cutBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.top_ok_container).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the tip overlay until it has been tapped once; the tap stores true under tipsview and
     * click through PreferenceHelper.
     */
    private void showTipView() {
        final String tipView = PreferenceHelper.getString(this, "tipsview", "click");
        if (tipView == null || !tipView.equals("true")) {
            findViewById(R.id.ly_tip_view).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_tip_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceHelper.putString(CutSpiralActivity.this, "tipsview", "click", "true");
                    findViewById(R.id.ly_tip_view).setVisibility(View.GONE);
                }
            });

        } else {
            findViewById(R.id.ly_tip_view).setVisibility(View.GONE);
        }
    }

    /**
     * Flashes the blend layer: alpha animates from 0 to 1 over 500 ms with three reversing
     * repeats, so four passes 0-1-0-1-0 take 2 s and end fully transparent. FadeOutListener then
     * hides the layer and, when applyEffect is true, builds the effect view.
     */
    private void fadeInOutput(final boolean applyEffect) {
        if (null == resultBitmap || resultBitmap.isRecycled()) {
            outputImgView.setImageBitmap(null);
            resultBitmap = null;
        }
        animating = false;
        outputImgView.setVisibility(View.VISIBLE);
        outputImgView.setAlpha(0.0f);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1F);
        valueAnimator.setDuration(500);
        valueAnimator.setRepeatCount(3);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float aph = (float) valueAnimator.getAnimatedValue();
                outputImgView.setAlpha(aph);
            }
        });
        valueAnimator.addListener(new FadeOutListener(this, applyEffect));
        valueAnimator.start();
    }

    /**
     * Null-safe; it also sets the message text.
     */
    private void showProgress(final String text) {
        if (null != progressContainer) {
            if (null != progressTextView) {
                progressTextView.setText(text);
            }
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (null != progressContainer) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the container from its current layout size to viewWidth by viewHeight over 300 ms.
     * Example: from 1020 by 1650 to 1020 by 1020, the halfway value 50 gives t = 0.5 and a height
     * of 1650 + (1020 - 1650) * 0.5 = 1335.
     */
    private void animateViewSize() {
        if (viewContainer != null) {
            oldViewWidth = viewContainer.getLayoutParams().width;
            oldViewHeight = viewContainer.getLayoutParams().height;
        }

        final float endValue = 100;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                float t = value / endValue;
                if (viewContainer != null) {
                    viewContainer.getLayoutParams().width = (int) (oldViewWidth + (viewWidth - oldViewWidth) * t);
                    viewContainer.getLayoutParams().height = (int) (oldViewHeight + (viewHeight - oldViewHeight) * t);
                    viewContainer.requestLayout();
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Grows the bottom bar from 0 to its layout height over 300 ms, laying it out again on each
     * frame.
     */
    final void animateBottomBar() {
        if (null != bottomBar) {
            bottomBar.setVisibility(View.VISIBLE);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, bottomBar.getLayoutParams().height);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int height = (Integer) valueAnimator.getAnimatedValue();
                    if (bottomBar != null) {
                        bottomBar.getLayoutParams().height = height;
                        bottomBar.requestLayout();
                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * 打开手动抠图页面
     */
    public void openCutoutEditor() {
        // busy blocks repeat taps and is released by the delayed runnable 800 ms later, not by the
        // editor's result.
        if (busy) return;
        busy = true;

        if (!ManualAdjustMaskActivity.aiFailed && fromReselect) {
            Analytics.logGlobalEvent("DoubleC_oldcutbutton_click");
        }

        // Without a source the container keeps its current size; with one it is fitted to the
        // source inside maxWidth by the screen height less 145dp.
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            fitViewSize(viewWidth, viewHeight, false);
        } else {
            int width = srcBitmap.getWidth(), height = srcBitmap.getHeight();
            int vh = DisplayUtil.getScreenHeight(this) - DisplayUtil.dip2px(this, 145.0F);
            fitSize(width, height, maxWidth, vh, false);
        }

        if (null == srcBitmap || srcBitmap.isRecycled()) {
            srcBitmap = loadTmpSource();
        }

        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcImgView.setImageBitmap(srcBitmap);
            srcImgView.setVisibility(View.VISIBLE);
        } else {
            srcImgView.setImageBitmap(null);
        }

        // The blend and background are dropped because the editor returns a new mask; a bitmap
        // that is also the source is not recycled.
        outputImgView.setImageBitmap(null);
        outputImgView.setVisibility(View.INVISIBLE);
        if (null != resultBitmap && !resultBitmap.isRecycled()) {
            if (resultBitmap != srcBitmap) {
                resultBitmap.recycle();
            }
        }
        resultBitmap = null;

        bgImgView.setImageBitmap(null);
        bgImgView.setVisibility(View.INVISIBLE);
        if (null != bgBitmap && !bgBitmap.isRecycled()) {
            if (bgBitmap != srcBitmap) {
                bgBitmap.recycle();
            }
        }
        bgBitmap = null;

        // Source and mask go to the editor through its static fields and come back the same way,
        // where onActivityResult reads them for request 292.
        ManualAdjustMaskActivity.originBitmap = srcBitmap;
        ManualAdjustMaskActivity.maskBitmap = maskBitmap;

        Intent intent = new Intent(CutSpiralActivity.this, ManualAdjustMaskActivity.class);
        intent.putExtra("From", "fromCutEffect");
        startActivityForResult(intent, 292);
        Analytics.logEvent(this, "CutoutClick");

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 800);
    }

    /**
     * 重新选择图片
     */
    private void reselectPhoto() {
        relaunchGallery(null);
    }

    /**
     * Opens a single-photo gallery whose next_activity_intent is a fresh effect page for the same
     * effect with fromReselect set and, when given, a photobgdata background. It is throttled and
     * starts 100 ms later through a post on the compare button.
     */
    final void relaunchGallery(String bgBase64) {
        if (!ClickThrottle.shouldHandle(ClickThrottle.RESELECT_KEY)) {
            return;
        }

        final Intent galleryIntent = new Intent(CutSpiralActivity.this, GalleryActivity.class);
        galleryIntent.putExtra("max_select_pic_number_key", 1);
        galleryIntent.putExtra("show_people_tip_key", true);
        galleryIntent.putExtra("use_close_btn", "true");

        final Intent cutoutIntent = new Intent(CutSpiralActivity.this, CutSpiralActivity.class);
        cutoutIntent.putExtra("type", "uri");
        cutoutIntent.putExtra("cut_effect", currentEffect);
        cutoutIntent.putExtra("fromReselect", "true");

        if (null != bgBase64) {
            cutoutIntent.putExtra("photobgdata", bgBase64);
        }

        findViewById(R.id.cmpBtn).postDelayed(new Runnable() {
            @Override
            public void run() {
                galleryIntent.putExtra("next_activity_intent", cutoutIntent);
                startActivity(galleryIntent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
            }
        }, 100);
    }

    /**
     * 加载选中的背景图
     */
    private void loadPickedImage(@Nullable final Uri uri) {
        // Decodes the picked image at 1920 and hands it to a BackgroundBitmapCallback on the UI
        // thread, then loads the same uri again at pickSize through loadBackground, which replaces
        // bgBitmap and refits the container.
        BitmapLoader.loadBitmap(this, uri, 1920, new BitmapLoader.Callback() {
            @Override
            public void onLoaded(final Bitmap photo) {
                if (null == photo || photo.isRecycled()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new BackgroundBitmapCallback(CutSpiralActivity.this, uri).onLoaded(photo);
                    }
                });
                loadBackground(uri.toString(), false);
            }
        });
    }

    /**
     * On the UI thread it replaces bgBitmap with the decoded image, copying it to a mutable
     * ARGB_8888 bitmap when needed and recycling the original. It shows the image in bgImgView,
     * refreshes the effect list and animates the container to the background's aspect ratio. busy
     * is cleared and the progress hidden only when the decode produced a bitmap.
     */
    public void loadBackground(String path, final boolean savePending) {
        Uri uri = Uri.parse(path);
        BitmapLoader.loadBitmap(this, uri, pickSize, new BitmapLoader.Callback() {
            @Override
            public void onLoaded(final Bitmap dstBitmap) {
                if (dstBitmap == null || dstBitmap.isRecycled()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dstBitmap != null && !dstBitmap.isRecycled()) {
                            hasBgImage = true;
                            bgImgView.setImageBitmap(null);
                            if (null != bgBitmap && !bgBitmap.isRecycled()) {
                                bgBitmap.recycle();
                            }
                            bgBitmap = null;
                            if (dstBitmap.isMutable()) {
                                bgBitmap = dstBitmap;
                            } else {
                                bgBitmap = dstBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                dstBitmap.recycle();
                            }
                            bgImgView.setImageBitmap(bgBitmap);
                            bgImgView.setVisibility(View.VISIBLE);

                            lastShownView = bgImgView;
                            effectAdapter.notifyDataSetChanged();
                            hasBgImage = true;
                            fitViewSize(bgBitmap.getWidth(), bgBitmap.getHeight(), true);
                        }
                        busy = false;
                        hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Shows the exit dialog; backEnabled ignores repeat requests for 500 ms.
     */
    public void onBackRequested() {
        if (!backEnabled) {
            return;
        }
        backEnabled = false;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backEnabled = true;
            }
        }, 500);

        backDialog.setVisibility(View.VISIBLE);
        Analytics.logEvent(this, "EffectTemplateBack");
        Analytics.logEvent(this, "Editback_click");
    }

    /**
     * Leaves for a single-photo gallery chained to a fresh effect page with fromReselect set,
     * carrying bgData only for a Gallery-type effect. A visible progress overlay means
     * auto-processing was still running, and that is logged.
     */
    public void goBackToGallery() {
        if (progressContainer.getVisibility() == View.VISIBLE) {
            Analytics.logEvent(this, "EffectAtuoLoadingBack");

            if (fromReselect) {
                Analytics.logGlobalEvent("DoubleC_autocut_back");
            }
        }
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        galleryIntent.putExtra("max_select_pic_number_key", 1);
        galleryIntent.putExtra("show_people_tip_key", true);
        galleryIntent.putExtra("use_close_btn", "true");

        Intent effectIntent = new Intent(this, CutSpiralActivity.class);
        effectIntent.putExtra("type", "uri");
        effectIntent.putExtra("cut_effect", currentEffect);
        effectIntent.putExtra("fromReselect", "true");

        if (bgData != null && currentEffect != null && currentEffect.getType().equals(EffectRes.Type.Gallery)) {
            effectIntent.putExtra("photobgdata", bgData);
        }
        galleryIntent.putExtra("next_activity_intent", effectIntent);
        startActivity(galleryIntent);
        finish();

        PageTracker.track(this, "back");
    }

    /**
     * Rewarded ad loader for the configured placement, used by resumeAd and the reward controller.
     */
    protected RewardedAdLoader getAdManager() {
        return RewardedAdLoader.getInstance(AdPlacementIds.getRewardedAdId());
    }

    public void hideBackDialog() {
        backDialog.setVisibility(View.GONE);
    }

    public void dismissBackDialog() {
    }

    public void hideTipDialog() {
        tipDialog.setVisibility(View.GONE);
    }

    /**
     * Builds the group tab bar and the horizontal effect list and keeps them in step. A tab tap
     * scrolls the list by the width of all effects in earlier groups at 100dp each, less
     * scrollOffset. A scroll selects the tab whose first effect shares the group name of the first
     * fully visible item.
     */
    private void setupEffectLists() {
        final RecyclerView topBar = findViewById(R.id.effectTopbarRecyclerView); // 特效分类栏
        List<EffectGroupRes> effectGroupResList = EffectManagerNew.getInstance(this).getGroupsForEditor();
        if (effectGroupResList == null) {
            return;
        }

        topBarAdapter = new EffectGroupAdapter(this, false, effectGroupResList);
        topBar.setAdapter(topBarAdapter);
        topBar.setLayoutManager(new CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        topBarAdapter.setOnTabClickListener(new EffectGroupAdapter.OnTabClickListener() {
            @Override
            public void onTabClick(EffectRes res, int pos) {
                if (effectAdapter == null) {
                    return;
                }

                // The list selection is cleared when its position differs from the tapped tab
                // index.
                if (effectAdapter.getSelectedPos() != pos) {
                    effectAdapter.setSelectedPosition(-1);
                }

                try {
                    List<EffectGroupRes> groupRes = EffectManagerNew.getInstance(CutSpiralActivity.this).getGroupsForEditor();
                    if (groupRes != null && groupRes.size() > 0) {
                        int num = 0;
                        // Example: groups of 5 and 8 effects and a tap on tab 2 give num 13, a
                        // distance of 1300dp; with scrollOffset at 500dp the list scrolls a
                        // further 800dp.
                        for (int i = 0; i < pos; i++) {
                            if (groupRes.get(i) != null) {
                                num = num + groupRes.get(i).getEffectResList().size();
                            }
                        }
                        int distance = num * DisplayUtil.dip2px(CutSpiralActivity.this, 100);
                        effectRecyclerView.scrollBy(distance - scrollOffset, 0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Preselects the starting effect's group only when its index is in range.
        if (initialGroupPos >= 0 && initialGroupPos < effectGroupResList.size()) {
            topBarAdapter.selectPosition(initialGroupPos);
            topBar.scrollToPosition(initialGroupPos);
        }

        // Effect recycle view
        final LinearLayoutManager layoutManager = new FixExceptionLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        effectRecyclerView.setLayoutManager(layoutManager);

        List<EffectRes> effectResList = EffectManagerNew.getInstance(this).getEffectsForEditor();
        if (effectResList == null) {
            return;
        }

        effectAdapter = new EffectListAdapter(this, effectResList);
        effectAdapter.setOnItemClickListener(new EffectListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(EffectRes res, int pos) {
                // Clicks are ignored until the reward controller exists; online effects go through
                // the unlock and download path.
                if (res != null && rewardAd != null) {
                    if (res.isOnlineRes()) {
                        selectOnlineEffect(res);
                    } else {
                        selectEffect(res);
                    }
                }
            }
        });

        effectRecyclerView.setAdapter(effectAdapter);
        // Scroll Listener
        effectRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dx is summed here so a tab tap can scroll by the difference from the target.
                scrollOffset += dx;

                // With no fully visible item this is -1, and the resulting get fails inside the
                // try.
                int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

                try {
                    EffectManagerNew effectManager = EffectManagerNew.getInstance(CutSpiralActivity.this);
                    List<EffectRes> effectRes = effectManager.getEffectsForEditor();
                    if (effectRes == null) {
                        return;
                    }
                    List<EffectGroupRes> groupRes = effectManager.getGroupsForEditor();
                    EffectRes curRes = effectRes.get(pos);

                    if (groupRes != null && groupRes.size() > 0) {
                        int groupPos = 0;
                        for (int i = 0; i < groupRes.size(); i++) {
                            EffectRes curGroupRes = (EffectRes) groupRes.get(i).getEffectResList().get(0);
                            if (curGroupRes.getGroupname().equals(curRes.getGroupname())) {
                                groupPos = i;
                                break;
                            }
                        }

                        topBarAdapter.selectPosition(groupPos);
                        topBar.scrollToPosition(groupPos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        try {
            effectRecyclerView.scrollToPosition(initialEffectPos);
            effectAdapter.setSelectedPosition(initialEffectPos);
            // scrollOffset is seeded at 100dp per item to match the initial scroll.
            scrollOffset = DisplayUtil.dip2px(this, 100) * initialEffectPos;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the reward controller with the rewarded loader; a reward applies onlineEffect, the
     * effect recorded by selectOnlineEffect.
     */
    private void setupRewardAd() {
        rewardAd = new RewardAdController();
        rewardAd.attachToActivity(this);
        rewardAd.setAdManager(getAdManager());
        rewardAd.setRewardListener(new RewardAdController.RewardListener() {
            @Override
            public void onRewarded() {
                applyOnlineEffect(onlineEffect);
            }
        });
    }

    /**
     * Loads the editor banner into ad_banner and keeps the loaded BannerAd in adView for the
     * lifecycle calls.
     */
    void loadBannerAd() {
        FrameLayout bannerAdContainer = findViewById(R.id.ad_banner);
        BannerAdLoader.forPlacement(AdPlacementIds.getEditorBannerId()).load(this, 4000, bannerAdContainer, new BannerAdLoader.Listener() {
                    @Override public void onAdClosed() { }
                    @Override public void onAdFailed(int i) { }
                    @Override public void onAdLoaded(BannerAd bannerAd) {
                        adView = bannerAd;
                    }
                });
    }

}
