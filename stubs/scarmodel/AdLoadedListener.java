package scarmodel;

/**
 * Stand-in for the Unity SCAR adapter's load listener.
 */
public interface AdLoadedListener {
    void onAdLoaded();
}
