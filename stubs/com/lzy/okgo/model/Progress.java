/* Stand-in for the OkGo download library's progress record (not served by the registries here). */
package com.lzy.okgo.model;

/**
 * State of one download: bytes so far, total bytes (-1 when unknown) and the fraction 0..1.
 */
public class Progress {
    public String tag;
    public String url;
    public long currentSize;
    public long totalSize = -1;
    public float fraction;

    @Override
    public String toString() {
        return "Progress{" + tag + " " + currentSize + "/" + totalSize + " " + fraction + "}";
    }
}
