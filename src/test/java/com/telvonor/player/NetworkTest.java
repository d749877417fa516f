/*
 * Each test starts the backend and rebuilds the WxDns resolver through reflection, so no cached
 * resolver carries over from an earlier test. Prefs are changed between asserts, and behaviour
 * follows: lookup, best and remaining read netDns, netDnsCustom and netAutoSwitch at the time they
 * are called.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WxDns, Net and SourceSpeed against the stand-in's HTTP and DNS servers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears WxDns's static instance and client fields so install() builds a new resolver instead
     * of keeping one cached by another test.
     */
    private WxDns freshResolver() throws Exception {
        for (String f : new String[]{"instance", "client"}) {
            java.lang.reflect.Field field = WxDns.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        WxDns.install(app);
        return WxDns.current();
    }

    @Test public void customModeAsksTheConfiguredDnsServer() throws Exception {
        StandIn.base();
        WxDns dns = freshResolver();
        Prefs.set(app, "netDns", "custom");
        Prefs.set(app, "netDnsCustom", "bad, 127.0.0.1");
        // The hosts file given to the JVM does not know this name: only the DNS stand-in does.
        List<InetAddress> got = dns.lookup("only-in-dns.example");
        assertEquals("127.0.0.1", got.get(0).getHostAddress());
        Prefs.set(app, "netDns", "auto");
        // In auto mode the system resolver is used, and it has no entry for this name, so the
        // lookup must throw UnknownHostException.
        try { dns.lookup("only-in-dns.example"); assertTrue("system lookup must fail", false); }
        catch (java.net.UnknownHostException expected) {}
    }

    @Test public void netReturnsJsonErrorBodiesAndThrowsOnOthers() throws Exception {
        String base = StandIn.base();
        freshResolver();
        // The verify endpoint's JSON error body is returned as an object instead of being thrown.
        // Because ok defaults to true, only an explicit false passes.
        assertEquals(false, Net.postJson(base + "/api/v1/verify", new org.json.JSONObject(), 3000).optBoolean("ok", true));
        // A 404 with a non-JSON body throws IOException, and the message is just the status.
        try { Net.getText(base + "/static/none.txt", 3000); assertTrue(false); }
        catch (java.io.IOException e) { assertEquals("HTTP 404", e.getMessage()); }
        assertEquals("http://a.b", Net.base(" a.b/// "));
    }

    @Test public void speedTestPicksTheSourceThatAnswers() throws Exception {
        String base = StandIn.base();
        freshResolver();
        String dead = base + "/static/missing.ts?speed", live = base + "/static/sport1.ts?speed";
        List<String> urls = Arrays.asList(dead, live);
        // With no scores recorded yet, best returns the first url in list order.
        assertEquals(dead, SourceSpeed.best(app, urls));
        SourceSpeed.prefetch(app, urls);
        // Polls for up to 5 s (100 tries of 50 ms) until the live url has a score.
        for (int i = 0; i < 100 && SourceSpeed.score(live) == null; i++) Thread.sleep(50);
        // A url that fails the probe gets no score.
        assertNull(SourceSpeed.score(dead));
        assertEquals(live, SourceSpeed.best(app, urls));
        Prefs.set(app, "netAutoSwitch", "0");
        // With netAutoSwitch off, best ignores scores and returns the first url again. remaining
        // with index 0 gives the list without that url.
        assertEquals(dead, SourceSpeed.best(app, urls));
        assertEquals(Arrays.asList(live), SourceSpeed.remaining(app, urls, 0));
    }
}
