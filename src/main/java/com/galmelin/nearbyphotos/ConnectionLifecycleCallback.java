/*
 * Decides how incoming connection requests are answered and keeps the shared endpoint store and
 * the screen in step with each connection outcome. onConnectionInitiated accepts at once when the
 * Accept Connections setting is on, or when the endpoint is already known in a reconnecting,
 * disconnected or connected state. Otherwise it shows a dialog with the authentication token so
 * the user accepts or rejects. onConnectionResult and onDisconnected then update the store,
 * broadcast the new state and refresh the source count, and failures go to the activity's retry
 * logic. All state lives in the MainActivity given to the constructor.
 */
package com.galmelin.nearbyphotos;

import nearby.ConnectionInfo;
import nearby.ConnectionResolution;

import app.transport.Endpoint;

import app.ui.SettingsFragment;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

/*
    The callbacks interface for connections.
    Here we report status of the negotiations.
    - A connection has been initiated
    - A connection has been accepted, rejected or broken
    - A connection has shut down

*/

class ConnectionLifecycleCallback extends nearby.ConnectionLifecycleCallback {
    /**
     * The activity owns every piece of state these callbacks touch: the endpoint store, the
     * connections client, the preferences and the pending connection dialog.
     */
    final MainActivity mainActivity;

    ConnectionLifecycleCallback(MainActivity activity) {
        super();
        mainActivity = activity;
    }

    /**
     * Exactly one of three outcomes is chosen: accepted because of the setting, accepted because
     * the endpoint is known, or left to the user through a dialog.
     */
    @Override
    public void onConnectionInitiated(String uniqueId, ConnectionInfo connectionInfo) {
        // if accept connections is enabled, we accept the connection.

        if ( SettingsFragment.isAcceptingConnections(mainActivity.preferences)) {
            Log.i("NearbyPhotos","Automatically accept. The setting Accept Connections is true.");
            mainActivity.acceptConnection( uniqueId, connectionInfo );
            return;
        }

        // A known endpoint that is reconnecting, disconnected or connected is accepted automatically

        boolean knownEndpoint = mainActivity.endpointStore.hasEndpoint(uniqueId);
        // A known endpoint in any other connection state, such as READY, falls through to the
        // manual dialog like an unknown one.
        if ( knownEndpoint ) {

            Endpoint.DiscoveryState discoveryState = mainActivity.endpointStore.getDiscoveryStatus(uniqueId);
            Endpoint.ConnectionState connectionState = mainActivity.endpointStore.getConnectionState(uniqueId);

            Log.i("NearbyPhotos", String.format("Known endpoint %s, state = %s and connection state = %s",uniqueId,discoveryState.name(),connectionState.name()));

            if (( Endpoint.ConnectionState.RECONNECTING == connectionState ) ||
                    ( Endpoint.ConnectionState.DISCONNECTED == connectionState ) ||
                    ( Endpoint.ConnectionState.CONNECTED == connectionState ) ) {
                mainActivity.acceptConnection( uniqueId, connectionInfo );
                Log.i("NearbyPhotos", "It was accepted automatically");
                return;
            }
        }


        // Otherwise ask the user


        Log.i("NearbyPhotos","It needs to be accepted manually");
        // Any earlier request dialog is closed first, so the activity holds at most one and
        // connectionDialog refers to the one showing.
        mainActivity.dismissConnectionDialog();

        // Accept goes through the activity's acceptConnection so the store and counts are updated,
        // while Cancel only rejects through the client; the store is then updated when
        // onConnectionResult reports the rejection.
        mainActivity.connectionDialog = new AlertDialog.Builder(mainActivity)
                .setTitle("Accept connection to " + connectionInfo.getEndpointName())
                .setMessage("Confirm the code " + connectionInfo.getAuthenticationToken() + " is also displayed on the other device")
                .setPositiveButton(
                        "Accept",
                        (dialog, which) -> mainActivity.acceptConnection( uniqueId, connectionInfo ))
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialog, which) ->  mainActivity.connectionsClient.rejectConnection(uniqueId))
                .setIcon(android.R.drawable.ic_dialog_alert).show();

        // Back and outside taps are disabled so the request is only closed by a button or by
        // dismissConnectionDialog.
        mainActivity.connectionDialog.setCancelable(false);
        mainActivity.connectionDialog.setCanceledOnTouchOutside(false);
    }


    @Override
    public void onConnectionResult(String uniqueId, ConnectionResolution connectionResponse) {
        // The status code picks the branch: 0 means both sides accepted, 8004 a rejection, and any
        // other code a connection that broke before acceptance, as each branch's log line records.
        int responseCode = connectionResponse.getStatus().getStatusCode();
        switch (responseCode) {
            case 0 : {
                Log.i("NearbyPhotos", "Both sides accepted the connection. Can now send and receive data using this endpoint: " + uniqueId);

                // The store is marked connected before the broadcast and the count so both see the
                // new state; the out-queue mappings are then sent to the new endpoint at once.
                mainActivity.endpointStore.markConnected( uniqueId);
                mainActivity.broadcastConnection();
                mainActivity.updateSourcesCount( mainActivity.endpointStore.countConnected() );

                // Send the queues

                mainActivity.incomingPayloadManager.sendOutQMappings(mainActivity.getApplicationContext(), uniqueId);
                return;
            }
            // A rejection is not retried: unlike the default branch it does not call
            // handleFailedEndpoint.
            case 8004 : {
                Log.i("NearbyPhotos","One or both sides reject the connection for this endpoint:" + uniqueId);

                // Update endpoint as not connected

                mainActivity.dismissConnectionDialog();

                mainActivity.endpointStore.disconnect(uniqueId);
                mainActivity.broadcastConnection();
                mainActivity.updateSourcesCount( mainActivity.endpointStore.countConnected() );
                return;
            }

            // Any other status: could not connect to the Endpoint
            default : {
                Log.i("NearbyPhotos", "Connection was broken before it was accepted for this endpoint: " + uniqueId);

                // The dialog is closed because it would otherwise still offer to accept a request
                // that has already ended.
                mainActivity.dismissConnectionDialog();
                mainActivity.endpointStore.disconnect(uniqueId);
                mainActivity.broadcastConnection();
                mainActivity.updateSourcesCount( mainActivity.endpointStore.countConnected() );

                // handleFailedEndpoint fails this endpoint's transfers and then either schedules a
                // new request or restarts advertising and discovery.
                mainActivity.handleFailedEndpoint(uniqueId);
            }
        }
    }


    /**
     * A lost connection is handled like a failed one: stored as disconnected, broadcast, counted,
     * and handed to the retry logic.
     */
    @Override
    public void onDisconnected(String uniqueId) {
        Log.i("NearbyPhotos", "We've been disconnected, no more data can be sent or received using this endpoint:" + uniqueId);

        mainActivity.endpointStore.disconnect(uniqueId);
        mainActivity.broadcastConnection();
        mainActivity.updateSourcesCount( mainActivity.endpointStore.countConnected() );

        mainActivity.handleFailedEndpoint(uniqueId);
    }
}
