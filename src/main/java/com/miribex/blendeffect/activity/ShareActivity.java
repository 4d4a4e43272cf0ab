package com.miribex.blendeffect.activity;

import a0.AdUtils;

import ab.PicLayerShareHelper;
import ab.ShareIntentHelper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import imaging.ImageLoader;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.adlevelpart.AdPlacementIds;
import com.miribex.blendeffect.adlevelpart.effectrewardad.RewardAdController;
import com.miribex.blendeffect.effect.cut.CutSpiralActivity;
import com.miribex.blendeffect.effect.cut.EffectGalleryActivity;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectOnlineRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import db.AppInstallChecker;

import eb.SharePackages;

import app.image.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.io.File;
import java.util.Random;

import analytics.Analytics;

import org.greenrobot.eventbus.ThreadMode;

import app.image.ClickThrottle;

import q0.FeedbackMailer;

import u0.InsetsHelper;

import x.BaseActivity;

import nativead.NativeAdLoader;

import ui.fullscreen.FullScreenActivity;

import rewardad.RewardedAdLoader;

import unlock.UnlockStore;

public class ShareActivity extends BaseActivity {
    /**
     * True only when the activity was started with the "uri_video" extra and no usable "uri"
     * extra; it switches every share button and the preview tap between video and image behaviour.
     */
    private boolean isVideo;
    /**
     * Holds the file path from whichever extra was used, for images and videos alike; video
     * sharing rebuilds a File from it on every click.
     */
    private String videoPath;
    private ImageView previewView;
    private Bitmap previewBitmap;
    /**
     * Full-screen layer that is visible only while the zoomed preview is open; its visibility is
     * also how onKeyDown knows the preview must be closed first.
     */
    private View touchMaskView;
    private Uri shareUri;
    int clickedIndex = 0; //index when click effect
    private EffectOnlineRes selectedOnlineRes;
    /**
     * Position of the last effect card accepted by selectEffect; onRewarded reuses it with
     * selectedOnlineRes to resume the same effect after the ad.
     */
    private int lastPosition;
    private RewardAdController rewardAdHelper;
    /**
     * Written before the click throttle runs, so it records the last tapped position even when the
     * tap itself is dropped.
     */
    private int pendingPosition;
    /**
     * Compared with each download message so that progress for another effect is ignored, and
     * passed to the edit screen by launchGallery.
     */
    EffectRes selectedEffect;
    /**
     * Factor by which the preview grows to fill the screen; set by computePreviewPivot and reused
     * by both zoom directions.
     */
    private float previewScale;
    /**
     * Lazily computed once and cached; null until the first zoom, and it stays null if no preview
     * bitmap exists.
     */
    private float[] previewPivot;

    /**
     * Must run after onCreate has set isVideo, videoPath and previewBitmap, since the tiktok row,
     * the play icon and the preview image all depend on them.
     */
    public void setupViews() {

        findViewById(R.id.share_back).setOnClickListener(new FullScreenActivity.CloseClickListener());
        findViewById(R.id.share_home).setOnClickListener(new BackHomeClickListener());
        findViewById(R.id.share_tiktok).setOnClickListener(new TikTokClickListener());
        findViewById(R.id.share_instagram).setOnClickListener(new InstagramClickListener());
        findViewById(R.id.share_facebook).setOnClickListener(new FacebookClickListener());
        findViewById(R.id.share_twitter).setOnClickListener(new TwitterClickListener());
        findViewById(R.id.share_more).setOnClickListener(new MoreShareClickListener());

        // The tiktok row is shown only for videos because its listener shares only through
        // shareVideoTo.
        if (isVideo == true) {
            findViewById(R.id.ly_share_icon_tiktok).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ly_share_icon_tiktok).setVisibility(View.GONE);
        }

        if (isVideo == true) {
            ImageView imageView = findViewById(R.id.share_top_preview_zoom);
            imageView.setImageResource(R.drawable.ic_share_zoom_play);
        }

