package modules;

import android.content.Context;

/**
 * Start-up of the app's feature modules. None of them needs set-up work.
 */
public class ModuleManager {

    private static ModuleManager instance;

    public static synchronized ModuleManager getInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }

    public void init(Context context) {
    }
}
