/*
 * Keeps the licence-gate text, the offline entry delay and the expiry-bubble settings in Prefs,
 * and refreshes them from a server. The getters read Prefs, clamp numbers to fixed ranges and fall
 * back to built-in defaults. sync runs at most one background fetch at a time. It tries the user's
 * current server first and then DEFAULT_SERVERS, parses the JSON, stores it through save and posts
 * the callback to the main thread. save clamps and truncates values before writing, so
 * out-of-range server data still reaches the getters as bounded values.
 */
package com.telvonor.gate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telvonor.player.Net;
import com.telvonor.player.ServerPolicy;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 拉取后台的授权管控台文案：
 *  授权页标题/副标题、脱机倒计时毫秒数、到期提醒气泡(开关/提前天数/时机/标题&文案)。
 *
 * 优先从「用户当前线路」取 /api/v1/license/ui?app=tv；用户线路不可用时回退默认地址；
 * 都失败就沿用本地缓存/内置默认值。
 */
public final class LicenseConfig {

    /**
     * Tried in order only when the user's own server yields no body.
     */
    private static final String[] DEFAULT_SERVERS = {"https://license-server.example"};
    private static final int DEFAULT_DELAY = 2000;

    public static final String K_TITLE = "licenseGateTitle";
    public static final String K_SUBTITLE = "licenseGateSubtitle";
    public static final String K_DELAY = "offlineEnterDelayMs";
    public static final String K_BUBBLE_ENABLED = "bubbleEnabled";
    public static final String K_BUBBLE_DAYS = "bubbleRemindDays";
    public static final String K_BUBBLE_DURATION = "bubbleDurationMs";
    public static final String K_BUBBLE_FREQUENCY = "bubbleFrequency"; // daily | launch
    public static final String K_BUBBLE_TITLE = "bubbleTitle";
    public static final String K_BUBBLE_TODAY = "bubbleTextToday";
    public static final String K_BUBBLE_DAYS_TEXT = "bubbleTextDays";

    /**
     * Set while a sync thread runs, so a second sync call returns at once.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so Callback.onUpdated always runs on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private LicenseConfig() {}

    public static String title(Context c) { return Prefs.get(c, K_TITLE, ""); }
    public static String subtitle(Context c) { return Prefs.get(c, K_SUBTITLE, ""); }

    public static int offlineDelayMs(Context c) {
        // Clamped again on read, so a stored value outside 0..10000 is still bounded: 25000
        // returns 10000 and -5 returns 0.
        long n = Prefs.getLong(c, K_DELAY, DEFAULT_DELAY);
        if (n < 0) n = 0;
        if (n > 10000) n = 10000;
        return (int) n;
    }

    /**
     * A missing key counts as enabled, and any stored value other than "1" counts as disabled.
     */
    public static boolean bubbleEnabled(Context c) { return "1".equals(Prefs.get(c, K_BUBBLE_ENABLED, "1")); }

    public static int bubbleRemindDays(Context c) {
        long n = Prefs.getLong(c, K_BUBBLE_DAYS, 7);
        // A stored 0 becomes 1 and 120 becomes 90.
        if (n < 1) n = 1; if (n > 90) n = 90;
        return (int) n;
    }

    public static int bubbleDurationMs(Context c) {
        long n = Prefs.getLong(c, K_BUBBLE_DURATION, 5000);
        // The value is in milliseconds, so a stored 1000 returns 2000.
        if (n < 2000) n = 2000; if (n > 15000) n = 15000;
        return (int) n;
    }

    /** 气泡频率：daily（默认）或 launch。 */
    public static String bubbleFrequency(Context c) {
        String f = Prefs.get(c, K_BUBBLE_FREQUENCY, "daily");
        // Any value other than exactly "launch", including an unknown string, maps to "daily".
        return "launch".equals(f) ? "launch" : "daily";
    }

    public static String bubbleTitle(Context c) { return Prefs.get(c, K_BUBBLE_TITLE, "授权到期提醒"); }

    /** 气泡正文（当天到期 / 剩余天数），未配置返回空串。 */
    public static String bubbleTextToday(Context c) { return Prefs.get(c, K_BUBBLE_TODAY, ""); }
    public static String bubbleTextDays(Context c) { return Prefs.get(c, K_BUBBLE_DAYS_TEXT, ""); }

