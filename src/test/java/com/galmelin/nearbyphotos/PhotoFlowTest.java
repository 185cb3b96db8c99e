/*
 * Tests the photo exchange between the app and a connected Peer, and the photo screens. Photos are
 * files named by SHA-512 hash in folders such as OutQ for own photos, InQ for received ones, and
 * Thumbnail. An ImageMap file, named by a full hash, holds that photo's thumbnail hash. Packets
 * are JSON with kProtocolVersion and kPacketType. Tests place files with filePhoto or
 * receivePeerPhoto, or send packets through the peer, then run the looper. They check the folders,
 * the packets and files the peer got, and the grid, detail pane, dialogs and toasts.
 */
package com.galmelin.nearbyphotos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.BasePhotoFragment;
import app.ui.SecondaryFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galmelin.nearbyphotos.Managers.TransferTracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import nearby.Payload;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoFlowTest extends AppTestBase {
    /**
     * Builds a protocol 0 packet. With a null key only version and type are set, as for a ping;
     * otherwise one string field is added, so packet("vPacketTypeFileRequest", "kImageDigest",
     * "X") yields those three fields.
     */
    private static String packet(String type, String key, String value) throws Exception {
        JSONObject json = new JSONObject().put("kProtocolVersion", 0).put("kPacketType", type);
        return (key == null ? json : json.put(key, value)).toString();
    }

    /**
     * kFileMappings holds the text of a JSON array as a string, not an array. mappings("A", "B")
     * stores the string ["A:B"], pairing full hash A with thumbnail hash B.
     */
    private static String mappings(String fullHash, String thumbHash) throws Exception {
        return packet("vPacketTypeOutQMappings", "kFileMappings", "[\"" + fullHash + ":" + thumbHash + "\"]");
    }

    private void showTab(int item) {
        ((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    private BasePhotoFragment shownFragment() {
        // The photo screens live in main_container; the cast fails if another kind of fragment is
        // shown.
        return (BasePhotoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** A peer's photo, received as mappings and thumbnail: {full hash, thumb hash}. */
    private String[] receivePeerPhoto(Peer peer, byte[] full, byte[] thumb) throws Exception {
        // The mappings go first, so the app has asked for this thumbnail hash before the file
        // arrives and can file it under that hash.
        String[] hashes = {sha512(full), sha512(thumb)};
        peer.send(appEndpointId(), mappings(hashes[0], hashes[1]));
        idle();
        peer.client.sendPayload(appEndpointId(), Payload.fromFile(write(new File(app.getFilesDir(), "peer-thumb.jpg"), thumb)));
        idle();
        return hashes;
    }

    @Test
    public void takePictureFilesItUnderItsHashesAndSendsTheMappings() throws Exception {
        Peer peer = connectedPeer();
        // A resolver for ACTION_IMAGE_CAPTURE lets the camera button start a capture. No camera
        // app runs, so the test writes the photo itself.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        showTab(R.id.navigation_manual);

        view(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, capture.requestCode);
        // The capture target is a content Uri of the app's file provider, and writing the JPEG
        // through it does what a camera would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.galmelin.nearbyphotos.fileprovider", output.getAuthority());
        byte[] photo = jpeg(320, 240, 0x3366cc);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // RESULT_OK makes the app take the written photo. The full image goes into OutQ under its
        // SHA-512, an ImageMap entry holds the thumbnail hash, the thumbnail is not empty, a
        // mappings packet reaches the peer and the grid has one cell.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();

        String hash = sha512(photo);
        assertArrayEquals(photo, Files.readAllBytes(new File(folder("OutQ"), hash + ".jpg").toPath()));
        String thumbHash = new String(Files.readAllBytes(new File(folder("ImageMap"), hash).toPath()));
        assertTrue(new File(folder("Thumbnail"), thumbHash + ".jpg").length() > 0);
        assertEquals("[\"" + hash + ":" + thumbHash + "\"]", peer.last("vPacketTypeOutQMappings").getString("kFileMappings"));
        assertEquals(1, ((GridView) view(R.id.imgGridView)).getAdapter().getCount());

        // A second capture leaves one pending .jpg in TempQ, and after the activity is recreated a
        // cancelled result still deletes it.
        view(R.id.cameraButton).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, folder("TempQ").listFiles((dir, name) -> name.endsWith(".jpg")).length);
        // The system recreates the activity while the camera app is in front.
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, folder("TempQ").listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void peerMappingsGivePlaceholdersAThumbnailRequestAndTheThumbnailShows() throws Exception {
        Peer peer = connectedPeer();
        // Only the hash of the full image is used here; its bytes are never sent.
        byte[] thumb = jpeg(16, 12, 0xff0000);
        String fullHash = sha512(jpeg(64, 48, 0xff0000));
        String thumbHash = sha512(thumb);
        peer.send(appEndpointId(), mappings(fullHash, thumbHash));
        idle();

        // Mappings alone write ImageMap/<full hash> with the thumbnail hash, create an empty InQ
        // placeholder, and send a thumbnail request listing the thumbnail hash.
        assertEquals(thumbHash, new String(Files.readAllBytes(new File(folder("ImageMap"), fullHash).toPath())));
        assertEquals(0, new File(folder("InQ"), fullHash + ".jpg").length());
        assertEquals("[\"" + thumbHash + "\"]", peer.last("vPacketTypeThumbnailRequest").getString("kThumbnailDigestList"));

        // The file payload lands in Thumbnail under its hash, and the grid then shows one cell
        // with one source.
        peer.client.sendPayload(appEndpointId(), Payload.fromFile(write(new File(app.getFilesDir(), "t.jpg"), thumb)));
        idle();
        assertArrayEquals(thumb, Files.readAllBytes(new File(folder("Thumbnail"), thumbHash + ".jpg").toPath()));
        GridView grid = view(R.id.imgGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("1 Source", ((TextView) cell.findViewById(R.id.gridStatusText)).getText().toString());
    }

    @Test
    public void servesThumbnailsPongProposalsDeletionsAndConfirmedFiles() throws Exception {
        byte[] full = jpeg(64, 48, 0x00ff00);
        byte[] thumb = jpeg(16, 12, 0x00ff00);
        // The app owns this photo in OutQ before the peer connects; hashes holds the full hash,
        // then the thumbnail hash.
        String[] hashes = filePhoto("OutQ", full, thumb);
        Peer peer = connectedPeer();
        String appId = appEndpointId();

        // The thumbnail request is answered with the thumbnail as a file payload, which is the
        // first file the peer receives.
        peer.send(appId, packet("vPacketTypeThumbnailRequest", "kThumbnailDigestList", "[\"" + hashes[1] + "\"]"));
        idle();
        assertArrayEquals(thumb, Files.readAllBytes(peer.files.get(0).toPath()));

        peer.send(appId, packet("vPacketTypePing", null, null));
        idle();
        assertNotNull(peer.last("vPacketTypePong"));
        // A ping without kProtocolVersion gets no reply, so the packet count stays where the first
        // pong left it.
        int answered = peer.packets.size();
        peer.send(appId, "{\"kPacketType\":\"vPacketTypePing\"}");
        idle();
        assertEquals(answered, peer.packets.size());

        // A request for an unknown digest is answered with FileDeleted echoing that digest. So is
        // a digest naming a path into Thumbnail, and no file is sent for either.
        peer.send(appId, packet("vPacketTypeFileRequest", "kImageDigest", "MISSING"));
        idle();
        assertEquals("MISSING", peer.last("vPacketTypeFileDeleted").getString("kImageDigest"));
        peer.send(appId, packet("vPacketTypeFileRequest", "kImageDigest", "../Thumbnail/" + hashes[1]));
        idle();
        assertEquals("../Thumbnail/" + hashes[1], peer.last("vPacketTypeFileDeleted").getString("kImageDigest"));

        // A valid request gets a proposal carrying the payload id the file will use. Confirming
        // with that id sends the full image as the peer's second file.
        peer.send(appId, packet("vPacketTypeFileRequest", "kImageDigest", hashes[0]));
        idle();
        JSONObject proposal = peer.last("vPacketTypeFileProposal");
        assertEquals(hashes[0], proposal.getString("kImageDigest"));
        peer.send(appId, new JSONObject(packet("vPacketTypeFileConfirmation", "kImageDigest", hashes[0]))
                .put("kPayloadId", proposal.getLong("kPayloadId")).toString());
        idle();
        assertEquals(2, peer.files.size());
        assertArrayEquals(full, Files.readAllBytes(peer.files.get(1).toPath()));
    }

    @Test
    public void fullImageIsRequestedProposedConfirmedTransferredAndShown() throws Exception {
        Peer peer = connectedPeer();
        // The full image is a JPEG padded with zeros to 200 KiB, so the transfer is still in
        // progress after one idle.
        byte[] full = new byte[200 * 1024];
        byte[] picture = jpeg(64, 48, 0x0000ff);
        System.arraycopy(picture, 0, full, 0, picture.length);
        String[] hashes = receivePeerPhoto(peer, full, jpeg(16, 12, 0x0000ff));
        GridView grid = view(R.id.imgGridView);
        // Clicking cell 0 opens the detail pane, which offers the full image from its one source.
        grid.performItemClick(null, 0, 0);
        idle();
        Button action = view(R.id.detailsActionButton);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Get full image", action.getText().toString());
        assertEquals("1 Source", ((TextView) view(R.id.detailsStatusText)).getText().toString());

        // The request disables the button and sends a FileRequest for the full hash.
        action.performClick();
        idle();
        assertEquals("Sent request for full image to " + peer.id(), ShadowToast.getTextOfLatestToast());
        assertFalse(action.isEnabled());
        assertEquals(hashes[0], peer.last("vPacketTypeFileRequest").getString("kImageDigest"));

        Payload file = Payload.fromFile(write(new File(app.getFilesDir(), "peer-full.jpg"), full));
        // The peer proposes under its own payload id, and the app confirms with that same id.
        peer.send(appEndpointId(), new JSONObject(packet("vPacketTypeFileProposal", "kImageDigest", hashes[0]))
                .put("kPayloadId", file.getId()).toString());
        idle();
        assertEquals(file.getId(), peer.last("vPacketTypeFileConfirmation").getLong("kPayloadId"));

        peer.client.sendPayload(appEndpointId(), file);
        idle();
        // Progress shows two digits and two decimals, such as "In Progress (42.50%)"; the
        // assertion message prints the actual text on failure.
        assertTrue(action.getText().toString(), action.getText().toString().matches("In Progress \\(\\d\\d\\.\\d\\d%\\)"));
        // After 100 ms more the file sits in InQ under its hash, the button is hidden and the
        // detail view has an image controller.
        idleFor(100);
        assertArrayEquals(full, Files.readAllBytes(new File(folder("InQ"), hashes[0] + ".jpg").toPath()));
        assertEquals(View.INVISIBLE, action.getVisibility());
        assertEquals("Full image posted", ((TextView) view(R.id.detailsStatusText)).getText().toString());
        assertNotNull(((SimpleDraweeView) view(R.id.detailsImage)).getController());
    }

    @Test
    public void fileDeletedDropsTheRequestAndWithoutSourceAToastSaysSo() throws Exception {
        Peer peer = connectedPeer();
        String[] hashes = receivePeerPhoto(peer, jpeg(64, 48, 0x00ffff), jpeg(16, 12, 0x00ffff));
        ((GridView) view(R.id.imgGridView)).performItemClick(null, 0, 0);
        idle();
        Button action = view(R.id.detailsActionButton);
        action.performClick();
        idle();

        // FileDeleted from the only source resets the button. With that source dropped, the next
        // click only shows a toast and the button stays enabled.
        peer.send(appEndpointId(), packet("vPacketTypeFileDeleted", "kImageDigest", hashes[0]));
        idle();
        assertTrue(action.isEnabled());
        assertEquals("Get full image", action.getText().toString());
        action.performClick();
        idle();
        assertEquals("No source for image - request not sent", ShadowToast.getTextOfLatestToast());
        assertTrue(action.isEnabled());
    }

    @Test
    public void aRequestThatEndsLeavesTheEndpointsOtherRequestsToItsDisconnect() throws Exception {
        Peer peer = connectedPeer();
        // These bytes equal photo 1's full image, jpeg(64, 48, 0x40), so the payload matches the
        // wanted hash.
        byte[] full = jpeg(64, 48, 0x40);
        String[][] photos = new String[3][];
        for (int i = 0; i < 3; i++) {
            // Colors 0x40 * i give 0x00, 0x40 and 0x80, so the three photos have distinct hashes.
            photos[i] = receivePeerPhoto(peer, jpeg(64, 48, 0x40 * i), jpeg(16, 12, 0x40 * i));
        }
        // Each cell is opened and its full image requested, leaving three transfers with the one
        // peer.
        for (int i = 0; i < 3; i++) {
            ((GridView) view(R.id.imgGridView)).performItemClick(null, i, i);
            idle();
            view(R.id.detailsActionButton).performClick();
            idle();
        }
        String deleted = photos[0][0];
        String wanted = photos[1][0];
        String pending = photos[2][0];
        // A tracker built on the app context sees the requests made through the activity.
        TransferTracker transfers = new TransferTracker(app);
        assertTrue(transfers.hasTransfer(deleted) && transfers.hasTransfer(wanted) && transfers.hasTransfer(pending));

        // Photo 0 is declared deleted and photo 1 is proposed and sent. Photo 1's transfer ends,
        // while photo 2's remains.
        peer.send(appEndpointId(), packet("vPacketTypeFileDeleted", "kImageDigest", deleted));
        Payload file = Payload.fromFile(write(new File(app.getFilesDir(), "peer-full.jpg"), full));
        peer.send(appEndpointId(), new JSONObject(packet("vPacketTypeFileProposal", "kImageDigest", wanted))
                .put("kPayloadId", file.getId()).toString());
        idle();
        peer.client.sendPayload(appEndpointId(), file);
        idle();
        assertFalse(transfers.hasTransfer(wanted));
        assertTrue(transfers.hasTransfer(pending));

        // Only the disconnect ends the last request, leaving no transfers at all.
        peer.client.disconnectFromEndpoint(appEndpointId());
        idle();
        assertFalse(transfers.hasTransfer(pending));
        assertEquals(0, transfers.getTransferCount());
    }

    @Test
    public void photoGridShowsThumbnailsOrTheEmptyTextAndADetailPane() throws Exception {
        // No photos exist yet, so the grid is gone and the empty text is shown.
        start();
        showTab(R.id.navigation_list);
        GridView grid = view(R.id.imgGridView);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.emptyText).getVisibility());

        String[] hashes = filePhoto("InQ", jpeg(64, 48, 0xffff00), jpeg(16, 12, 0xffff00));
        // After the NEWIMAGE broadcast the grid shows the filed photo, taking its thumbnail from
        // Thumbnail/<thumbnail hash>.jpg.
        broadcast("com.galmelin.nearbyphotos.NEWIMAGE", null);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, view(R.id.emptyText).getVisibility());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertNotNull(((SimpleDraweeView) cell.findViewById(R.id.gridImage)).getController());
        assertEquals(new File(folder("Thumbnail"), hashes[1] + ".jpg").getAbsolutePath(),
                ((adapters.PhotoGridAdapter) grid.getAdapter()).getThumbPath(0));

        // A photo already in InQ counts as posted, so the detail pane has no action button.
        grid.performItemClick(null, 0, 0);
        idle();
        BasePhotoFragment photos = shownFragment();
        assertTrue(photos.isDetailShown());
        assertEquals("Full image posted", ((TextView) view(R.id.detailsStatusText)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.detailsActionButton).getVisibility());
        // After 500 ms the detail layout has weight 1.0. Done reverses this, hiding the detail and
        // giving the grid weight 1.0.
        idleFor(500);
        assertEquals(1.0f, ((android.widget.LinearLayout.LayoutParams) view(R.id.detailsLayout).getLayoutParams()).weight, 0.001f);

        view(R.id.doneButton).performClick();
        idleFor(500);
        assertFalse(photos.isDetailShown());
        assertEquals(1.0f, ((android.widget.LinearLayout.LayoutParams) grid.getLayoutParams()).weight, 0.001f);
    }

    @Test
    public void photoMenuSavesACopyAskingBeforeReplacingAndDeleteEmptiesTheFiles() throws Exception {
        byte[] full = jpeg(64, 48, 0xff00ff);
        String[] hashes = filePhoto("InQ", full, jpeg(16, 12, 0xff00ff));
        start();
        showTab(R.id.navigation_list);
        GridView grid = view(R.id.imgGridView);
        idle();

        // A long press opens a two-item menu: "Save as..." then "Delete".
        grid.getChildAt(0).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save as...", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Delete", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        AlertDialog saveAs = latestDialog();
        EditText name = saveAs.findViewById(R.id.saveAsName);
        // The proposed name is IMG followed by twelve digits. The test replaces it with "holiday",
        // which is saved as holiday.jpg in Pictures/NearbyPhotos.
        assertTrue(name.getText().toString().matches("IMG\\d{12}"));
        name.setText("holiday");
        File copy = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NearbyPhotos"), "holiday.jpg");
        // The folder made at start may be gone by the first save.
        assertTrue(copy.getParentFile().delete());
        click(saveAs, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(full, Files.readAllBytes(copy.toPath()));

        // The copy is overwritten with one byte. Saving as "holiday.jpg" targets the same file, so
        // a second dialog asks first, and only its positive button copies the photo again.
        write(copy, new byte[]{1});
        grid.getChildAt(0).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        ((EditText) latestDialog().findViewById(R.id.saveAsName)).setText("holiday.jpg");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, copy.length());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(full, Files.readAllBytes(copy.toPath()));

        // Delete empties the full image and the thumbnail to zero bytes but keeps the InQ file.
        grid.getChildAt(0).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals(0, new File(folder("InQ"), hashes[0] + ".jpg").length());
        assertEquals(0, new File(folder("Thumbnail"), hashes[1] + ".jpg").length());
        assertTrue(new File(folder("InQ"), hashes[0] + ".jpg").exists());
    }

    @Test
    public void ownPhotosShowTheOutQueueWithoutStatusAndWithTheCamera() throws Exception {
        // An OutQ photo appears on the manual tab in a SecondaryFragment, without source status
        // text, with the camera button shown and with no status in its detail pane.
        filePhoto("OutQ", jpeg(64, 48, 0x808080), jpeg(16, 12, 0x808080));
        start();
        showTab(R.id.navigation_manual);
        assertTrue(shownFragment() instanceof SecondaryFragment);
        GridView grid = view(R.id.imgGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridStatusText).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cameraButton).getVisibility());
        grid.performItemClick(null, 0, 0);
        idle();
        assertEquals(View.GONE, view(R.id.detailsStatusText).getVisibility());
    }
}
