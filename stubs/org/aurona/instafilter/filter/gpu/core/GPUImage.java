package org.aurona.instafilter.filter.gpu.core;

import android.content.Context;
import android.graphics.Bitmap;

import org.aurona.instafilter.filter.gpu.father.GPUImageFilter;

/**
 * Stand-in for the GPU image library's offscreen renderer (OpenGL, not available here): the filter
 * is applied on the CPU.
 */
public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Returns a new bitmap of the same size as src; src is left unchanged. */
    public Bitmap getBitmapWithFilterApplied(Bitmap src) {
        return filter.applyOnCpu(src);
    }
}
