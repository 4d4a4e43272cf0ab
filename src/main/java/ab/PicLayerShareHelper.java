package ab;

import android.app.Activity;
import android.net.Uri;

import eb.SharePackages;

/**
 * Sends a picture (or, with isImage false, a video) to Instagram.
 */
public class PicLayerShareHelper {

    public static void share(Activity activity, String caption, Uri uri, boolean isImage) {
        ShareIntentHelper.send(activity, SharePackages.INSTAGRAM, "share", caption, uri, isImage ? "image/*" : "video/*");
    }
}
