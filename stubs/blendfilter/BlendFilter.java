package blendfilter;

import filters.FilterBase;

/**
 * Stand-in for the video-filter library's blend filter (a shader that blends the transparent
 * subject layer over each video frame; not available here).
 */
public class BlendFilter extends FilterBase {
}
