package org.aurona.instafilter.filter.gpu.father;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU image filter library's base filter (OpenGL shaders, not available here).
 * A filter is applied on the CPU through {@link #applyOnCpu}; the base filter leaves the image as
 * it is.
 */
public class GPUImageFilter {

    /** Returns a new bitmap of the same size with this filter applied. */
    public Bitmap applyOnCpu(Bitmap src) {
        return src.copy(Bitmap.Config.ARGB_8888, true);
    }
}
