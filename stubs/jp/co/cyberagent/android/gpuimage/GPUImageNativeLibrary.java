package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

/**
 * Stand-in for the GPU image library's native part. No native library exists here (the GPU
 * renderers are stand-ins too), so there is nothing to load.
 */
public class GPUImageNativeLibrary {

    public static void initGpuNativeLibrary(Context context) {
    }
}
