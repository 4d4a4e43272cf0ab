package scarsignals;

/**
 * Stand-in for the Unity SCAR adapter's signals reader over a signals storage.
 */
public class ScarSignalProvider {

    private final ScarAdFactory adFactory;

    public ScarSignalProvider(ScarAdFactory adFactory) {
        this.adFactory = adFactory;
    }
}
