/*
 * Holds the per-peer state of a transport link: connection info and state, discovery info and
 * state, an attempt counter with a label, and a payload list stamped with its start time.
 * getDisplayName takes the connection's endpoint name first, then the discovery info's.
 * saveDiscoveryState and applySavedDiscoveryState copy the discovery state to and from a saved
 * slot.
 */
package app.transport;

import androidx.annotation.NonNull;

import nearby.ConnectionInfo;
import nearby.DiscoveryInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class Endpoint {
    /**
     * Field initializers run before this body, so connectionState starts as READY and is then
     * overwritten with cstate, and connection with cinfo.
     */
    public Endpoint(@NonNull ConnectionState cstate, @NonNull ConnectionInfo cinfo) {updateConnection(cstate, cinfo);}
    private int attempts = 0;
    private ConnectionInfo connection = null;
    private ConnectionState connectionState = ConnectionState.READY;
    private DiscoveryInfo discoveryInfo;
    private DiscoveryState discoveryState = DiscoveryState.DISCOVERED;
    private DiscoveryState savedDiscoveryState = DiscoveryState.DISCOVERED;
    private long lastActivity;
    private ArrayList payloads;
    private long startNanos;
    private String label = "";
    private HashMap proposedFiles = new HashMap();

    public enum ConnectionState {
        READY, CONNECTING, DISCONNECTED, RECONNECTING, CONNECTED, UNKNOWN
    }

    public enum DiscoveryState {
        DISCOVERED, LOST, REJECTED, ERROR, UNKNOWN
    }

    public Endpoint(){
    }
    private void updateConnection(@NonNull ConnectionState cstate, @NonNull ConnectionInfo cinfo) {
        connectionState = cstate;
        connection = cinfo;
    }

    /**
     * Stores the label and returns the new count, so the first call returns 1 and the second
     * returns 2. reset() puts the count back to 0 and the label back to "".
     */
    public int recordAttempt(String label) {this.label = label; return ++attempts;}
    public void reset() {
        this.attempts = 0;
        this.label = "";
    }

    public ConnectionInfo getConnection() {return connection;}
    public ConnectionState getConnectionState() {return connectionState;}
    public String getDisplayName() {
        // This placeholder is returned when neither connection info nor discovery info has been
        // set.
        String name = "Missing:CI/DEI";
        if (connection != null)
            name = connection.getEndpointName();
        else if (discoveryInfo != null)
            name = discoveryInfo.getEndpointName();

        return name;
    }
    public  DiscoveryState getDiscoveryState() { return discoveryState; }
    public int getAttempts() { return attempts;}
    public int getPriority() {return 1;}
    public String getLabel() {return label;}
    public long getStartNanos(){return startNanos;}

    public HashMap getProposedFiles() { return proposedFiles; }

    /**
     * Both initially hold DISCOVERED. Each returns the value it has just assigned.
     */
    public DiscoveryState applySavedDiscoveryState() {return discoveryState = savedDiscoveryState;}
    public DiscoveryState saveDiscoveryState() {return savedDiscoveryState = discoveryState; }
    public void setConnection(ConnectionInfo connectionInfo) { connection = connectionInfo; }
    public void setConnectionState(ConnectionState state) { connectionState = state; }
    public void setDiscoveryInfo(DiscoveryInfo info) { discoveryInfo = info; }
    public void setDiscoveryState(DiscoveryState state) { discoveryState = state; }
    public void setLastActivity(long time) { lastActivity = time; }
    /**
     * Stamps startNanos with System.nanoTime(), so getStartNanos dates from the latest payload
     * assignment and is only meaningful as a difference from another nanoTime reading.
     */
    public void setPayloads(ArrayList list) {
        payloads = list;
        startNanos = System.nanoTime();
    }
}