    // ====================== 拉取 ======================

    public interface Callback { void onUpdated(); }

    /** 后台异步拉取，成功后 callback 在主线程回调。 */
    public static void sync(Context ctx, final Callback cb) {
        if (ctx == null) return;
        // A call made while a fetch is already running is dropped, and its callback is never
        // invoked.
        if (!RUNNING.compareAndSet(false, true)) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try {
                String body = null;
                String user = ServerPolicy.current(app);
                // The user's server is used only when it begins with "http"; otherwise only the
                // default list is tried.
                if (user != null && user.startsWith("http")) body = fetch(user);
                // Stops at the first server that returns a non-null body.
                if (body == null) for (String s : DEFAULT_SERVERS) { body = fetch(s); if (body != null) break; }
                // Only a body that starts with "{" once trimmed is parsed; otherwise nothing is
                // saved and cb is not called. JSON errors fall into the catch the same way.
                if (body != null && body.trim().startsWith("{")) {
                    JSONObject j = new JSONObject(body);
                    save(app, j);
                    if (cb != null) UI.post(new Runnable() { public void run() { cb.onUpdated(); } });
                }
            } catch (Throwable ignored) {
            } finally {
                // Reset in finally, so a failed or throwing fetch still lets later syncs run.
                RUNNING.set(false);
            }
        }}, "tv-license-config").start();
    }

    /**
     * Returns null for an empty server or on any exception, and the caller then moves on to the
     * next server.
     */
    private static String fetch(String server) {
        try {
            if (server == null || server.length() == 0) return null;
            return Net.getText(server + "/api/v1/license/ui?app=tv", 4000);
        } catch (Throwable e) {
            return null;
        }
    }

    private static void save(Context ctx, JSONObject j) {
        String t = j.optString("gateTitle", "").trim();
        // An empty or blank title keeps the previously stored one; otherwise at most 40 characters
        // are kept.
        if (t.length() > 0) Prefs.set(ctx, K_TITLE, t.substring(0, Math.min(t.length(), 40)));
        String s = j.optString("gateSubtitle", "").trim();
        if (s.length() > 0) Prefs.set(ctx, K_SUBTITLE, s.substring(0, Math.min(s.length(), 80)));
        // When the field is missing, the delay is reset to 2000 rather than kept.
        int d = j.optInt("offlineEnterDelayMs", DEFAULT_DELAY);
        Prefs.setLong(ctx, K_DELAY, Math.max(0, Math.min(10000, d)));

        JSONObject b = j.optJSONObject("bubble");
        // Bubble settings change only when a "bubble" object is present.
        if (b != null) {
            Prefs.set(ctx, K_BUBBLE_ENABLED, b.optBoolean("enabled", true) ? "1" : "0");
            Prefs.setLong(ctx, K_BUBBLE_DAYS, Math.max(1, Math.min(90, b.optInt("remindDays", 7))));
            // Reads durationSec, then duration, then 5, and clamps the result to 2..15 seconds
            // before storing milliseconds: 20 gives 15 and then 15000.
            int sec = b.optInt("durationSec", b.optInt("duration", 5)); if (sec < 2) sec = 2; if (sec > 15) sec = 15;
            Prefs.setLong(ctx, K_BUBBLE_DURATION, sec * 1000L);
            String f = b.optString("frequency", "daily");
            Prefs.set(ctx, K_BUBBLE_FREQUENCY, "launch".equals(f) ? "launch" : "daily");
            // Unlike the gate title, these are written even when empty, so an empty field clears
            // the stored text.
            putLimited(ctx, K_BUBBLE_TITLE, b.optString("title", ""), 40);
            putLimited(ctx, K_BUBBLE_TODAY, b.optString("textToday", ""), 200);
            putLimited(ctx, K_BUBBLE_DAYS_TEXT, b.optString("textDays", ""), 200);
        }
    }

    /**
     * Null is treated as empty; the value is trimmed and then cut to max characters.
     */
    private static void putLimited(Context ctx, String key, String v, int max) {
        String s = v == null ? "" : v.trim();
        if (s.length() > max) s = s.substring(0, max);
        Prefs.set(ctx, key, s);
    }
}
