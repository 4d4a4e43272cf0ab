package scarmodel;

/**
 * Stand-in for the Unity SCAR adapter's ad request metadata: the placement id of one request.
 */
public class AdRequestInfo {

    private final String placementId;

    public AdRequestInfo(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
