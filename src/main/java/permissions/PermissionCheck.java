/*
 * Two checks on runtime permissions: one over the results array that a permission request returns,
 * and one over the app's current grants.
 */
package permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionCheck {

    /** True when the result array is non-empty and every entry is granted. */
    public static boolean allGranted(int[] grantResults) {
        // An empty array, as returned when a request is interrupted, counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first missing permission; an empty array returns true and a null one
        // throws.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
