// Stand-in for Nearby Connections, used by this app under Robolectric (tests only).
// Every client is one device on a shared in-process "air"; callbacks arrive on the main looper.
package nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class ConnectionsClient {
    private static final String TAG = "nearby";
    private static final int CHUNK = 64 * 1024;
    private static final long CHUNK_MILLIS = 10;
    private static final int SUCCESS = 0;
    private static final int ERROR = 13;
    private static final int ALREADY_ADVERTISING = 8001;
    private static final int ALREADY_DISCOVERING = 8002;
    private static final int ALREADY_CONNECTED = 8003;
    private static final int REJECTED = 8004;
    private static final int RADIO_ERROR = 8007;
    private static final int ENDPOINT_UNKNOWN = 8011;
    private static final String TOKEN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    // Every live client by endpoint id; also the lock for all state below.
    private static final Map<String, ConnectionsClient> AIR = new LinkedHashMap<>();
    private static final Random RANDOM = new Random();
    private static int nextEndpoint = 1;
    private static boolean radioError;

    private final Context context;
    private final Context appContext;
    private final String endpointId;
    private volatile boolean live = true;

    private boolean advertising;
    private String advertisedName;
    private String advertisedServiceId;
    private ConnectionLifecycleCallback advertisingCallback;

    private boolean discovering;
    private String discoveryServiceId;
    private EndpointDiscoveryCallback discoveryCallback;

    // Pending and established connections, by the other side's id (always mirrored on the other side).
    private final Map<String, Link> links = new HashMap<>();

    private static final class Link {
        final ConnectionLifecycleCallback lifecycle;
        final String token;
        boolean accepted;
        boolean connected;
        PayloadCallback payloadCallback;

        Link(ConnectionLifecycleCallback lifecycle, String token) {
            this.lifecycle = lifecycle;
            this.token = token;
        }
    }

    /**
     * A client is made directly and joins the shared air at once, with no permission or radio
     * check, whereas Nearby Connections fails requests when its required permissions are missing.
     */
    public ConnectionsClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = context;
        this.appContext = app != null ? app : context;
        synchronized (AIR) {
            endpointId = String.format(Locale.US, "E%03X", nextEndpoint++);
            AIR.put(endpointId, this);
        }
    }

    public String getEndpointId() {
        return endpointId;
    }

    // A test's own call: while set, the radio fails every connection request with 8007.
    public static void setRadioErrorForTest(boolean on) {
        synchronized (AIR) {
            radioError = on;
        }
    }

    /**
     * The options and their strategy are ignored, so any advertiser and discoverer on the same
     * service id find each other; Nearby Connections also needs both sides to use the same
     * strategy.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        synchronized (AIR) {
            if (!live) {
                return fail(ERROR);
            }
            if (advertising) {
                return fail(ALREADY_ADVERTISING);
            }
            advertising = true;
            advertisedName = name;
            advertisedServiceId = serviceId;
            advertisingCallback = callback;
            for (ConnectionsClient other : others()) {
                if (other.discovering && Objects.equals(other.discoveryServiceId, serviceId)) {
                    other.tellFound(this);
                }
            }
            return ok();
        }
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (AIR) {
            if (!live) {
                return fail(ERROR);
            }
            if (discovering) {
                return fail(ALREADY_DISCOVERING);
            }
            discovering = true;
            discoveryServiceId = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient other : others()) {
                if (other.advertising && Objects.equals(other.advertisedServiceId, serviceId)) {
                    tellFound(other);
                }
            }
            return ok();
        }
    }

    public void stopAdvertising() {
        synchronized (AIR) {
            if (!advertising) {
                return;
            }
            advertising = false;
            advertisingCallback = null;
            for (ConnectionsClient other : others()) {
                if (other.discovering && Objects.equals(other.discoveryServiceId, advertisedServiceId)) {
                    EndpointDiscoveryCallback cb = other.discoveryCallback;
                    post(other, () -> cb.onEndpointLost(endpointId));
                }
            }
        }
    }

    public void stopDiscovery() {
        synchronized (AIR) {
            discovering = false;
            discoveryCallback = null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (AIR) {
            if (live && radioError) {
                return fail(RADIO_ERROR);
            }
            ConnectionsClient peer = AIR.get(endpointId);
            if (!live || peer == null || peer == this || !peer.advertising) {
                return fail(live ? ENDPOINT_UNKNOWN : ERROR);
            }
            if (links.containsKey(endpointId)) {
                return fail(ALREADY_CONNECTED);
            }
            String token = newToken();
            Link mine = new Link(callback, token);
            Link theirs = new Link(peer.advertisingCallback, token);
            links.put(endpointId, mine);
            peer.links.put(this.endpointId, theirs);
            ConnectionInfo toMe = new ConnectionInfo(peer.advertisedName, token);
            ConnectionInfo toPeer = new ConnectionInfo(name, token);
            post(this, () -> mine.lifecycle.onConnectionInitiated(endpointId, toMe));
            post(peer, () -> theirs.lifecycle.onConnectionInitiated(this.endpointId, toPeer));
            return ok();
        }
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (AIR) {
            Link mine = links.get(endpointId);
            if (!live || mine == null) {
                return fail(live ? ENDPOINT_UNKNOWN : ERROR);
            }
            mine.payloadCallback = callback;
            if (mine.connected) {
                return ok();
            }
            mine.accepted = true;
            ConnectionsClient peer = AIR.get(endpointId);
            Link theirs = peer.links.get(this.endpointId);
            if (theirs.accepted) {
                mine.connected = true;
                theirs.connected = true;
                tellResult(this, mine, endpointId, SUCCESS);
                tellResult(peer, theirs, this.endpointId, SUCCESS);
            }
            return ok();
        }
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (AIR) {
            Link mine = links.get(endpointId);
            if (!live || mine == null || mine.connected) {
                return fail(live ? ENDPOINT_UNKNOWN : ERROR);
            }
            ConnectionsClient peer = AIR.get(endpointId);
            Link theirs = unlink(peer);
            tellResult(this, mine, endpointId, REJECTED);
            tellResult(peer, theirs, this.endpointId, REJECTED);
            return ok();
        }
    }

    public void disconnectFromEndpoint(String endpointId) {
        synchronized (AIR) {
            ConnectionsClient peer = AIR.get(endpointId);
            if (!live || peer == null || !links.containsKey(endpointId)) {
                return;
            }
            Link theirs = unlink(peer);
            post(peer, () -> theirs.lifecycle.onDisconnected(this.endpointId));
        }
    }

    /**
     * Bytes payloads of any length are sent here, where Nearby Connections rejects one larger than
     * MAX_BYTES_DATA_SIZE.
     */
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (AIR) {
            Link mine = links.get(endpointId);
            if (!live || mine == null || !mine.connected) {
                return fail(live ? ENDPOINT_UNKNOWN : ERROR);
            }
            ConnectionsClient peer = AIR.get(endpointId);
            PayloadCallback myCallback = mine.payloadCallback;
            PayloadCallback peerCallback = peer.links.get(this.endpointId).payloadCallback;
            long id = payload.getId();
            long total;
            Payload copy;
            if (payload.getType() == Payload.Type.BYTES) {
                byte[] bytes = payload.asBytes().clone();
                total = bytes.length;
                copy = Payload.received(id, bytes);
            } else {
                File source = payload.asFile().asJavaFile();
                total = source.length();
                copy = peer.copyIn(id, source);
            }
            if (copy == null) {
                PayloadTransferUpdate failed = new PayloadTransferUpdate(id, PayloadTransferUpdate.Status.FAILURE, 0, total);
                postUpdate(this, myCallback, endpointId, failed, 0);
                postUpdate(peer, peerCallback, this.endpointId, failed, 0);
                return ok();
            }
            // The receiver gets the whole copy before any progress update, bytes and files alike;
            // Nearby Connections hands over a bytes payload only once it has fully arrived.
            if (peerCallback != null) {
                post(peer, () -> peerCallback.onPayloadReceived(this.endpointId, copy));
            }
            // The first chunk goes at once, each further chunk takes the radio CHUNK_MILLIS.
            long done = 0;
            long delay = 0;
            do {
                // Progress is faked as 64 KB steps every CHUNK_MILLIS: 150,000 bytes give updates
                // at 65,536, 131,072 and 150,000 bytes at 0, 10 and 20 ms, then SUCCESS at 20 ms;
                // an empty payload gives one 0/0 step and SUCCESS at 0 ms.
                done = Math.min(total, done + CHUNK);
                PayloadTransferUpdate step = new PayloadTransferUpdate(id, PayloadTransferUpdate.Status.IN_PROGRESS, done, total);
                postUpdate(this, myCallback, endpointId, step, delay);
                postUpdate(peer, peerCallback, this.endpointId, step, delay);
                delay += CHUNK_MILLIS;
            } while (done < total);
            PayloadTransferUpdate finished = new PayloadTransferUpdate(id, PayloadTransferUpdate.Status.SUCCESS, total, total);
            postUpdate(this, myCallback, endpointId, finished, delay - CHUNK_MILLIS);
            postUpdate(peer, peerCallback, this.endpointId, finished, delay - CHUNK_MILLIS);
            return ok();
        }
    }

    // Takes every client made for another application off the air (a new test began).
    static void retireAllExcept(Context app) {
        synchronized (AIR) {
            for (ConnectionsClient client : new ArrayList<>(AIR.values())) {
                if (client.appContext != app) {
                    client.takeOffAir();
                }
            }
        }
    }

    private void takeOffAir() {
        Log.d(TAG, "Taking " + endpointId + " off the air");
        stopAdvertising();
        stopDiscovery();
        for (String peerId : new ArrayList<>(links.keySet())) {
            unlink(AIR.get(peerId));
        }
        live = false;
        AIR.remove(endpointId);
    }

    // Drops the link between this client and peer on both sides; returns the peer's side.
    private Link unlink(ConnectionsClient peer) {
        links.remove(peer.endpointId);
        return peer.links.remove(endpointId);
    }

    private List<ConnectionsClient> others() {
        List<ConnectionsClient> result = new ArrayList<>(AIR.values());
        result.remove(this);
        return result;
    }

    private void tellFound(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback cb = discoveryCallback;
        String id = advertiser.endpointId;
        DiscoveryInfo info = new DiscoveryInfo(advertiser.advertisedName);
        post(this, () -> cb.onEndpointFound(id, info));
    }

    private Payload copyIn(long payloadId, File source) {
        File dir = new File(context.getCacheDir(), "nearby");
        File target = new File(dir, Long.toString(payloadId));
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Payload.received(payloadId, target);
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + source + " for " + endpointId, e);
            return null;
        }
    }

    private static void tellResult(ConnectionsClient target, Link link, String fromId, int code) {
        ConnectionResolution resolution = new ConnectionResolution(status(code));
        post(target, () -> link.lifecycle.onConnectionResult(fromId, resolution));
    }

    private static void postUpdate(ConnectionsClient target, PayloadCallback cb, String fromId,
                                   PayloadTransferUpdate update, long delayMillis) {
        if (cb != null) {
            post(target, () -> cb.onPayloadTransferUpdate(fromId, update), delayMillis);
        }
    }

    private static void post(ConnectionsClient target, Runnable callback) {
        post(target, callback, 0);
    }

    private static void post(ConnectionsClient target, Runnable callback, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (target.live) {
                callback.run();
            }
        }, delayMillis);
    }

    private static String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            token.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }

    private static Status status(int code) {
        String name = code == SUCCESS ? "SUCCESS"
                : code == ALREADY_ADVERTISING ? "STATUS_ALREADY_ADVERTISING"
                : code == ALREADY_DISCOVERING ? "STATUS_ALREADY_DISCOVERING"
                : code == ALREADY_CONNECTED ? "STATUS_ALREADY_CONNECTED_TO_ENDPOINT"
                : code == REJECTED ? "STATUS_CONNECTION_REJECTED"
                : code == RADIO_ERROR ? "STATUS_RADIO_ERROR"
                : code == ENDPOINT_UNKNOWN ? "STATUS_ENDPOINT_UNKNOWN" : "ERROR";
        return new Status(code, name);
    }

    /**
     * Every task here is returned already complete, success or failure, where Nearby Connections'
     * tasks complete only after the service answers.
     */
    private static Task<Void> ok() {
        return Tasks.forResult(null);
    }

    private static Task<Void> fail(int code) {
        return Tasks.forException(new ApiException(status(code)));
    }
}
