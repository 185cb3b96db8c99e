package app.transport;

import androidx.annotation.NonNull;

import nearby.Payload;

/**
 * Pairs a payload with a name; both are set only in the constructor.
 */
public class EndpointInfo {
    public EndpointInfo(@NonNull Payload payload, @NonNull String name) {
        this.payload = payload;
        this.name = name;
    }

    private String name;
    private Payload payload;

    public String getName() {return name;}
    public Payload getPayload() { return payload; }
}
