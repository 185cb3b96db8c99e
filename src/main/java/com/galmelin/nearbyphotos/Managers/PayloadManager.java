/*
 * Drives a JSON-over-bytes exchange between nearby devices on top of a ConnectionsClient.
 * onPayloadReceived decodes each incoming byte payload, reads its kPacketType and dispatches to a
 * handler, and the send methods build matching JSON objects with kProtocolVersion 0 and send them
 * to one endpoint. A full image moves in steps: sendRequestFullImage sends a file request, the
 * holder answers with a proposal carrying the file payload's id or with a FileDeleted packet, the
 * requester confirms, and sendConfirmedPayload then sends the stored file payload. Mapping packets
 * fill BucketRegistry buckets that link endpoints to digests and file names, and
 * findEndpointForDigest later reads those buckets to choose which endpoint to ask. TransferTracker
 * records pending transfers, and files live in the out-queue, in-queue, thumbnail and image-map
 * folders under the pictures directory.
 */
package com.galmelin.nearbyphotos.Managers;

import nearby.ConnectionsClient;
import nearby.Payload;

import app.ui.SettingsFragment;

import app.images.BucketRegistry;
import app.images.FileUtils;
import app.images.StorageDirs;
import app.images.Bucket;
import app.images.Tag;

import tasks.FileSaveTask;
import app.transport.EndpointInfo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Per-instance state is the connections client and an EndpointManager, while the TransferTracker
 * built here keeps its maps in static fields, so they are shared with every other TransferTracker
 * instance.
 */
public class PayloadManager {


    private ConnectionsClient connectionsClient;
    /**
     * Holds, per endpoint, the map of proposed file payloads keyed by payload id that
     * sendFullImageProposal fills and sendConfirmedPayload drains, plus the connected endpoints
     * used by sendFileDeletedToAll.
     */
    private EndpointManager endpointStore;
    /**
     * Keyed by the Long from getId() on each added payload; a later payload with the same key replaces
     * the earlier one. Each accessor recreates the map if it is null.
     */
    private HashMap payloadsById = new HashMap();
    private TransferTracker transferTracker;

    /**
     * Ensures the bucket (kind, identifier) holds a tag named digest; fetchBucket looks for an
     * existing bucket and getBucket supplies one when that returns null. The tag scan makes the
     * add idempotent, so a repeated mapping packet adds no duplicate tag.
     */
    private void addToBucket(Bucket.Kind kind, String identifier, String digest) {

        Bucket bucket = BucketRegistry.fetchBucket(kind, identifier);
        if (bucket == null) {
            bucket = BucketRegistry.getBucket(kind, identifier);
        }

        ArrayList<Tag> tags = bucket.getTags();
        for (Tag tag : tags) {
            String tagName = tag.getName();
            if (tagName.equals(digest)) {
                return;
            }
        }

        bucket.addTag(digest);
    }

