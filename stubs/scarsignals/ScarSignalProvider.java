package scarsignals;

/**
 * Stand-in for the Unity SCAR adapter's signals reader over a signals storage.
 */
public class ScarSignalProvider {

    public ScarSignalProvider(ScarAdFactory adFactory) {
    }
}
