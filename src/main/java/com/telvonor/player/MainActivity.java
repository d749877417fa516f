/*
 * The main screen: loads the playlists (server "sources" and pushed subscriptions), lists their
 * groups and channels, plays the picked channel with ExoPlayer over the best of its lines, shows
 * the guide's now/next, jumps by number keys and offers the remote-pushable settings.
 */
package com.telvonor.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state that every screen path shares. reload fetches playlists on the command thread
 * and hands the merged channels to loaded on the main thread. loaded fills all and groups and
 * picks a channel for play. play orders that channel's lines. startLine plays lines.get(line), and
 * failed, nextLine and the stall timer move line and fails along.
 */
public class MainActivity extends BaseActivity {
    /** Settings the panel offers; each key's values are those RemotePrefs.validStr accepts. */
    private static final String[] SETTINGS = {"lang", "netDns", "netBoost", "netSpeed", "netAutoSwitch", "netBuffer",
            "netRetry", "netLowBitrate", "netNoHd", "boot", "dec", "asp"};
    /**
     * One pool for every key. showOptions lists only the values that RemotePrefs.validStr accepts
     * for the chosen key, so adding a value here shows it only under keys that accept it; "lang"
     * takes its options from Lang.CODES instead.
     */
    private static final String[] VALUES = {"1", "0", "auto", "la", "th", "cloudflare", "google", "quad9", "custom",
            "off", "smart", "hw", "native", "fill", "fit", "4:3", "16:9"};

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so two quick refreshes fetch one after the other and post their results in
     * that order. As DeviceJobsTest checks, the factory makes daemon threads named "tv-remote-…".
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor(new CommandThreadFactory());
    /**
     * Iteration order is display order: the server's "cats" come first in their own order, then
     * other groups in the order channels first name them.
     */
    private final Map<String, List<Channel>> groups = new LinkedHashMap<>();
    private final List<Channel> all = new ArrayList<>();
    private CategoryAdapter groupAdapter;
    private ChannelAdapter channelAdapter;
    private PlayerView playerView;
    private ExoPlayer player;
    /**
     * NetworkBoost.signature plus "|" and the "dec" value; the player is rebuilt only when this
     * string changes.
     */
    private String playerSignature = "";
    private TextView tvClock, tvChannel, tvTip, tvCurLine, tvNumtip;
    private View panelSettings;
    private LinearLayout settingsMenu, settingsOpts;
    private Channel playing;
    private List<String> lines = new ArrayList<>();
    /**
     * line indexes lines; fails counts retries of that line and is reset whenever the line
     * changes.
     */
    private int line, fails;
    private final StringBuilder digits = new StringBuilder();

