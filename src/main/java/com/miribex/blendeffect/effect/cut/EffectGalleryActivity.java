/*
 * Home screen of effect templates: a horizontal strip of group tabs above a ViewPager with one
 * two-column grid per group, both rebuilt each time the effect manager notifies this Observer.
 * Tapping a template stores it as currentEffect and then passes several gates in order: for online
 * effects, a reward ad when the effect is a locked recommendation, then a download if it is not
 * yet on the device, then a storage or media permission check, and finally openGallery.
 * pendingPosition and onlineEffect carry the clicked item across the asynchronous ad, download and
 * permission callbacks. Download progress arrives as EventBus Message objects handled on the main
 * thread.
 */
package com.miribex.blendeffect.effect.cut;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.adlevelpart.AdPlacementIds;
import com.miribex.blendeffect.adlevelpart.effectrewardad.RewardAdController;
import com.miribex.blendeffect.effect.spiral.EffectGroupRes;
import com.miribex.blendeffect.effect.spiral.EffectManagerNew;
import com.miribex.blendeffect.effect.spiral.EffectOnlineRes;
import com.miribex.blendeffect.effect.spiral.EffectRes;
import com.miribex.blendeffect.gallery.view.GalleryActivity;

import app.image.ClickThrottle;

import java.util.List;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EffectGalleryActivity extends AppCompatActivity implements Observer {

    /**
     * Created by setupRewardAd at the end of onCreate; grid clicks are ignored while it is null.
     */
    RewardAdController rewardAdManager;
    boolean isReady = false;
    private EffectGroupAdapter groupAdapter;
    private final UpgradeDialogHelper upgradeDialogHelper
            = new UpgradeDialogHelper();

    private ViewPager viewPager;
    /**
     * The template chosen last; openGallery puts it into the next-activity intent, and
     * onDownloadMessage uses it to ignore downloads of other effects.
     */
    private EffectRes currentEffect;
    // Drip preset callback
    private final EffectSampleDialog sampleDialog = new EffectSampleDialog() {
        // Confirming the sample dialog replaces currentEffect with a built-in Drip effect from
        // bundled asset paths and then enters the same permission step as a grid click, without
        // changing pendingPosition.
        @Override
        public void trackOkClick() {
            super.trackOkClick();
            currentEffect = new EffectRes();
            currentEffect.setName(EffectManagerNew.DEFFAULT_EFFECT_SAMPLE_NAME);
            currentEffect.setGroupname("Drip");
            currentEffect.setFgPath("effect_de/drip_103/main_fg.png");
            currentEffect.setBgPath("effect_de/drip_103/main_bg.png");
            currentEffect.setIconPath("effect_de/drip_103/icon.png");
            currentEffect.setDisIconPath("effect_de/drip_103/icon.png");
            currentEffect.setType(EffectRes.Type.Drip);
            // Android 13 (API 33) and later use the media permissions, and older versions use the
            // storage permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.ensureMediaPermission(EffectGalleryActivity.this);
            } else {
                PermissionHelper.ensureStoragePermission(EffectGalleryActivity.this);
            }
        }
    };
    /**
     * Stays -1 until the first click; written by handleEffectClick and requestGalleryPermission,
     * and read by downloadEffect and the reward listener.
     */
    private int pendingPosition = -1;

    /**
     * When the permission is already held, the granted callback runs inside this call, so
     * openGallery may start before it returns.
     */
    private void requestGalleryPermission(int position) {
        pendingPosition = position;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.ensureMediaPermission(this);
        } else {
            PermissionHelper.ensureStoragePermission(this);
        }
    }

    private List<EffectGalleryAdapter> gridAdapters = new java.util.ArrayList<>();


    private views.ViewPagerAdapter pagerAdapter;

    /**
     * The online effect waiting on a reward ad; the reward listener opens or downloads this
     * object.
     */
    EffectOnlineRes onlineEffect = null;

    /**
     * Casts res to EffectOnlineRes, so it is called only for online resources, as the grid
     * listener does. A recommended effect that is still locked shows the watch-ad dialog and hands
     * the effect to the reward controller, while an unlocked or non-recommended effect goes
     * straight to openOrDownload. With no reward controller, the locked case drops the click
     * silently.
     */
    private void handleEffectClick(EffectRes res, int position) {
        if (res == null || position < 0) return;

        // The download and the reward callback both carry the clicked position.
        pendingPosition = position;

        onlineEffect = (EffectOnlineRes) res;

        if (onlineEffect.isRec()) {
            if (!unlock.UnlockStore.isUnlocked(this, onlineEffect.getName())) {
                if (rewardAdManager == null) return;

                findViewById(R.id.effect_watch_ad_dialog_container)
                        .setVisibility(View.VISIBLE);

                rewardAdManager.setEffect(onlineEffect);

            } else {
                openOrDownload(onlineEffect, position);
            }

        } else {
            openOrDownload(onlineEffect, position);
        }
    }

    private void hideLoadingIfLoaded() {

        // The spinner is hidden only once the manager has entries; the change is posted to the
        // view's message queue instead of being applied inside the caller.
        if (EffectManagerNew.getInstance(EffectGalleryActivity.this).getCount() > 0) {

            View progress = findViewById(com.mbridge.msdk.reward.R.id.progressBar);

            progress.post(() -> progress.setVisibility(View.GONE));

        }

    }

    /**
     * The watch-ad dialog starts hidden. On reward, the listener reuses the onlineEffect and
     * pendingPosition stored by handleEffectClick, so both must be set before the ad is shown.
     */
    private void setupRewardAd() {

        findViewById(R.id.effect_watch_ad_dialog_container)
                .setVisibility(View.GONE);

        rewardAdManager = new RewardAdController();
        rewardAdManager.attachToActivity(this);

        rewardAdManager.setAdManager(getAdHelper());

        rewardAdManager.setRewardListener(new RewardAdController.RewardListener() {
            @Override
            public void onRewarded() {
                openOrDownload(onlineEffect, pendingPosition);
            }
        });
    }


    /**
     * Called from onResume to preload the rewarded ad; a null loader or a thrown exception only
     * skips the loading.
     */
    private void showAd() {

        try {
            if (getAdHelper() != null) {
                getAdHelper().load(this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A downloaded effect moves on to the permission step with the clicked position; any other
     * effect starts a download, and the finished-download message resumes the flow.
     */
    private void openOrDownload(EffectOnlineRes res, int position) {
        if (res.isDownloaded()) {
            requestGalleryPermission(position);
        } else {
            downloadEffect(res);
        }
    }

    /**
     * ClickThrottle, keyed on the gallery action, drops quick repeat calls. The gallery is asked
     * for one picture and is given a nested CutSpiralActivity intent under next_activity_intent
     * that carries currentEffect, which may be null, under cut_effect.
     */
    protected void openGallery() {
        if (!ClickThrottle.shouldHandle(ClickThrottle.HOME_GALLERY_KEY)) {
            return;
        }
        Intent intent = new Intent(this, GalleryActivity.class);


        intent.putExtra("max_select_pic_number_key", 1);

        intent.putExtra("show_people_tip_key", true);


        Intent relaunchIntent = new Intent(this, CutSpiralActivity.class);
        relaunchIntent.putExtra("type", "uri");
        relaunchIntent.putExtra("cut_effect", currentEffect);

        intent.putExtra("next_activity_intent", relaunchIntent);


        startActivity(intent);

        // "unknow" stands in for the name and group when no effect is set; both events are logged
        // after the gallery is started.
        String clickId = currentEffect != null ? currentEffect.getName() : "unknow";
        String groupId = currentEffect != null ? currentEffect.getGroupname() : "unknow";
        analytics.Analytics.logEvent(null, "Effect_page_click_" + groupId, "df", clickId, true);
        analytics.Analytics.logEvent(null, "EffectTemplateClick_" + groupId, "df", clickId, true);

    }

    /**
     * Passes pendingPosition and code 2 to the download; onDownloadMessage accepts only messages
     * whose arg2 is 2, and it reads arg1 as that position on finish and as the progress value
     * during download. The progress ring is shown and reset to 0.
     */
    public void downloadEffect(EffectOnlineRes effect) {

        effect.downloadRes(this, pendingPosition, 2);

        findViewById(R.id.download_progressBar)
                .setVisibility(View.VISIBLE);

        ((io.netopen.hotbitmapgg.library.view.RingProgressBar)
                findViewById(R.id.progress_bar_dl)).setProgress(0);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The observer is added before getData, so a notification raised while loading reaches
        // update; if the data is already loaded, hideLoadingIfLoaded hides the spinner at once.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_effectgallery);

        EffectManagerNew.getInstance(this).addObserver(EffectGalleryActivity.this);
        EffectManagerNew.getInstance(this).getData(this, null);

        findViewById(R.id.ly_network_error).setVisibility(View.GONE);
        findViewById(com.mbridge.msdk.reward.R.id.progressBar).setVisibility(View.VISIBLE);

        findViewById(R.id.recyclerview_top).setVisibility(View.VISIBLE);
        findViewById(R.id.view_pager).setVisibility(View.VISIBLE);
        hideLoadingIfLoaded();

        EventBus.getDefault().register(this);

        upgradeDialogHelper.checkUpgrade(this);

        analytics.Analytics.logPage("Homepage");

        Log.d("xlbtest", "android.os.Build.MODEL: " + android.os.Build.MODEL);

        sampleDialog.show(this);
        setupRewardAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the tab and grid adapters and stops observing the manager; EventBus is
        // unregistered after super.onDestroy.
        if (groupAdapter != null) {
            groupAdapter.reset();
        }

        EffectManagerNew.getInstance(this).deleteObserver(this);

        // gridAdapters holds the grid adapters of the current pages.
        for (EffectGalleryAdapter adapter : gridAdapters) {
            adapter.reset();
        }

        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadMessage(Message msg) {

        // Filters in order: arg2 must be 2, obj must be an EffectOnlineRes, and obj must equal
        // currentEffect if one is set. For example, a progress message for another effect is
        // dropped while a template is selected, but any effect passes while currentEffect is null.
        if (msg.arg2 != 2) return;

        Object obj = msg.obj;

        if (!(obj instanceof EffectOnlineRes)) return;

        EffectOnlineRes effect = (EffectOnlineRes) obj;

        if (currentEffect != null && !currentEffect.equals(effect)) return;

        if (effect.getDownloadMessage().equals("DownloadError")) {

            findViewById(R.id.download_progressBar).setVisibility(View.GONE);

        } else if (effect.getDownloadMessage().equals("DownloadFinish")) {

            findViewById(R.id.download_progressBar).setVisibility(View.GONE);

            // The downloaded effect becomes currentEffect, and arg1 is used as the clicked
            // position for the permission step.
            currentEffect = (EffectRes) msg.obj;

            requestGalleryPermission(msg.arg1);

        } else if (effect.getDownloadMessage().equals("DownloadProgress")) {

            ((io.netopen.hotbitmapgg.library.view.RingProgressBar)
                    findViewById(R.id.progress_bar_dl))
                    .setProgress(msg.arg1);

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is first offered to the reward controller, then used to hide a visible download
        // overlay; the default handling runs only when neither takes it. No cancel call is made
        // here, so only the overlay is hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (rewardAdManager != null && rewardAdManager.onBackPressed()) {
                return true;
            }

            if (findViewById(R.id.download_progressBar)
                    .getVisibility() == View.VISIBLE) {

                findViewById(R.id.download_progressBar)
                        .setVisibility(View.GONE);

                return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The sample dialog's video is paused here and restarted in onResume.
        sampleDialog.pauseVideo();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // Request codes 0 (storage) and 1 (media) are mapped back to the granted callbacks by
        // PermissionHelper.
        PermissionHelper.handlePermissionResult(
                this,
                requestCode,
                grantResults
        );

    }

    @Override
    protected void onResume() {
        super.onResume();

        sampleDialog.playVideo();

        showAd();
    }

    @Override
    public void update(java.util.Observable observable, Object o) {

        // Notifications that arrive while the activity is finishing are ignored.
        if (isFinishing()) return;

        hideLoadingIfLoaded();

        RecyclerView recyclerView = findViewById(R.id.recyclerview_top);

        // The rebuild is posted to the tab list. A notification argument equal to
        // "date_error_click" only shows a network toast and leaves the UI as it is; otherwise the
        // old tab adapter is reset and the tabs, pages and listeners are rebuilt from
        // getGroupsForHome. A null group list stops after that reset and does not touch the pager.
        recyclerView.post(() -> {

            try {
                if (o != null && o.equals("date_error_click")) {

                    Toast.makeText(
                            this,
                            "Bad Network,Please Try Again",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (groupAdapter != null) {
                groupAdapter.reset();
            }

            List<EffectGroupRes> groups =
                    EffectManagerNew.getInstance(this)
                            .getGroupsForHome();

            if (groups == null) return;

            groupAdapter = new EffectGroupAdapter(this, true, groups);

            recyclerView.setAdapter(groupAdapter);

            recyclerView.setLayoutManager(
                    new com.miribex.blendeffect.utils.FixExceptionLinearLayoutManager(
                            this,
                            RecyclerView.HORIZONTAL,
                            false
                    )
            );

            groupAdapter.setOnTabClickListener(
                    (res, position) -> {

                        // Ignores tabs with no matching page; for example, position 5 is ignored
                        // when the pager has 5 pages.
                        if (pagerAdapter == null) return;

                        int count = pagerAdapter.getCount();

                        if (count <= 0 || position >= count) return;

                        viewPager.setCurrentItem(position);

                    }
            );

            // viewPager and pagerAdapter are both assigned only in this rebuild, so the tab
            // listener sees them as null until the first successful update.
            viewPager = findViewById(R.id.view_pager);

            List<View> pages = new java.util.ArrayList<>();

            // The pages of an earlier update are replaced, so their grid adapters are released.
            for (EffectGalleryAdapter adapter : gridAdapters) {
                adapter.reset();
            }
            gridAdapters.clear();

            // One page per group, so a page index matches the position of its tab.
            for (int pageIndex = 0; pageIndex < groups.size(); pageIndex++) {

                View page = View.inflate(
                        this,
                        R.layout.view_gallery_viewpager_item,
                        null
                );

                RecyclerView grid =
                        page.findViewById(R.id.recyclerview);

                GridLayoutManager gridManager =
                        new com.miribex.blendeffect.utils.FixExceptionGirdLayoutManager(
                                this,
                                2,
                                GridLayoutManager.VERTICAL,
                                false
                        );

                // Copied to an effectively final local so the anonymous SpanSizeLookup can capture
                // it.
                int finalPageIndex = pageIndex;

                // the item after the group's effects spans the full row
                gridManager.setSpanSizeLookup(
                        new GridLayoutManager.SpanSizeLookup() {

                            @Override
                            public int getSpanSize(int position) {

                                try {

                                    // Example: for a group with 6 effects, positions 0 to 5 take
                                    // one span each (three rows of two) and position 6 takes both
                                    // spans; any exception, such as an index out of range, falls
                                    // back to a span of 1.
                                    if (position ==
                                            groups.get(finalPageIndex)
                                                    .getEffectResList()
                                                    .size()) {

                                        return 2;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return 1;
                            }
                        }
                );

                grid.setLayoutManager(gridManager);

                grid.addItemDecoration(
                        new views.GridItemDecoration(this)
                );

                EffectGalleryAdapter gridAdapter =
                        new EffectGalleryAdapter(
                                this,
                                pageIndex,
                                groups
                        );

                gridAdapter.setOnItemClickListener(
                        (res, position) -> {

                            analytics.Analytics.trackEvent(
                                    EffectGalleryActivity.this,
                                    "HomeClickTemplate"
                            );

                            // Clicks are ignored until the reward controller exists, even for
                            // local effects.
                            if (res == null || rewardAdManager == null)
                                return;


                            // Set before branching so that openGallery and the download-message
                            // filter both see the clicked effect.
                            currentEffect = res;

                            if (res.isOnlineRes()) {

                                handleEffectClick(res, position);

                            } else {

                                // Local effects skip the reward ad and the download and go
                                // straight to the permission step.
                                requestGalleryPermission(position);

                            }

                        }
                );


                grid.setAdapter(gridAdapter);

                // Kept so that the next update or onDestroy can reset this adapter.
                gridAdapters.add(gridAdapter);

                pages.add(page);

            }

            pagerAdapter = new views.ViewPagerAdapter(pages);

            viewPager.setAdapter(pagerAdapter);

            // Only the listener of the latest update stays attached.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {

                            // Keeps the tab strip in step with the pager by selecting and
                            // scrolling to the tab at the page index.
                            groupAdapter.selectPosition(position);

                            recyclerView.scrollToPosition(position);

                        }

                        @Override
                        public void onPageScrolled(int position,
                                                   float offset,
                                                   int offsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                    }
            );

        });

    }

    /**
     * Called by PermissionHelper, either at once when the permissions are already held or from the
     * permission result; both paths end in the same gallery launch.
     */
    void onStoragePermissionGranted() {
        openGallery();
    }

    void onMediaPermissionGranted() {
        openGallery();
    }

    /**
     * Looks up the shared loader for the rewarded placement id on every call.
     */
    protected rewardad.RewardedAdLoader getAdHelper() {
        return rewardad.RewardedAdLoader.getInstance(AdPlacementIds.getRewardedAdId());
    }
}
