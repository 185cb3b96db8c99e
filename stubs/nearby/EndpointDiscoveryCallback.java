// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

public abstract class EndpointDiscoveryCallback {
    public abstract void onEndpointFound(String endpointId, DiscoveryInfo info);

    public abstract void onEndpointLost(String endpointId);
}
