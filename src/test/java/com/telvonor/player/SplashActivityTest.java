package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test public void withoutLicenceGoesToGateLogin() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.tv_tip) instanceof TextView);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(com.telvonor.gate.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
