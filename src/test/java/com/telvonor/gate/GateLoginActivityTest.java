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

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<View> views(LoginActivity a) {
        List<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static boolean shows(LoginActivity a, String text) {
        for (View v : views(a)) if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        return false;
    }

    @Test public void syncsTheLicenceUiShowsFlaggedLanguagesAndTheLicenceServerStaysUnreached() throws Exception {
        StandIn.useAsServer(RuntimeEnvironment.getApplication());
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandIn.await(() -> shows(a, "七彩授权管理（替身）"));
        assertTrue(shows(a, "本机替身服务器"));
        GridLayout grid = null;
        for (View v : views(a)) if (v instanceof GridLayout) grid = (GridLayout) v;
        assertEquals(18, grid.getChildCount());
        assertTrue(((ViewGroup) grid.getChildAt(0)).getChildAt(0) instanceof ImageView);
        // The licence server is pinned to https, which nothing here serves: no licence is granted.
        StandIn.await(() -> shows(a, "无法连接公网授权服务器"));
        assertEquals("", Prefs.get(a, "token", ""));
    }

    @Test public void aForgedOfflineCodeIsNotAccepted() {
        assertEquals(null, Offline.parse("WXD030ABCDWXYZ"));
        assertEquals(null, Offline.parse("SPD000CABCWXYZ"));
        assertEquals("SP-D030-CABC-WXYZ", Offline.parse("sp-d030-cabc-wxyz").text);
    }
}
