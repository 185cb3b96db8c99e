/*
 * Tests the main activity as a whole: its first launch, the subscription lock and a test purchase,
 * back handling between the photo detail and the exit dialog, and the shake reset followed by a
 * reconnect to a peer. Each test starts from the base class's reset state and moves the main
 * looper's fake clock explicitly, so waits such as idleFor(4000) reach timed steps inside the app
 * without real sleeping.
 */
package com.galmelin.nearbyphotos;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.transport.Endpoint;
import app.ui.BasePhotoFragment;
import app.ui.SettingsFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsIndicatorsMakesFoldersAsksPermissionsAndSelectsSettings() {
        // Built directly, not through start, so no settings are written and no permissions
        // granted; the launch then asks for permissions with request code 100.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();

        assertEquals("Advertising", ((TextView) view(R.id.advertisingSatusText)).getText().toString());
        assertEquals("Discovery", ((TextView) view(R.id.discoveryStatusText)).getText().toString());
        assertEquals("No sources", ((TextView) view(R.id.sourcesText)).getText().toString());
        // With no sources the label's background is red.
        assertEquals(RED, background(view(R.id.sourcesText)));
        assertEquals(View.VISIBLE, view(R.id.subscribeButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.subscriptionPriceText).getVisibility());
        BottomNavigationView navigation = view(R.id.navigation);
        // Unsubscribed, the navigation bar is hidden while the settings tab is selected.
        assertEquals(View.GONE, navigation.getVisibility());
        assertEquals(R.id.navigation_settings, navigation.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SettingsFragment);
        for (String name : new String[]{"InQ", "OutQ", "TempQ", "Thumbnail", "ImageMap"}) {
            assertTrue(name, folder(name).isDirectory());
        }
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void subscriptionUnpaidLocksThenTestPurchaseUnlocksAndIsAcknowledged() {
        // P1M is a one-month period, shown with the price as $1.99 / Month.
        BillingClient.addProductForTest("nearby_photos_subscription", "subs", "$1.99", "P1M");
        start();
        Button subscribe = view(R.id.subscribeButton);
        assertEquals("$1.99 / Month", ((TextView) view(R.id.subscriptionPriceText)).getText().toString());
        assertEquals("Subscribe", subscribe.getText().toString());
        assertTrue(subscribe.isEnabled());

        // Clicking subscribe alone unlocks nothing: navigation stays hidden and the settings
        // controls disabled.
        subscribe.performClick();
        idle();
        assertEquals(View.GONE, view(R.id.navigation).getVisibility());
        assertFalse(view(R.id.advertiseSwitch).isEnabled());
        assertFalse(view(R.id.nicknameText).isEnabled());

        Purchase purchase = BillingClient.purchaseForTest("nearby_photos_subscription", "subs");
        // idle lets the purchase callbacks run on the main looper.
        idle();
        assertEquals(View.GONE, subscribe.getVisibility());
        assertEquals(View.GONE, view(R.id.subscriptionPriceText).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.navigation).getVisibility());
        // The controls turn on only after a further 1000 ms of fake time, and by then the purchase
        // is acknowledged.
        idleFor(1000);
        assertTrue(view(R.id.advertiseSwitch).isEnabled());
        assertTrue(view(R.id.nicknameText).isEnabled());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void backClosesTheDetailElseAsksToExit() throws Exception {
        // One InQ photo AA whose ImageMap entry names thumbnail BB, so the grid holds one item.
        write(new java.io.File(folder("InQ"), "AA.jpg"), jpeg(8, 8, 0x123456));
        write(new java.io.File(folder("ImageMap"), "AA"), "BB".getBytes());
        start();
        ((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(R.id.navigation_list);
        idle();
        android.widget.GridView grid = view(R.id.imgGridView);
        // Clicking position 0 with no view opens that photo's detail.
        grid.performItemClick(null, 0, 0);
        idle();
        BasePhotoFragment photos = (BasePhotoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(photos.isDetailShown());

        // The first back closes the detail without any dialog.
        activity.onBackPressed();
        assertFalse(photos.isDetailShown());
        assertNull(latestDialog());

        // With no detail open, back asks to exit; the negative button keeps the activity running.
        activity.onBackPressed();
        AlertDialog exit = latestDialog();
        assertNotNull(exit);
        assertEquals("Exit", exit.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive button finishes the activity.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shakeResetsConnectionsRestartsAndAsksTheDebugId() {
        // Starts the app with all four settings and a peer, waiting until the peer counts as one
        // source.
        Peer peer = connectedPeer();
        TextView sources = view(R.id.sourcesText);
        assertEquals("Sources: 1", sources.getText().toString());

        // Called directly; idle runs the work it posts.
        activity.hearShake();
        idle();
        assertEquals("Shaken, not stirred", ShadowToast.getTextOfLatestToast());
        assertEquals("No sources", sources.getText().toString());
        assertEquals(RED, background(view(R.id.advertisingSatusText)));
        AlertDialog debug = latestDialog();
        assertNotNull(debug);
        // A wrong debug id is expected to leave the navigation hidden.
        findEditText(debug).setText("wrong id");
        click(debug, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, view(R.id.navigation).getVisibility());

        // After 4 s the app restarts advertising and discovery; the peer, still linked, is found
        // again and the request answers 8003: the endpoint counts as connected once more.
        idleFor(4000);
        // Amber after 4 s, then green for both indicators after 6 s more, once the peer is found
        // and counted again.
        assertEquals(AMBER, background(view(R.id.advertisingSatusText)));
        idleFor(6000);
        assertEquals(GREEN, background(view(R.id.advertisingSatusText)));
        assertEquals(GREEN, background(view(R.id.discoveryStatusText)));
        assertEquals("Sources: 1", sources.getText().toString());
        // Read through the base class's manager, which sees the app's endpoints.
        assertEquals(Endpoint.ConnectionState.CONNECTED, endpoints.getConnectionState(peer.id()));
    }

    private static EditText findEditText(AlertDialog dialog) {
        // Searches the dialog's whole window, not just its content view.
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order; returns the first EditText met, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
