/*
 * Drives the app's nearby-connection flow against Peer objects acting as other phones: the status
 * colors for advertising and discovery, endpoints found and lost, connection dialogs, counted
 * retries after errors, and the endpoint list. Each test starts the activity with chosen settings
 * and has a Peer act. It then lets looper time pass with idle or idleFor and checks three things:
 * the views, the endpoints registry, and the events and packets the peer recorded.
 */
package com.galmelin.nearbyphotos;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.images.UserIdentity;
import app.transport.Endpoint.ConnectionState;
import app.transport.Endpoint.DiscoveryState;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import nearby.ConnectionsClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NearbyFlowTest extends AppTestBase {
    @Test
    public void advertiseAndDiscoverFindConnectAndPingALostPeer() {
        // The peer both advertises and discovers before the app starts with all four settings on,
        // so each side can find the other.
        Peer peer = new Peer(app, "peer-uid:Peer");
        peer.advertise();
        peer.discover();
        start(ADVERTISE, DISCOVER, ACCEPT, REQUEST);
        // Right after start both status views are amber, and after six seconds of looper time both
        // are green.
        assertEquals(AMBER, background(view(R.id.advertisingSatusText)));
        assertEquals(AMBER, background(view(R.id.discoveryStatusText)));

        idleFor(6000);
        assertEquals(GREEN, background(view(R.id.advertisingSatusText)));
        assertEquals(GREEN, background(view(R.id.discoveryStatusText)));
        // The peer found the app and got a connection request from it, both under the app's user
        // key. With REQUEST on, the app asks, and the peer's autoAccept completes the connection.
        assertTrue(peer.events.contains("found " + appEndpointId() + " " + UserIdentity.getUserKey(app)));
        assertTrue(peer.events.contains("initiated " + appEndpointId() + " " + UserIdentity.getUserKey(app)));
        assertEquals(ConnectionState.CONNECTED, endpoints.getConnectionState(peer.id()));
        // Once connected, the app counts one source and has sent the peer an OutQ mappings packet.
        assertEquals("Sources: 1", ((TextView) view(R.id.sourcesText)).getText().toString());
        assertNotNull(peer.last("vPacketTypeOutQMappings"));

        // When the peer stops advertising, the app marks the endpoint LOST, but the connection
        // stays and the app still sends it a ping packet.
        peer.client.stopAdvertising();
        idle();
        assertEquals(DiscoveryState.LOST, endpoints.getDiscoveryStatus(peer.id()));
        assertNotNull(peer.last("vPacketTypePing"));

        // A new activity on the same radio: 8001 and 8002 count as already running.
        controller.recreate();
        // recreate leaves the old activity behind, so the field is read again before views are
        // looked up.
        activity = controller.get();
        idleFor(6000);
        assertEquals(GREEN, background(view(R.id.advertisingSatusText)));
        assertEquals(GREEN, background(view(R.id.discoveryStatusText)));
    }

    @Test
    public void connectionAskedByDialogAcceptedRejectedAndDisconnected() {
        // Only advertising is on, so the peer must ask for the connection itself, and the app
        // shows a dialog because this peer is unknown.
        start(ADVERTISE);
        idleFor(6000);
        Peer peer = new Peer(app, "peer-uid:Peer");
        peer.requestConnection(appEndpointId());
        idle();

        AlertDialog dialog = latestDialog();
        assertNotNull(dialog);
        // The title carries the requester's name as sent, and the message begins with the code to
        // confirm.
        assertEquals("Accept connection to peer-uid:Peer",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Confirm the code "));
        // The positive button accepts: the peer's result event carries status 0 and the app counts
        // one source.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(peer.events.contains("result " + appEndpointId() + " 0"));
        assertEquals("Sources: 1", ((TextView) view(R.id.sourcesText)).getText().toString());
        assertNotNull(peer.last("vPacketTypeOutQMappings"));

        // A disconnect from the peer's side empties the sources, marks the endpoint DISCONNECTED
        // and sends advertising back to amber. The wait lets it turn green before the next
        // request.
        peer.client.disconnectFromEndpoint(appEndpointId());
        idle();
        assertEquals("No sources", ((TextView) view(R.id.sourcesText)).getText().toString());
        assertEquals(ConnectionState.DISCONNECTED, endpoints.getConnectionState(peer.id()));
        assertEquals(AMBER, background(view(R.id.advertisingSatusText)));
        idleFor(6000);

        // Known and once connected: accepted without asking.
        peer.events.clear();
        peer.requestConnection(appEndpointId());
        idle();
        assertNull(latestDialog());
        assertTrue(peer.events.contains("result " + appEndpointId() + " 0"));

        // A peer with a different uid gets a dialog. The negative button sends it status 8004 and
        // drops its endpoint, while the known peer stays the one source.
        Peer stranger = new Peer(app, "other-uid:Stranger");
        stranger.requestConnection(appEndpointId());
        idle();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stranger.events.contains("result " + appEndpointId() + " 8004"));
        assertFalse(endpoints.hasEndpoint(stranger.id()));
        assertEquals("Sources: 1", ((TextView) view(R.id.sourcesText)).getText().toString());
    }

    @Test
    public void connectionErrorsLoseRestartAndFinallyRemoveTheEndpoint() {
        // Only the peer advertises here, so the app discovers it and the endpoint begins as
        // DISCOVERED.
        Peer peer = new Peer(app, "peer-uid:Peer");
        peer.advertise();
        start(ADVERTISE, DISCOVER);
        idleFor(6000);
        assertEquals(DiscoveryState.DISCOVERED, endpoints.getDiscoveryStatus(peer.id()));

        // 8011: the endpoint went away before the request.
        peer.client.stopAdvertising();
        idle();
        // The MANUAL_CONNECTION broadcast carries the endpoint id and asks the app to connect to
        // it.
        broadcast("com.galmelin.nearbyphotos.MANUAL_CONNECTION", peer.id());
        assertEquals(DiscoveryState.LOST, endpoints.getDiscoveryStatus(peer.id()));
        assertEquals(AMBER, background(view(R.id.advertisingSatusText)));
        // This failure is not counted as a retry: the delay stays 0.
        assertEquals(0, endpoints.getRetryDelay(peer.id()));
        idleFor(6000);

        // 8007: radio errors restart the radio and count; over 5 the endpoint is removed.
        ConnectionsClient.setRadioErrorForTest(true);
        broadcast("com.galmelin.nearbyphotos.MANUAL_CONNECTION", peer.id());
        assertEquals("8007: STATUS_RADIO_ERROR", ShadowToast.getTextOfLatestToast());
        // The label is the failure count followed by code and status name, so the first failure
        // reads "1: 8007: STATUS_RADIO_ERROR".
        assertEquals("1: 8007: STATUS_RADIO_ERROR", endpoints.getEndpointLabel(peer.id()));
        assertEquals(AMBER, background(view(R.id.discoveryStatusText)));
        // The waits follow retry delays of 1, 2 and 3 seconds, each failure adding one, so after
        // them plus 50 ms of slack the delay reads 4. Another 4 s makes it 5 with the endpoint
        // still READY, and the failure after 5 s more removes it.
        idleFor(1000 + 2000 + 3000 + 50);
        assertEquals(4, endpoints.getRetryDelay(peer.id()));
        idleFor(4000);
        assertEquals(5, endpoints.getRetryDelay(peer.id()));
        assertEquals(ConnectionState.READY, endpoints.getConnectionState(peer.id()));
        idleFor(5000);
        assertFalse(endpoints.hasEndpoint(peer.id()));
    }

    @Test
    public void endpointListShowsFoundEndpointsAndATapRequestsAConnection() {
        Peer peer = new Peer(app, "peer-uid:Peer");
        peer.advertise();
        start(ADVERTISE, DISCOVER);
        idleFor(6000);
        ((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(R.id.navigation_details);
        idle();

        // The details tab holds the endpoint list, with the status text visible above it.
        ListView list = view(R.id.endpoint_list);
        assertEquals(android.view.View.VISIBLE, view(R.id.statusText).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row shows only the name after the uid ("Peer" from "peer-uid:Peer"), then the
        // connection and discovery states. The label stays empty while no error is recorded.
        assertEquals("Peer", ((TextView) row.findViewById(R.id.endpointName)).getText().toString());
        assertEquals("READY, DISCOVERED", ((TextView) row.findViewById(R.id.endpointState)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.endpointLabel)).getText().toString());

        // Tapping the row asks the peer for a connection, which shows up as the peer's initiated
        // event.
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(peer.events.contains("initiated " + appEndpointId() + " " + UserIdentity.getUserKey(app)));

        // A second advertiser joins the same list after one idle, without navigating again.
        new Peer(app, "second-uid:Second").advertise();
        idle();
        assertEquals(2, list.getCount());
    }
}
