/*
 * Runs the app's single screen and drives the Nearby Connections session: it advertises and
 * discovers under one service id, requests and accepts connections, hands payloads to the payload
 * manager and reports progress to the transfer tracker. Endpoint state lives in the shared
 * endpoint store; each change is followed by a broadcast and a refresh of the sources count so
 * fragments and the status bar stay in step. Advertising and discovery start through the IfNeeded
 * methods, which wait five seconds and refuse while transfers are queued, and they are stopped
 * while a transfer is under way. Camera captures go to a rotating temp queue, and billing plus a
 * shake-triggered debug prompt decide whether the subscription views are hidden.
 */
package com.galmelin.nearbyphotos;

import nearby.ConnectionsClient;
import nearby.Payload;
import nearby.PayloadCallback;
import nearby.PayloadTransferUpdate;
import nearby.Strategy;

import app.images.StorageDirs;
import app.images.UserIdentity;
import app.tasks.T_Photo;
import app.transport.Endpoint;
import app.ui.BasePhotoFragment;
import app.ui.PhotoGridFragment;
import app.ui.PhotoListFragment;
import app.ui.SecondaryFragment;
import app.ui.SettingsFragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/*
    This is the main activity for the project.
    This is the user interface.
    But also does much of the Nearby Connection negotiation ...

    The connection lifecycle callback manages incoming connection requests and changes in connection.

    The endpoint discovery callback handles nearby endpoints that have been found or lost.

    All I/O payload operations are handled by the incoming payload manager and the transfer tracker.

    The bottom navigation view switches between the four fragments.

    The settings fragment holds the subscribe button and price text, visible unless subscribed.
    Shaking the device resets the connections and, unless subscribed, asks for a debug ID.
*/



