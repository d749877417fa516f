/*
 * Checks where SplashActivity sends the user. With a saved token it asks the backend, and on a
 * refusal it clears the token and opens the gate's LoginActivity with the server's message as the
 * msg extra. With no token it opens that login at once and finishes.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void refusedLicenceClearsSessionAndOpensGateLoginWithTheMessage() throws Exception {
        StandIn.useAsServer(app);
        Prefs.set(app, "token", "T1");
        final SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The licence check runs asynchronously, and the splash finishes once it has started the
        // next screen.
        StandIn.await(a::isFinishing);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(com.telvonor.gate.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("msg").contains("替身"));
        assertEquals("", Prefs.get(app, "token", ""));
    }

    @Test public void withoutTokenGoesStraightToGateLogin() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No await is needed here: without a token the next activity is already started during
        // setup().
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(com.telvonor.gate.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
