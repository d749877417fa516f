package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static Player player(MainActivity a) { return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer(); }

    private static String playingUri(MainActivity a) {
        Player p = player(a);
        return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test public void listsGroupsAndChannelsPlaysTheStartChannelAndShowsNowNext() throws Exception {
        String base = StandIn.base();
        Prefs.set(app, "sources", "[{\"url\":\"" + base + "/static/playlist.m3u\"}]");
        Prefs.set(app, "cats", "[\"体育\",\"新闻\"]");
        Prefs.set(app, "startCh", "体育频道");
        RemotePrefs.apply(app, new org.json.JSONObject("{\"netStall\":10,\"netBitrate\":3000}"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        final RecyclerView groups = a.findViewById(R.id.rv_groups), channels = a.findViewById(R.id.rv_channels);
        StandIn.await(() -> groups.getAdapter().getItemCount() == 2);
        assertEquals("体育", ((CategoryAdapter) groups.getAdapter()).getData().get(0));
        assertEquals(1, channels.getAdapter().getItemCount());
        assertEquals(base + "/static/sport1.wav", playingUri(a));
        StandIn.await(() -> player(a).isPlaying());
        assertEquals(Player.STATE_READY, player(a).getPlaybackState());
        assertEquals("线路 1/2", text(a, R.id.tv_cur_line));
        StandIn.await(() -> text(a, R.id.tv_tip).contains("足球直播"));
        final TextView row = channels.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name);
        StandIn.await(() -> row.getCompoundDrawables()[0] != null);
        assertTrue(text(a, R.id.tv_tip).contains("篮球集锦"));

        // Number key 1 jumps to channel 0001, whose first line is missing (404): it falls to the second and plays.
        a.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        assertEquals("1", text(a, R.id.tv_numtip));
        StandIn.await(() -> text(a, R.id.tv_cur_line).equals("线路 2/2") && player(a).isPlaying());
        assertEquals(base + "/static/news1.wav", playingUri(a));
        c.destroy();
    }

    @Test public void settingsOfferOnlyValidValuesAndApplyTheLanguage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.choose("netDns", "custom");
        assertEquals("custom", Prefs.get(app, "netDns", ""));
        android.widget.LinearLayout opts = a.findViewById(R.id.settings_opts);
        assertEquals(8, opts.getChildCount());
        a.choose("lang", "en");
        assertEquals("en", Lang.code());
        a.choose("lang", "zh");
    }
}
