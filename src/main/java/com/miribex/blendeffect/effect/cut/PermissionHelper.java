/*
 * Checks storage or media permissions for the effect gallery and calls back into the activity once
 * they are held. Each ensure method calls the granted callback at once when every permission is
 * present; otherwise it requests them with code 0 for storage or 1 for media.
 * handlePermissionResult maps the result code back to the same callback, and a denial, a partial
 * grant or an unknown code does nothing.
 */
package com.miribex.blendeffect.effect.cut;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.PermissionCheck;

final class PermissionHelper {

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * These permissions exist only from API 33; callers use this set only on Android 13 and later.
     */
    private static final String[] mediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    static void handlePermissionResult(EffectGalleryActivity host, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionCheck.allGranted(grantResults)) {
                    host.onStoragePermissionGranted();
                }
                return;
            case 1:
                if (PermissionCheck.allGranted(grantResults)) {
                    host.onMediaPermissionGranted();
                    return;
                }
                return;
            default:
                return;
        }
    }


    static void ensureStoragePermission(EffectGalleryActivity host) {
        if (PermissionCheck.hasPermissions(host, storagePermissions)) {
            host.onStoragePermissionGranted();
            return;
        }
        // The result arrives in the activity's onRequestPermissionsResult, which passes this code
        // on to handlePermissionResult.
        ActivityCompat.requestPermissions(host, storagePermissions, 0);
    }

    static void ensureMediaPermission(EffectGalleryActivity host) {
        if (PermissionCheck.hasPermissions(host, mediaPermissions)) {
            host.onMediaPermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(host, mediaPermissions, 1);
    }
}