        // Any tap on the mask closes the zoomed image, the same as pressing back.
        touchMaskView = findViewById(R.id.touch_event_mask_view);
        touchMaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePreview();
            }
        });
        previewView = findViewById(R.id.share_top_preview);
        previewView.setImageBitmap(previewBitmap); //preview shared image
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A video is opened in an external player instead of zooming; a missing file makes
                // the tap do nothing, and a device with no player only logs the exception.
                if (isVideo == true) { //only for video play
                    File mLocalFile = new File(videoPath);
                    if (mLocalFile.exists() == false) {
                        return;
                    }
                    Intent intentShare = new Intent(Intent.ACTION_VIEW);
                    // The content Uri plus the read grant lets the player open a file it could not
                    // read by path.
                    intentShare.setDataAndType(contentUri(mLocalFile), "video/mp4");
                    intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intentShare);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else { //zoom for image
                    showPreview();
                }
            }
        });

        setupLikeCards();
    }

    /**
     * Returns to the effect gallery screen; CLEAR_TOP with SINGLE_TOP reuses an existing instance
     * and removes activities above it instead of stacking a new one.
     */
    private class BackHomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Repeated taps within the throttle window are dropped, so only one home intent is
            // started.
            if (ClickThrottle.shouldHandle(ClickThrottle.BACK_HOME_KEY) == false) {
                return;
            }
            Intent intent_ = new Intent(ShareActivity.this, EffectGalleryActivity.class);
            intent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent_.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent_.putExtra("backhome", true);
            startActivity(intent_);
        }
    }

    /**
     * Always shares as video, which is why setupViews hides this button for images.
     */
    private class TikTokClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Analytics.logEvent("share_video_tiktok");
            shareVideoTo("com.zhiliaoapp.musically");
        }
    }

    /**
     * Each platform listener logs a separate analytics event for video and picture, then shares
     * the video file by package or the picture through shareUri.
     */
    private class InstagramClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isVideo == true) {
                Analytics.logEvent("share_video_ins");
                shareVideoTo(SharePackages.INSTAGRAM);
            } else {
                Analytics.logEvent("share_pic_ins");
                PicLayerShareHelper.share(ShareActivity.this, "# Pic Layer", shareUri, true);
            }

        }
    }

    private class FacebookClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isVideo == true) {
                Analytics.logEvent("share_video_fb");
                shareVideoTo(SharePackages.FACEBOOK);
            } else {
                Analytics.logEvent("share_pic_fb");
                ShareIntentHelper.share(ShareActivity.this, SharePackages.FACEBOOK, "shareTwitter", "#Piclayer", shareUri);
            }
        }
    }

    private class TwitterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isVideo == true) {
                Analytics.logEvent("share_video_twitter");
                shareVideoTo(SharePackages.TWITTER);
            } else {
                Analytics.logEvent("share_pic_twitter");
                ShareIntentHelper.share(ShareActivity.this, SharePackages.TWITTER, "shareTwitter", "#Piclayer", shareUri);
            }
        }
    }

    /**
     * Opens the system chooser without a target package, so no install check is needed here.
     */
    private class MoreShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isVideo == true) {
                Analytics.logEvent("share_video_more");
                // A missing path or deleted file makes the click do nothing, with no message to
                // the user.
                if (videoPath == null) {
                    return;
                }
                File file = new File(videoPath);
                if (file.exists() == false) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri(file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("video/mp4");
                intent.putExtra(Intent.EXTRA_TITLE, "sharevideo");
                intent.putExtra(Intent.EXTRA_TEXT, "#Piclayer");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Analytics.logEvent("share_pic_more");
                // A null package leaves the choice of target app to the helper.
                ShareIntentHelper.share(ShareActivity.this, null, "share", "#Piclayer", shareUri);
            }
        }
    }

    /** Another app gets a saved file through the app's FileProvider, never as a file:// Uri. */
    private Uri contentUri(File file) {
        // FileProvider builds the Uri from the authority "<package>.fileprovider"; getUriForFile
        // throws IllegalArgumentException when the file lies outside the provider's configured
        // paths.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    /**
     * Sends the video straight to one app. Each precondition fails silently except a missing app,
     * which shows a toast; for example an empty package name, a null path or a deleted file all
     * return with no feedback.
     */
    public void shareVideoTo(String pkgName) {
        if (pkgName == null || pkgName.length() <= 0) {
            return;
        }
        if (videoPath == null) {
            return;
        }
        File file = new File(videoPath);
        if (file.exists() == false) {
            return;
        }
        // Checking installation first gives the user a message, because setPackage with an absent
        // app would otherwise only reach the catch below.
        if (!AppInstallChecker.isInstalled(this, pkgName)) {
            // not install
            Toast toast = Toast.makeText(this, getResources().getString(com.backgrounderaser.cutout.photoeditor.R.string.warning_no_installed), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(pkgName);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, "sharevideo");
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(com.wang.avi.R.string.app_name));
            // The request code 10001 is not acted on, since onActivityResult only calls super.
            startActivityForResult(intent, 10001);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        // An image arrives as "uri"; only when it is null or empty is "uri_video" tried, and then
        // a frame from the video becomes the preview bitmap.
        videoPath = intent.getStringExtra("uri");
        if (videoPath == null || videoPath.equals("")) {
            String videoPathStr = intent.getStringExtra("uri_video");
            previewBitmap = extractVideoFrame(videoPathStr);
            videoPath = videoPathStr;
            // A null or empty video path leaves isVideo false, and the check below then closes the
            // activity.
            if (videoPath != null && videoPath.equals("") == false) {
                isVideo = true;
            }
        }

        // With neither extra usable there is nothing to show or share, so the activity finishes
        // before any view is set up.
        if (shareUri == null && (videoPath == null || videoPath.equals(""))) {
            finish();
            return;
        }

        // For images this parsed Uri, or its content:// form, is what gets shared. Video sharing
        // builds its own Uri from the file instead.
        shareUri = Uri.parse(videoPath);
        // Images are decoded through the content resolver for the preview; if that fails the user
        // sees a toast but sharing can still use shareUri.
        if (isVideo == false) {
            try {
                previewBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), shareUri);
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(this, "Sorry for not correct show preview picture", Toast.LENGTH_LONG);
                toast.show();
            }
            // A saved picture arrives as a file:// Uri; other apps get it as a content:// Uri.
            if ("file".equals(shareUri.getScheme())) {
                shareUri = contentUri(new File(shareUri.getPath()));
            }
        }
        // Views are wired only after previewBitmap and shareUri are settled, since setupViews puts
        // the bitmap on screen and listeners read both fields.
        setupViews();
        onLayoutReady();
        setupBase();
        onLayoutReady();
        FeedbackMailer feedbackMailer = FeedbackMailer.getInstance(this.getApplicationContext());
        // The feedback prompt and the fallback ad are alternatives: the ad is shown only when send
        // reports that no prompt was shown.
        boolean feedbackShown = feedbackMailer.send(FeedbackMailer.getConfig(), this, this.getString(com.wang.avi.R.string.app_name), "mailto:support@feedback.example");
        if (false == feedbackShown) {
            AdUtils.showFallbackAd(this);
        }
        // Registration must precede any download start, since download progress reaches this
        // screen only through onDownloadMessage.
        EventBus.getDefault().register(this);
        setupRewardAd();
        loadNativeAd();
        InsetsHelper.apply(findViewById(R.id.ll_share_top_bar), this);
    }

    protected void onLayoutReady() {
    }

    @Override
    protected void onSetupData() {
    }

    @Override
    protected void onPrepare() {
    }

    /**
     * The bitmap is detached from the view before recycling so the view never draws a recycled
     * bitmap; unregistering balances the register call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewView != null) {
            previewView.setImageBitmap(null);
        }
        if (previewBitmap != null && previewBitmap.isRecycled() == false) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so it can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadMessage(Message msg) {
        // Only messages whose arg2 is 3 are handled, the same 3 that downloadEffect passes to
        // downloadRes; other messages are ignored.
        if (msg.arg2 != 3) {
            return;
        }
        if (msg.obj instanceof EffectOnlineRes) {
            EffectOnlineRes onlineRes = (EffectOnlineRes) msg.obj;
            // When a card has been chosen, events for any other resource are dropped, so an older
            // download cannot open the editor or move the ring.
            if (selectedEffect != null) {
                if (selectedEffect.equals(onlineRes) == false) { //not click effect
                    return;
                }
            }
            // Error and finish both hide the progress overlay; on finish arg1 is handed to
            // launchGallery as the effect index, while for progress arg1 is the ring value.
            if (onlineRes.getDownloadMessage().equals("DownloadError")) {
                findViewById(R.id.download_progressBar).setVisibility(View.GONE);
            } else if (onlineRes.getDownloadMessage().equals("DownloadFinish")) {
                findViewById(R.id.download_progressBar).setVisibility(View.GONE);
                //start edit activity
                launchGallery(msg.arg1);
            } else if (onlineRes.getDownloadMessage().equals("DownloadProgress")) {
                RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_dl);
                ringProgressBar.setProgress(msg.arg1);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes layers in priority order: the reward ad first, then the download overlay,
        // then the zoomed preview; only when none is open does the normal back action run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // video ads - focus back
            if (rewardAdHelper != null && rewardAdHelper.onBackPressed()) {
                return true;
            }
            if (findViewById(R.id.download_progressBar).getVisibility() == View.VISIBLE) {
                findViewById(R.id.download_progressBar).setVisibility(View.GONE);
                return true;
            }
            if (touchMaskView.getVisibility() == View.VISIBLE) {
                hidePreview();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the frame the retriever picks when no time is given, or null when the path cannot be
     * read; the retriever is released in every case.
     */
    public Bitmap extractVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap mBitmap = null;
        try {
            retriever.setDataSource(videoPath);
            mBitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mBitmap;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Created once per activity; the reward listener resumes the effect stored in
     * selectedOnlineRes and lastPosition when the user earns the reward.
     */
    private void setupRewardAd() {
        rewardAdHelper = new RewardAdController();
        rewardAdHelper.attachToActivity(this);
        rewardAdHelper.setAdManager(RewardedAdLoader.getInstance(AdPlacementIds.getRewardedAdId()));
        rewardAdHelper.setRewardListener(new RewardAdController.RewardListener() {
            @Override
            public void onRewarded() {
                handleOnlineEffect(selectedOnlineRes, lastPosition);
            }
        });
    }

    /**
     * An already downloaded effect opens the picker at once; otherwise the download starts and
     * onDownloadMessage opens the picker when it finishes.
     */
    private void handleOnlineEffect(EffectOnlineRes res, int position) {
        if (res.isDownloaded()) {
            launchGallery(position);
        } else {
            downloadEffect(res, position);
        }
    }

    /**
     * Called only for online effects, which makes the cast to EffectOnlineRes hold.
     */
    private void handleEffectWithAd(EffectRes res, int position) {
        if (res == null) {
            return;
        }
        selectedOnlineRes = (EffectOnlineRes) res;
        // A recommended effect that UnlockStore has not unlocked shows the watch-ad dialog instead
        // of opening. After a reward, onRewarded continues with selectedOnlineRes and
        // lastPosition.
        if (selectedOnlineRes.isRec()) {
            if (!UnlockStore.isUnlocked(this, selectedOnlineRes.getName())) {
                // Without a reward controller a locked effect cannot be unlocked, so the tap is
                // ignored.
                if (rewardAdHelper == null) {
                    return;
                }
                findViewById(R.id.effect_watch_ad_dialog_container).setVisibility(View.VISIBLE);
                rewardAdHelper.setEffect(selectedOnlineRes);
            } else {
                handleOnlineEffect(selectedOnlineRes, position);
            }
        } else {
            handleOnlineEffect(selectedOnlineRes, position);
        }
    }

    /**
     * Entry point for both effect cards. The throttle can drop the tap after pendingPosition is
     * stored; otherwise selectedEffect and lastPosition are set before the null check, so a null
     * effect still clears the selection.
     */
    private void selectEffect(final int position, final EffectRes effect) {
        pendingPosition = position;
        if (ClickThrottle.shouldHandle(ClickThrottle.SHARE_EFFECT_KEY) == false) {
            return;
        }
        this.selectedEffect = effect;
        lastPosition = position;
        if (effect == null) {
            return;
        }
        if (effect.isOnlineRes()) {
            handleEffectWithAd(effect, position);
        } else {
            launchGallery(position); //local effect, no download needed
        }
    }

    /**
     * Reverses showPreview: the view is hidden while it shrinks from previewScale back to 1 around
     * the same pivot, then shown again and the dark background removed when the animation ends.
     */
    private void hidePreview() {
        touchMaskView.setVisibility(View.GONE);
        findViewById(R.id.share_top_preview_zoom).setVisibility(View.VISIBLE);
        previewView.setVisibility(View.INVISIBLE);
        try {
            // If no bitmap was loaded, previewPivot stays null, so the array access throws and the
            // catch below ends the method with the mask already hidden.
            if (previewPivot == null) {
                computePreviewPivot();
            }
            ScaleAnimation scaleAnim = new ScaleAnimation(previewScale, 1, previewScale, 1, previewPivot[0], previewPivot[1]);
            scaleAnim.setDuration(300);
            previewView.setAnimation(scaleAnim);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    previewView.setVisibility(View.VISIBLE);
                    findViewById(R.id.maksview_bg).setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scaleAnim.start();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Zooms the preview from its normal size to previewScale around previewPivot over 300 ms; the
     * mask and dark background appear first so taps during the zoom reach the mask.
     */
    private void showPreview() {
        touchMaskView.setVisibility(View.VISIBLE);
        findViewById(R.id.share_top_preview_zoom).setVisibility(View.INVISIBLE);
        findViewById(R.id.maksview_bg).setVisibility(View.VISIBLE);
        previewView.setVisibility(View.INVISIBLE);
        try {
            if (previewPivot == null) {
                computePreviewPivot();
            }
            ScaleAnimation scaleAnim = new ScaleAnimation(1, previewScale, 1, previewScale, previewPivot[0], previewPivot[1]);
            scaleAnim.setDuration(300);
            // Keeping the final scale after the animation leaves the image enlarged until
            // hidePreview animates it back.
            scaleAnim.setFillAfter(true); //fix can not reply again
            previewView.setAnimation(scaleAnim);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    previewView.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scaleAnim.start();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Priority is rec, then hot, then new; an effect with none of these flags leaves the badge
     * image unchanged.
     */
    private void setBadgeIcon(ImageView badgeImageView, EffectRes effectRes) {
        if (badgeImageView == null || effectRes == null) {
            return;
        }
        if (effectRes.isRec()) {
            badgeImageView.setImageResource(R.drawable.ic_item_rec);
        } else if (effectRes.isHot()) {
            badgeImageView.setImageResource(R.drawable.ic_item_hot);
        } else if (effectRes.isNew()) {
            badgeImageView.setImageResource(R.drawable.ic_item_new);
        }
    }

    /**
     * Any failure while loading the native ad is only logged, so the share screen still works
     * without it.
     */
    private void loadNativeAd() {
        try {
            FrameLayout frameLayoutNativeAD = findViewById(R.id.ly_nativead_container);
            NativeAdLoader.getInstance(getApplicationContext(), AdPlacementIds.getShareNativeId()).show(this, frameLayoutNativeAD, 8000 * 2 + 2000, R.layout.native_ad_style_share, null);
            AdUtils.refreshAds(this);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Shows one or two "like" cards chosen from the effect list. For example with 5 effects and
     * randomIndex 4, the second card wraps to index 0; with only one effect just the first card is
     * shown. An empty list shows no cards, and nextInt is never called with zero.
     */
    private void setupLikeCards() {
        try {
            int total = EffectManagerNew.getInstance(this).getCount();
            if (total > 0) {
                findViewById(R.id.txt_like_tag).setVisibility(View.VISIBLE);
                findViewById(R.id.img_like_card1).setVisibility(View.VISIBLE);
                Random random = new Random();
                final int randomIndex = random.nextInt(total);
                final EffectRes effect1 = EffectManagerNew.getInstance(this).getItem(randomIndex);
                // A null first effect leaves its card visible but without image or click handler,
                // and no second card is set up.
                if (effect1 == null) {
                    return;
                }
                ImageView imageView1 = findViewById(R.id.img_like_1);
                ImageView badgeImageView1 = findViewById(R.id.img_like_1_icon);
                setBadgeIcon(badgeImageView1, effect1);
                ImageLoader.load(effect1.getDisIconPath(), imageView1, R.drawable.bg_placeholder);
                imageView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectEffect(randomIndex, effect1);
                    }
                });
                if (total > 1) {
                    findViewById(R.id.img_like_card2).setVisibility(View.VISIBLE);
                    int randomIndex2 = randomIndex + 1;
                    if (randomIndex2 >= total) {
                        randomIndex2 = 0;
                    }
                    final int index2 = randomIndex2;
                    final EffectRes effect2 = EffectManagerNew.getInstance(this).getItem(randomIndex2);
                    if (effect2 == null) {
                        return;
                    }
                    ImageView imageView2 = findViewById(R.id.img_like_2);
                    ImageView badgeImageView2 = findViewById(R.id.img_like_2_icon);
                    setBadgeIcon(badgeImageView2, effect2);
                    ImageLoader.load(effect2.getDisIconPath(), imageView2, R.drawable.bg_placeholder);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectEffect(index2, effect2);
                        }
                    });
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    //open gallery
    private void launchGallery(int index) {
        clickedIndex = index;
        Analytics.onEvent(this, "EffectShareTemplateClick");
        Intent intent = new Intent(this, GalleryActivity.class);
        int selectManyPhotoNumber = 1;
        intent.putExtra("max_select_pic_number_key", selectManyPhotoNumber);
        intent.putExtra("show_people_tip_key", true);
        Intent intentEdit = new Intent(this, CutSpiralActivity.class);
        intentEdit.putExtra("type", "uri");
        intentEdit.putExtra("SelIndex", clickedIndex);
        intentEdit.putExtra("cut_effect", selectedEffect);
        intentEdit.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("next_activity_intent", intentEdit);
        startActivity(intent);
    }

    /**
     * Finds the scale and pivot that move the preview to the centre of the screen, filling it as
     * far as the aspect ratio allows. Example: a 400x300 view at screen position (340, 200) on a
     * 1080x1920 screen gives ratio min(2.7, 6.4) = 2.7, target corner (0, 555), delta (-340, 355)
     * and a pivot near (200, -208.8).
     */
    private void computePreviewPivot() {
        // Without a bitmap nothing is computed, leaving previewScale at 0 and previewPivot null.
        if (previewBitmap == null) {
            return;
        }
        int imageWidth = previewView.getWidth();
        int imageHeight = (int) ((1.0f * previewView.getHeight()) / previewView.getWidth() * imageWidth);
        ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
        layoutParams.height = imageHeight;
        previewView.setLayoutParams(layoutParams);
        previewView.setImageBitmap(previewBitmap);
        float widthRatioClipping = (float) DisplayUtil.getScreenWidth(this) / previewView.getWidth();
        float heightRatioClipping = (float) DisplayUtil.getScreenHeight(this) / imageHeight;
        float ratio = Math.min(widthRatioClipping, heightRatioClipping);
        previewScale = ratio;

        float tx = (DisplayUtil.getScreenWidth(this) - previewView.getWidth() * ratio) * 0.5f;
        float ty = (DisplayUtil.getScreenHeight(this) - imageHeight * ratio) * 0.5f;
        tx = Math.round(tx);
        ty = Math.round(ty);

        int[] locations = new int[2];
        previewView.getLocationOnScreen(locations);
        float deltaX = tx - locations[0];
        float deltaY = ty - locations[1];
        // The view's own top-left corner (0, 0) is the point to move, so the pivot is chosen so
        // that scaling lands that corner on the screen-centred position.
        previewPivot = computeTranslation(new float[]{0, 0}, new float[]{deltaX, deltaY}, ratio);
    }

    // pivot that maps sourcePoint onto dstPoint when scaled by scaleRatio
    private float[] computeTranslation(float[] sourcePoint, float[] dstPoint, float scaleRatio) {
        float[] pivot = new float[2];
        if (scaleRatio != 1) {
            pivot[0] = (dstPoint[0] - sourcePoint[0] * scaleRatio) / (1 - scaleRatio);
            pivot[1] = (dstPoint[1] - sourcePoint[1] * scaleRatio) / (1 - scaleRatio);
        }
        return pivot;
    }

    /**
     * Starts the download and shows the progress overlay with the ring reset to 0; later progress,
     * errors and completion arrive through onDownloadMessage, and back hides the overlay without
     * cancelling the download.
     */
    private void downloadEffect(final EffectOnlineRes effectOnlineRes, int position) {
        effectOnlineRes.downloadRes(this, position, 3);
        findViewById(R.id.download_progressBar).setVisibility(View.VISIBLE);
        RingProgressBar ringProgressBar = findViewById(R.id.progress_bar_dl);
        ringProgressBar.setProgress(0);
    }

}
