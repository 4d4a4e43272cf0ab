package modules;

import android.content.Context;

/**
 * Start-up of the app's feature modules. None of them needs set-up work, so it keeps the
 * application context they share.
 */
public class ModuleManager {

    private static ModuleManager instance;
    private Context appContext;

    public static synchronized ModuleManager getInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
