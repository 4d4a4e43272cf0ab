package x;

import android.content.Context;

import java.io.File;

/**
 * Where a downloaded effect is unpacked: one folder per effect name and zip URL.
 */
public class ResourcePaths {

    public static String resolvePath(Context context, String name, String zipUri) {
        String key = name + "_" + Integer.toHexString(String.valueOf(zipUri).hashCode());
        return new File(new File(context.getFilesDir(), "effect_res"), key).getAbsolutePath();
    }
}
