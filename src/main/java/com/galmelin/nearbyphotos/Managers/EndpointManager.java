/*
 * Keeps one shared, static table of nearby endpoints keyed by endpoint ID, holding each peer's
 * discovery state, connection state, connection and discovery info, attempts and payloads. Peers
 * enter through addDiscoveredEndpoint or acceptConnection, which create the entry if it is absent.
 * Almost every other method looks the ID up and either does nothing or returns a fixed fallback
 * when it is absent. Removing or disconnecting a peer also clears its tag from BucketRegistry. The
 * two broadcasts are limited to this app's package and carry no data, so receivers read the new
 * state back from this manager.
 */
package com.galmelin.nearbyphotos.Managers;

import nearby.ConnectionInfo;
import nearby.DiscoveryInfo;

import app.images.BucketRegistry;
import app.images.UserIdentity;
import app.transport.Endpoint;
import app.transport.Endpoint.ConnectionState;
import app.transport.Endpoint.DiscoveryState;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class EndpointManager
{
    /**
     * Because this is static, every EndpointManager instance sees and edits the same table.
     * LinkedHashMap keeps insertion order, which is the order getEndpointIdAt indexes and
     * findDoppleganger searches. Putting an existing key again keeps its place, while an ID that
     * is removed and added again moves to the end.
     */
    private static LinkedHashMap < String, Endpoint > endpoints = new LinkedHashMap <> ();

    public void removeAllConnected ()
    {
        // The connected IDs are copied into a list first because removing entries from the map
        // while iterating its keySet would throw ConcurrentModificationException.
        ArrayList < String > connected = getConnectedEndpoints();
        for ( String endpointId : connected )
        {
            removeEndpoint ( endpointId );
        }
    }

    public void removeEndpoint ( String endpointId )
    {
        Log.i ( "NearbyPhotos", "Remove: " + endpointId );
        endpoints.remove ( endpointId );
        // The tag is dropped from BucketRegistry even when the ID was never stored.
        BucketRegistry.removeTagEverywhere ( endpointId );
    }

    public DiscoveryState restoreDiscoveryState ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            // A known ID returns whatever state Endpoint reports after applying its saved one.
            return endpoint.applySavedDiscoveryState();
        }
        return DiscoveryState.UNKNOWN;
    }


    /**
     * Unlike restoreDiscoveryState and getDiscoveryStatus, an unknown ID reports LOST here rather than
     * UNKNOWN.
     */
    public DiscoveryState saveDiscoveryState ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint == null )
        {
            return DiscoveryState.LOST;
        }
        else
        {
            return endpoint.saveDiscoveryState();
        }
    }


    public void broadcastConnection ( Context ctx )
    {
        Intent intent = new Intent();
        intent.setAction ( "com.galmelin.nearbyphotos.CONNECTION" );
        // setPackage limits delivery to receivers in this app's own package, and the intent
        // carries no extras.
        intent.setPackage ( ctx.getPackageName() );
        ctx.sendBroadcast ( intent );

    }

    public void broadcastEndpoint ( Context ctx )
    {
        Intent intent = new Intent();
        intent.setAction ( "com.galmelin.nearbyphotos.ENDPOINT" );
        // This is the same package-limited broadcast with no extras as broadcastConnection, sent
        // under the endpoint action.
        intent.setPackage ( ctx.getPackageName() );
        ctx.sendBroadcast ( intent );
    }


    public void setConnectionState ( String endpointId, ConnectionState state )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            // As with the other setters here, an unknown ID is ignored rather than given a new
            // entry.
            endpoint.setConnectionState ( state );
        }
    }

    public void setDiscoveryState ( String endpointId, DiscoveryState discoveryState )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            endpoint.setDiscoveryState ( discoveryState );
        }
    }


    void setPhotoIds ( String endpointId, ArrayList < String > photos )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            // The photo ID list is handed to the endpoint as its payloads; an unknown ID is
            // ignored.
            endpoint.setPayloads ( photos );
        }
    }


    public void acceptConnection ( String endpointId, ConnectionInfo info )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        // An unknown ID is registered as connected and discovered, with no discovery info, so
        // later lookups find it. info may be null, which the log lines guard against.
        if ( endpoint == null )
        {
            Log.i ( "NearbyPhotos",
                "EndpointManager.acceptConnection for unknown endpoint " + endpointId +
                " with getRandomName " + ( info != null ? info.getEndpointName() : null )
            );
            endpoint = new Endpoint ( ConnectionState.CONNECTED, info );
            endpoint.setDiscoveryState ( DiscoveryState.DISCOVERED );
            endpoint.setDiscoveryInfo ( null );
            Log.i ( "NearbyPhotos", "Put: " + endpointId );
            endpoints.put ( endpointId, endpoint );
        }
        else
        {
            Log.i ( "NearbyPhotos",
                "EndpointManager.acceptConnection for known endpoint " + endpointId +
                " for getRandomName " + ( info != null ? info.getEndpointName() : null )
            );
            endpoint.setConnectionState ( ConnectionState.CONNECTED );
            endpoint.setConnection ( info );
            // A known endpoint keeps its discovery state and info; only the connection state and
            // stored connection change, and reset() runs after the new connection is stored.
            endpoint.reset();
        }
    }


    public void acceptExistingConnection ( String endpointId )
    {
        Log.i ( "NearbyPhotos", "EndpointManager.acceptExistingConnection for " + endpointId );
        Endpoint endpoint = endpoints.get ( endpointId );
        // Unlike acceptConnection, this never creates an entry and never replaces the stored
        // ConnectionInfo.
        if ( endpoint != null )
        {
            endpoint.setConnectionState ( ConnectionState.CONNECTED );
        }
    }


    public void addDiscoveredEndpoint ( String endpointId, DiscoveryInfo discoveryInfo )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        // A new peer starts READY with no connection. A peer that is already known, even a
        // connected one, keeps its connection state and only has its discovery state and info
        // refreshed.
        if ( endpoint == null )
        {
            endpoint = new Endpoint();
            endpoint.setDiscoveryState ( DiscoveryState.DISCOVERED );
            endpoint.setDiscoveryInfo ( discoveryInfo );
            endpoint.setConnectionState ( ConnectionState.READY );
            endpoint.setConnection ( null );
            Log.i ( "NearbyPhotos", "Put: " + endpointId );
            endpoints.put ( endpointId, endpoint );
        }
        else
        {
            endpoint.setDiscoveryState ( DiscoveryState.DISCOVERED );
            endpoint.setDiscoveryInfo ( discoveryInfo );
            Log.i ( "NearbyPhotos", "Found: " + endpointId );
        }
    }


    public int recordAttempt ( String id, String label )
    {
        Endpoint endpoint = endpoints.get ( id );
        if ( endpoint == null )
        {
            // Unknown IDs count 999 without recording an attempt.
            return 999;
        }
        // A known ID returns whatever count Endpoint.recordAttempt gives after recording this
        // label.
        return endpoint.recordAttempt ( label );
    }


    public void resetEndpoint ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            endpoint.reset();
        }
    }


    public void markConnected ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        // nanoTime is read before the lookup. It is monotonic, so lastActivity is only meaningful
        // as a difference from another nanoTime reading.
        long nanos = System.nanoTime();
        if ( endpoint != null )
        {
            endpoint.setDiscoveryState ( DiscoveryState.DISCOVERED );
            endpoint.setConnectionState ( ConnectionState.CONNECTED );
            endpoint.setLastActivity ( nanos );
        }
    }


    public void markLost ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            endpoint.setDiscoveryState ( DiscoveryState.LOST );
        }
    }


    public void disconnect ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            // CONNECTING and READY both end as READY, while CONNECTED, DISCONNECTED and any other
            // state become DISCONNECTED. For example, a CONNECTED peer ends DISCONNECTED with
            // lastActivity 0.
            if ( ConnectionState.CONNECTING == endpoint.getConnectionState() ||
                ConnectionState.READY == endpoint.getConnectionState() )
            {
                endpoint.setConnectionState ( ConnectionState.READY );
            }
            else
            {
                endpoint.setConnectionState ( ConnectionState.DISCONNECTED );
            }
            endpoint.setLastActivity ( 0 );
        }

        // This runs even for unknown IDs, and unlike removeEndpoint it leaves the endpoint entry
        // in the map.
        BucketRegistry.removeTagEverywhere ( endpointId );
    }


    public void disconnectAll ()
    {
        // Only CONNECTED peers are passed on, so each one ends DISCONNECTED; peers that are READY
        // or CONNECTING are left alone.
        ArrayList < String > connected = getConnectedEndpoints();
        for ( String connection : connected )
        {
            disconnect ( connection );
        }
    }

    public void handleErrorCode ( String endpointId, int code )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            // Only code 8011 changes anything, marking the endpoint LOST. Every other code is
            // ignored, as is an unknown ID.
            switch ( code )
            {
                case 8011:
                    endpoint.setDiscoveryState ( DiscoveryState.LOST );
                    break;
            }
        }
    }


    public boolean isKnown ( String endpointId )
    {
        // This agrees with hasEndpoint, since none of the shown put calls stores a null value.
        return endpoints.get ( endpointId ) != null;
    }

    public ArrayList < String > getConnectedEndpoints ()
    {
        ArrayList < String > connected = new ArrayList <> ();
        for ( String endpoint : endpoints.keySet() )
        {
            // Membership is decided through getConnectionState, so only entries whose state is
            // exactly CONNECTED are returned, in map order.
            ConnectionState state = getConnectionState ( endpoint );
            if ( ConnectionState.CONNECTED == state )
            {
                connected.add ( endpoint );
            }
        }

        return connected;
    }


    public ConnectionState getConnectionState ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint == null )
        {
            return ConnectionState.UNKNOWN;
        }
        return endpoint.getConnectionState();
    }


    public String findDoppleganger ( String endpointId, String uid )
    {
        Log.i ( "NearbyPhotos", String.format ( Locale.US, "Looking for doppleganger for endpoint %s with UID %s", endpointId, uid ) );
        // Returns the first other endpoint, in insertion order, whose display name's first part
        // equals uid ignoring case. The endpoint being checked is skipped so it never matches
        // itself, and null means no match. endpointId must be non-null by the time a name matches.
        for ( String endpoint : endpoints.keySet() )
        {
            Endpoint epData = endpoints.get ( endpoint );
            if ( epData != null )
            {
                String displayName = epData.getDisplayName();
                if ( displayName != null )
                {
                    if ( UserIdentity.getFirstPart ( displayName ).equalsIgnoreCase ( uid ) )
                    {
                        if ( !endpointId.equals ( endpoint ) )
                        {
                            Log.i ( "NearbyPhotos", String.format ( Locale.US, "Found doppleganger with endpoint %s for UID %s", endpoint, uid ) );
                            return endpoint;
                        }
                    }
                }
            }
        }

        return null;
    }

    public String getDisplayName ( String s )
    {
        Endpoint endpoint = endpoints.get ( s );
        if ( endpoint == null )
        {
            // An unknown ID gives a fixed placeholder string instead of null, while a known
            // endpoint's own display name is returned as is, possibly null.
            return "Missing:ECB";
        }
        return endpoint.getDisplayName();
    }

    public DiscoveryState getDiscoveryStatus ( String s )
    {
        Endpoint endpoint = endpoints.get ( s );
        if ( endpoint == null )
        {
            return DiscoveryState.UNKNOWN;
        }
        return endpoint.getDiscoveryState();
    }


    public ConnectionInfo getConnectionInfo ( Object endpoint )
    {
        // The key is typed Object, so a key that is not a String matches nothing and yields null.
        Endpoint ep = endpoints.get ( endpoint );
        if ( ep != null )
        {
            return ep.getConnection();
        }
        return null;
    }

    public String getEndpointIdAt ( int idx )
    {
        // The keys are copied on each call, so each lookup costs time linear in the table size.
        // idx follows insertion order, and an index outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        ArrayList < String > eps = new ArrayList <> ( endpoints.keySet() );
        return eps.get ( idx );
    }

    public String getEndpointLabel ( String endpointId )
    {
        String displayName = "";
        int attempts = 0;
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            attempts = endpoint.getAttempts();
            displayName = endpoint.getLabel();
        }
        // No recorded attempts gives an empty label, even for a known endpoint. For example, 3
        // attempts with the label "tablet" gives "3: tablet".
        if ( attempts == 0 )
        {
            return "";
        }
        else
        {
            return String.format ( Locale.US, "%d: %s", attempts, displayName );
        }
    }

    public long getTimestamp ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint == null )
        {
            // 0 is returned for an unknown ID; a known one returns getStartNanos.
            return 0;
        }
        return endpoint.getStartNanos();
    }

    public int countConnected ()
    {
        int count = 0;
        // This gives the same count as getConnectedEndpoints().size() without building a list.
        for (String endpoint : endpoints.keySet())
        {
            Endpoint ep = endpoints.get(endpoint);
            if (ep != null)
            {
                if (ConnectionState.CONNECTED == ep.getConnectionState())
                {
                    count++;
                }
            }
        }

        return count;
    }

    public int getEndpointCount ()
    {

        return endpoints.size();
    }

    HashMap getProposedFiles ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint == null )
        {
            // Returns null for an unknown ID, otherwise whatever map Endpoint.getProposedFiles
            // returns.
            return null;
        }
        return endpoint.getProposedFiles ();
    }

    public int getRetryDelay ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint == null )
        {
            // -1 marks an unknown ID. Otherwise the delay is priority times attempts: priority 5
            // after 3 attempts gives 15, and 0 attempts gives 0.
            return -1;
        }
        else
        {
            int attempts = endpoint.getAttempts();
            int priority = endpoint.getPriority();
            return priority * attempts;
        }
    }

    public boolean hasEndpoint ( String endpointId )
    {
        return endpoints.containsKey ( endpointId );
    }

    public void markDiscovered ( String endpointId )
    {
        Endpoint endpoint = endpoints.get ( endpointId );
        if ( endpoint != null )
        {
            // Only the discovery state changes; unlike markConnected, the connection state is left
            // untouched.
            endpoint.setDiscoveryState ( DiscoveryState.DISCOVERED );
        }
    }
}
