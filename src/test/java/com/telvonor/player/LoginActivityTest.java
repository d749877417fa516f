/*
 * Drives LoginActivity under Robolectric against the backend that StandIn starts. It checks the
 * prefilled server field and device label, and the prompt shown when the form is submitted with no
 * code. It then checks that a code the backend refuses shows the server's reply in the error
 * colour and stores no token.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test public void aRefusedCodeShowsTheServersMessageInRed() throws Exception {
        // The server is saved before the activity is built, so setup() reads it into the server
        // field.
        String base = StandIn.useAsServer(RuntimeEnvironment.getApplication());
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(base, ((EditText) a.findViewById(R.id.et_server)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tv_device)).getText().toString().startsWith("设备号："));
        final TextView msg = a.findViewById(R.id.tv_msg);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入授权码", msg.getText().toString());
        ((EditText) a.findViewById(R.id.et_code)).setText(" abc123 ");
        a.findViewById(R.id.btn_login).performClick();
        // The reply comes back asynchronously, so await keeps the main looper running until the
        // server's text reaches the message view.
        StandIn.await(() -> msg.getText().toString().contains("替身"));
        assertEquals(0xFFF85149, msg.getCurrentTextColor());
        assertEquals("", Prefs.get(a, "token", ""));
    }
}
