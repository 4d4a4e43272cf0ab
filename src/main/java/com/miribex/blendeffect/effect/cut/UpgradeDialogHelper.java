/*
 * Decides whether to show an upgrade panel in the activity and wires its buttons. checkUpgrade
 * compares the installed version code with the remote config value "app_version". Only when that
 * value is higher does it apply the rate check from "upgrade_dialog_show_rate", and the panel is
 * shown only if both pass. A static flag keeps the panel from appearing again in the same process
 * after it has been shown once, and the confirm button opens the store listing for this package.
 */
package com.miribex.blendeffect.effect.cut;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.backgrounderaser.cutout.photoeditor.R;

import services.ConfigManager;
import services.ConfigParser;

public class UpgradeDialogHelper {
    private View upgradeView;
    /**
     * Static, so it is shared by all instances for the life of the process.
     */
    private static boolean upgradeShown = false;

    private boolean needsUpgrade(Activity activity) {
        String latestVersion = ConfigManager.getString("app_version");
        // A missing or unparseable value leaves -1, so no upgrade is flagged. For example,
        // installed 42 with remote "45" gives true, and with "abc" gives false.
        int latest = -1;
        try {
            latest = Integer.parseInt(latestVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getVersionCode(activity) < latest;
    }

    private boolean shouldShowRate() {
        String upgradeDialogShowRate = ConfigManager.getString("upgrade_dialog_show_rate");
        // Any exception from the rate check counts as "do not show".
        boolean showRate = false;
        try {
            showRate = ConfigParser.checkRate(upgradeDialogShowRate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showRate;
    }

    public static long getVersionCode(Context context){
        long versionCode = 0;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; older releases use the int field.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the method returns 0.
            Log.e("", e.getMessage());
        }
        return versionCode;
    }


    private void showUpgradeView(final Activity activity, boolean shouldUpgrade) {
        upgradeView = activity.findViewById(R.id.ly_upgrade);
        if (!shouldUpgrade) {
            upgradeView.setVisibility(View.GONE);
            return;
        }
        // The flag is set only when the panel is actually displayed, so a hidden result lets a
        // later checkUpgrade try again.
        upgradeShown = true;
        upgradeView.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btn_upgrade_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeView.setVisibility(View.GONE);
            }
        });
        activity.findViewById(R.id.btn_upgrade_confirme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore(activity);
                upgradeView.setVisibility(View.GONE);
            }
        });
    }

    public static void openStore(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            try {
                // The market: scheme opens the store app's page for this package; if no activity
                // can handle it, a toast is shown instead.
                i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context, "No Play Store installed on device!", Toast.LENGTH_SHORT).show();
            }
        } finally {
        }
    }

    void checkUpgrade(final Activity activity) {

        if (upgradeShown) {
            return;
        }

        boolean showUpgrade = needsUpgrade(activity);
        if (showUpgrade) {
            // The rate check runs only when an upgrade is needed, and its result replaces the
            // version result.
            showUpgrade = shouldShowRate();
        }
        // Called even when the result is false, so that the panel is explicitly hidden.
        showUpgradeView(activity, showUpgrade);
    }
}
