// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

public final class DiscoveryInfo {
    private final String endpointName;

    DiscoveryInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
