package db;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {

    /** Whether the package manager knows the package (it must be listed under queries). */
    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
