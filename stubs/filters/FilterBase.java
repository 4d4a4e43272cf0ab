package filters;

import android.graphics.Bitmap;

import org.aurona.instafilter.filter.gpu.father.GPUImageFilter;

/**
 * Stand-in for the video-filter library's base filter with an overlay bitmap (a shader, not
 * available here). It keeps the overlay; the video stand-ins draw it.
 */
public class FilterBase extends GPUImageFilter {
    private volatile Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
