package u0;

import android.app.Activity;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a top bar by the status bar / display cutout height, so it stays clear of them when the
 * page is drawn edge to edge.
 */
public class InsetsHelper {

    public static void apply(View topBar, Activity activity) {
        if (topBar == null) {
            return;
        }
        final int paddingTop = topBar.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(topBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()).top;
                v.setPadding(v.getPaddingLeft(), paddingTop + top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            }
        });
        ViewCompat.requestApplyInsets(topBar);
    }
}
