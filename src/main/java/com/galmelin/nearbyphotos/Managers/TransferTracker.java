/*
 * Tracks pending image transfers in five static maps shared by every instance: endpoint to its
 * list of digests, digest to endpoint, payload id to digest and back, and digest to progress.
 * addTransfer links an endpoint and a digest, addPayloadMapping links a payload id and a digest,
 * and each remove method starts from a digest, an endpoint or a payload id and clears the linked
 * entries in every map. Changes can be announced with a TRANSFER_QUEUE_CHANGED broadcast and
 * progress updates with TRANSFER_PROGRESS.
 */
package com.galmelin.nearbyphotos.Managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TransferTracker {

    private static HashMap digestsByEndpoint = new HashMap();
    private static HashMap digestByPayloadId = new HashMap();
    private static HashMap endpointByDigest = new HashMap();
    private static HashMap payloadIdByDigest = new HashMap();
    private static HashMap progressByDigest = new HashMap();

    /**
     * Used only for queue-changed broadcasts; the progress methods send through the Context they
     * are given.
     */
    private Context context;

    public static Float getProgress(String key) {

        // Null when no progress has been recorded for the key.
        return (Float)progressByDigest.get(key);

    }

    private void broadcastQueueChanged(Context context) {

        Intent queueChangedBroadcast = new Intent();
        queueChangedBroadcast.setAction("com.galmelin.nearbyphotos.TRANSFER_QUEUE_CHANGED");
        context.sendBroadcast(queueChangedBroadcast);

    }

    /**
     * Appends even when the digest is already listed, so an endpoint's list can hold the same
     * digest twice; endpointByDigest keeps only the latest endpoint for a digest.
     */
    void addTransfer(String endpointId, String digest, boolean notify) {

        ArrayList endpointDigests = (ArrayList)digestsByEndpoint.get(endpointId);
        if (endpointDigests == null) {
            endpointDigests = new ArrayList();
        }
        endpointDigests.add(digest);
        digestsByEndpoint.put(endpointId, endpointDigests);

        endpointByDigest.put(digest, endpointId);
        if (notify) {
            broadcastQueueChanged(context);
        }

    }

    /**
     * Overwrites both directions, but an older payload id for the same digest keeps its entry in
     * digestByPayloadId.
     */
    void addPayloadMapping(Long payloadId, String digest, boolean notify) {

        digestByPayloadId.put(payloadId, digest);
        payloadIdByDigest.put(digest, payloadId);
        if (notify) {
            broadcastQueueChanged(context);
        }

    }

    public boolean hasTransfer(String digest) {

        if (endpointByDigest.containsKey(digest)) {
            return true;
        }

        return payloadIdByDigest.containsKey(digest);

    }

    public int getTransferCount() {

        // Taking the larger size counts a digest present in both maps once; for example, requested
        // digests {a, b} and payload mappings {a, b, c} give 3.
        return Math.max(endpointByDigest.size(), payloadIdByDigest.size());

    }

    public void removeTransferForDigest(String digest, boolean notify) {


        Log.i("NearbyPhotos", "removeTransferForDigest for: " + digest);

        // Endpoint and payload id are read before anything is removed so their reverse entries can
        // be cleared too.
        String endpointId = (String)endpointByDigest.get(digest);
        Long payloadId = (Long)payloadIdByDigest.get(digest);

        if (endpointId != null) {
            ArrayList endpointDigests = (ArrayList)digestsByEndpoint.get(endpointId);
            if (endpointDigests != null) {
                endpointDigests.remove(digest);
                // Empty lists are dropped, so digestsByEndpoint never keeps an endpoint with no
                // digests.
                if (endpointDigests.isEmpty()) {
                    digestsByEndpoint.remove(endpointId);
                }
            }
        }

        if (payloadId != null) {
            digestByPayloadId.remove(payloadId);
        }

        endpointByDigest.remove(digest);
        payloadIdByDigest.remove(digest);
        progressByDigest.remove(digest);

        if (notify) {
            broadcastQueueChanged(context);
        }

    }

    public void removeTransferForEndpoint(String endpointId, boolean notify) {

        Log.i("NearbyPhotos", "removeTransferForEndpoint for: " + endpointId);

        // The endpoint's list is removed first, then each of its digests; a digest with no payload
        // id loses only its endpoint and progress entries.
        ArrayList endpointDigests = (ArrayList)digestsByEndpoint.get(endpointId);
        digestsByEndpoint.remove(endpointId);

        if (endpointDigests != null) {

            for (Object objDigest : endpointDigests) {

                String digest = (String)objDigest;
                Long payloadId = (Long)payloadIdByDigest.get(digest);

                endpointByDigest.remove(digest);
                payloadIdByDigest.remove(digest);
                progressByDigest.remove(digest);

                if (payloadId != null) {
                    digestByPayloadId.remove(payloadId);
                }

            }

        }

        if (notify) {
            broadcastQueueChanged(context);
        }

    }

    public void removeTransferForPayloadId(Long payloadId, boolean notify) {

        // An unknown payload id removes nothing beyond its own absent entry, but still broadcasts
        // when notify is set.
        String digest = (String) digestByPayloadId.get(payloadId);

        Log.i("NearbyPhotos", "removeTransferForPayloadId for: " + payloadId);

        digestByPayloadId.remove(payloadId);

        if (digest != null) {

            String endpointId = (String) endpointByDigest.get(digest);

            payloadIdByDigest.remove(digest);
            endpointByDigest.remove(digest);
            progressByDigest.remove(digest);

            if (endpointId != null) {
                ArrayList endpointDigests = (ArrayList)digestsByEndpoint.get(endpointId);
                if (endpointDigests != null) {
                    endpointDigests.remove(digest);
                    if (endpointDigests.isEmpty()) {
                        digestsByEndpoint.remove(endpointId);
                    }
                }
            }

        }

        if (notify) {
            broadcastQueueChanged(context);
        }

    }

    public TransferTracker(Context context) {
        this.context = context;
    }

    /**
     * Sets every digest tracked for the endpoint to the same value, for example 100.0f from the
     * FileDeleted handler, and broadcasts only when the endpoint has a list.
     */
    public void updateEndpointProgress(Context context, String endpointId, float progress) {

        ArrayList digests = (ArrayList)digestsByEndpoint.get(endpointId);
        if (digests != null) {

            for (Object objDigest : digests) {
                String digest = (String)objDigest;
                progressByDigest.put(digest, progress);
            }

            Intent progressBroadcast = new Intent();
            progressBroadcast.setAction("com.galmelin.nearbyphotos.TRANSFER_PROGRESS");
            context.sendBroadcast(progressBroadcast);

        }

    }

    public void updatePayloadProgress(Context context, Long payloadId, Float progress) {

        // Only payload ids registered through addPayloadMapping update progress; any other id is
        // ignored with no broadcast.
        String digest = (String) digestByPayloadId.get(payloadId);
        if (digest != null) {

            progressByDigest.put(digest, progress);

            Intent progressBroadcast = new Intent();
            progressBroadcast.setAction("com.galmelin.nearbyphotos.TRANSFER_PROGRESS");
            context.sendBroadcast(progressBroadcast);

        }

    }

}