public class MainActivity
        extends androidx.appcompat.app.AppCompatActivity
        implements
        com.android.billingclient.api.PurchasesUpdatedListener,
        com.squareup.seismic.ShakeDetector.Listener
{
    /**
     * Sent as the extra value of STATUS broadcasts and used by setStatusColor to tint the
     * advertising and discovery labels.
     */
    public enum StatusState {
        NO,YES,PENDING, UNKNOWN
    }

    /**
     * Same four values as StatusState, used only for the sources indicator through
     * setIndicatorColor.
     */
    public enum IndicatorState {
        NO,YES,PENDING,UNKNOWN
    }
    /**
     * Only a suffix until onCreate prefixes the package name, so advertising and discovery must
     * not start before that step; both sides must use the same full id to find each other.
     */
    private String serviceId = ".NearbyPhotos";

    // The connection strategy we'll use for Nearby Connections.
    private Strategy connectionStrategy = Strategy.P2P_CLUSTER;


    // Our handle to Nearby Connections
    ConnectionsClient connectionsClient;

    /**
     * Separate handlers for delayed discovery and advertising starts, so each stop or restart can
     * cancel only its own pending start with removeCallbacksAndMessages(null).
     */
    Handler discoveryHandler;
    Handler advertisingHandler;

    // Notification listener
    private BroadcastReceiver statusReceiver;

    /**
     * Bottom-navigation item id; -1 matches no menu case, so showFragment falls to its default and
     * adds the photo grid. It is saved and restored across recreation.
     */
    int selectedMenuItem = -1;

    // fragments and nav view

    private FragmentManager fragmentManager;
    /**
     * Tracks which fragment is shown so back and done handling can tell whether it is a photo
     * fragment whose details can be collapsed.
     */
    private Fragment currentFragment;
    private SettingsFragment settingsFragment;
    private SecondaryFragment secondaryFragment;
    private PhotoListFragment statusFragment;
    private PhotoGridFragment photosFragment;
    BottomNavigationView navigationView;

    // camera mode
    String currentPhotoPath;
    /**
     * Paths of the file handed to the camera and of its thumbnail; both are kept in the saved
     * instance state so onActivityResult still has them if the activity is recreated while the
     * camera is in front.
     */
    String currentThumbnailPath;

    // Transfer tracker
    com.galmelin.nearbyphotos.Managers.TransferTracker transferManager;

    // Payload manager
    com.galmelin.nearbyphotos.Managers.PayloadManager incomingPayloadManager;

    // Endpoint manager
    com.galmelin.nearbyphotos.Managers.EndpointManager endpointStore = new com.galmelin.nearbyphotos.Managers.EndpointManager();
    /**
     * The pending manual-accept dialog, or null; the connection callback sets it and
     * dismissConnectionDialog clears it.
     */
    Dialog connectionDialog = null;

    /**
     * The name is cut to its first part by UserIdentity, an older endpoint with the same name is
     * disconnected and dropped, and the store records the acceptance before the client accepts
     * with payloadCallback, so the store already holds the endpoint when payloads start to arrive.
     * The broadcasts and the count refresh then update listeners and the indicator.
     */
    final void acceptConnection(String uniqueId, nearby.ConnectionInfo connectionInfo) {
        String endpointName = UserIdentity.getFirstPart(connectionInfo.getEndpointName());

        removeDuplicateEndpoint(uniqueId,endpointName);
        endpointStore.acceptConnection(uniqueId, connectionInfo);

        connectionsClient.acceptConnection(uniqueId,payloadCallback);

        broadcastEndpoint();
        broadcastConnection();

        updateSourcesCount(endpointStore.countConnected());
    }


    /**
     * Does nothing when no dialog is pending; clearing the field makes a second call a no-op.
     */
    final void dismissConnectionDialog() {
        if (connectionDialog != null) {
            Log.i("NearbyPhotos","A connection request dialog on this side was dismissed");
            connectionDialog.dismiss();
            connectionDialog = null;
        }
    }

    /**
     * Colours are ARGB with alpha 0x22, a light tint: red for NO, yellow for PENDING, green for
     * YES. UNKNOWN returns without touching the background, so the previous tint stays.
     */
    private void setStatusColor( TextView textView, StatusState status ) {
        switch (status) {
            case NO : textView.setBackgroundColor(0x22DD0022); return;
            case PENDING : textView.setBackgroundColor(0x22DDDD22); return;
            case YES : textView.setBackgroundColor(0x2200DD22); return;
            case UNKNOWN : return;
            default :
                textView.setBackgroundColor(0x22DDDD22);
                return;
        }
    }

    /**
     * Same mapping as setStatusColor, applied to the IndicatorState type used by the sources
     * label.
     */
    private void setIndicatorColor( TextView textView, IndicatorState status ) {
        switch (status) {
            case NO : textView.setBackgroundColor(0x22DD0022); return;
            case PENDING : textView.setBackgroundColor(0x22DDDD22); return;
            case YES : textView.setBackgroundColor(0x2200DD22); return;
            case UNKNOWN : return;
            default :
                textView.setBackgroundColor(0x22DDDD22);
                return;
        }
    }

    /**
     * Bound from the layout in onCreate; anything that colours or sets them must run after that.
     */
    TextView discoveryStatusText;
    TextView advertisingStatusText;
    TextView sourcesText;


    /**
     * Set for the four seconds of the restart after a shake, so further shakes in that window are
     * ignored.
     */
    boolean shaking = false;
    SharedPreferences preferences;

    /// Set this when advertisng or discovery starts
    boolean discovering = false;
    /**
     * True only after the client confirmed a start or reported it was already running; the stop
     * methods use them to decide whether to call the client, and the IfNeeded methods to skip a
     * restart.
     */
    boolean advertising = false;

    // Handles incoming payloads and the progress of transfers
    private final PayloadCallback payloadCallback =
            new PayloadCallback() {

                // Any payload proves the endpoint is present, so it is marked discovered first.
                // Bytes and file payloads are only registered with the payload manager here; their
                // content is handled in onPayloadTransferUpdate once the transfer reports SUCCESS.
                // Payloads of other types are not registered.
                @Override
                public void onPayloadReceived(String uniqueId, Payload payload) {
                    endpointStore.markDiscovered(uniqueId);
                    broadcastConnection();

                    if ( Payload.Type.BYTES == payload.getType() ) {
                        try {
                            Log.i("NearbyPhotos","A new STRING payload is being received: " + payload.getId());
                            incomingPayloadManager.addPayload(payload);
                        } catch (Exception e) {
                        }
                        return;
                    }


                    if ( Payload.Type.FILE == payload.getType() ) {
                        Log.i("NearbyPhotos","A new FILE payload is being received: " + payload.getId());
                        incomingPayloadManager.addPayload(payload );

                    }
                }

                // Maps each status to a progress value for the transfer tracker: 100 on success,
                // -1 on failure or cancel, and the computed percentage while in progress. Finished
                // transfers are removed from the tracker. On success a payload still held by the
                // payload manager was incoming and is passed on by type; one that is not held is
                // taken to be outgoing.
                @Override
                public void onPayloadTransferUpdate(String uniqueId, PayloadTransferUpdate update) {
                    long transferId = update.getPayloadId();
                    int status = update.getStatus();
                    long bytesTransfered = update.getBytesTransferred();
                    long totalBytes = update.getTotalBytes();
                    // -1 is the progress value for a transfer without a known percentage; FAILURE
                    // and CANCELED report it as is.
                    float transferPercent = -1.0f;
                    String failure = "UNKNOWN";

                    switch (status) {
                        case PayloadTransferUpdate.Status.SUCCESS : {
                            failure = "SUCCESS";
                            setPayloadProgress(transferId,100.0f);
                            transferManager.removeTransferForPayloadId(transferId,true);
                            break;
                        }

                        case PayloadTransferUpdate.Status.FAILURE : {
                            failure = "FAILURE";
                            setPayloadProgress(transferId,transferPercent);
                            transferManager.removeTransferForPayloadId(transferId,true);
                            break;
                        }

                        case PayloadTransferUpdate.Status.IN_PROGRESS : {
                            // An unknown (-1) or zero total would give an infinite or NaN
                            // percentage, so such updates are dropped with no log line or progress
                            // report.
                            if ( ( -1 == totalBytes ) || ( 0 == totalBytes )) {
                                return;
                            }
                            // Example: 2,500,000 of 10,000,000 bytes gives 25.0, logged as IN
                            // PROGRESS (25.00%).
                            transferPercent = bytesTransfered * 100.0f / totalBytes;
                            failure = String.format(Locale.US,"IN PROGRESS (%.02f%%)",transferPercent);

                            // While a transfer is below 99 percent, advertising and discovery are
                            // kept off; restartServicesIfEnabled brings them back when the
                            // transfer queue changes and is empty.
                            if ( transferPercent < 99 ) {
                                stopDiscovery();
                                stopAdvertising();
                            }
                            break;
                        }

                        case PayloadTransferUpdate.Status.CANCELED : {
                            failure = "CANCELED";
                            setPayloadProgress(transferId,transferPercent);
                            transferManager.removeTransferForPayloadId(transferId,true);
                            break;
                        }

                        default : {}

                    }

                    Log.i("NearbyPhotos",String.format(Locale.US,"Payload %d progress has updated: %s",transferId,failure));
                    // For IN_PROGRESS this is the only progress report; for the finished states it
                    // repeats the value already sent in the switch.
                    setPayloadProgress(transferId,transferPercent);


                    // remove it from the payload manager if the transfer suceeded

                    if (( status == PayloadTransferUpdate.Status.SUCCESS )) {
                        // Only payloads registered in onPayloadReceived are held by the manager,
                        // so a hit means an incoming payload; it is removed before it is
                        // processed.
                        Payload payload = incomingPayloadManager.getPayload( transferId );

                        if ( payload != null ) {
                            incomingPayloadManager.removePayload( transferId );


                            // Bytes payloads are handed to the manager's onPayloadReceived and
                            // file payloads are saved; both calls receive the sender's id.
                            if (Payload.Type.BYTES == payload.getType()) {
                                Log.i("NearbyPhotos", "Bytes payload received.");
                                incomingPayloadManager.onPayloadReceived(getApplicationContext(), uniqueId, payload);
                            } else if (Payload.Type.FILE == payload.getType()) {
                                Log.i("NearbyPhotos", "File payload received.");
                                incomingPayloadManager.savePayloadFile(getApplicationContext(), uniqueId, payload);
                            } else {
                                Log.i("NearbyPhotos", String.format(Locale.US, "Unknown payload %s received (%d) - say what !", transferId, payload.getType()));
                            }
                            return;
                        }

                        // So this must be an outgoing paylod.
                        Log.i("NearbyPhotos",String.format("The successfully transferred paylod %d was OUTGOING",transferId));
                    }
                }
            };



    /**
     * Passes the application context to the transfer tracker; -1 marks a failed or cancelled
     * payload.
     */
    private void setPayloadProgress(Long payloadId, float progress) {
        transferManager.updatePayloadProgress(getApplicationContext(),payloadId,progress);
    }


    /**
     * The failure paths use -1 here to mark every transfer of the endpoint as failed.
     */
    private void setEndpointProgress(String uniqueId, float progress) {
        transferManager.updateEndpointProgress(getApplicationContext(),uniqueId,progress);
    }


    /**
     * Preference keys for the four settings switches, written by the toggle handlers and read
     * through the SettingsFragment helpers.
     */
    static final String kREQUESTCONNECTIONS = "kRequestConnections";
    static final String kACCEPTCONNECTIONS = "kAcceptConnections";
    static final String kDISCOVERFROMOTHERS = "kDiscoverFromOthers";
    static final String kADVERTISETOOTHERS = "kAdvertiseToOthers";

    /**
     * Extra keys of STATUS broadcasts; broadcastStatus also compares against them to choose which
     * label to tint.
     */
    static final String kADVERTISESTATE = "kAdvertiseState";
    static final String kDISCOVERSTATE = "kDiscoverState";

    /**
     * Instance-state keys, except kCURRENTOUTQINDEX, which is a preference key holding the next
     * temp-queue slot.
     */
    private static final String kMENUITEM = "kMenuItem";
    private static final String kCURRENTPHOTOPATH = "kCurrentPhotoPath";
    private static final String kCURRENTTHUMBNAILPATH = "kCurrentThumbnailPath";
    private static final String kCURRENTOUTQINDEX = "kCurrentOutQIndex";
    // Signature permission that only this app holds; below API 34 receivers require it of senders.
    public static final String kBROADCASTPERMISSION = "com.galmelin.nearbyphotos.permission.BROADCAST";


    // Endpoint discovery callbacks
    private final nearby.EndpointDiscoveryCallback discoveryCallback = new nearby.EndpointDiscoveryCallback() {

        // Unknown endpoints are stored after any endpoint with the same name is dropped. A
        // discovered and connected endpoint only has its error state reset, and a lost one gets
        // its saved discovery state back. Connected endpoints in either case get the out-queue
        // mappings resent when their stored timestamp is over 300 seconds old, and no new request
        // is made. Any other endpoint gets a connection request unless the settings forbid it.
        @Override
        public void onEndpointFound(
                String uniqueId, nearby.DiscoveryInfo discoveryInfo) {
            String randomName = discoveryInfo.getEndpointName();

            if (endpointStore.isKnown(uniqueId) == false) {
                Log.i("NearbyPhotos","The endpoint was *not* known");

                removeDuplicateEndpoint(uniqueId,discoveryInfo.getEndpointName());

                endpointStore.addDiscoveredEndpoint(uniqueId,discoveryInfo);

                broadcastEndpoint();
                broadcastConnection();

                updateSourcesCount( endpointStore.countConnected());
            } else {
                Log.i("NearbyPhotos","The endpoint was known");
            }


            Endpoint.DiscoveryState discoveryState = endpointStore.getDiscoveryStatus(uniqueId);
            Endpoint.ConnectionState connectionState = endpointStore.getConnectionState(uniqueId);

            Log.i("NearbyPhotos", String.format(Locale.US," An endpoint with getUniqueID %s, getRandomName %s, in state %s, with a connection in state %s has been found",
                    uniqueId,
                    randomName,
                    discoveryState.name(),
                    connectionState.name()
            ));

            // An endpoint found again while still connected needs no new request; the method
            // returns in both inner paths.
            if ( ( Endpoint.DiscoveryState.DISCOVERED == discoveryState ) &&
                    ( Endpoint.ConnectionState.CONNECTED == connectionState) ) {
                Log.i("NearbyPhotos","A DISCOVERED and CONNECTED endpoint - clearing error count, and setting the state / time");

                endpointStore.resetEndpoint(uniqueId);

                broadcastConnection();

                updateSourcesCount( endpointStore.countConnected());

                // Resend the out queue mappings if the endpoint's timestamp is more than 300 seconds old


                long lostDelta = System.nanoTime() - endpointStore.getTimestamp(uniqueId);
                // nanoTime deltas are nanoseconds: 1000L*1000*1000*300 is 300 seconds, and the
                // long literal keeps 300,000,000,000 from overflowing int. Example: a delta of
                // 450,000,000,000 logs Delta seconds = 450 and resends.
                if (lostDelta > 1000L * 1000 * 1000 * 300) {
                    Log.i("NearbyPhotos","Delta seconds = " + (lostDelta / (1000 * 1000 * 1000)) );
                    incomingPayloadManager.sendOutQMappings(getApplicationContext(),uniqueId);
                    return;
                }


                return;
            }


            if ( Endpoint.DiscoveryState.LOST == discoveryState) {
                // restoreDiscoveryState pairs with saveDiscoveryState in onEndpointLost; its
                // return value is only used in the log line below.
                Endpoint.DiscoveryState oldState = endpointStore.restoreDiscoveryState(uniqueId);
                endpointStore.resetEndpoint(uniqueId);

                broadcastConnection();
                updateSourcesCount( endpointStore.countConnected());

                Log.i("NearbyPhotos", String.format(Locale.US," An endpoint with getUniqueID %s, getRandomName %s, in state %s, with a connection status of %s, what once was lost, has now been found",
                        uniqueId,
                        randomName,
                        oldState.name(),
                        connectionState.name()
                ));


                // Resend the out queue mappings if the endpoint's timestamp is more than 300 seconds old

                if ( Endpoint.ConnectionState.CONNECTED == connectionState ) {
                    // Same 300-second rule as the connected case; a lost endpoint that is not
                    // connected skips this and falls through to the request logic.
                    long lostDelta = System.nanoTime() - endpointStore.getTimestamp(uniqueId);
                    if (lostDelta > 1000L * 1000 * 1000 * 300) {
                        Log.i("NearbyPhotos", "Delta seconds = " + (lostDelta / (1000 * 1000 * 1000)));
                        incomingPayloadManager.sendOutQMappings(getApplicationContext(),uniqueId);
                    }
                    return;
                }
            }


            // With Request Connections off, only READY and UNKNOWN endpoints are skipped;
            // endpoints in other states, such as DISCONNECTED, still get a request.
            if ( SettingsFragment.isRequestingConnections(preferences) == false ) {
                if (( Endpoint.ConnectionState.READY == connectionState ) || ( Endpoint.ConnectionState.UNKNOWN == connectionState )) {
                    Log.i("NearbyPhotos", "An endpoint was found but a connection for the endpoint has *not* been requested because the settings say not to do so: " + uniqueId );
                    return;
                }
            }

            requestConnection( uniqueId );
        }


        // The previous discovery state is saved before LOST is set so onEndpointFound can restore
        // it. The connection state is not changed here; an endpoint that is still connected is
        // sent a ping instead.
        @Override
        public void onEndpointLost(String uniqueId) {
            Endpoint.DiscoveryState discoveryState = endpointStore.saveDiscoveryState(uniqueId);
            String randomName = endpointStore.getDisplayName(uniqueId);

            Log.i("NearbyPhotos", String.format(Locale.US," An endpoint with getUniqueID %s, getRandomName %s, in state %s, has been lost",
                    uniqueId,
                    randomName,
                    discoveryState
            ));

            endpointStore.setDiscoveryState( uniqueId, Endpoint.DiscoveryState.LOST );
            broadcastConnection();
            updateSourcesCount( endpointStore.countConnected());

            Endpoint.ConnectionState connectionState = endpointStore.getConnectionState(uniqueId);
            if ( Endpoint.ConnectionState.CONNECTED == connectionState ) {
                incomingPayloadManager.sendPing(uniqueId);
            }
        }
    };


    /**
     * Request code 101 is the one launchCamera uses. On success a T_Photo task receives the photo
     * and thumbnail paths on the thread pool; otherwise the file createImageFile made is deleted.
     * Any other request code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if ( resultCode == RESULT_OK ) {
                clearCapture();

                new T_Photo(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                        currentPhotoPath,
                        currentThumbnailPath,
                });

            } else {
                new File(currentPhotoPath).delete();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void clearCapture() {
    }



    /**
     * Returns the stored slot and saves the one after it, wrapping at 30, so captures cycle
     * through slots 0 to 29. Example: stored 29 returns 29 and saves 0. apply() writes in the
     * background but updates the in-memory value at once, so the next call already sees the new
     * slot.
     */
    private int nextOutputIndex() {
        int outputIndex = preferences.getInt( kCURRENTOUTQINDEX,0);
        int nextIndex = outputIndex + 1;
        if (nextIndex >= 30 ) {
            nextIndex = 0;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(kCURRENTOUTQINDEX, nextIndex);
        editor.apply();
        return outputIndex;
    }

    /**
     * Creates the empty image file the camera writes into and records both paths; the thumbnail
     * file is only named here. A file left in the slot by an earlier cycle makes createNewFile
     * return false without an exception, and the same path is used.
     */
    private File createImageFile() throws IOException {
        // Track the index
        int outputIndex = nextOutputIndex();

        // Actually write to temp queue
        String imageFileName = String.format(Locale.US,"%d.jpg",outputIndex);
        String thumbnailFileName = String.format(Locale.US,"%d.thumbnail.jpg",outputIndex);
        File storageDir = new File( StorageDirs.getPicturesDir(getApplicationContext()),StorageDirs.getTempQueueFolder());
        storageDir.mkdirs();

        File image = new File( storageDir, imageFileName);
        File thumbnail = new File( storageDir, thumbnailFileName );
        image.createNewFile();
        currentPhotoPath = image.getAbsolutePath();
        currentThumbnailPath = thumbnail.getAbsolutePath();
        return image;
    }

    /**
     * Zero shows the noSources string on a red tint; any other count shows, for example, Sources:
     * 3 on green.
     */
    final void updateSourcesCount(int sources) {
        if ( sources == 0 ) {
            setIndicatorColor( sourcesText, IndicatorState.NO );
            sourcesText.setText( getString( R.string.noSources) );
            return;
        }
        setIndicatorColor( sourcesText, IndicatorState.YES );
        sourcesText.setText( String.format(  Locale.US,"Sources: %d",sources )  );
    }


    /**
     * The store builds and sends the connection broadcast itself; this only supplies the
     * application context.
     */
    final void broadcastConnection() {
        endpointStore.broadcastConnection( getApplicationContext() );
    }


    /*
     * The callbacks interface for connections.
     * Here we report status of the negotiations.
     *
     * @see ConnectionLifecycleCallback
     */
    private final nearby.ConnectionLifecycleCallback connectionLifecycleCallback =
        new ConnectionLifecycleCallback(this);

    /**
     * Returns at once when advertising is off in settings. It advertises under the user key with
     * the same service id and strategy that discovery uses. Status 8001, logged as already
     * advertising, counts as success; any other failure reports NO and retries later.
     */
    private void startAdvertising() {
        if ( SettingsFragment.isAdvertisingToOthers( preferences) == false ){
            return;
        }

        // Start advertising so other devices can discover us.
        // If it fails (and was not already advertising), try again later.

        String uniqueId = UserIdentity.getUserKey(getApplicationContext());

        connectionsClient
                .startAdvertising(
                        uniqueId, serviceId, connectionLifecycleCallback,
                        new nearby.AdvertisingOptions.Builder().setStrategy(connectionStrategy).build())
                .addOnSuccessListener(
                        r -> {
                            advertising = true;
                            broadcastStatus( kADVERTISESTATE, StatusState.YES);
                            Log.i("NearbyPhotos","We're advertising!");
                        })
                .addOnFailureListener(
                        e -> {
                            e.printStackTrace();
                            int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                            String msg = e.getMessage();
                            Log.i("NearbyPhotos",msg);

                            if ( 8001 == statusCode ) {
                                Log.i("NearbyPhotos","We were already advertising.");
                                broadcastStatus(kADVERTISESTATE,StatusState.YES);
                                advertising = true;
                                return;
                            }

                            broadcastStatus( kADVERTISESTATE, StatusState.NO);
                            Log.i("NearbyPhotos","We were unable to start advertising.");
                            // The retry goes through startAdvertisingIfNeeded, so it is skipped
                            // while transfers are queued and adds that method's own five-second
                            // delay, about ten seconds in all.
                            new Handler().postDelayed(() -> startAdvertisingIfNeeded(),5 * 1000);
                        });
    }


    /**
     * Mirrors startAdvertising, with 8002 logged as already discovering. On other failures it
     * calls startDiscoveryIfNeeded directly, so the next attempt waits only that method's five
     * seconds.
     */
    private void startDiscovery() {
        if ( SettingsFragment.isDiscoveringFromOthers( preferences) == false ) {
            return;
        }

        connectionsClient
                .startDiscovery(
                        serviceId, discoveryCallback,
                        new nearby.DiscoveryOptions.Builder().setStrategy(connectionStrategy).build())
                .addOnSuccessListener(
                        r -> {
                            broadcastStatus( kDISCOVERSTATE, StatusState.YES );

                            Log.i("NearbyPhotos","We're discovering!");
                            discovering = true;
                        })
                .addOnFailureListener(
                        e -> {
                            e.printStackTrace();
                            int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                            String msg = e.getMessage();
                            Log.i("NearbyPhotos", msg);

                            if ( 8002 == statusCode ) {
                                Log.i("NearbyPhotos","We were already discovering.");
                                broadcastStatus(kDISCOVERSTATE,StatusState.YES);
                                discovering = true;
                                return;
                            }

                            broadcastStatus( kDISCOVERSTATE, StatusState.NO );
                            Log.i("NearbyPhotos","We were unable to start discovering.");
                            startDiscoveryIfNeeded();
                        });
    }


    /**
     * Creates the connections client on first use. When advertising is already on it only reports
     * YES again, and while any transfer is queued it does nothing. Otherwise it cancels a pending
     * start, reports PENDING and posts startAdvertising five seconds later, so several calls
     * within that window lead to a single start.
     */
    private void startAdvertisingIfNeeded() {
        if ( null == connectionsClient ) {
            connectionsClient = nearby.Nearby.getConnectionsClient(this);
        }

        if ( advertising ) {
            broadcastStatus( kADVERTISESTATE, StatusState.YES );
            return;
        }

        // Do not restart while transfers are in progress

        if ( transferManager.getTransferCount() != 0 ) {
            return;
        }

        // Clear previous handlers

        advertisingHandler.removeCallbacksAndMessages(null);
        broadcastStatus(kADVERTISESTATE,StatusState.PENDING);

        advertisingHandler.postDelayed(() -> startAdvertising(),5 * 1000 );
    }


    /**
     * Same rules as startAdvertisingIfNeeded, using discoveryHandler and the discovering flag.
     */
    private void startDiscoveryIfNeeded() {
        if ( null == connectionsClient ) {
            connectionsClient = nearby.Nearby.getConnectionsClient(this);
        }

        if ( discovering ) {
            broadcastStatus( kDISCOVERSTATE, StatusState.YES );
            return;
        }

        // Do not restart while transfers are in progress

        if ( transferManager.getTransferCount() != 0 ) {
            return;
        }

        // Clear previous handlers

        discoveryHandler.removeCallbacksAndMessages(null);
        broadcastStatus(kDISCOVERSTATE,StatusState.PENDING);

        discoveryHandler.postDelayed(() -> startDiscovery(),5 * 1000 );
    }

    /**
     * Stops advertising and reports the advertise state as NO.
     */
    private void stopAdvertising() {
        Log.i("NearbyPhotos", "We're *not* advertising!");
        // A pending delayed start is cancelled even when advertising never began, so a stop also
        // overrides a start queued by startAdvertisingIfNeeded.
        advertisingHandler.removeCallbacksAndMessages(null);

        broadcastStatus( kADVERTISESTATE, StatusState.NO);

        // The client is only called when a start had succeeded, as the advertising flag records.
        if ( ! advertising ) {
            return;
        }
        advertising = false;

        connectionsClient.stopAdvertising();
    }


    /**
     * Stops discovery and reports the discover state as NO.
     */
    private void stopDiscovery() {
        Log.i("NearbyPhotos", "We're *not* discovering!");
        // A pending delayed start is cancelled even when discovery never began.
        discoveryHandler.removeCallbacksAndMessages(null);

        broadcastStatus( kDISCOVERSTATE, StatusState.NO );

        // The client is only called when a start had succeeded, as the discovering flag records.
        if ( ! discovering ) {
            return;
        }
        discovering = false;
        connectionsClient.stopDiscovery();
    }


    public void takePicture(View view) {
        launchCamera();
    }

    /**
     * Fails every transfer queued for the endpoint and marks its progress -1. A positive retry
     * delay from the store schedules a new request after that many seconds; zero or less instead
     * stops and restarts advertising and discovery, the restart still waiting five seconds and
     * being skipped while other transfers remain.
     */
    final void handleFailedEndpoint( String uniqueId) {
        transferManager.removeTransferForEndpoint(uniqueId,true);
        setEndpointProgress(uniqueId,-1.0f);

        int retryDelay = endpointStore.getRetryDelay(uniqueId);
        if ( retryDelay > 0 ) {
            scheduleConnectionRetry( uniqueId,retryDelay);
            return;
        }
        stopAdvertising();
        stopDiscovery();

        startAdvertisingIfNeeded();
        startDiscoveryIfNeeded();
    }


    /**
     * Proceeds only when an app can handle the capture intent and the output file was created;
     * otherwise nothing happens and no message is shown. The file is exposed through FileProvider
     * under the app's authority, and 101 is the code onActivityResult checks.
     */
    private void launchCamera() {
        Intent _intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (_intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File _photoFile = null;
            try {
                _photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (_photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,"com.galmelin.nearbyphotos.fileprovider",_photoFile);
                _intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI );
                startActivityForResult(_intent, 101);
            }
        }
    }


    /**
     * Creates the in, out, temp, thumbnail and image-map folders under the app pictures dir;
     * mkdirs leaves existing folders alone, so this can run on every create.
     */
    private void createDirectories() {
        File _dir = new File(StorageDirs.getPicturesDir(getApplicationContext()),StorageDirs.getInQueueFolder());
        _dir.mkdirs();

        _dir = new File(StorageDirs.getPicturesDir(getApplicationContext()),StorageDirs.getOutQueueFolder());
        _dir.mkdirs();

        _dir = new File(StorageDirs.getPicturesDir(getApplicationContext()),StorageDirs.getTempQueueFolder());
        _dir.mkdirs();

        _dir = new File(StorageDirs.getPicturesDir(getApplicationContext()),StorageDirs.getThumbnailFolder());
        _dir.mkdirs();

        _dir = new File(StorageDirs.getPicturesDir(getApplicationContext()),StorageDirs.getImageMapFolder());
        _dir.mkdirs();
    }


    /**
     * labelRes 0 means the label was given as a literal, so nonLocalizedLabel is used instead of a
     * resource lookup.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }


    // Fragment navigation ...

    private boolean showFragment( int itemId ) {
        // Replaces the main container's fragment for the menu id. The details tab also resends the
        // connection broadcast and refreshes the count; the settings tab first copies the
        // subscribed flag from ownedProducts once billing has filled it. Unknown ids, including
        // the initial -1, add the photo grid instead of replacing. Every path returns true so the
        // nav view selects the item.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch ( itemId ) {
            case R.id.navigation_manual :
                fragmentTransaction.replace(R.id.main_container, secondaryFragment);
                currentFragment = secondaryFragment;
                fragmentTransaction.commit();
                return true;
            case R.id.navigation_details :
                fragmentTransaction.replace(R.id.main_container, statusFragment);
                currentFragment = statusFragment;
                fragmentTransaction.commit();
                broadcastConnection();
                updateSourcesCount( endpointStore.countConnected() );
                return true;
            case R.id.navigation_list:
                fragmentTransaction.replace(R.id.main_container, photosFragment);
                currentFragment = photosFragment;
                fragmentTransaction.commit();
                return true;
            case R.id.navigation_settings :
                if ( ownedProducts != null ) {
                    SettingsFragment.setSubscribed(ownedProducts.contains(skuId));
                }
                fragmentTransaction.replace(R.id.main_container, settingsFragment);
                currentFragment = settingsFragment;
                fragmentTransaction.commit();
                return true;
            default:
                fragmentTransaction.add(R.id.main_container, photosFragment);
                currentFragment = photosFragment;
                fragmentTransaction.commit();
        }
        return true;
    }


    /**
     * An endpoint whose discovery state is REJECTED gets no new request and is only marked
     * disconnected. Otherwise this side asks under its user key, and the outcome of the handshake
     * arrives later through connectionLifecycleCallback.
     */
    private void requestConnection(String uniqueId) {
        if ( Endpoint.DiscoveryState.REJECTED == endpointStore.getDiscoveryStatus(uniqueId)) {
            Log.i("NearbyPhotos","An endpoint was found but a connection for the endpoint has *not* been requested because a previous request was rejected: " + uniqueId );
            endpointStore.disconnect(uniqueId);
            return;
        }

        Endpoint.DiscoveryState discoveryState = endpointStore.getDiscoveryStatus(uniqueId);

        Log.i("NearbyPhotos", String.format( Locale.US,"Requesting a connection for the endpoint with getUniqueID %s with endpoint state %s", uniqueId, discoveryState.name()));

        broadcastEndpoint();

        connectionsClient
                .requestConnection(UserIdentity.getUserKey(getApplicationContext()),uniqueId,connectionLifecycleCallback)
                .addOnSuccessListener(
                        r -> {
                            // A successful request only means the handshake started; acceptance
                            // and the connected state still come through the lifecycle callback.
                            endpointStore.resetEndpoint(uniqueId);
                            updateSourcesCount( endpointStore.countConnected() );
                            broadcastEndpoint();
                            Log.i("NearbyPhotos","We successfully requested a connection. Now both sides must accept before the connection is established.");
                        }
                )
                .addOnCompleteListener( r -> {
                    Log.i("NearbyPhotos","The connection task completed.");
                })
                .addOnFailureListener(
                        e -> {
                            e.printStackTrace();
                            int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                            String msg = e.getMessage();
                            Log.i("NearbyPhotos",msg);

                            // 8011 is logged as an unknown endpoint; the store records the code
                            // and the endpoint goes to handleFailedEndpoint without an attempt
                            // being counted.
                            if ( 8011 == statusCode ) {
                                Log.i("NearbyPhotos","We tried to connect to an endpoint that is unknown - it must have been lost");

                                endpointStore.handleErrorCode( uniqueId, statusCode );

                                updateSourcesCount( endpointStore.countConnected() );
                                broadcastEndpoint();

                                handleFailedEndpoint(uniqueId);
                                return;
                            }


                            // 8003, already connected, is treated as success: the store adopts the
                            // existing connection and the client accepts again with
                            // payloadCallback so payloads reach this activity.
                            if (8003 == statusCode) {
                                Log.i("NearbyPhotos","We were already connected.");

                                endpointStore.resetEndpoint( uniqueId);
                                endpointStore.acceptExistingConnection(uniqueId);

                                connectionsClient.acceptConnection(uniqueId,payloadCallback);
                                updateSourcesCount( endpointStore.countConnected() );
                                broadcastEndpoint();
                                return;
                            }


                            // After the restart the code does not return, so this status is also
                            // counted as an attempt below.
                            if ( 8007 == statusCode ) {
                                // Stop discovery and advertising, then start them again.

                                stopAdvertising();
                                stopDiscovery();

                                startAdvertisingIfNeeded();
                                startDiscoveryIfNeeded();
                            }

                            // recordAttempt returns the endpoint's running error count, which
                            // picks the outcome below: above 5 removes the endpoint, 5 forces a
                            // disconnect, and lower counts go to handleFailedEndpoint for a
                            // possible retry.
                            int errorCount = endpointStore.recordAttempt( uniqueId, msg );
                            endpointStore.disconnect( uniqueId );

                            updateSourcesCount( endpointStore.countConnected() );
                            broadcastEndpoint();

                            // The raw failure message is shown to the user as a long toast.
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            Log.i("NearbyPhotos", String.format(Locale.US,"Nearby Connections failed with %s. Error Count for endpoint %s = %d",msg,uniqueId,errorCount));

                            // Example: a sixth failure removes the endpoint from the store and
                            // fails its queued transfers, with no retry scheduled.
                            if ( errorCount > 5 ) {
                                endpointStore.removeEndpoint( uniqueId);

                                // Fail anything queued for this endpoint

                                transferManager.removeTransferForEndpoint(uniqueId,true);
                                setEndpointProgress(uniqueId,-1.0f);
                                return;
                            }

                            // Example: the fifth failure marks the endpoint lost, disconnects it
                            // in the client and then runs the usual failure handling.
                            if ( errorCount > 4 ) {
                                Log.i("NearbyPhotos", String.format(Locale.US,"Too many errors. disconnectFromEndpoint %s !",uniqueId));

                                // Forcefully disconnect from this endpoint

                                endpointStore.markLost( uniqueId);
                                connectionsClient.disconnectFromEndpoint(uniqueId);

                                updateSourcesCount( endpointStore.countConnected() );
                                broadcastEndpoint();

                                handleFailedEndpoint(uniqueId);

                                return;
                            }

                            // Still need to sceheudle a delayed retry

                            handleFailedEndpoint(uniqueId);
                        });
    }


    /**
     * The delay is in seconds: 3 posts requestConnection 3000 ms later. The handler is created per
     * call, so the stop methods, which clear only the two named handlers, do not cancel it.
     */
    private void scheduleConnectionRetry( String uniqueId, int retryDelay) {
        new Handler().postDelayed(() -> {
            requestConnection(uniqueId);
        }, retryDelay * 1000);

    }


    /**
     * The cast relies on both the grid and the secondary fragment extending BasePhotoFragment;
     * other fragments are left alone.
     */
    public void doneWithSingleView(View view) {
        if ((currentFragment == photosFragment) || ( currentFragment == secondaryFragment )) {
            BasePhotoFragment _fragment = (BasePhotoFragment)currentFragment;
            if (_fragment.isDetailShown()) {
                _fragment.collapseDetails();
            }
        }
    }


    public void getFullImage(View view){
        if ( settingsFragment != null ) {
            photosFragment.getFullImage(view);
        }
    }


    /**
     * Each switch handler stores the switch state under its preference key; the request and accept
     * flags are read by the callbacks, so they apply from the next found endpoint or request.
     */
    public void toggleRequestConnections(View view) {
        Switch _switch = (Switch)view;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(kREQUESTCONNECTIONS,_switch.isChecked());
        editor.apply();
    }


    public void toggleAcceptConnections(View view) {
        Switch _switch = (Switch)view;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(kACCEPTCONNECTIONS,_switch.isChecked());
        editor.apply();
    }


    /**
     * Turning discovery on uses the delayed start that waits for transfers; turning it off stops
     * at once.
     */
    public void toggleDiscoverFromOthers(View view) {
        Switch _switch = (Switch)view;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(kDISCOVERFROMOTHERS,_switch.isChecked());
        editor.apply();

        if (_switch.isChecked()) {
            startDiscoveryIfNeeded();
            return;
        }

        stopDiscovery();
    }


    /**
     * Turning advertising on uses the delayed start that waits for transfers; turning it off stops
     * at once.
     */
    public void toggleAdvertiseToOthers(View view) {
        Switch _switch = (Switch)view;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(kADVERTISETOOTHERS,_switch.isChecked());
        editor.apply();

        if (_switch.isChecked() ) {
            startAdvertisingIfNeeded();
            return;
        }
        stopAdvertising();
    }


    /**
     * A shake disconnects every endpoint in the store, drops the connected ones, stops advertising
     * and discovery, and four seconds later starts them again and clears the shaking flag. Users
     * without the subscription in ownedProducts are also asked for a debug ID.
     */
    @Override
    public void hearShake() {
        if (shaking == false ) {
            Toast.makeText(this,"Shaken, not stirred",Toast.LENGTH_LONG).show();
            shaking = true;

            endpointStore.disconnectAll();
            endpointStore.removeAllConnected();

            broadcastConnection();
            broadcastEndpoint();

            stopAdvertising();
            stopDiscovery();

            new Handler().postDelayed(  () -> {
                startAdvertisingIfNeeded();
                startDiscoveryIfNeeded();
                shaking = false;
            }, 4 * 1000);

            // if not subscribed, ask for a debug ID

            if ( ownedProducts.contains( skuId ) == false ) {
                EditText edittext = new EditText(this);
                // Password input keeps the typed ID hidden on screen.
                edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Debug User")
                        .setMessage("Please enter your debug ID")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            String newDebugId = edittext.getText().toString();

                            MessageDigest digest = null;

                            try {
                                digest = MessageDigest.getInstance("SHA-512");
                                // The text is hashed with SHA-512 in the platform default charset
                                // and written as hex; adding 256 before formatting and dropping
                                // the first character gives two digits per byte. Example: byte
                                // 0x0A gives 266, hex 10a, kept as 0a.
                                byte[] messageDigest = digest.digest(newDebugId.getBytes());

                                StringBuilder hexString = new StringBuilder();
                                for (byte aMessageDigest : messageDigest) {
                                    hexString.append(Integer.toString((aMessageDigest & 0xff) + 256, 16).substring(1));
                                }
                                String checker = hexString.toString();
                                // The comparison ignores case. A match only adds the product to
                                // ownedProducts in memory, and a later billing setup clears that
                                // list.
                                if (checker.equalsIgnoreCase(debugId)) {
                                    ownedProducts.add(skuId);
                                    updateSubscriptionVisibility();
                                }
                            } catch (Exception e) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setView(edittext);
                builder.show();
            }
        }
    }

    /**
     * Targets the subscribe button, the price text and the nav view, then records the outcome in
     * SettingsFragment.
     */
    void updateSubscriptionVisibility(){
        ArrayList<View> views = new ArrayList<View>();
        views.add(subscribeButton);
        views.add(subscriptionPriceText);

        ArrayList<View> navViews = new ArrayList<View>();
        navViews.add(navigationView);

        ArrayList<String> broadcast = new ArrayList<String>();
        broadcast.add("com.galmelin.nearbyphotos.SUBSCRIBED");

        SettingsFragment.setSubscribed(applySubscriptionVisibility(views,navViews,broadcast));
    }


    /**
     * When subscribed, hides the first list, shows the second and, one second later, sends each
     * action as a broadcast limited to this package; returns whether subscribed. When not
     * subscribed nothing changes, so hidden views are never shown again here.
     */
    boolean applySubscriptionVisibility( ArrayList<View> hideViews, ArrayList<View> showViews, ArrayList<String> broadcast ) {
        if ( ownedProducts.contains( skuId ) ) {
            for ( View view : hideViews ) {
                view.setVisibility(View.GONE);
            }
            for ( View view : showViews ) {
                view.setVisibility( View.VISIBLE );
            }
            Handler _handler = new Handler();
            _handler.postDelayed(new Runnable() {
                public void run() {
                    for ( String broadcastString : broadcast ) {
                        Intent _intent = new Intent();
                        _intent.setAction(broadcastString);
                        _intent.setPackage(getPackageName());
                        sendBroadcast(_intent);
                    }
                }
            }, 1000 );

            return true;
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume and removed in onPause, so these broadcasts are
        // only handled while the activity is in front. CONNECTION refreshes the count,
        // MANUAL_CONNECTION requests the endpoint named in kEndpointId, NEWPICTURE resends
        // out-queue mappings to every connected endpoint, and TRANSFER_QUEUE_CHANGED restarts or
        // stops the services by transfer count.
        statusReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Log.i("NearbyPhotos",String.format("Got %s.",action));

                // An intent without an action cannot match any case, so it is dropped before the
                // switch.
                if ( action == null )
                    return;

                switch(action) {
                    case "com.galmelin.nearbyphotos.CONNECTION" : {
                        updateSourcesCount(endpointStore.countConnected());
                        break;
                    }

                    case "com.galmelin.nearbyphotos.MANUAL_CONNECTION" : {
                        String uniqueId = intent.getStringExtra("kEndpointId");
                        requestConnection(uniqueId);
                        break;
                    }

                    case "com.galmelin.nearbyphotos.NEWPICTURE" : {
                        ArrayList<String> connections = endpointStore.getConnectedEndpoints();
                        for (String uniqueId : connections ) {
                            incomingPayloadManager.sendOutQMappings( getApplicationContext(), uniqueId);
                        }
                        return;
                    }


                    case "com.galmelin.nearbyphotos.TRANSFER_QUEUE_CHANGED" : {
                        restartServicesIfEnabled();
                        return;
                    }

                    default:

                }
            }
        };
        // One filter per action, all routed to the same receiver; the single unregisterReceiver
        // call in onPause removes all four registrations.
        IntentFilter pictureIntentFilter = new IntentFilter("com.galmelin.nearbyphotos.NEWPICTURE");
        IntentFilter connectionIntentFilter = new IntentFilter("com.galmelin.nearbyphotos.CONNECTION");
        IntentFilter manualConnectionIntentFilter = new IntentFilter("com.galmelin.nearbyphotos.MANUAL_CONNECTION");
        IntentFilter transferQueueIntentFilter = new IntentFilter("com.galmelin.nearbyphotos.TRANSFER_QUEUE_CHANGED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
            registerReceiver(statusReceiver, pictureIntentFilter,RECEIVER_NOT_EXPORTED);
            registerReceiver(statusReceiver, connectionIntentFilter,RECEIVER_NOT_EXPORTED);
            registerReceiver(statusReceiver, manualConnectionIntentFilter,RECEIVER_NOT_EXPORTED);
            registerReceiver(statusReceiver, transferQueueIntentFilter,RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, pictureIntentFilter, kBROADCASTPERMISSION, null);
            registerReceiver(statusReceiver, connectionIntentFilter, kBROADCASTPERMISSION, null);
            registerReceiver(statusReceiver, manualConnectionIntentFilter, kBROADCASTPERMISSION, null);
            registerReceiver(statusReceiver, transferQueueIntentFilter, kBROADCASTPERMISSION, null);
        }
    }

    /**
     * While any transfer is queued, advertising and discovery are kept off; once the queue is
     * empty both are started again, each still gated by its setting and the five-second delay.
     */
    void restartServicesIfEnabled() {
        if (transferManager.getTransferCount() != 0) {
            stopAdvertising();
            stopDiscovery();
            return;
        }
        startAdvertisingIfNeeded();
        startDiscoveryIfNeeded();
    }


    @Override
    public void onPause(){
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is ignored.
        try {
            unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException e) {
        }
    }


    // Service event broadcast

    private void broadcastStatus(String forWhat, StatusState what) {
        // Sends a STATUS broadcast limited to this package with the state under forWhat, then
        // tints the matching label; keys other than the two state keys are only broadcast.
        Intent _intent = new Intent();
        _intent.setAction("com.galmelin.nearbyphotos.STATUS");
        _intent.putExtra(forWhat,what);
        _intent.setPackage(getPackageName());
        sendBroadcast(_intent);

        if ( kADVERTISESTATE.equalsIgnoreCase(forWhat)) {
            setStatusColor(advertisingStatusText,what);
            return;
        }

        if ( kDISCOVERSTATE.equalsIgnoreCase(forWhat)) {
            setStatusColor(discoveryStatusText,what);
        }
    }


    /**
     * Saves the selected tab and the camera paths so a recreation while the camera is in front
     * still finds the photo in onActivityResult.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(kMENUITEM, selectedMenuItem);
        savedInstanceState.putString(kCURRENTPHOTOPATH, currentPhotoPath);
        savedInstanceState.putString(kCURRENTTHUMBNAILPATH, currentThumbnailPath);
    }


    /**
     * Order matters: the handlers, the transfer tracker, the preferences, the serviceId prefix and
     * the status views must all exist before advertising or discovery can start at the end of the
     * permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int currentAPI = Build.VERSION.SDK_INT;

        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        productDetailsMap = new HashMap<>();

        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fresco is set up once per process, with buffer memory, the Java transcoder and native
        // code disabled.
        if (!Fresco.hasBeenInitialized()) {
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .experiment().setNativeCodeDisabled(true)
                    .build();
            Fresco.initialize(this, config, null, false);
        }
        // ThreeTen must be ready before handleSkuDetails parses billing periods.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);

        discoveryHandler = new Handler();
        advertisingHandler = new Handler();

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Recover state when user navigates back from another activity
        if (savedInstanceState != null) {
            selectedMenuItem = savedInstanceState.getInt(kMENUITEM);
            currentPhotoPath = savedInstanceState.getString(kCURRENTPHOTOPATH);
            currentThumbnailPath = savedInstanceState.getString(kCURRENTTHUMBNAILPATH);
        }

        // Create payload transfer tracker
        transferManager = new com.galmelin.nearbyphotos.Managers.TransferTracker(getApplicationContext());

        // Create the incoming payload manager
        incomingPayloadManager = new com.galmelin.nearbyphotos.Managers.PayloadManager(getApplicationContext());

        preferences = getSharedPreferences("NearbyPhotos", Context.MODE_PRIVATE);

        // Each new activity starts from the bare suffix in the field initialiser, so the prefix is
        // added exactly once, giving the package name followed by .NearbyPhotos.
        serviceId = getPackageName() + serviceId;

        discoveryStatusText = findViewById(R.id.discoveryStatusText);
        advertisingStatusText = findViewById(R.id.advertisingSatusText);

        sourcesText = findViewById(R.id.sourcesText);

        createDirectories();

        navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navigationListener);

        // Instantiate fragments

        settingsFragment = new SettingsFragment();
        secondaryFragment = new SecondaryFragment();
        statusFragment = new PhotoListFragment();
        photosFragment = new PhotoGridFragment();

        fragmentManager = getSupportFragmentManager();
        // selectedMenuItem is -1 on a fresh start, or the saved id after recreation.
        showFragment( selectedMenuItem );


        String permissions[];

        // The list depends on the API level: nearby Wi-Fi plus Bluetooth scan and advertise from
        // 33, location plus Bluetooth from 31, location alone from 29, and location plus external
        // storage write below that.
        if ( currentAPI >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
        } else if ( currentAPI >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
        } else if ( currentAPI >= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        boolean allGranted = true;
        // The first missing permission triggers one request for the whole list with code 100;
        // starting then waits for onRequestPermissionsResult.
        for ( String permission : permissions ) {
            if (androidx.core.content.ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 100);
                allGranted = false;
                break;
            }
        }

        // Only start now if every permission is already granted

        if ( allGranted ) {
            startAdvertisingIfNeeded();
            startDiscoveryIfNeeded();
        }

        setIndicatorColor(sourcesText,IndicatorState.NO);

        SensorManager manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The detector calls hearShake; a failure to start is only logged, and shakes are then not
        // reported.
        com.squareup.seismic.ShakeDetector myShaker = new com.squareup.seismic.ShakeDetector(this);
        try {
            myShaker.start(manager);
        } catch(Exception e) {
            Log.i("NearbyPhotos",e.toString());
        }

        // A public pictures folder named after the app is created on every start; mkdirs leaves an
        // existing one alone.
        File publicPicturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getAppName(getApplicationContext()));
        publicPicturesDir.mkdirs();

        // Get billing

        initBilling();
    }


    /**
     * For code 100 only grantResults[0] decides: if it is granted, advertising and discovery start
     * through the IfNeeded methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAdvertisingIfNeeded();
                    startDiscoveryIfNeeded();
                } else {
                    Log.i("NearbyPhotos", "Permission was not granted to use the network.");
                }
            }
        }
    }



    /**
     * When all four connection settings are off, the settings tab is selected so the user can turn
     * them on; selecting it runs navigationListener as a tap would.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        if ( ( SettingsFragment.isAcceptingConnections(preferences) == false) &&
                ( SettingsFragment.isRequestingConnections(preferences) == false) &&
                ( SettingsFragment.isAdvertisingToOthers(preferences) == false) &&
                ( SettingsFragment.isDiscoveringFromOthers(preferences) == false) ) {
            navigationView.setSelectedItemId(R.id.navigation_settings);
        }
    }


    /**
     * The id is stored before the fragment is shown so the saved instance state always names the
     * visible tab.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = (MenuItem item) -> {
        selectedMenuItem = item.getItemId();
        return showFragment(item.getItemId());
    };


    /**
     * Asks the store for another endpoint with the same name; if one exists it is disconnected and
     * removed so the new id takes its place. With none, only a log line is written.
     */
    private void removeDuplicateEndpoint(String uniqueId, String endpointName) {
        String replacement = endpointStore.findDoppleganger( uniqueId, endpointName);
        if ( replacement != null ) {
            connectionsClient.disconnectFromEndpoint(replacement);

            endpointStore.removeEndpoint(replacement);
            Log.i("NearbyPhotos",String.format("The doppleganger %s was removed and replace by %s",replacement,uniqueId));
            return;
        }
        Log.i("NearbyPhotos",String.format("There was *no* doppleganger for endpoint %s",uniqueId));
    }


    private void broadcastEndpoint() {
        this.endpointStore.broadcastEndpoint( getApplicationContext() );
    }


    /**
     * Yes finishes the activity, Cancel closes the dialog, and the neutral button ends the whole
     * process with System.exit(0). The dialog cannot be closed by back or an outside tap.
     */
    private void showExitDialog(){
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Confirm Finish")
                .setMessage(String.format( Locale.US,"Tap %s to finish %s\'s Main Activity.",getString(android.R.string.yes),getAppName(getApplicationContext())))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    // Do nothing
                })
                .setNeutralButton(getString(R.string.buttonExit), (dialogInterface, i) -> {
                    System.exit(0);
                    finish();
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        Dialog dialog = alertDialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Back first collapses an open photo detail; only when none is open does it ask before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        if ((currentFragment == photosFragment) || ( currentFragment == secondaryFragment )) {
            BasePhotoFragment _fragment = (BasePhotoFragment)currentFragment;
            if (_fragment.isDetailShown()) {
                _fragment.collapseDetails();
                return;
            }
        }
        showExitDialog();
    }


    // SUBSCRIBE - IAP BILLING IMPLEMENTATION

    // The product ids of the purchases that were found

    private ArrayList<String> ownedProducts;


    // The product id of the subscription

    private String skuId = "nearby_photos_subscription";


    // SHA-512 of the debug ID that unlocks the subscription

    private String debugId = "4745463612af5ff985757ab2cd94aec0d830284e0b4999ac0eb2f19302e6e3a8f669461732fb1dc30c17a643d14ca73301be252a4b2c0c3dfb402588c11bf55e";


    // The product details, by product id

    private HashMap<String,com.android.billingclient.api.ProductDetails > productDetailsMap;


    // Reference to the instance of the BillingClient which allows interaction
    // with Play Billing in this app.

    private com.android.billingclient.api.BillingClient billingClient;


    /**
     * Binds the subscribe views, shows the waiting label with the button disabled, builds a
     * billing client with this activity as the purchase listener and pending one-time purchases
     * enabled, and connects. On an OK setup ownedProducts is created or cleared and refilled by
     * queryPurchases; on a disconnect the button becomes a retry that runs this method again with
     * a new client.
     */
    private void initBilling(){
        subscriptionPriceText = (TextView)findViewById(R.id.subscriptionPriceText);
        subscribeButton = (Button)findViewById(R.id.subscribeButton);

        Log.i("NearbyPhotos","Subscribe button is set to Wait for Store and Enabled is set to false");

        subscribeButton.setText(R.string.wait_for_store);
        subscribeButton.setEnabled(false);

        billingClient = com.android.billingclient.api.BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        Log.i("NearbyPhotos","Starting Billing Client connection");

        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                if (billingResult != null) {
                    int response = billingResult.getResponseCode();
                    Log.i("NearbyPhotos","Got billing client response: " + response);

                    // The button text traces each setup stage: first the raw response code, then
                    // OK, Query Purchases and Handle Purchases as the queries run.
                    runOnUiThread( new Runnable() {
                        public void run() {
                            subscribeButton.setText("Response: " + response);
                        }
                    });

                    // 0 is the billing OK code, as the label set in this branch shows.
                    if (response == 0) {
                        runOnUiThread( new Runnable() {
                            public void run() {
                                subscribeButton.setText("Response: OK" );
                            }
                        });

                        if (ownedProducts == null ) {
                            ownedProducts = new ArrayList<>();
                        } else {
                            ownedProducts.clear();
                        }

                        queryPurchases(billingClient, ownedProducts);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                resetSubscribeButton();
            }
        });

        // The acknowledge result is only logged; a null result is skipped.
        mAcknowledgePurchaseResponseListener = billingResult -> {
            if (billingResult == null) {
                return;
            }

            Log.i("NearbyPhotos","mAcknowledgePurchaseResponseListener: " + billingResult.getResponseCode());
        };
    }


    com.android.billingclient.api.AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;

    /**
     * Grants the products locally first and updates the views, then acknowledges the purchase with
     * its token.
     */
    void handlePurchase( com.android.billingclient.api.Purchase purchase) {
        ownedProducts.addAll(purchase.getProducts());

        updateSubscriptionVisibility();

        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
    }


    /**
     * Only an OK result with a purchase list is handled; cancelled or failed purchase flows change
     * nothing.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }


    /**
     * Bound in initBilling; the billing callbacks assume both are set.
     */
    Button subscribeButton;
    TextView subscriptionPriceText;


    /**
     * A chain of queries: in-app purchases first, then handleInAppPurchases queries subscriptions,
     * and handleSubscriptionPurchases finally calls setupSubscribeButton. Products from both
     * queries collect in the same skus list, which is ownedProducts.
     */
    void queryPurchases(com.android.billingclient.api.BillingClient client, ArrayList<String> skus)
    {
        runOnUiThread( new Runnable() {
            public void run() {
                subscribeButton.setText( "Query Purchases");
            }
        });

        client.queryPurchasesAsync(
                com.android.billingclient.api.QueryPurchasesParams
                        .newBuilder()
                        .setProductType("inapp")
                        .build(),
                new com.android.billingclient.api.PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {

                        handleInAppPurchases( client, skus, list );
                    }
                }
        );
    }

    /**
     * Synchronized on the activity so this and handleInAppPurchases never add to the shared list
     * at the same time; the button is set up only after both queries have answered.
     */
    public synchronized void handleSubscriptionPurchases( ArrayList<String>skus, List<Purchase> purchasesList ) {
        for (Purchase purchase : purchasesList) {
            skus.addAll(purchase.getProducts());
        }

        setupSubscribeButton();
    }

    /**
     * Adds the in-app products, logs every product found so far, then starts the subscription
     * query whose answer goes to handleSubscriptionPurchases.
     */
    public synchronized void handleInAppPurchases( com.android.billingclient.api.BillingClient client, ArrayList<String>skus, List<Purchase> purchasesList ) {
        runOnUiThread( new Runnable() {
            public void run() {
                Log.i("NearbyPhotos", "Handle Purchases entered");
                subscribeButton.setText("Handle Purchases");
            }
        });




        for (Purchase purchase : purchasesList) {
            skus.addAll(purchase.getProducts());
        }
        Log.i("NearbyPhotos","a_PurchaseSkusFound: " + skus.size());

        for (String sku : skus) {
            Log.i("NearbyPhotos","Found: " + sku );
        }

        client.queryPurchasesAsync(
                com.android.billingclient.api.QueryPurchasesParams
                        .newBuilder()
                        .setProductType("subs")
                        .build(),
                new com.android.billingclient.api.PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchasesList) {
                        handleSubscriptionPurchases( skus,purchasesList);

                    }
                }
        );
    }


    /**
     * Queries the same product id both as an in-app product and as a subscription; each answer is
     * passed separately to handleSkuDetails, which stores whatever details come back.
     */
    void querySkuDetails() {
        ArrayList<String> skuIdList = new ArrayList<String>();
        skuIdList.add(skuId);

        com.android.billingclient.api.QueryProductDetailsParams inappQueryParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(Arrays.asList(
                        com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType("inapp")
                                .build()))
                .build();

        billingClient.queryProductDetailsAsync(inappQueryParams, (billingResult, productDetailsQueryResult) -> {
            handleSkuDetails( billingResult, productDetailsQueryResult.getProductDetailsList() );
        });

        com.android.billingclient.api.QueryProductDetailsParams subsQueryParams =
                com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                        .setProductList(Arrays.asList(
                                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(skuId)
                                        .setProductType("subs")
                                        .build()))
                        .build();

        billingClient.queryProductDetailsAsync(subsQueryParams, (billingResult, productDetailsQueryResult) -> {
            handleSkuDetails(billingResult, productDetailsQueryResult.getProductDetailsList() );
        });
    }


    /**
     * For subscriptions the price and period come from the first pricing phase of the first offer;
     * one-time products set only the price. The period is parsed as an ISO-8601 period: P1Y gives
     * Year, other valid periods such as P1M give Month, and an empty or invalid one throws and
     * leaves Unknown. Only the configured product id enables the button and sets the price text,
     * such as a price followed by / Year.
     */
    private void handleSkuDetails( com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
        if (null != productDetailsList) {
            for (com.android.billingclient.api.ProductDetails productDetails : productDetailsList) {
                String productId = productDetails.getProductId();
                productDetailsMap.put(productId, productDetails);


                String price = "";
                String period = "";

                boolean isSubscription = productDetails.getProductType().equals("subs");
                if (isSubscription) {
                    com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails selectedOfferDetails = null;
                    if ( productDetails.getSubscriptionOfferDetails() != null ) {
                        selectedOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                    }

                    if ( selectedOfferDetails != null ) {
                        com.android.billingclient.api.ProductDetails.PricingPhase oneTimePurchaseOfferDetails = selectedOfferDetails.getPricingPhases().getPricingPhaseList().get(0);
                        price =  oneTimePurchaseOfferDetails.getFormattedPrice();
                        period = oneTimePurchaseOfferDetails.getBillingPeriod();
                    }
                } else {
                    if ( productDetails.getOneTimePurchaseOfferDetails() != null ) {
                        price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                }

                String monthOrYear = "Unknown";
                try {
                    if (1 == org.threeten.bp.Period.parse(period).getYears() ) {
                        monthOrYear = "Year";
                    } else {
                        monthOrYear = "Month";
                    }
                } catch(Exception e) {
                }

                if (productId.equalsIgnoreCase(skuId)) {
                    subscribeButton.setClickable(true);
                    subscribeButton.setEnabled(true);
                    subscribeButton.setText(getString( R.string.buySubscription ));
                    subscriptionPriceText.setText(String.format(Locale.US, "%s / %s", price, monthOrYear ));
                }
            }
        }
    }


    /**
     * Relabels the button and makes a click run the whole billing setup again.
     */
    private void resetSubscribeButton() {
        subscribeButton.setText(getString( R.string.getAccess ));

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initBilling();
            }
        });
    }



    /**
     * When subscribed, hides the purchase views and marks SettingsFragment subscribed. Otherwise
     * it loads product details, enables the button, and sets a click that starts the billing flow
     * for the first subscription offer; the click does nothing until subscription details are in
     * productDetailsMap, or when the product has no offers.
     */
    public void setupSubscribeButton() {
        ArrayList<View> views = new ArrayList<View>();
        views.add(subscribeButton);
        views.add(subscriptionPriceText);

        ArrayList<View> navViews = new ArrayList<View>();
        navViews.add(navigationView);

        ArrayList<String> broadcast = new ArrayList<String>();
        broadcast.add("com.galmelin.nearbyphotos.SUBSCRIBED");

        if ( applySubscriptionVisibility(views,navViews,broadcast)) {
            SettingsFragment.setSubscribed(true);
            return;
        }

        querySkuDetails();

        runOnUiThread( new Runnable() {
            public void run() {
               Log.i("NearbyPhotos","Enabling Subscribe Button");
               subscribeButton.setText(getString(R.string.buySubscription));
               subscribeButton.setEnabled(true);
            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.i("NearbyPhotos","mSubscribeButton.setOnClickListener entered");

                com.android.billingclient.api.ProductDetails subscriptionProduct =
                        productDetailsMap.get(skuId);
                if (subscriptionProduct != null) {

                    com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails selectedOfferDetails = null;
                    if ( subscriptionProduct.getSubscriptionOfferDetails() != null ) {
                        selectedOfferDetails = subscriptionProduct.getSubscriptionOfferDetails().get(0);
                    }

                    if (selectedOfferDetails != null) {
                        String offerToken = selectedOfferDetails.getOfferToken();

                        /*
                         * Creates an object containing information about the params
                         * to request a purchase of the specified product.
                         */
                        com.android.billingclient.api.BillingFlowParams productDetailsParamsList =
                                com.android.billingclient.api.BillingFlowParams
                                        .newBuilder()
                                        .setProductDetailsParamsList(
                                                Arrays.asList(
                                                        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
                                                                .newBuilder()
                                                                .setProductDetails(subscriptionProduct)
                                                                .setOfferToken(offerToken)
                                                                .build()


                                                ))
                                        .build();


                        // The purchase outcome arrives later through onPurchasesUpdated.
                        billingClient.launchBillingFlow(MainActivity.this, productDetailsParamsList);
                        return;
                    }
                }
            }
        });
    }
}
