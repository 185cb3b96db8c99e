/*
 * Checks the settings screen: the identity fields, saving a nickname, and the switches for
 * advertising, discovery, accepting and requesting. Each switch writes its preference key, and the
 * first two drive the status colors.
 */
package com.galmelin.nearbyphotos;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.images.UserIdentity;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {
    @Test
    public void settingsShowIdentityStoreNicknameAndToggleTheRadio() {
        // A subscription purchase is recorded before start, and the test then expects the nickname
        // field to be enabled.
        BillingClient.purchaseForTest("nearby_photos_subscription", "subs");
        start();
        idleFor(1000);

        EditText name = view(R.id.nicknameText);
        assertTrue(name.isEnabled());
        assertEquals(UserIdentity.getRandomName(app), name.getHint().toString());
        assertEquals(UserIdentity.getProvidedName(app), name.getText().toString());
        assertEquals(UserIdentity.getUid(app), ((TextView) view(R.id.information)).getText().toString());
        assertEquals("v1.0", ((TextView) view(R.id.software)).getText().toString());

        name.setText("Alice");
        // Losing focus saves the nickname under kUserProvidedName in the kRandomName preferences
        // and makes it the name part of the user key.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("Alice", app.getSharedPreferences("kRandomName", 0).getString("kUserProvidedName", null));
        assertTrue(UserIdentity.getUserKey(app).endsWith(":Alice"));

        Switch advertise = view(R.id.advertiseSwitch);
        // Turning advertising on sets the status to amber and then green after 5 s; turning it off
        // sets red at once.
        advertise.performClick();
        assertTrue(prefs.getBoolean(ADVERTISE, false));
        assertEquals(AMBER, background(view(R.id.advertisingSatusText)));
        idleFor(5000);
        assertEquals(GREEN, background(view(R.id.advertisingSatusText)));
        advertise.performClick();
        assertFalse(prefs.getBoolean(ADVERTISE, true));
        assertEquals(RED, background(view(R.id.advertisingSatusText)));

        Switch discover = view(R.id.discoverySwitch);
        discover.performClick();
        idleFor(5000);
        assertTrue(prefs.getBoolean(DISCOVER, false));
        assertEquals(GREEN, background(view(R.id.discoveryStatusText)));

        ((Switch) view(R.id.acceptConnectionSwitch)).performClick();
        ((Switch) view(R.id.requestConnectionSwitch)).performClick();
        // The accept and request switches are checked only through their stored keys.
        assertTrue(prefs.getBoolean(ACCEPT, false));
        assertTrue(prefs.getBoolean(REQUEST, false));
    }
}
