/*
 * Robolectric tests of the gate's LoginActivity against the local StandIn server, plus parsing of
 * offline codes. Helper methods walk the window's view tree to find text and controls. The tests
 * wait on StandIn.await while the activity talks to the server on its own.
 */
package com.telvonor.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvonor.player.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GateLoginActivityTest {

    /**
     * Depth-first, parent before children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<View> views(LoginActivity a) {
        List<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Matches any TextView subclass, hidden ones included, by substring.
     */
    private static boolean shows(LoginActivity a, String text) {
        for (View v : views(a)) if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        return false;
    }

    /**
     * Needs an exact, visible match and returns null when none exists.
     */
    private static TextView find(LoginActivity a, Class<?> type, String text) {
        for (View v : views(a)) if (type.isInstance(v) && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    @Test public void syncsTheLicenceUiShowsFlaggedLanguagesAndTheLicenceServerGrantsNothing() throws Exception {
        StandIn.useAsServer(RuntimeEnvironment.getApplication());
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits for the server's title to appear.
        StandIn.await(() -> shows(a, "七彩授权管理（替身）"));
        assertTrue(shows(a, "本机替身服务器"));
        GridLayout grid = null;
        for (View v : views(a)) if (v instanceof GridLayout) grid = (GridLayout) v;
        // Each of the 18 grid cells starts with an image, here checked on the first.
        assertEquals(18, grid.getChildCount());
        assertTrue(((ViewGroup) grid.getChildAt(0)).getChildAt(0) instanceof ImageView);
        // On start the gate applies; the licence server keeps the application pending, then rejects it.
        StandIn.await(() -> shows(a, "申请未通过"));
        // No token is stored while the application is rejected.
        assertEquals("", Prefs.get(a, "token", ""));
        // The empty field is the code input.
        find(a, android.widget.EditText.class, "").setText("DEMO123");
        find(a, TextView.class, "激活授权").performClick();
        StandIn.await(() -> shows(a, "授权服务不可用"));
        // An unavailable licence service stores no token either.
        assertEquals("", Prefs.get(a, "token", ""));
        find(a, android.widget.EditText.class, "DEMO123").setText("");
        find(a, TextView.class, "激活授权").performClick();
        // An empty code is refused at once, without waiting for the server.
        assertTrue(shows(a, "请输入授权码"));
    }

    @Test public void aForgedOfflineCodeIsNotAccepted() {
        // Two malformed codes give null; a valid code in lowercase with hyphens parses to the
        // uppercase, hyphenated form.
        assertEquals(null, Offline.parse("WXD030ABCDWXYZ"));
        assertEquals(null, Offline.parse("SPD000CABCWXYZ"));
        assertEquals("SP-D030-CABC-WXYZ", Offline.parse("sp-d030-cabc-wxyz").text);
    }
}
