package startup;

import android.content.Context;
import android.util.Log;

/**
 * First step of the app start, before the SDKs. It only notes the start in the log.
 */
public class AppInitializer {

    public static void init(Context context) {
        Log.i("AppInitializer", "start " + context.getPackageName());
    }
}
