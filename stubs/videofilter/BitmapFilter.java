package videofilter;

import filters.FilterBase;

/**
 * Stand-in for the video-filter library's bitmap overlay filter (a shader that lays the composed
 * background and subject over each video frame; not available here).
 */
public class BitmapFilter extends FilterBase {
}
