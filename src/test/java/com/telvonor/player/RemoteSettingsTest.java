/*
 * Checks how pushed configuration is stored. RemotePrefs.apply keeps valid values, rejects invalid
 * ones and resets keys that a later push leaves out. RemoteSubs.apply keeps cleaned subscriptions
 * only while the pushed settings enable them, and its return value tells whether the stored list
 * changed.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void pushedPrefsApplyValidValuesAndRemovedOnesFallBackToDefaults() throws Exception {
        // netBitrate 99 and asp wide are not accepted: the bitrate reads back as 2,500,000 and asp
        // stays empty.
        RemotePrefs.apply(app, new JSONObject("{\"netDns\":\"google\",\"netStall\":15,\"netBitrate\":99,\"asp\":\"wide\",\"boot\":\"1\"}"));
        assertEquals("google", Prefs.get(app, "netDns", ""));
        assertEquals(15, NetworkBoost.stallSeconds(app));
        assertEquals(2_500_000, NetworkBoost.initialMaxBitrate(app));
        assertEquals("", Prefs.get(app, "asp", ""));
        // This push omits netDns and netStall, so they return to auto and 12. boot keeps its value
        // because the push sets it again.
        RemotePrefs.apply(app, new JSONObject("{\"boot\":\"1\"}"));
        assertEquals("auto", Prefs.get(app, "netDns", ""));
        assertEquals(12, NetworkBoost.stallSeconds(app));
        assertEquals("1", Prefs.get(app, "boot", ""));
    }

    @Test public void subscriptionsAreKeptOnlyWhilePushIsOn() throws Exception {
        // The array holds a url padded with spaces, an empty url and a disabled entry. Only the
        // first survives, and it is stored trimmed.
        JSONArray subs = new JSONArray("[{\"url\":\" http://a/1.m3u \",\"name\":\"A\"},{\"url\":\"\"},{\"url\":\"http://b\",\"enabled\":false}]");
        assertTrue(RemoteSubs.apply(app, new JSONObject("{\"pushSubscriptions\":true}"), subs));
        assertEquals("http://a/1.m3u", RemoteSubs.stored(app).getJSONObject(0).getString("url"));
        assertEquals(1, RemoteSubs.stored(app).length());
        // Applying the same push a second time returns false because nothing changed.
        assertFalse(RemoteSubs.apply(app, new JSONObject("{\"pushSubscriptions\":true}"), subs));
        // A null settings object counts as push being off: the stored list is cleared and the call
        // returns true.
        assertTrue(RemoteSubs.apply(app, null, subs));
        assertEquals(0, RemoteSubs.stored(app).length());
    }
}
