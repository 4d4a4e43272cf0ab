package com.unity3d.scar.adapter.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity SCAR adapter's utilities: runOnUiThread runs a task on the main (UI) thread.
 */
public class Utils {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
