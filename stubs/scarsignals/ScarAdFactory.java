package scarsignals;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Unity SCAR adapter's signals storage: the query info collected per placement
 * id. No signals are ever collected here, so a lookup gives null.
 */
public class ScarAdFactory {

    private final Map<String, String> adInfo = new HashMap<>();

    public String getAdInfo(String placementId) {
        return adInfo.get(placementId);
    }
}
