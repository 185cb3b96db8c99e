// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

public final class DiscoveryInfo {
    private final String endpointName;
    private final String serviceId;

    DiscoveryInfo(String endpointName, String serviceId) {
        this.endpointName = endpointName;
        this.serviceId = serviceId;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getServiceId() {
        return serviceId;
    }
}
