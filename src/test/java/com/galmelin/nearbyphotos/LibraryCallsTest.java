/*
 * Exercises the app's helper classes directly, without starting the activity: bitmap hand-over,
 * tracing, transition offsets and timings, file hashing and filing, identity strings, tag buckets,
 * endpoint bookkeeping and status labels. Private values are read by reflection through the field
 * helper, and the identity test clears a cached static name first so the generated name is made
 * anew.
 */
package com.galmelin.nearbyphotos;

import android.animation.TimeInterpolator;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;

import app.graphics.BitmapTarget;
import app.graphics.BitmapUtil;
import app.images.Bucket;
import app.images.BucketRegistry;
import app.images.FileUtils;
import app.images.StatusStyler;
import app.images.UserIdentity;
import app.tracing.Tracer;
import app.transport.Endpoint.ConnectionState;
import app.transport.Endpoint.DiscoveryState;

import com.galmelin.nearbyphotos.Managers.EndpointManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transition.ScaleTransitionConfig;
import transition.SlideTransitionConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Walks from the object's class up through its superclasses, since getDeclaredField sees only
     * the fields one class declares; throws once it passes Object without a match.
     */
    private static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void bitmapTracerAndTransitionConfigsWork() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The bitmap starts without alpha while the target asks for alpha, so fillBitmap is
        // expected to pass on the same object with alpha switched on.
        bitmap.setHasAlpha(false);
        Bitmap[] received = new Bitmap[1];
        BitmapTarget target = new BitmapTarget() {
            public boolean needsAlpha() { return true; }
            public void setBitmap(Bitmap b) { received[0] = b; }
        };
        assertTrue(BitmapUtil.fillBitmap(target, () -> bitmap));
        assertSame(bitmap, received[0]);
        assertTrue(bitmap.hasAlpha());
        // A null resource or a null target makes fillBitmap return false instead of throwing.
        assertFalse(BitmapUtil.fillBitmap(target, null));
        assertFalse(BitmapUtil.fillBitmap(null, () -> bitmap));

        Tracer.beginSection("photos");
        Tracer.endSection();
        // A begin and end pair leaves tracing reported as disabled.
        assertFalse(Tracer.isEnabled());

        View view = new View(app);
        // Offsets are expected in pixels, dp times density; at density 2 offsetStart would be 16.
        float density = app.getResources().getDisplayMetrics().density;
        ScaleTransitionConfig scale = new ScaleTransitionConfig(view);
        assertEquals(8 * density, (float) field(scale, "offsetStart"), 0.01f);
        assertEquals(16 * density, (float) field(scale, "offsetEnd"), 0.01f);
        assertEquals(12 * density, (float) field(scale, "offsetMax"), 0.01f);
        SlideTransitionConfig slide = new SlideTransitionConfig(view);
        assertEquals(24 * density, (float) field(slide, "offsetStart"), 0.01f);
        assertEquals(48 * density, (float) field(slide, "offsetEnd"), 0.01f);
        // field returns an Object, so these compare boxed Integers; a long field would not equal
        // 300.
        assertEquals(300, field(slide, "defaultDuration"));
        assertEquals(150, field(slide, "shortDuration"));
        assertEquals(100, field(slide, "minDuration"));
        // The interpolator must reach full progress, 1.0, at the end.
        assertEquals(1.0f, ((TimeInterpolator) field(slide, "interpolator")).getInterpolation(1.0f), 0.001f);
    }

    @Test
    public void fileRulesHashKeyAndSwap() throws Exception {
        File dir = new File(app.getFilesDir(), "rules");
        File photo = AppTestBase.write(new File(dir, "0.jpg"), "photo".getBytes());
        File thumb = AppTestBase.write(new File(dir, "0.thumbnail.jpg"), "thumb".getBytes());
        String hash = AppTestBase.sha512("photo".getBytes());
        // Counting this process's open descriptors before and after hashing checks that hashFile
        // closes what it opens; it needs a host with /proc.
        int openFiles = new File("/proc/self/fd").list().length;
        assertEquals(hash, FileUtils.hashFile(photo.getPath()));
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        // A missing file hashes to null.
        assertNull(FileUtils.hashFile(new File(dir, "missing").getPath()));
        // Only the last extension is dropped.
        assertEquals("0.thumbnail", FileUtils.fileKey(thumb));
        assertEquals("ABC", FileUtils.fileKeyForPath("/x/ABC.jpg"));

        // The test creates the three folders before swapping.
        File pictures = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "");
        for (String name : new String[]{"OutQ", "Thumbnail", "ImageMap"}) {
            new File(pictures, name).mkdirs();
        }
        FileUtils.swapImages(app, photo, thumb);
        String thumbHash = AppTestBase.sha512("thumb".getBytes());
        // After the swap the photo is gone from its old place and lives at OutQ/<hash>.jpg, the
        // thumbnail at Thumbnail/<thumb hash>.jpg, linked by ImageMap/<hash>.
        assertFalse(photo.exists());
        assertEquals("photo", new String(Files.readAllBytes(new File(pictures, "OutQ/" + hash + ".jpg").toPath())));
        assertEquals("thumb", new String(Files.readAllBytes(new File(pictures, "Thumbnail/" + thumbHash + ".jpg").toPath())));
        assertEquals(thumbHash, FileUtils.readFileText(new File(pictures, "ImageMap/" + hash)));
    }

    @Test
    public void identityRulesSplitKeysAndKeepAGeneratedName() throws Exception {
        Field cached = UserIdentity.class.getDeclaredField("randomName");
        cached.setAccessible(true);
        // Clears the static cached name so getRandomName generates one instead of returning a
        // value left by another test.
        cached.set(null, null);
        assertEquals("uid", UserIdentity.getFirstPart("uid:Alice"));
        assertEquals("Alice", UserIdentity.getSecondPart("uid:Alice"));
        // Without a colon, or for null, the second part is empty.
        assertEquals("", UserIdentity.getSecondPart("uid"));
        assertEquals("", UserIdentity.getSecondPart(null));
        String name = UserIdentity.getRandomName(app);
        // Two capitalised six-letter words, such as Abcdef Ghijkl.
        assertTrue(name, name.matches("[A-Z][a-z]{5} [A-Z][a-z]{5}"));
        assertEquals(name, app.getSharedPreferences("kRandomName", 0).getString("kRandomName", null));
        // The user key joins uid and provided name with a colon, the form getFirstPart and
        // getSecondPart split.
        assertEquals(UserIdentity.getUid(app) + ":" + UserIdentity.getProvidedName(app), UserIdentity.getUserKey(app));
    }

    @Test
    public void bucketRulesLinkUnlinkAndRemoveTags() {
        BucketRegistry.getBucket(Bucket.Kind.Endpoint, "digest-1").addTag("E1");
        // Adding E1 again does not count, so the bucket ends with 2 tags.
        BucketRegistry.getBucket(Bucket.Kind.Endpoint, "digest-1").addTag("E1");
        BucketRegistry.getBucket(Bucket.Kind.Endpoint, "digest-1").addTag("E2");
        BucketRegistry.getBucket(Bucket.Kind.Digest, "E1").addTag("DIGEST-1");
        assertEquals(2, BucketRegistry.fetchBucket(Bucket.Kind.Endpoint, "digest-1").getTagCount());

        // Unlinking a tag that is not there leaves both tags.
        BucketRegistry.unlinkTag("E3", "digest-1");
        assertEquals(2, BucketRegistry.fetchBucket(Bucket.Kind.Endpoint, "digest-1").getTagCount());
        BucketRegistry.unlinkTag("E1", "digest-1");
        // E2 moves to index 0 once E1 is gone; the Digest bucket of E1, whose tag was added as
        // DIGEST-1, is expected to be empty as well.
        assertEquals("E2", BucketRegistry.fetchBucket(Bucket.Kind.Endpoint, "digest-1").getTagName(0));
        assertEquals(0, BucketRegistry.fetchBucket(Bucket.Kind.Digest, "E1").getTagCount());

        BucketRegistry.removeTagEverywhere("E2");
        assertEquals(0, BucketRegistry.fetchBucket(Bucket.Kind.Endpoint, "digest-1").getTagCount());
    }

    @Test
    public void endpointRulesCountAttemptsAndStates() {
        EndpointManager manager = new EndpointManager();
        manager.addDiscoveredEndpoint("EP", null);
        // A fresh endpoint has delay 0; an unknown id gives -1.
        assertEquals(0, manager.getRetryDelay("EP"));
        assertEquals(-1, manager.getRetryDelay("nobody"));
        // recordAttempt returns the running count, 1 then 2, and 999 for an unknown id; the label
        // is the count, a colon and the code.
        assertEquals(1, manager.recordAttempt("EP", "8007"));
        assertEquals(2, manager.recordAttempt("EP", "8007"));
        assertEquals(999, manager.recordAttempt("nobody", "8007"));
        assertEquals("2: 8007", manager.getEndpointLabel("EP"));
        // After two attempts the delay is 2.
        assertEquals(2, manager.getRetryDelay("EP"));

        manager.disconnect("EP");
        // Disconnecting an endpoint that was never connected leaves it READY; only after
        // markConnected does disconnect give DISCONNECTED.
        assertEquals(ConnectionState.READY, manager.getConnectionState("EP"));
        manager.markConnected("EP");
        manager.disconnect("EP");
        assertEquals(ConnectionState.DISCONNECTED, manager.getConnectionState("EP"));
        // Code 8003 keeps the endpoint DISCOVERED, while 8011 moves it to LOST.
        manager.handleErrorCode("EP", 8003);
        assertEquals(DiscoveryState.DISCOVERED, manager.getDiscoveryStatus("EP"));
        manager.handleErrorCode("EP", 8011);
        assertEquals(DiscoveryState.LOST, manager.getDiscoveryStatus("EP"));
        // An unknown id reports LOST.
        assertEquals(DiscoveryState.LOST, manager.saveDiscoveryState("nobody"));
        manager.removeEndpoint("EP");
        assertFalse(manager.hasEndpoint("EP"));
    }

    @Test
    public void statusLabelsCountSources() {
        android.widget.TextView label = new android.widget.TextView(app);
        StatusStyler.applyStyle(app, label, 0, false);
        assertEquals("No Sources", label.getText().toString());
        // Count 1 takes the singular, 0 and 3 the plural forms; with the full-image flag set the
        // label ignores the count.
        StatusStyler.applyStyle(app, label, 1, false);
        assertEquals("1 Source", label.getText().toString());
        StatusStyler.applyStyle(app, label, 3, false);
        assertEquals("3 Sources", label.getText().toString());
        StatusStyler.applyStyle(app, label, 3, true);
        assertEquals("Full image posted", label.getText().toString());
    }
}
