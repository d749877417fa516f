/*
 * Robolectric tests of three background jobs: the boot receiver starting SplashActivity, the
 * command thread factory, and LogoLoader's cached logo fetches.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Boot autostart, remote command threads and channel logos. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the boot action, with both a token and "boot" set to "1", starts Splash. A token alone,
     * or a screen-on intent, starts nothing.
     */
    @Test public void bootStartsSplashOnlyWhenEnabledAndLoggedIn() {
        BootReceiver r = new BootReceiver();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Prefs.set(app, "token", "T");
        r.onReceive(app, boot);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        Prefs.set(app, "boot", "1");
        r.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        r.onReceive(app, boot);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // A receiver's context has no task, so the start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void commandThreadsAreNamedDaemonsThatRunTheCommand() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        // The thread must run the given Runnable; the latch shows that it did.
        Thread t = new CommandThreadFactory().newThread(ran::countDown);
        assertTrue(t.isDaemon());
        assertTrue(t.getName().startsWith("tv-remote-"));
        t.start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /**
     * Native graphics decode the bitmap with its real size.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void logosLoadOnceAndFailedUrlsAreNotRetried() throws Exception {
        String base = StandIn.base();
        final String[] loaded = new String[1];
        LogoLoader.load(base + "/static/logo.png", url -> loaded[0] = url);
        StandIn.await(() -> loaded[0] != null);
        // The loaded logo is cached, so peek returns its 32-pixel-high bitmap.
        assertEquals(32, LogoLoader.peek(base + "/static/logo.png").getHeight());
        LogoLoader.load(base + "/static/none.png", url -> loaded[0] = "called");
        // The sleep lets the failing fetch finish in the background, and idling runs anything it
        // posted.
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(LogoLoader.peek(base + "/static/none.png"));
        // loaded[0] is unchanged, so the failed URL never called back and has no cached bitmap.
        assertEquals(base + "/static/logo.png", loaded[0]);
    }
}
