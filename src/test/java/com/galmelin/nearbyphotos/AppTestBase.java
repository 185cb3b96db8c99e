/*
 * Base for Robolectric tests of the main activity. Before each test it resets billing, the radio
 * error, the subscription and the endpoint list, and makes AsyncTasks run inline; after each test
 * it takes the activity through pause, stop and destroy. start writes the chosen boolean settings,
 * grants the nearby permissions and creates the activity, and the other helpers drive the main
 * looper, send package broadcasts, find views and dialogs, and build JPEG bytes with their SHA-512
 * hex names to lay out photo files the way the app stores them.
 */
package com.galmelin.nearbyphotos;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.images.StorageDirs;
import app.ui.SettingsFragment;

import com.android.billingclient.api.BillingClient;
import com.galmelin.nearbyphotos.Managers.EndpointManager;

import nearby.ConnectionsClient;
import nearby.Nearby;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the host does, with the settings a test turns on, and resets the state
 * the app keeps in static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SERVICE_ID = "com.galmelin.nearbyphotos.NearbyPhotos";
    /**
     * Preference keys that start sets to true; connectedPeer turns on all four.
     */
    static final String ADVERTISE = "kAdvertiseToOthers";
    static final String DISCOVER = "kDiscoverFromOthers";
    static final String ACCEPT = "kAcceptConnections";
    static final String REQUEST = "kRequestConnections";
    /**
     * Expected background colors, read from views by background() and compared as ARGB ints.
     */
    static final int GREEN = 0x2200DD22;
    static final int AMBER = 0x22DDDD22;
    static final int RED = 0x22DD0022;

    Application app;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * MainActivityTest reads the app's endpoint states through this manager, so emptying it here
     * clears the endpoints the app sees.
     */
    EndpointManager endpoints = new EndpointManager();

    @Before
    public void resetAppState() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("NearbyPhotos", 0);
        BillingClient.resetForTest();
        ConnectionsClient.setRadioErrorForTest(false);
        SettingsFragment.setSubscribed(false);
        // Always removes index 0, since each removal shifts the rest down; stops when the count
        // reaches 0.
        while (endpoints.getEndpointCount() > 0) {
            endpoints.removeEndpoint(endpoints.getEndpointIdAt(0));
        }
        // AsyncTasks run at once, their results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopApp() {
        // Null when a test never started the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    MainActivity start(String... settings) {
        for (String setting : settings) {
            // commit writes synchronously, so the activity reads these values when it is created;
            // settings not listed are left as they are.
            prefs.edit().putBoolean(setting, true).commit();
        }
        // Granted before setup so the activity finds them already held; a test that builds the
        // activity itself skips this.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** A peer advertising the service, connected to the started app (which advertises and discovers). */
    Peer connectedPeer() {
        Peer peer = new Peer(app, "peer-uid:Peer");
        // The peer advertises before the app starts, so the app's discovery can find it; after the
        // 6000 ms of fake clock the tests expect one connected source.
        peer.advertise();
        start(ADVERTISE, DISCOVER, ACCEPT, REQUEST);
        idleFor(6000);
        return peer;
    }

    String appEndpointId() {
        return Nearby.getConnectionsClient(app).getEndpointId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the main looper's fake clock by millis, running each task that comes due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void broadcast(String action, String endpointId) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // The endpoint extra is added only when an id is given.
        if (endpointId != null) {
            intent.putExtra("kEndpointId", endpointId);
        }
        app.sendBroadcast(intent);
        idle();
    }

    File folder(String name) {
        return new File(StorageDirs.getPicturesDir(app), name);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    static int background(View view) {
        // Precondition: the view's background is a ColorDrawable, otherwise the cast throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, the latest is another kind, or it has been dismissed.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // XOR with x * 7 + y varies the pixels, e.g. pixel (1, 2) gets rgb ^ 9, so
                // same-sized images with different rgb encode to different bytes and hashes.
                image.setRGB(x, y, rgb ^ (x * 7 + y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static String sha512(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-512").digest(bytes)) {
            // Two upper-case hex digits per byte give 128 characters, the form compared with
            // FileUtils.hashFile.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** A photo as the app files it: OutQ or InQ/<hash>.jpg, Thumbnail/<thumb hash>.jpg, ImageMap/<hash>. */
    String[] filePhoto(String queue, byte[] full, byte[] thumb) throws Exception {
        String fullHash = sha512(full);
        String thumbHash = sha512(thumb);
        write(new File(folder(queue), fullHash + ".jpg"), full);
        write(new File(folder("Thumbnail"), thumbHash + ".jpg"), thumb);
        // The ImageMap file is named by the full hash and holds the thumbnail hash as text.
        write(new File(folder("ImageMap"), fullHash), thumbHash.getBytes());
        return new String[]{fullHash, thumbHash};
    }

    static File write(File file, byte[] bytes) throws IOException {
        // Creates missing folders so a test can write before the app has made them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
