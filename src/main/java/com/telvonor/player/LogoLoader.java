/*
 * Loads channel logos by URL into an LRU cache, one minimum-priority thread per request. Callers
 * `peek` first, and if that returns null they call `load` with a callback. The callback runs on
 * the main thread once the bitmap is cached, so it calls `peek` again to get it. URLs already
 * loading are skipped, and failed URLs go into a set that is never cleared, so they are not
 * retried while the process lives.
 */
package com.telvonor.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 台标图片加载器：子线程下载后抽样解码、主线程回调、LRU 缓存。
 * 失败不反复重试（黑名单记录）。所有读写走弱网超时。
 */
public class LogoLoader {

    public interface Cb { void onLoaded(String url); }

    /**
     * With the default `sizeOf`, 150 counts entries, so at most 150 bitmaps are kept.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(150);
    /**
     * Both sets are synchronized because worker threads and callers change them concurrently.
     */
    private static final Set<String> LOADING = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> FAILED = Collections.synchronizedSet(new HashSet<String>());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 取缓存台标，无则 null */
    public static Bitmap peek(String url) { return (url == null || url.isEmpty()) ? null : CACHE.get(url); }

    /** 异步加载，完成后回调主线程（回调里再 peek） */
    public static void load(final String url, final Cb cb) {
        if (url == null || url.isEmpty()) return;
        // Returns without any callback when the URL is cached, has failed before or is already
        // loading.
        if (CACHE.get(url) != null || FAILED.contains(url) || LOADING.contains(url)) return;
        LOADING.add(url);
        Thread t = new Thread(new Runnable() { public void run() {
            Bitmap bmp = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(12000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TelvoNorPlayer/1.0");
                if (c.getResponseCode() < 400) {
                    // One download feeds both passes: the connection's stream can be read only once.
                    InputStream body = c.getInputStream();
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = body.read(buf)) > 0; ) all.write(buf, 0, n);
                    try { body.close(); } catch (Exception ignore) {}
                    byte[] data = all.toByteArray();
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    // First pass decodes bounds only, to read the image height without allocating
                    // pixels.
                    bo.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bo);
                    int s = 1;
                    while (bo.outHeight / s > 160) s *= 2;   // 抽样到 ~160px 高
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = s;
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
                }
            } catch (Exception ignore) {
            } finally {
                if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
                LOADING.remove(url);
            }
            // A null bitmap, whether from an error status, a failed decode or an exception, marks
            // the URL as failed and sends no callback.
            if (bmp == null) { FAILED.add(url); return; }
            CACHE.put(url, bmp);
            // The callback is posted only after the bitmap is in the cache, so a `peek` inside it
            // finds the bitmap unless the cache has evicted it.
            MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onLoaded(url); } });
        }}, "logo");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
