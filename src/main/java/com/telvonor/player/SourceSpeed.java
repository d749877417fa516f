/*
 * Ranks alternative stream URLs by a short download test, for choosing which one to play. prefetch
 * queues tests on one background thread, and test stores a score and a timestamp per URL in shared
 * concurrent maps. score reads them back only while they are at most five minutes old. best picks
 * the lowest fresh score, so it can return something other than the first URL only after prefetch
 * has measured candidates.
 */
package com.telvonor.player;

import android.content.Context;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SourceSpeed {
    private static final long CACHE_MS = 300_000L;
    private static final int MAX_BYTES = 64 * 1024;
    private static final int MAX_CANDIDATES = 4;
    private static final Map<String, Long> SCORE = new ConcurrentHashMap<String, Long>();
    private static final Map<String, Long> AT = new ConcurrentHashMap<String, Long>();
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private SourceSpeed() {}

    public static String best(Context ctx, List<String> urls) {
        if (urls == null || urls.isEmpty()) return "";
        // Without a context, or with auto-switching off, list order wins and no scores are
        // consulted.
        if (ctx == null || !NetworkBoost.autoSwitch(ctx)) return urls.get(0);
        String best = urls.get(0); Long bestScore = score(best);
        for (int i = 1; i < urls.size(); i++) {
            String u = urls.get(i); Long s = score(u);
            // URLs without a fresh score never win; the first URL stays selected unless another
            // has a strictly lower score, even when the first has no score.
            if (s != null && (bestScore == null || s < bestScore)) { best = u; bestScore = s; }
        }
        return best == null ? urls.get(0) : best;
    }

    public static void prefetch(Context ctx, List<String> urls) {
        if (ctx == null || urls == null || urls.isEmpty() || !NetworkBoost.speedTest(ctx)) return;
        final Context app = ctx.getApplicationContext();
        int n = 0;
        for (final String u : urls) {
            if (u == null || u.trim().isEmpty()) continue;
            // Only the first four non-blank URLs are considered. Each is queued only if never
            // measured or measured five or more minutes ago, and a failed test records nothing, so
            // that URL is queued again on the next call.
            if (++n > MAX_CANDIDATES) break;
            Long at = AT.get(u);
            if (at == null || SystemClock.elapsedRealtime() - at >= CACHE_MS) EXEC.execute(new Runnable(){ public void run(){ test(app, u); } });
        }
    }

    public static List<String> remaining(Context ctx, List<String> urls, int currentIndex) {
        ArrayList<String> out = new ArrayList<String>();
        if (urls == null) return out;
        // Returns the non-blank URLs after currentIndex in their original order; an index of -1
        // returns all of them.
        for (int i = currentIndex + 1; i < urls.size(); i++) {
            String u = urls.get(i);
            if (u != null && !u.trim().isEmpty()) out.add(u);
        }
        return out;
    }

    public static Long score(String url) {
        if (url == null) return null;
        Long at = AT.get(url); Long score = SCORE.get(url);
        if (at == null || score == null || SystemClock.elapsedRealtime() - at > CACHE_MS) return null;
        return score;
    }

    private static void test(Context ctx, String url) {
        Response resp = null;
        OkHttpClient c = WxDns.client(ctx);
        if (c == null) return;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The Range header asks for the first 64 KB, the same amount as MAX_BYTES.
        builder.header("Range", "bytes=0-65535");
        builder.header("User-Agent", "Mozilla/5.0 (Linux; Android) TelvoNorPlayer/4.1.17");
        Request req = builder.build();
        long start = SystemClock.elapsedRealtime();
        try {
            resp = c.newCall(req).execute();
            // only 2xx responses are measured
            ResponseBody b = (200 <= resp.code() && resp.code() < 300) ? resp.body() : null;
            int total = 0;
            if (b != null) {
                InputStream in = b.byteStream();
                byte[] buf = new byte[8192];
                // Reading stops at the end of the stream or once at least 64 KB have been counted.
                while (total < MAX_BYTES) {
                    int n = in.read(buf);
                    if (n < 0) break;
                    total += n;
                }
            }
            long elapsed = SystemClock.elapsedRealtime() - start;
            if (total > 0) {
                // The score is elapsed milliseconds plus one per missing kilobyte, so lower is
                // better. 64 KB in 300 ms scores 300, while 16384 bytes in 200 ms scores 200 + 48
                // = 248.
                long score = elapsed + Math.max(0, MAX_BYTES - total) / 1024;
                SCORE.put(url, score); AT.put(url, SystemClock.elapsedRealtime());
            }
        } catch (Exception ignored) {
        } finally { if (resp != null) resp.close(); }
    }
}