    /**
     * Re-posts itself every second until onDestroy clears the handler.
     */
    private final Runnable clock = new Runnable() { public void run() {
        tvClock.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
        ui.postDelayed(this, 1000);
    }};
    private final Runnable jump = new Runnable() { public void run() { jumpTo(digits.toString()); } };
    /**
     * Armed while the player buffers; if buffering lasts NetworkBoost.stallMs without another
     * state change, playback moves to the next line.
     */
    private final Runnable stall = new Runnable() { public void run() { nextLine(); } };
    /** The "asp" setting: fill stretches the picture, fit keeps its own shape, 4:3 and 16:9 force that shape. */
    private final Runnable aspect = new Runnable() { public void run() {
        String asp = currentValue("asp");
        playerView.setResizeMode("fill".equals(asp) ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        AspectRatioFrameLayout frame = playerView.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        // Only values with a colon force a ratio: "4:3" gives 4/3 and any other such value gives
        // 16/9. The listener re-posts this on each video size change, so a forced shape is applied
        // again after the frame resizes.
        if (asp.contains(":")) frame.setAspectRatio("4:3".equals(asp) ? 4f / 3f : 16f / 9f);
    }};

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Lang.init(this);
        WxDns.install(this);
        setContentView(R.layout.activity_main);
        playerView = findViewById(R.id.player_view);
        tvClock = findViewById(R.id.tv_clock);
        tvChannel = findViewById(R.id.tv_channel);
        tvTip = findViewById(R.id.tv_tip);
        tvCurLine = findViewById(R.id.tv_cur_line);
        tvNumtip = findViewById(R.id.tv_numtip);
        panelSettings = findViewById(R.id.panel_settings);
        settingsMenu = findViewById(R.id.settings_menu);
        settingsOpts = findViewById(R.id.settings_opts);
        RecyclerView rvGroups = findViewById(R.id.rv_groups);
        RecyclerView rvChannels = findViewById(R.id.rv_channels);
        rvGroups.setLayoutManager(new LinearLayoutManager(this));
        rvChannels.setLayoutManager(new LinearLayoutManager(this));
        groupAdapter = new CategoryAdapter(new CategoryAdapter.OnPick() {
            public void onPick(String cat, int pos) { showGroup(cat); }
        }, 16f);
        channelAdapter = new ChannelAdapter(new ChannelAdapter.OnPick() {
            public void onPick(Channel ch, int pos) { play(ch); }
            // A long press stores the channel's name as "startCh", which loaded uses as the start
            // channel.
            public void onLongPick(Channel ch, int pos) { Prefs.set(MainActivity.this, "startCh", ch.name); }
        });
        rvGroups.setAdapter(groupAdapter);
        rvChannels.setAdapter(channelAdapter);
        findViewById(R.id.btn_refresh_cats).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { reload(); }
        });
        buildSettingsMenu();
        ui.post(clock);
        // Starts the first load; loaded then starts playback.
        reload();
    }

    /** Playlist URLs: the server's "sources" (strings or objects with url), then the stored subscriptions. */
    private List<String> playlistUrls() {
        // Server sources come before subscriptions. Order matters because the first playlist to
        // name a channel supplies its main URL, and the first to parse supplies the guide URL.
        List<String> out = strings(Prefs.get(this, "sources", "[]"), "url");
        JSONArray subs = RemoteSubs.stored(this);
        for (int i = 0; i < subs.length(); i++) out.add(subs.optJSONObject(i).optString("url", ""));
        return out;
    }

    /** The items of a JSON array that holds strings, or objects with the string under field. */
    private static List<String> strings(String json, String field) {
        // Items that are neither strings nor objects with the field give "". Unparsable JSON stops
        // the loop and returns what was collected so far. For example, ["a",{"url":"b"},{}] with
        // field "url" gives [a, b, ""].
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                out.add(o != null ? o.optString(field, "") : a.optString(i, ""));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void reload() {
        // The URLs are read here, before the work moves to the command thread.
        final List<String> urls = playlistUrls();
        tvTip.setText(Lang.t("正在加载频道…"));
        commands.execute(new Runnable() { public void run() {
            // Merges channels across playlists by name. The first occurrence keeps its URL; later,
            // different URLs become alternate lines, and groups are added together. For example, a
            // name found with A and then B ends as url A with alt [B].
            final Map<String, Channel> byName = new LinkedHashMap<>();
            String epgUrl = "";
            for (String raw : urls) {
                String url = raw.trim();
                if (url.isEmpty()) continue;
                try {
                    // Each fetch waits up to 8000 ms. A fetch or parse that throws skips only that
                    // playlist.
                    for (Channel c : M3u.parseAny(Net.getText(url, 8000))) {
                        Channel known = byName.get(c.name);
                        if (known == null) { byName.put(c.name, c); known = c; }
                        else if (!known.url.equals(c.url) && !known.alt.contains(c.url)) known.alt.add(c.url);
                        // Channels with no group go to the "其他" group.
                        known.addGroup(c.rawGroup.isEmpty() ? "其他" : c.rawGroup);
                        if (known.tvgId.isEmpty()) known.tvgId = c.tvgId;
                        if (known.logo.isEmpty()) known.logo = c.logo;
                    }
                    // M3u.epgUrl is read right after each parse. Any playlist that parses fills an
                    // empty guide URL; a later one is used only if the earlier ones gave "".
                    if (epgUrl.isEmpty()) epgUrl = M3u.epgUrl;
                } catch (Exception ignored) {}
            }
            final String guide = epgUrl;
            // A copy is posted so that loaded runs on the main thread.
            ui.post(new Runnable() { public void run() { loaded(new ArrayList<>(byName.values()), guide); } });
        }});
    }

    private void loaded(List<Channel> channels, String epgUrl) {
        all.clear(); all.addAll(channels); groups.clear();
        List<String> order = strings(Prefs.get(this, "cats", "[]"), "name");
        // Seeding the map puts the server's categories first and in their own order.
        for (String g : order) groups.put(g, new ArrayList<Channel>());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            Channel c = all.get(i);
            // Channels without a positive number take their 1-based position in the merged list;
            // number-key jumps search by this value.
            if (c.no <= 0) c.no = i + 1;
            names.add(c.name);
            // Both names and tvg ids go to Epg.load as the set of channels to keep guide data for.
            if (!c.tvgId.isEmpty()) names.add(c.tvgId);
            for (String g : c.groups) {
                if (!groups.containsKey(g)) groups.put(g, new ArrayList<Channel>());
                groups.get(g).add(c);
            }
        }
        // Seeded categories that no channel uses are dropped.
        for (String g : order) if (groups.get(g).isEmpty()) groups.remove(g);
        groupAdapter.setData(new ArrayList<>(groups.keySet()));
        tvTip.setText(all.isEmpty() ? Lang.t("没有可用的频道") : "");
        // The guide finishes loading later, and its callback posts showEpg to the main thread.
        Epg.load(this, epgUrl, names, new Runnable() { public void run() { ui.post(new Runnable() { public void run() { showEpg(); } }); } });
        if (all.isEmpty()) return;
        // A refresh keeps the channel being watched; the start channel is for a first load or when it is gone.
        Channel start = null;
        // The candidates are tried in order: the channel now playing, then "startCh"; the first
        // name that matches wins. On a first load playing is null, so only "startCh" counts.
        for (String want : new String[]{playing == null ? null : playing.name, Prefs.get(this, "startCh", "")})
            for (Channel c : all) if (start == null && c.name.equals(want)) start = c;
        play(start == null ? all.get(0) : start);
    }

    private void showGroup(String group) {
        List<Channel> list = groups.get(group);
        groupAdapter.setSelected(group);
        channelAdapter.setData(list);
        // indexOf gives -1 when the playing channel is not in this group.
        if (list != null && playing != null) channelAdapter.setCurrent(list.indexOf(playing));
    }

    void play(Channel ch) {
        playing = ch;
        // If the channel is not in the visible list, its own group is shown first, so the next
        // line can mark it.
        if (!channelAdapter.getData().contains(ch)) showGroup(ch.group);
        channelAdapter.setCurrent(channelAdapter.getData().indexOf(ch));
        lines = new ArrayList<>();
        lines.add(ch.url);
        lines.addAll(ch.alt);
        SourceSpeed.prefetch(this, lines);
        // The fastest line goes first, so that each line is tried once, in that order.
        lines.add(0, lines.remove(lines.indexOf(SourceSpeed.best(this, lines))));
        line = 0;
        fails = 0;
        tvChannel.setText(ChannelAdapter.numOf(ch, 0) + "  " + Lang.chan(ch.name));
        showEpg();
        startLine();
    }

    private void startLine() {
        String dec = currentValue("dec");
        String sig = NetworkBoost.signature(this) + "|" + dec;
        // The existing player is reused across lines and channels until a network or decoder
        // setting changes the signature.
        if (player == null || !sig.equals(playerSignature)) {
            if (player != null) player.release();
            // The four values go to setBufferDurationsMs in its order: min buffer, max buffer,
            // buffer before playback, buffer after a rebuffer.
            int[] b = NetworkBoost.bufferDurationsMs(this);
            // "dec": smart prefers the device's decoders and falls back to others, hw keeps to the device's, native prefers the app's.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback("smart".equals(dec))
                    .setExtensionRendererMode("hw".equals(dec) ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                            : "native".equals(dec) ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            player = new ExoPlayer.Builder(this, renderers).setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(b[0], b[1], b[2], b[3]).build()).build();
            player.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) { failed(); }
                @Override public void onPlaybackStateChanged(int state) {
                    // Any state change cancels the stall timer; only a new buffering state re-arms
                    // it.
                    ui.removeCallbacks(stall);
                    if (state == Player.STATE_BUFFERING) ui.postDelayed(stall, NetworkBoost.stallMs(MainActivity.this));
                }
                @Override public void onVideoSizeChanged(VideoSize size) { ui.post(aspect); }
            });
            playerView.setPlayer(player);
            playerSignature = sig;
        }
        // Runs on every start, so an "asp" change made through choose takes effect.
        aspect.run();
        // The first try uses the initial cap and retries use a cap lowered by the failure count. A
        // cap of 0 or less means no limit.
        int maxBitrate = fails > 0 ? NetworkBoost.downshiftBitrate(this, fails) : NetworkBoost.initialMaxBitrate(this);
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setMaxVideoBitrate(maxBitrate > 0 ? maxBitrate : Integer.MAX_VALUE).build());
        tvCurLine.setText(Lang.f("线路 %d/%d", line + 1, lines.size()));
        player.setMediaItem(MediaItem.fromUri(lines.get(line)));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** Retries the line up to NetworkBoost.retryCount times, then falls to the next line. */
    private void failed() {
        // With a retryCount of 3, the first two errors restart the same line and the third moves
        // on.
        fails++;
        if (fails < NetworkBoost.retryCount(this)) startLine();
        else nextLine();
    }

    private void nextLine() {
        ui.removeCallbacks(stall);
        // When SourceSpeed reports no lines after this one, playback stops with the "all lines
        // failed" text.
        if (SourceSpeed.remaining(this, lines, line).isEmpty()) {
            tvCurLine.setText(Lang.t("所有线路都无法播放"));
            return;
        }
        line++;
        // Each new line gets the full retry count and the initial bitrate cap again.
        fails = 0;
        startLine();
    }

    private void showEpg() {
        if (playing == null) return;
        String now = Epg.current(playing.tvgId, playing.name), next = Epg.next(playing.tvgId, playing.name);
        // Hidden only when both now and next are empty.
        tvTip.setText(now.isEmpty() && next.isEmpty() ? "" : Lang.f("正在播放：%s\n下一节目：%s", now, next));
    }

    private void jumpTo(String number) {
        tvNumtip.setVisibility(View.GONE);
        // The entry is cleared before parsing, so bad input still hides the tip.
        digits.setLength(0);
        int n;
        // Input too long for an int fails to parse and is ignored.
        try { n = Integer.parseInt(number); } catch (Exception e) { return; }
        // The first channel with that number plays; an unknown number does nothing.
        for (Channel c : all) if (c.no == n) { play(c); return; }
    }

    private void buildSettingsMenu() {
        for (final String key : SETTINGS) {
            TextView item = settingsItem(key + "：" + currentValue(key));
            item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showOptions(key); } });
            settingsMenu.addView(item);
        }
    }

    private String currentValue(String key) {
        // The language comes from Lang; other keys come from prefs, with RemotePrefs' default when
        // unset.
        return "lang".equals(key) ? Lang.code() : Prefs.get(this, key, RemotePrefs.defaultOf(key));
    }

    private void showOptions(final String key) {
        settingsOpts.removeAllViews();
        for (final String v : "lang".equals(key) ? Lang.CODES : VALUES) {
            if (!RemotePrefs.validStr(key, v)) continue;
            // The current value is marked with a check.
            TextView opt = settingsItem(v.equals(currentValue(key)) ? v + " ✓" : v);
            opt.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { choose(key, v); } });
            settingsOpts.addView(opt);
        }
    }

    /** Saves the value and applies it: the language at once, player settings from the next line on. */
    void choose(String key, String value) {
        if ("lang".equals(key)) Lang.set(this, value);
        else Prefs.set(this, key, value);
        // Both lists are rebuilt so that the menu labels and the check mark show the new value.
        settingsMenu.removeAllViews();
        buildSettingsMenu();
        showOptions(key);
        // Restarts the current line. Network and decoder keys change the signature, so the player
        // is rebuilt; "asp" is applied by aspect. Other keys are only saved.
        if ((key.startsWith("net") || "dec".equals(key) || "asp".equals(key)) && playing != null) startLine();
    }

    private TextView settingsItem(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFE6EDF3);
        t.setPadding(16, 12, 16, 12);
        t.setFocusable(true);
        t.setClickable(true);
        t.setBackgroundResource(R.drawable.bg_set_item);
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Each digit restarts a 1.5 s timer, so 1 then 2 pressed within that time jump to
            // channel 12.
            digits.append(keyCode - KeyEvent.KEYCODE_0);
            tvNumtip.setText(digits);
            tvNumtip.setVisibility(View.VISIBLE);
            ui.removeCallbacks(jump);
            ui.postDelayed(jump, 1500);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the settings panel.
            panelSettings.setVisibility(panelSettings.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cancels the clock, a pending jump, the stall timer and any queued aspect or guide posts.
        ui.removeCallbacksAndMessages(null);
        // Interrupts a reload still fetching.
        commands.shutdownNow();
        if (player != null) { player.release(); player = null; }
    }
}
