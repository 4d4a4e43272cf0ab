package com.miribex.blendeffect.effect.video_effect.render;

/**
 * Stand-in for the app's OpenGL movie renderer (decoder and GL, not available here). Only the
 * location of a video is used by the code.
 */
public class MovieRenderer {

    /** Where a video path points: a file on storage, or an asset of the app. */
    public enum VideoLocationType {
        SDCard,
        Asset
    }
}
