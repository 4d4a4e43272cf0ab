package unlock;

import android.content.Context;

/**
 * Which recommended effects are unlocked for good. Nothing in the app records an unlock (each
 * reward applies the effect once), so every recommended effect stays locked.
 */
public class UnlockStore {

    public static boolean isUnlocked(Context context, String effectName) {
        return false;
    }
}
