package ab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.backgrounderaser.cutout.photoeditor.R;

import db.AppInstallChecker;

/**
 * Sends a picture with ACTION_SEND: straight to one app when a package is given (a toast when that
 * app is not installed), otherwise through the system chooser.
 */
public class ShareIntentHelper {

    public static void share(Activity activity, String pkg, String title, String text, Uri uri) {
        send(activity, pkg, title, text, uri, "image/*");
    }

    /**
     * A null pkg selects the chooser, and title is used only on that path. A failed launch is only
     * printed, so the caller never learns the share did not start.
     */
    static void send(Activity activity, String pkg, String title, String text, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (pkg != null) {
            // A missing target app ends here with the toast, before any launch is attempted.
            if (!AppInstallChecker.isInstalled(activity, pkg)) {
                Toast.makeText(activity, activity.getString(R.string.warning_no_installed), Toast.LENGTH_LONG).show();
                return;
            }
            intent.setPackage(pkg);
        } else {
            // The chooser wraps the original intent, so its extras and grant flag stay on that
            // inner intent.
            intent = Intent.createChooser(intent, title);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
