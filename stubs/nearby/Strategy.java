// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {
    }
}
