/*
 * Base class for the general ad loaders that AdLoaderFactory creates. Subclasses implement load
 * and show with an Activity and a listener, and they set the loaded, failed and enabled flags kept
 * here. startTimeout waits getTimeoutSeconds, 10 by default, on a background thread. A Handler
 * then reports onFailed to the listener field only if neither flag has been set, so a result that
 * arrived in time suppresses the timeout.
 */
package ads.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public abstract class AdLoader {

    protected String adUnitId;
    protected AdLoadListener listener;
    private boolean enabled;
    private boolean loaded;
    private boolean failed;

    public void startTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The default of 10 seconds becomes a 10000 ms sleep before the message is
                    // posted.
                    Thread.sleep(getTimeoutSeconds() * 1000);
                    timeoutHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Created without a Looper argument, so it uses the Looper of the thread constructing the
     * loader, and handleMessage runs there.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: a load that finishes at 4 s sets loaded, and the 10 s timeout then returns
            // here without calling the listener.
            if (isLoaded())
                return;
            if (isFailed())
                return;
            if (listener != null)
                listener.onFailed();
        }
    };
    boolean shown = false;
    private boolean everShown = false;

    protected int getTimeoutSeconds() {
        return 10;
    }

    public abstract void load(Activity ac, AdLoadListener listener);

    public abstract void show(Activity ac, AdEventListener listener);


    public boolean isFailed() {
        return failed;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public interface AdLoadListener {
        void onLoaded();

        void onFailed();
    }

    public interface AdEventListener {

        void onAdDismissed();

        void onAdFailedToShow();

        void onAdShown();

        void onAdClicked();

        void onAdProgress(int progress);

        void onAdResult(boolean flag, String errMsg);
    }


}
