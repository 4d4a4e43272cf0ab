package com.unity3d.scar.adapter.common;

/**
 * Stand-in for the Unity SCAR adapter's ads error handler (no member of it is called).
 */
public interface IAdsErrorHandler {
}
