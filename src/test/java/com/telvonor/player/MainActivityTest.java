/*
 * Runs MainActivity under Robolectric while StandIn's backend serves playlists, programme text and
 * short media files. The tests check group and channel listing, playback of the start channel,
 * number-key tuning with fallback to another line, refresh, line ordering by measured speed, and
 * the settings menu. Prefs are written before the activity is built, so setup() reads them.
 * StandIn.await then runs the main looper alongside real sleeps, which gives the player time to
 * load over HTTP.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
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

    /**
     * Returns an empty string when there is no player or no current item, so assertions compare
     * strings instead of failing on null.
     */
    private static String playingUri(MainActivity a) {
        Player p = player(a);
        return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test public void listsGroupsAndChannelsPlaysTheStartChannelAndShowsNowNext() throws Exception {
        String base = StandIn.base();
        // sources is a JSON array of objects with a url field, cats lists the two groups expected
        // in the group list, and startCh names the channel that should open first.
        Prefs.set(app, "sources", "[{\"url\":\"" + base + "/static/playlist.m3u\"}]");
        Prefs.set(app, "cats", "[\"体育\",\"新闻\"]");
        Prefs.set(app, "startCh", "体育频道");
        // Applies pushed network values the way remote settings would. Here netBitrate 3000 is
        // kept, while 99 falls back to the default in RemoteSettingsTest.
        RemotePrefs.apply(app, new org.json.JSONObject("{\"netStall\":10,\"netBitrate\":3000}"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        final RecyclerView groups = a.findViewById(R.id.rv_groups), channels = a.findViewById(R.id.rv_channels);
        // Playlists load asynchronously, so the test waits until both groups are present before it
        // inspects either list.
        StandIn.await(() -> groups.getAdapter().getItemCount() == 2);
        assertEquals("体育", ((CategoryAdapter) groups.getAdapter()).getData().get(0));
        assertEquals(1, channels.getAdapter().getItemCount());
        // The start channel is already the player's current item straight after loading, before
        // playback has been confirmed.
        assertEquals(base + "/static/sport1.wav", playingUri(a));
        StandIn.await(() -> player(a).isPlaying());
        assertEquals(Player.STATE_READY, player(a).getPlaybackState());
        // The start channel has two lines and the first one is playing.
        assertEquals("线路 1/2", text(a, R.id.tv_cur_line));
        StandIn.await(() -> text(a, R.id.tv_tip).contains("足球直播"));
        final TextView row = channels.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name);
        // Waits for the first row's leading drawable, which is set asynchronously, and only then
        // checks the tip for the second programme name.
        StandIn.await(() -> row.getCompoundDrawables()[0] != null);
        assertTrue(text(a, R.id.tv_tip).contains("篮球集锦"));

        // Number key 1 jumps to channel 0001, whose first line is missing (404): it falls to the second and plays.
        a.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // The typed digit is echoed in the number tip at once, before any channel change.
        assertEquals("1", text(a, R.id.tv_numtip));
        // The test passes only when the second line is both selected and playing, since the first
        // line answers 404.
        StandIn.await(() -> text(a, R.id.tv_cur_line).equals("线路 2/2") && player(a).isPlaying());
        assertEquals(base + "/static/news1.wav", playingUri(a));

        // Refresh reloads the playlists and keeps the channel being watched.
        a.findViewById(R.id.btn_refresh_cats).performClick();
        // While the playlists reload, the tip shows a loading text, so the test waits for that
        // text to change and for playback to resume.
        StandIn.await(() -> !text(a, R.id.tv_tip).equals("正在加载频道…") && player(a).isPlaying());
        assertTrue(text(a, R.id.tv_channel).contains("新闻一台"));
        assertEquals(base + "/static/news1.wav", playingUri(a));
        // Destroys the activity, ending its lifecycle before the next test.
        c.destroy();
    }

    @Test public void theFastestLineIsTriedFirstThenTheOthers() throws Exception {
        String base = StandIn.base();
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second line answers fastest but is no media: it is tried first, then the first line plays.
        String good = base + "/static/first.wav", fastButBroken = base + "/static/sport1.ts?fast";
        // Prefetching records a response score for the broken line, which makes SourceSpeed rank
        // it ahead of the line that was never measured.
        SourceSpeed.prefetch(app, java.util.Arrays.asList(fastButBroken));
        StandIn.await(() -> SourceSpeed.score(fastButBroken) != null);
        // With netSpeed set to 0, the broken line is still the first uri tried, as the next
        // assertion shows.
        Prefs.set(app, "netSpeed", "0");
        Channel ch = new Channel("双线路", good, "");
        ch.alt.add(fastButBroken);
        a.play(ch);
        assertEquals(fastButBroken, playingUri(a));
        // The broken line fails to play and the primary uri takes over. The counter reads 2/2 at
        // that point, so it counts lines in the order they are tried.
        StandIn.await(() -> text(a, R.id.tv_cur_line).equals("线路 2/2") && player(a).isPlaying());
        assertEquals(good, playingUri(a));
    }

    @Test public void settingsShowTheValuesInEffectAndApplyThem() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.LinearLayout menu = a.findViewById(R.id.settings_menu);
        // The last entry of the settings menu shows the aspect setting together with the value in
        // effect, fill by default.
        assertEquals("asp：fill", ((TextView) menu.getChildAt(menu.getChildCount() - 1)).getText().toString());
        a.play(new Channel("测试", StandIn.base() + "/static/first.wav", ""));
        PlayerView view = a.findViewById(R.id.player_view);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        // choose takes effect at once: the player view's resize mode changes without the activity
        // being rebuilt.
        a.choose("asp", "fit");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        a.choose("netDns", "custom");
        assertEquals("custom", Prefs.get(app, "netDns", ""));
        android.widget.LinearLayout opts = a.findViewById(R.id.settings_opts);
        // After netDns is chosen, the options panel holds eight children.
        assertEquals(8, opts.getChildCount());
        a.choose("lang", "en");
        assertEquals("en", Lang.code());
        // Restores zh, the language that the other tests' expected texts are written in.
        a.choose("lang", "zh");
    }
}
