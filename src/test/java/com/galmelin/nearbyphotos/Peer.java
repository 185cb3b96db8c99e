/*
 * Acts as another phone: it has its own ConnectionsClient, advertises or discovers under the app's
 * service id with P2P_CLUSTER, and can request connections and send JSON. Its lifecycle and
 * discovery callbacks log every event as a string in events. Incoming payloads are held by id
 * until a successful transfer update; then bytes are parsed as JSON into packets, and other
 * payloads are kept as files. Tests read what the app sent through events, packets, last and
 * files.
 */
package com.galmelin.nearbyphotos;

import android.content.Context;

import nearby.AdvertisingOptions;
import nearby.ConnectionInfo;
import nearby.ConnectionLifecycleCallback;
import nearby.ConnectionResolution;
import nearby.ConnectionsClient;
import nearby.DiscoveryInfo;
import nearby.DiscoveryOptions;
import nearby.EndpointDiscoveryCallback;
import nearby.Payload;
import nearby.PayloadCallback;
import nearby.PayloadTransferUpdate;
import nearby.Strategy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Another phone for the tests: a second client of the Nearby stand-in that records what reaches
 * it and accepts connections unless told not to.
 */
class Peer {
    final ConnectionsClient client;
    final String name;
    /**
     * When false, onConnectionInitiated only records the event and leaves the connection
     * unanswered.
     */
    boolean autoAccept = true;
    final List<String> events = new ArrayList<>();
    final List<JSONObject> packets = new ArrayList<>();
    final List<File> files = new ArrayList<>();
    /**
     * Received payloads, keyed by payload id, kept until their transfer update reports SUCCESS.
     */
    private final Map<Long, Payload> incoming = new HashMap<>();

    final PayloadCallback payloads = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            incoming.put(payload.getId(), payload);
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            Payload payload = incoming.get(update.getPayloadId());
            // Updates that are not SUCCESS, or that name an id never received, are ignored.
            // Because the entry is removed on the first SUCCESS, a repeated one is ignored as
            // well.
            if (update.getStatus() != PayloadTransferUpdate.Status.SUCCESS || payload == null) {
                return;
            }
            incoming.remove(update.getPayloadId());
            if (payload.getType() == Payload.Type.BYTES) {
                try {
                    // Byte payloads must be UTF-8 JSON; anything else fails the test through the
                    // AssertionError.
                    packets.add(new JSONObject(new String(payload.asBytes(), StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            } else {
                // Every payload type other than BYTES is treated as a file.
                files.add(payload.asFile().asJavaFile());
            }
        }
    };

    final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            // Events read "initiated <id> <name>", "result <id> <status code>", "found <id>
            // <name>" and so on, and tests match them as whole strings.
            events.add("initiated " + endpointId + " " + info.getEndpointName());
            if (autoAccept) {
                client.acceptConnection(endpointId, payloads);
            }
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            events.add("result " + endpointId + " " + resolution.getStatus().getStatusCode());
        }

        @Override
        public void onDisconnected(String endpointId) {
            events.add("disconnected " + endpointId);
        }
    };

    final EndpointDiscoveryCallback discovery = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveryInfo info) {
            events.add("found " + endpointId + " " + info.getEndpointName());
        }

        @Override
        public void onEndpointLost(String endpointId) {
            events.add("lost " + endpointId);
        }
    };

    /**
     * name is both the advertised name and the requester name, written as "uid:Name" in the tests.
     */
    Peer(Context context, String name) {
        this.client = new ConnectionsClient(context);
        this.name = name;
    }

    String id() {
        return client.getEndpointId();
    }

    void advertise() {
        // Advertising and discovery share the app's SERVICE_ID and P2P_CLUSTER, so the app and
        // every peer can see one another.
        client.startAdvertising(name, AppTestBase.SERVICE_ID, lifecycle,
                new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
    }

    void discover() {
        client.startDiscovery(AppTestBase.SERVICE_ID, discovery,
                new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
    }

    void requestConnection(String endpointId) {
        client.requestConnection(name, endpointId, lifecycle);
    }

    void send(String endpointId, String json) {
        client.sendPayload(endpointId, Payload.fromBytes(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The last packet of the given type that reached this peer, or null. */
    JSONObject last(String packetType) {
        // Scanning from the end returns the newest match. optString does not throw for a packet
        // without kPacketType.
        for (int i = packets.size() - 1; i >= 0; i--) {
            if (packetType.equals(packets.get(i).optString("kPacketType"))) {
                return packets.get(i);
            }
        }
        return null;
    }
}
