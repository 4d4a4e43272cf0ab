/*
 * Base for app-open loaders. It keeps the listener and the enabled, loaded and failed flags that
 * subclasses set from their load callbacks. It also provides startTimeout, which sleeps on a
 * background thread and then posts to a Handler that reports onFailed to the current listener.
 * AppOpenAdManager calls setListener, load and startTimeout in that order.
 */
package ads.appopen;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public abstract class AppOpenAdLoader {

    protected LoadListener listener;
    private boolean enabled;
    private boolean loaded;
    private boolean failed;

    public void startTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep is in milliseconds: the default of 120 seconds becomes 120000 ms.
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
     * The no-argument Handler binds to the Looper of the thread that constructs the loader, so
     * loaders must be created on a thread that has one, normally the main thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This fires whenever the timeout elapses and a listener is still set.
            // AppOpenAdManager stops it from firing after a result by calling setListener(null) in
            // both onLoaded and onFailed.
            if (listener != null)
                listener.onFailed();
        }
    };
    private boolean shown = false;

    protected int getTimeoutSeconds() {
        return 120;
    }

    public abstract void setListener(LoadListener listener);

    public abstract void load();

    public abstract void release();

    public abstract void setActivity(Activity activity);

    public abstract void show(AdShowCallback callback);


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public interface LoadListener {
        void onLoaded();

        void onFailed();
    }

    public interface AdShowCallback {
    }


}
