/*
 * Runs the waterfall for one app-open placement. The constructor fills a queue with the enabled
 * loaders of a randomly picked AdLevelConfig level. loadNextAd starts them one at a time after the
 * AppOpenAdPolicy gates pass, and the manager's own onFailed, reached by a load error or a
 * timeout, moves to the next entry. onLoaded marks the manager ready and notifies the
 * ReadyListener. showIfReady shows the loaded ad once; for "base_appopenad", a manager that has
 * already shown, or is neither loading nor loaded, is replaced by a new instance in the
 * application's static appOpenAdManager field.
 */
package ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.miribex.blendeffect.adlevelpart.AdLevelConfig;
import com.miribex.blendeffect.application.PicLayerApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 1个广告也使用此类，加载，显示，去管理。
 * 共享展示控制策略， 共享配置；
 * 特殊配置除外.如加载超时，本地加载超时就超时了，
 */
public class AppOpenAdManager implements AppOpenAdLoader.LoadListener, AppOpenAdLoader.AdShowCallback {

    /**
     * The context is read from the current static instance before that instance is replaced, so
     * the field must already hold a manager.
     */
    public static void restartBaseAd() {
        String placement = "base_appopenad";
        Context context = PicLayerApplication.appOpenAdManager.getContext();
        PicLayerApplication.appOpenAdManager = new AppOpenAdManager(placement, context);
        PicLayerApplication.appOpenAdManager.loadNextAd();
    }


    private List<AppOpenAdLoader> adQueue = new ArrayList<>();
    /**
     * Only grows, so each loader is tried once per manager, and the queue is used up when
     * nextIndex reaches adQueue.size().
     */
    private int nextIndex = 0;
    private AppOpenAdLoader currentAd;
    private boolean loaded = false;
    private boolean loading = false;
    //共享内容
    private String placement;
    private Context context;
    private Activity activity;
    private boolean adShown;

    public AppOpenAdManager(String placement, Context context) {
        this.placement = placement;
        this.context = context;
        buildAdQueue();
    }

    private void buildAdQueue() {
        adShown = false;
        AdLevelConfig config = AdLevelConfig.load(context, placement);
        // pickRandomLevel may return null or an empty list; the queue then stays empty and
        // loadNextAd returns at once.
        List<AdLevelConfig.AdLevel> level = config.pickRandomLevel();
        if (level != null && level.size() > 0) {
            for (AdLevelConfig.AdLevel element : level) {
                AppOpenAdLoader loader = AppOpenAdFactory.createAd(context, element.getAdId(), element.getExtra());
                if (loader.isEnabled())
                    adQueue.add(loader);
            }
        }
    }

    @Override
    public void onLoaded() {
        // Detaching first means the loader's pending timeout finds no listener, so it cannot push
        // the waterfall forward after a success.
        currentAd.setListener(null);
        loaded = true;
        loading = false;
        if (listener != null)
            listener.onReady();
    }

    @Override
    public void onFailed() {
        // Reached for both a network error and a timeout, and detaching turns whichever arrives
        // second into a no-op. Example: a load error at 3 s moves to the second entry, and the
        // first loader's later timeout finds no listener.
        currentAd.setListener(null);
        loading = false;
        loadNextAd();
    }

    public void loadNextAd() {
        // Gates run in order: user type, interval since the last show, daily cap, random load
        // rate. Any failure leaves loading false, so a later showIfReady recreates the manager.
        if (!AppOpenAdPolicy.matchesUserType()) {
            return;
        }
        if (!AppOpenAdPolicy.isIntervalElapsed()) {
            return;
        }
        if (!AppOpenAdPolicy.isUnderDailyLimit()) {
            return;
        }
        if (!AppOpenAdPolicy.passesLoadRate()) {
            return;
        }
        if (adShown) {
            return;
        }
        if (nextIndex >= adQueue.size()) {
            return;
        }
        // The previous loader is detached and released before its queue slot is passed over, so it
        // can no longer call back into this manager.
        if (currentAd != null) {
            currentAd.setListener(null);
            currentAd.release();
        }

        currentAd = adQueue.get(nextIndex);
        nextIndex++;
        // Disabled loaders are skipped by recursing; nextIndex grows on every call, so the
        // recursion stops at the end of the queue.
        if(currentAd.isEnabled()){
            currentAd.setListener(this);
            loading = true;
            currentAd.load();
            currentAd.startTimeout();
        }else{
            loadNextAd();
        }

    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setActivity(Activity tempActivity) {
        activity = tempActivity;
    }

    private ReadyListener listener;


    public void showIfReady() {
        boolean recreate = false;
        // Neither loading nor loaded means the queue is used up or a policy gate refused; both
        // lead to recreation below.
        if (isLoading() || isLoaded()) {
        }else{
            recreate = true;
        }
        // 如果需要重新创建新的实例
        if(adShown||recreate){
            // Only the base placement is rebuilt; the new manager runs the policy gates again in
            // loadNextAd. Any other placement just returns without showing.
            if(placement.equals("base_appopenad")){
                // 这里对baseid进行特殊处理，重新生成对象
                PicLayerApplication.appOpenAdManager = new AppOpenAdManager(placement, context);
                PicLayerApplication.appOpenAdManager.loadNextAd();
            }
            return;
        }


        // countflag becomes 1 only when the ad is not yet shown, is loaded and currentAd is set.
        int countflag = 0;
        if (adShown) {

        } else if (!loaded) {

        } else if (currentAd == null) {

        } else {
            countflag = 1;
        }


        if (countflag == 1) {
            if (!adShown && loaded && currentAd != null) {
                currentAd.setActivity(activity);
                currentAd.show(this);
                // Set after show, so a second call takes the recreate path instead of showing the
                // same ad again.
                adShown = true;
            }
        }

    }


    public Context getContext() {
        return context;
    }


    public interface ReadyListener {
        void onReady();
    }
}
