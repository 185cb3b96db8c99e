// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

public final class ConnectionInfo {
    private final String endpointName;
    private final String authenticationToken;

    ConnectionInfo(String endpointName, String authenticationToken) {
        this.endpointName = endpointName;
        this.authenticationToken = authenticationToken;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
