package x;

import ui.fullscreen.FullScreenActivity;

/**
 * Full-screen base page whose onCreate calls setupBase() once its views are set up, which runs
 * the two template hooks in order.
 */
public abstract class BaseActivity extends FullScreenActivity {

    protected void setupBase() {
        onPrepare();
        onSetupData();
    }

    protected abstract void onPrepare();

    protected abstract void onSetupData();
}
