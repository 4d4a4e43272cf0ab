/*
 * A base FragmentActivity that removes the title bar and sets the fullscreen window flag in
 * onCreate. It gives subclasses a click listener that finishes the activity, and it finishes the
 * activity directly on the back key.
 */
package ui.fullscreen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

/**
 * 沉浸式全屏
 */
public class FullScreenActivity extends FragmentActivity {

    private int pressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is set, so subclasses call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so the Activity's default key handling is bypassed;
        // every key returns false, which reports it as not consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: //监控/拦截菜单键
                break;
            case KeyEvent.KEYCODE_BACK: //监控/拦截返回键
                // The back key finishes the activity on key-down rather than waiting for key-up.
                finish();//直接在此处添加需要执行退出的代码
                return false;
            case KeyEvent.KEYCODE_POWER://Power 键
                break;
        }
        return false;
    }

}
