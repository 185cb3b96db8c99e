// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
package nearby;

import android.content.Context;

public final class Nearby {
    private static ConnectionsClient client;
    private static Context clientContext;

    private Nearby() {
    }

    // This app's own device: one per process, renewed when the application changes (a new test).
    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (client == null || clientContext != app) {
            ConnectionsClient.retireAllExcept(app);
            client = new ConnectionsClient(app);
            clientContext = app;
        }
        return client;
    }
}
