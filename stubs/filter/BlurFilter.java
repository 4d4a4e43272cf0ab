package filter;

import android.graphics.Bitmap;

import org.aurona.instafilter.filter.gpu.father.GPUImageFilter;

/**
 * Stand-in for the GPU library's blur filter (a shader, not available here): a box blur of the
 * given radius in pixels, done on the CPU, with edge pixels repeated.
 */
public class BlurFilter extends GPUImageFilter {
    private final int radius;

    public BlurFilter(float radius) {
        this.radius = Math.max(0, Math.round(radius));
    }

    @Override
    public Bitmap applyOnCpu(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        src.getPixels(a, 0, w, 0, 0, w, h);
        blur(a, b, w, h, 1, w);
        blur(b, a, h, w, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(a, 0, w, 0, 0, w, h);
        return out;
    }

    /** One pass along lines of length n (step apart), lines lineStep apart. */
    private void blur(int[] in, int[] out, int n, int lines, int step, int lineStep) {
        int size = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int sa = 0, sr = 0, sg = 0, sb = 0;
                for (int k = -radius; k <= radius; k++) {
                    int c = in[base + Math.max(0, Math.min(n - 1, i + k)) * step];
                    sa += c >>> 24;
                    sr += (c >> 16) & 0xFF;
                    sg += (c >> 8) & 0xFF;
                    sb += c & 0xFF;
                }
                out[base + i * step] = (sa / size) << 24 | (sr / size) << 16 | (sg / size) << 8 | (sb / size);
            }
        }
    }
}
