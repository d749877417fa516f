package com.telvonor.player;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Starts stubs/backend.py once per sandbox (the first one also takes https on 443 and DNS on 53);
 * the hosts file given to the JVM points the outside servers' names here.
 */
public final class StandIn {
    private static String base;

    public static synchronized String base() throws Exception {
        if (base != null) return base;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        final Process p = new ProcessBuilder("python3", "stubs/backend.py", "--port", String.valueOf(port), "--dns-port", "53", "--tls-port", "443")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        base = "http://media-backend.example:" + port;
        return base;
    }

    /** Stores the stand-in as the server, as a login would. */
    public static String useAsServer(Context c) throws Exception {
        Prefs.set(c, "server", base());
        return base();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, for up to 15 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
