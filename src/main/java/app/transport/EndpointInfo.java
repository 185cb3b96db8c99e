package app.transport;

import androidx.annotation.NonNull;

import nearby.Payload;

/**
 * Pairs a peer payload with a name; both are set only in the constructor.
 */
public class EndpointInfo {
    public EndpointInfo(@NonNull Payload peer, @NonNull String name) {
        this.peer = peer;
        this.name = name;
    }

    private String name;
    private Payload peer;

    public String getName() {return name;}
    public Payload getPeer() { return peer; }
}