    /**
     * Each mapping is expected as "digest:filename"; the split on ':' must give exactly two
     * tokens, so "abc", "abc:" and "a:b:c" are skipped. For "d1:cat.jpg" from endpoint E, four
     * links are written: the Digest bucket E gets tags d1 and cat.jpg, and the Endpoint buckets d1
     * and cat.jpg each get tag E.
     */
    private void registerMappings(String endpointId, ArrayList mappings) {

        for (Object objMapping : mappings) {
            String mapping = (String) objMapping;
            String[] mappingTokens = mapping.split(":");
            if (2 == mappingTokens.length) {

                Bucket.Kind digestKind = Bucket.Kind.Digest;
                Bucket.Kind endpointKind = Bucket.Kind.Endpoint;

                // allow the bucket for the endpoint to list all the digests
                addToBucket(digestKind, endpointId, mappingTokens[0]);

                // allow each digest bucket to include the endpoint
                addToBucket(endpointKind, mappingTokens[0], endpointId);

                // allow the bucket for the endpoint to list all the file names
                addToBucket(digestKind, endpointId, mappingTokens[1]);

                // allow each file name bucket to include the endpoint
                addToBucket(endpointKind, mappingTokens[1], endpointId);

            }
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, so a digest such as
     * "../x" from a packet yields a file outside dir and returns false. Appending the separator
     * stops a sibling like "/out2/a" from matching dir "/out", and dir itself does not count as
     * inside. Any IOException while canonicalizing counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {

        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Counts the tags of the Endpoint-kind bucket for this key, which are the endpoints
     * registerMappings linked to it; 0 when no bucket exists.
     */
    private int getBucketCount(String digest) {

        Bucket bucket = BucketRegistry.fetchBucket(Bucket.Kind.Endpoint, digest);
        if (bucket == null) {
            return 0;
        } else {
            return bucket.getTagCount();
        }

    }

    /**
     * Uses the first tag of the digest's Endpoint bucket, so when several endpoints announced the
     * same digest the one at index 0 is chosen. Returns null when the bucket is absent or has no
     * tags, and callers treat null as having no source to ask.
     */
    private String findEndpointForDigest(String digest) {

        Bucket bucket = BucketRegistry.fetchBucket(Bucket.Kind.Endpoint, digest);
        if (bucket == null) {
            return null;
        } else {
            if (bucket.getTagCount() < 1) {
                return null;
            } else {
                return bucket.getTagName(0);
            }
        }
    }

    /**
     * Each instance gets its own EndpointManager, so proposed files stored by one PayloadManager
     * are not seen by another.
     */
    public PayloadManager(Context context) {

        this.connectionsClient = nearby.Nearby.getConnectionsClient(context);
        this.endpointStore = new EndpointManager();
        this.transferTracker = new TransferTracker(context);

    }

    public int getDigestBucketCount(String digest) {

        // Null returns 0 without a lookup; otherwise the path is reduced by
        // FileUtils.fileKeyForPath before its Endpoint bucket is counted.
        if (digest == null) {
            return 0;
        }

        String identifier = FileUtils.fileKeyForPath(digest);
        return getBucketCount(identifier);

    }

    public void addPayload(Payload payload) {

        if (this.payloadsById == null) {
            this.payloadsById = new HashMap();
        }

        this.payloadsById.put(payload.getId(), payload);

    }

    public Payload getPayload(Long id) {

        if (this.payloadsById == null) {
            this.payloadsById = new HashMap();
        }

        // Null when nothing was added under id or it has since been removed.
        return (Payload)this.payloadsById.get(id);

    }

    public void removePayload(Long id) {

        if (this.payloadsById == null) {
            this.payloadsById = new HashMap();
        }

        this.payloadsById.remove(id);

    }

    /**
     * Every byte payload is read as UTF-8 JSON; kProtocolVersion and kPacketType are required,
     * because a missing key makes getInt or getString throw and the catch below only logs,
     * dropping the packet. The version is only used in log lines, and an unknown packet type
     * reaches default and is ignored.
     */
    public void onPayloadReceived(Context context, String endpointId, Payload payload) {

        Locale locale = Locale.US;
        Log.i("NearbyPhotos", String.format(locale, "Payload Received from %s", endpointId));

        String jsonString;

        try {

            jsonString = new String(payload.asBytes(), StandardCharsets.UTF_8);
            Log.i("NearbyPhotos", jsonString);

            JSONObject payloadJson = new JSONObject(jsonString);

            int version = payloadJson.getInt("kProtocolVersion");
            String packetType = payloadJson.getString("kPacketType");
            switch (packetType) {

                // kFileMappings is itself a string holding a JSON array, decoded by Gson into
                // strings. The placeholders are written before the broadcast, so listeners see
                // them already on disk.
                case "vPacketTypeOutQMappings": {

                    String fileMappings = payloadJson.getString("kFileMappings");
                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s, Digests: %s", version, packetType, fileMappings));

                    Type arrayType = new TypeToken<ArrayList<String>>(){}.getType();
                    Gson gson = new Gson();

                    ArrayList mappings = gson.fromJson(fileMappings, arrayType);
                    registerMappings(endpointId, mappings);

                    // record the digest-to-file mappings and create placeholder files in the in queue
                    createPlaceholderFiles(context, mappings);

                    // request any thumbnails that we do not already have for this endpoint's digests
                    sendRequestThumbnailImages(context, endpointId, mappings);

                    // broadcast that the in queue changed
                    sendInqChangedBroadcast(context);

                    break;

                }

                case "vPacketTypePing": {

                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s", version, packetType));
                    // A Ping is answered at once with a Pong to the same endpoint.
                    sendPong(endpointId);
                    break;

                }

                // The requested file is looked up as <digest>.jpg in the out-queue folder, which
                // is created if absent. A digest that escapes the folder or names a missing file
                // is answered with FileDeleted so the requester can drop its pending transfer; if
                // the folder cannot be created, nothing is sent back.
                case "vPacketTypeFileRequest": {

                    String imageDigest = payloadJson.getString("kImageDigest");
                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s, Image Digest: %s", version, packetType, imageDigest));

                    File picturesDir = StorageDirs.getPicturesDir(context);
                    File outQueueDir = new File(picturesDir, StorageDirs.getOutQueueFolder());

                    if (outQueueDir.exists() || outQueueDir.mkdirs()) {

                        File file = new File(outQueueDir, String.format(locale, "%s.jpg", imageDigest));
                        if (isInsideDir(outQueueDir, file) && file.exists()) {
                            // proposing a file transfer will result in a FILE_CONFIRMATION message
                            sendFullImageProposal(endpointId, imageDigest, file);
                        } else {
                            sendFileDeleted(endpointId, imageDigest);
                        }

                    } else {
                        Log.i("NearbyPhotos", "sendFullImageProposal There was no OutQ. Could not create file payload from file: " + imageDigest);
                    }
                    break;

                }

                // The sender announces the id its file payload will carry; mapping that id to the
                // digest lets later updatePayloadProgress calls for the id land on this digest.
                case "vPacketTypeFileProposal": {

                    String imageDigest = payloadJson.getString("kImageDigest");

                    Long payloadId = payloadJson.getLong("kPayloadId");
                    transferTracker.removeTransferForDigest("kImageDigest", false);
                    transferTracker.addPayloadMapping(payloadId, imageDigest, true);

                    // sendFullImageConfirmation picks its endpoint from the digest's bucket rather
                    // than from endpointId.
                    sendFullImageConfirmation(imageDigest, payloadId);

                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s, Payload ID: %d, Image Digest: %s", version, packetType, payloadId, imageDigest));
                    break;

                }

                // After this digest's transfer is removed, every digest still tracked for the
                // endpoint is set to 100% progress. The image-map file holds the file name written
                // by createPlaceholderFiles; if that path escapes its folder, null is passed to
                // the second unlinkTag call.
                case "vPacketTypeFileDeleted": {

                    String imageDigest = payloadJson.getString("kImageDigest");

                    // remove the pending transfer for this digest
                    transferTracker.removeTransferForDigest(imageDigest, true);
                    transferTracker.updateEndpointProgress(context, endpointId, 100.0f);

                    File picturesDir = StorageDirs.getPicturesDir(context);
                    // look up the file name mapped to this digest
                    File imageMapFolder = new File(picturesDir, StorageDirs.getImageMapFolder());
                    File imageMapFile = new File(imageMapFolder, imageDigest);
                    String imageFileName = isInsideDir(imageMapFolder, imageMapFile) ? FileUtils.readFileText(imageMapFile) : null;

                    BucketRegistry.unlinkTag(endpointId, imageDigest);
                    BucketRegistry.unlinkTag(endpointId, imageFileName);

                    // broadcast that the in queue changed
                    sendInqChangedBroadcast(context);

                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s, Image Digest: %s", version, packetType, imageDigest));
                    break;

                }

                // The peer agreed to accept payloadId, so the file payload stored for that id by
                // sendFullImageProposal is sent now.
                case "vPacketTypeFileConfirmation": {

                    String imageDigest = payloadJson.getString("kImageDigest");
                    Long payloadId = payloadJson.getLong("kPayloadId");

                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s, Payload ID: %d, Image Digest: %s", version, packetType, payloadId, imageDigest));
                    sendConfirmedPayload(endpointId, payloadId);
                    break;

                }

                case "vPacketTypeThumbnailRequest": {

                    // Only the list string is read; kThumbnailDigestListSize, which
                    // sendRequestThumbnailImages also writes, is ignored here.
                    String filenames = payloadJson.getString("kThumbnailDigestList");
                    Log.i("NearbyPhotos", String.format(locale, "Protocol Version: %d, Packet Type: %s, Filenames: %s", version, packetType, filenames));

                    Type arrayType = new TypeToken<ArrayList<String>>(){}.getType();
                    Gson gson = new Gson();

                    // get the list of filenames for which we must send thumbnail images
                    ArrayList imageDigests = gson.fromJson(filenames, arrayType);
                    // update the list of pending files for this endpoint
                    endpointStore.setPhotoIds(endpointId, imageDigests);
                    // send the requested thumbnail images
                    sendThumbnailImages(context, endpointId, imageDigests);

                    break;

                }

                default:
                    break;

            }

        } catch (Exception e) {

            // Any parse, cast or handler exception for one packet ends up here, so a bad packet is
            // logged and later packets are still handled.
            e.printStackTrace();
            Log.i("NearbyPhotos", "Failed to parse payload JSON -- probably a bug on the sending side!");

        }

    }

    private static void sendInqChangedBroadcast(Context context) {

        // The Intent carries only the action and no extras.
        Intent inqChangedBroadcast = new Intent();
        inqChangedBroadcast.setAction("com.galmelin.nearbyphotos.INQCHANGED");
        context.sendBroadcast(inqChangedBroadcast);

    }

    private void sendPong(String endpointId) {

        JSONObject payloadJson = new JSONObject();

        // Building the JSON and sending it sit in separate try blocks, so a failed put still sends
        // whatever object was built so far.
        try {

            payloadJson.put("kProtocolVersion", 0);
            payloadJson.put("kPacketType", "vPacketTypePong");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            String jsonString = payloadJson.toString();
            Payload payload = Payload.fromBytes(jsonString.getBytes(StandardCharsets.UTF_8));
            connectionsClient.sendPayload(endpointId, payload);
            Log.i("NearbyPhotos", String.format(Locale.US, "sendPong send to endpoint %s payload bytes: %s", endpointId, jsonString));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same wire shape as sendPong with type vPacketTypePing; the peer's onPayloadReceived answers
     * it with a Pong.
     */
    public void sendPing(String endpointId) {

        JSONObject payloadJson = new JSONObject();

        try {

            payloadJson.put("kProtocolVersion", 0);
            payloadJson.put("kPacketType", "vPacketTypePing");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            String jsonString = payloadJson.toString();
            Payload payload = Payload.fromBytes(jsonString.getBytes(StandardCharsets.UTF_8));
            connectionsClient.sendPayload(endpointId, payload);
            Log.i("NearbyPhotos", String.format(Locale.US, "sendPing send to endpoint %s payload bytes: %s", endpointId, jsonString));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the second token of every two-token mapping, then removes each entry equal to
     * FileUtils.fileKey of a file already in the thumbnail folder, and sends what is left.
     * Example: mappings ["d1:a", "d2:b"] with one thumbnail whose fileKey is "a" send the list
     * ["b"] with size 1. The request is sent even when the list is empty.
     */
    private void sendRequestThumbnailImages(Context context, String endpointId, ArrayList mappings) {

        File picturesDir = StorageDirs.getPicturesDir(context);
        File thumbnailsDir = new File(picturesDir, StorageDirs.getThumbnailFolder());
        thumbnailsDir.mkdirs();

        File inQueueDir = new File(picturesDir, StorageDirs.getInQueueFolder());
        inQueueDir.mkdirs();

        File[] thumbnailFiles = thumbnailsDir.listFiles();

        ArrayList digests = new ArrayList();
        for (Object objMapping : mappings) {

            String mapping = (String) objMapping;
            String[] mappingTokens = mapping.split(":");
            if (2 == mappingTokens.length) {
                digests.add(mappingTokens[1]);
            }

        }

        for (File thumbnailFile : thumbnailFiles) {
            String digest = FileUtils.fileKey(thumbnailFile);
            // ArrayList.remove(Object) drops only the first equal entry, so a name listed twice
            // survives once.
            digests.remove(digest);
        }

        // The list is serialized to a JSON string and stored as a string value, so the receiver
        // decodes it twice: first with JSONObject, then with Gson.
        Gson gson = new Gson();
        String digestList = gson.toJson(digests);

        JSONObject payloadJson = new JSONObject();

        try {

            payloadJson.put("kProtocolVersion", 0);
            payloadJson.put("kPacketType", "vPacketTypeThumbnailRequest");
            payloadJson.put("kThumbnailDigestListSize", digests.size());
            payloadJson.put("kThumbnailDigestList", digestList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            String jsonString = payloadJson.toString();
            Payload payload = Payload.fromBytes(jsonString.getBytes(StandardCharsets.UTF_8));
            connectionsClient.sendPayload(endpointId, payload);
            Log.i("NearbyPhotos", "sendRequestThumbnailImages send payload bytes: " + jsonString);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends <digest>.jpg from the thumbnail folder for each requested digest whose file resolves
     * inside that folder and exists; other digests are skipped without reply. Each payload id is
     * mapped to its digest before sending so its progress can be tracked, and a failure on one
     * file does not stop the loop.
     */
    private void sendThumbnailImages(Context context, String endpointId, ArrayList imageDigests) {

        File picturesDir = StorageDirs.getPicturesDir(context);
        File thumbnailsDir = new File(picturesDir, StorageDirs.getThumbnailFolder());
        if (!thumbnailsDir.exists()) {
            thumbnailsDir.mkdirs();
        }

        if (imageDigests.size() > 0) {

            for (Object obj : imageDigests) {

                String digest = (String)obj;
                File thumbnailFile = new File(thumbnailsDir, String.format(Locale.US, "%s.jpg", digest));
                if (isInsideDir(thumbnailsDir, thumbnailFile) && thumbnailFile.exists()) {

                    try {

                        Payload payload = Payload.fromFile(thumbnailFile);
                        long payloadId = payload.getId();
                        transferTracker.addPayloadMapping(payloadId, digest, true);
                        connectionsClient.sendPayload(endpointId, payload);
                        Log.i("NearbyPhotos", "sendThumbnailImages sending payload from file: " + digest);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        } else {
            Log.i("NearbyPhotos", "sendThumbnailImages: No thumbnail images requested.  Nothing to send. Nothing sent.");
        }


    }

    /**
     * A null endpoint returns at once. The received file's local path and the thumbnail, in-queue
     * and image-map folder paths are passed as absolute-path strings to a FileSaveTask on the
     * thread pool executor, so the work runs off the calling thread and this method returns before
     * it finishes.
     */
    public void savePayloadFile(Context context, String endpointId, Payload payload) {

        if (endpointId == null) {
            return;
        }

        try {

            Payload.File filePayload = payload.asFile();
            if (filePayload != null) {

                File javaFile = filePayload.asJavaFile();
                if (javaFile != null) {

                    String destFilePath = javaFile.getAbsolutePath();
                    Log.i("NearbyPhotos", String.format("Payload file local path is: %s", destFilePath));

                    File picturesDir = StorageDirs.getPicturesDir(context);

                    File thumbnailsDir = new File(picturesDir, StorageDirs.getThumbnailFolder());
                    String destThumbnailPath = thumbnailsDir.getAbsolutePath();

                    File inQueueFolder = new File(picturesDir, StorageDirs.getInQueueFolder());
                    String destInQueuePath = inQueueFolder.getAbsolutePath();

                    File imageMapDir = new File(picturesDir, StorageDirs.getImageMapFolder());
                    String destImageMapPath = imageMapDir.getAbsolutePath();

                    new FileSaveTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destFilePath, destThumbnailPath, destInQueuePath, destImageMapPath);

                } else {
                    Log.i("NearbyPhotos", "Payload javaFile is null -- this should never happen!");
                }

            } else {
                Log.i("NearbyPhotos", "Payload file is null -- this should never happen!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("NearbyPhotos", "Failed to save payload file -- probably a bug on the sending side!");
        }

    }

    /**
     * For each "digest:filename" mapping, writes filename into image-map/<digest> and creates an
     * empty in-queue/<digest>.jpg; an entry is skipped if either path escapes its folder.
     * createNewFile leaves an existing file untouched, so a repeated announcement does not
     * truncate a file already there. The folders are not created here; a missing in-queue folder
     * makes createNewFile throw, and that is only printed.
     */
    private void createPlaceholderFiles(Context context, ArrayList mappings) {

        File picturesDir = StorageDirs.getPicturesDir(context);
        File inQueueDir = new File(picturesDir, StorageDirs.getInQueueFolder());
        File imageMapDir = new File(picturesDir, StorageDirs.getImageMapFolder());

        for (Object objMapping : mappings) {

            String mapping = (String) objMapping;
            String[] mappingTokens = mapping.split(":");
            if (2 == mappingTokens.length) {

                String digest = mappingTokens[0];
                String filename = mappingTokens[1];

                File imageMapFile = new File(imageMapDir, digest);
                File inQueueFile = new File(inQueueDir, String.format("%s.jpg", digest));
                if (!isInsideDir(imageMapDir, imageMapFile) || !isInsideDir(inQueueDir, inQueueFile)) {
                    continue;
                }

                FileUtils.writeText(imageMapFile, filename);

                try {
                    inQueueFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Looks up the EndpointInfo stored under payloadId; because it is removed before sending, a
     * repeated confirmation for the same id finds nothing and sends nothing. A null map from
     * getProposedFiles throws and is caught below.
     */
    private void sendConfirmedPayload(String endpointId, Long payloadId) {

        try {

            HashMap filesById = endpointStore.getProposedFiles(endpointId);
            EndpointInfo info = (EndpointInfo)filesById.get(payloadId);
            if (info != null) {

                Payload payload = info.getPayload();
                filesById.remove(payloadId);
                transferTracker.addPayloadMapping(payload.getId(), info.getName(), true);
                connectionsClient.sendPayload(endpointId, payload);
                Log.i("NearbyPhotos", "sendConfirmedPayload sending payload from file: " + payload.getId());

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tells one endpoint the digest is gone; on receipt the peer clears that transfer and unlinks
     * the digest and its file name from this endpoint.
     */
    private void sendFileDeleted(String endpointId, String imageDigest) {

        JSONObject payloadJson;

        try {

            payloadJson = new JSONObject();
            payloadJson.put("kPacketType", "vPacketTypeFileDeleted");
            payloadJson.put("kProtocolVersion", 0);
            payloadJson.put("kImageDigest", imageDigest);

            String jsonStr = payloadJson.toString();
            Payload filePayload = Payload.fromBytes(jsonStr.getBytes(StandardCharsets.UTF_8));
            connectionsClient.sendPayload(endpointId, filePayload);

            Log.i("NearbyPhotos", String.format(Locale.US, "sendFileDeleted send to endpoint %s payload bytes: %s", endpointId, jsonStr));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One FileDeleted packet goes to each endpoint that EndpointManager reports as connected.
     */
    public void sendFileDeletedToAll(String imageDigest) {

        Iterator iterator = this.endpointStore.getConnectedEndpoints().iterator();
        while (iterator.hasNext()) {
            String endpointId = (String) iterator.next();
            sendFileDeleted(endpointId, imageDigest);
        }

    }

    /**
     * Announces each out-queue file not marked stale as "digest:filename", reading filename from
     * image-map/<digest>; for example, a file with key d1 whose image-map entry holds cat.jpg
     * becomes "d1:cat.jpg". Files whose image-map entry reads as null are left out. Nothing is
     * sent when either folder is missing, but an empty out-queue still sends an empty list.
     */
    public void sendOutQMappings(Context context, String endpointId) {

        File picturesDir = StorageDirs.getPicturesDir(context);
        File outQueueDir = new File(picturesDir, StorageDirs.getOutQueueFolder());
        File imageMapDir = new File(picturesDir, StorageDirs.getImageMapFolder());

        if (outQueueDir.exists() && imageMapDir.exists()) {

            File[] outQueueFiles = outQueueDir.listFiles();
            ArrayList mappings = new ArrayList();
            for (File outQueueFile : outQueueFiles) {

                // skip files excluded from sharing
                if (!SettingsFragment.isStale(outQueueFile)) {

                    String digest = FileUtils.fileKey(outQueueFile);
                    String filename = FileUtils.readFileText(new File(imageMapDir, digest));
                    if (filename != null) {
                        mappings.add(String.format(Locale.US, "%s:%s", digest, filename));
                    }

                }

            }

            Gson gson = new Gson();
            String fileMappings = gson.toJson(mappings);

            JSONObject payloadJson = new JSONObject();

            try {

                payloadJson.put("kProtocolVersion", 0);
                payloadJson.put("kPacketType", "vPacketTypeOutQMappings");
                payloadJson.put("kFileMappings", fileMappings);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                Payload payload = Payload.fromBytes(payloadJson.toString().getBytes(StandardCharsets.UTF_8));
                connectionsClient.sendPayload(endpointId, payload);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the endpoint chosen by findEndpointForDigest, or null with nothing sent or tracked
     * when no endpoint is linked. The transfer is recorded before the request is built, so it
     * stays tracked even if the send throws, and the endpoint is returned either way.
     */
    public String sendRequestFullImage(String imageDigest) {

        String endpointId = findEndpointForDigest(imageDigest);

        if  (endpointId == null) {
            Log.i("NearbyPhotos", "sendRequestFullImage No bucket found for: " + imageDigest);
            return null;
        }

        transferTracker.addTransfer(endpointId, imageDigest, true);

        JSONObject payloadJson = new JSONObject();

        try {

            payloadJson.put("kProtocolVersion", 0);
            payloadJson.put("kPacketType", "vPacketTypeFileRequest");
            payloadJson.put("kImageDigest", imageDigest);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            String jsonString = payloadJson.toString();
            Payload payload = Payload.fromBytes(jsonString.getBytes(StandardCharsets.UTF_8));
            connectionsClient.sendPayload(endpointId, payload);
            Log.i("NearbyPhotos", String.format(Locale.US, "sendRequestFullImage send to endpoint %s payload bytes: %s", endpointId, jsonString));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return endpointId;

    }

    /**
     * Returns without sending when no endpoint is linked to the digest.
     */
    private void sendFullImageConfirmation(String imageDigest, long payloadId) {

        String endpointId = findEndpointForDigest(imageDigest);

        if  (endpointId == null) {
            Log.i("NearbyPhotos", "sendFullImageConfirmation No bucket found for: " + imageDigest);
            return;
        }

        JSONObject payloadJson = new JSONObject();

        try {

            payloadJson.put("kProtocolVersion", 0);
            payloadJson.put("kPacketType", "vPacketTypeFileConfirmation");
            payloadJson.put("kPayloadId", payloadId);
            payloadJson.put("kImageDigest", imageDigest);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            String jsonString = payloadJson.toString();
            Payload payload = Payload.fromBytes(jsonString.getBytes(StandardCharsets.UTF_8));
            connectionsClient.sendPayload(endpointId, payload);
            Log.i("NearbyPhotos", String.format(Locale.US, "sendFullImageConfirmation send to endpoint %s payload bytes: %s", endpointId, jsonString));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a file payload for the out-queue file and stores it with the digest, then sends only
     * the JSON proposal carrying its id; the file bytes go out later in sendConfirmedPayload. Any
     * exception, such as Payload.fromFile throwing, is answered with FileDeleted so the requester
     * can clear its pending transfer.
     */
    private void sendFullImageProposal(String endpointId, String imageDigest, File file) {

        Payload filePayload;
        JSONObject payloadJson;

        // If getProposedFiles returns null, nothing is sent, neither a proposal nor FileDeleted.
        HashMap filesById = this.endpointStore.getProposedFiles(endpointId);
        if (filesById != null) {

            try {

                filePayload = Payload.fromFile(file);
                long payloadId = filePayload.getId();
                EndpointInfo endpointInfo = new EndpointInfo(filePayload, imageDigest);
                // The file payload is stored under its getId() value before the proposal goes out, so
                // the FILE_CONFIRMATION for that id can find it.
                filesById.put(payloadId, endpointInfo);

                payloadJson = new JSONObject();
                payloadJson.put("kPacketType", "vPacketTypeFileProposal");
                payloadJson.put("kProtocolVersion", 0);
                payloadJson.put("kImageDigest", imageDigest);
                payloadJson.put("kPayloadId", payloadId);

                String jsonStr = payloadJson.toString();
                Payload bytesPayload = Payload.fromBytes(jsonStr.getBytes(StandardCharsets.UTF_8));
                connectionsClient.sendPayload(endpointId, bytesPayload);

                Log.i("NearbyPhotos", String.format(Locale.US, "sendFullImageProposal send to endpoint %s payload bytes: %s", endpointId, jsonStr));

            } catch (Exception e) {
                e.printStackTrace();
                sendFileDeleted(endpointId, imageDigest);
            }

        }

    }

}
