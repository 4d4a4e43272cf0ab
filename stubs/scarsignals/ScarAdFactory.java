package scarsignals;

/**
 * Stand-in for the Unity SCAR adapter's signals storage: the query info collected per placement
 * id. No signals are ever collected here, so a lookup gives null.
 */
public class ScarAdFactory {

    public String getAdInfo(String placementId) {
        return null;
    }
}
