/*
 * Keeps an in-memory programme guide for a chosen set of channels and answers "what is on now" and
 * "what is on next" from it. `load` fills the guide on a low-priority background thread. It reuses
 * a tab-separated disk cache that is under six hours old, and otherwise downloads and
 * stream-parses an XMLTV document, keeping only wanted channels inside a time window. Each result
 * replaces the map reference as a whole instead of changing it in place. `current` and `next`
 * therefore read one consistent snapshot, looking up each key directly and then by its normalized
 * form.
 */
package com.telvonor.player;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 极简 XMLTV(epg.xml) 解析，只抓需要的频道节目单，角标显示当前节目。
 * 低优先级后台线程、磁盘缓存、6 小时一更；只保留与式样列表匹配的频道以省内存。
 */
public class Epg {

    /**
     * Times are epoch milliseconds and the end is exclusive, since `current` matches only while
     * now < end; the private constructor means instances come only from `put`.
     */
    public static class Programme {
        long start, end; String title;

        private Programme() {}
    }

    // 内存表：频道ID(或归一名) -> 节目单
    private static volatile Map<String, List<Programme>> MAP = new HashMap<String, List<Programme>>();
    /**
     * Holds the cache file's modification time when the guide came from disk, otherwise the
     * download time; it stays 0 until the first non-empty load.
     */
    private static volatile long loadedAt = 0L;
    public static long loadedAt() { return loadedAt; }   // 节目单最近刷新时间(ms)，供 UI 显示“数据更新于”
    /**
     * Set before the worker thread starts and cleared in `finish`, so a second `load` call cannot
     * start a parallel refresh.
     */
    private static volatile boolean loading = false;

    /** 是否正在拉取/解析节目单（供 UI 显示加载遮罩） */
    public static boolean isLoading() { return loading; }
    /**
     * 6 × 3600 × 1000 = 21,600,000 ms; a cache file younger than this is reused instead of
     * downloading.
     */
    private static final long REFRESH_MS = 6 * 3600 * 1000L; // 6 小时刷新一次

    /**
     * A published map is never empty, because `load` only swaps in non-empty results, so this
     * turns true after the first successful load and stays true.
     */
    public static boolean ready() { return MAP.size() > 0; }

    /** 按频道 id / 归一名查找：当前节目标题 */
    public static String current(String... keys) {
        // Reads the volatile field once so the whole lookup uses one map even if the loader swaps
        // in a new one meanwhile.
        Map<String, List<Programme>> m = MAP;
        long now = System.currentTimeMillis();
        // Keys are tried in order, and the first list holding a programme that spans now wins;
        // within a list, overlapping entries resolve to the one inserted first.
        for (String k : keys) {
            List<Programme> list = pick(m, k);
            if (list == null) continue;
            for (Programme p : list) {
                if (p.start <= now && now < p.end) return p.title;
            }
        }
        // Also returned before any load, or when keys are null or empty.
        return "";
    }

    /** 按频道 id / 归一名查找：最近的下一节目标题 */
    public static String next(String... keys) {
        Map<String, List<Programme>> m = MAP;
        long now = System.currentTimeMillis();
        // Scans every key's list for the earliest start strictly after now; for example, with now
        // at 10:00 and starts at 10:30 and 11:00 it returns the 10:30 title, and ties keep the
        // first one seen.
        long bestStart = Long.MAX_VALUE; String best = "";
        for (String k : keys) {
            List<Programme> list = pick(m, k);
            if (list == null) continue;
            for (Programme p : list) {
                if (p.start > now && p.start < bestStart) { bestStart = p.start; best = p.title; }
            }
        }
        return best;
    }

    /**
     * Tries the exact key first and the normalized form only as a fallback; a null or empty key
     * yields null so callers skip it.
     */
    private static List<Programme> pick(Map<String, List<Programme>> m, String k) {
        if (k == null || k.isEmpty()) return null;
        List<Programme> list = m.get(k);
        if (list == null) list = m.get(normalize(k));
        return list;
    }

    /** 频道名归一化：去 高清/HD/空格/符号 等常见后缀，用于匹配 */
    public static String normalize(String s) {
        if (s == null) return "";
        // Lowercases first, then drops spaces, hyphens, em dashes, underscores and middle dots,
        // and turns full-width parentheses into ASCII ones.
        s = s.toLowerCase(Locale.US)
             .replace(" ", "").replace("-", "").replace("—", "")
             .replace("_", "").replace("·", "").replace("（", "(").replace("）", ")");
        // Removes each token anywhere in the string, in array order, so "卫视hd" goes before "hd";
        // for example "CCTV-1 综合 HD" becomes "cctv1综合hd", then "cctv1hd", then "cctv1".
        String[] strip = {"高清", "超清", "蓝光", "标清", "频道", "综合", "卫视hd", "hd", "4k", "uhd"};
        for (String t : strip) s = s.replace(t, "");
        // 去掉结尾的“台”字
        if (s.endsWith("台")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 后台刷新式样频道的节目单；磁盘缓存较新时直接沿用 */
    public static void load(Context ctx, final String epgUrl, Set<String> names, final Runnable done) {
        // With no names or no URL, `done` runs at once on the calling thread and no thread starts.
        if (names == null || names.isEmpty() || epgUrl == null || epgUrl.isEmpty()) {
            if (done != null) done.run();
            return;
        }
        // While a refresh is in flight this call returns without running its own `done`.
        if (loading) return;
        loading = true;
        final Context app = ctx.getApplicationContext();
        // 频道名及其归一名都参与匹配
        final Set<String> want = new HashSet<String>();
        for (String n : names) {
            want.add(n);
            String nn = normalize(n);
            if (!nn.isEmpty()) want.add(nn);
        }
        // The cache lives in the app's private files directory and is shared by every `load` call
        // whatever names it asks for.
        final File cache = new File(app.getFilesDir(), "epg_cache.txt");
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                // 命中磁盘缓存且较新则直接用，省下载
                if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < REFRESH_MS) {
                    Map<String, List<Programme>> fromCache = readCache(cache, want);
                    if (fromCache.size() > 0) {
                        MAP = fromCache; loadedAt = cache.lastModified();
                        return;
                    }
                }
                // A download result is published and written to disk only when non-empty; an empty
                // result or any exception leaves the previous map in place.
                Map<String, List<Programme>> fresh = download(epgUrl, want);
                if (fresh.size() > 0) {
                    MAP = fresh; loadedAt = System.currentTimeMillis();
                    writeCache(cache, fresh);
                }
            } catch (Exception ignore) {
                // 失败：沿用旧 MAP
            } finally {
                // Runs on every path, including the early return after a cache hit, so `loading`
                // is always cleared; `done` therefore runs on the "epg" thread, not the UI thread.
                finish(done);
            }
        }}, "epg");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void finish(Runnable done) {
        loading = false;
        if (done != null) done.run();
    }

    private static Map<String, List<Programme>> download(String url, Set<String> want) throws IOException, XmlPullParserException {
        // A status of 400 or more yields an empty map, the body is un-gzipped only when
        // Content-Encoding says gzip, and the connection is disconnected whatever happens.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(40000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TelvoNorPlayer/1.0");
            if (c.getResponseCode() >= 400) return new HashMap<String, List<Programme>>();
            in = c.getInputStream();
            if ("gzip".equalsIgnoreCase(c.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            return parse(in, want);
        } finally {
            try { c.disconnect(); } catch (Exception ignore) {}
        }
    }

    /**
     * Single pass over the document; a null encoding lets the parser detect it, and a channel's
     * display name can match only if its channel element comes before that channel's programmes.
     */
    private static Map<String, List<Programme>> parse(InputStream in, Set<String> want) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        Map<String, List<Programme>> out = new HashMap<String, List<Programme>>();
        // 只保留 -2h ~ +8h 内的节目
        long now = System.currentTimeMillis();
        final long KEEP_PAST  = 2 * 3600 * 1000L;
        final long KEEP_AHEAD = 8 * 3600 * 1000L;
        // Maps channel id to its first non-blank display name; later display names for the same id
        // are ignored.
        Map<String, String> chName = new HashMap<String, String>();
        // `curCh` and `curProg` mark the enclosing channel or programme element and are reset at
        // its end tag, so titles and names outside one are ignored.
        String curCh = null, curProg = null;
        long curStart = 0, curEnd = 0;
        int ev;
        while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = p.getName();
                if ("channel".equals(tag)) {
                    curCh = attr(p, "id");
                } else if ("display-name".equals(tag) && curCh != null) {
                    String nm = null;
                    try { nm = p.nextText(); } catch (Exception ignore) {}
                    if (nm != null && !nm.trim().isEmpty() && !chName.containsKey(curCh)) {
                        chName.put(curCh, nm.trim());
                    }
                } else if ("programme".equals(tag)) {
                    curProg = attr(p, "channel");
                    // Missing or unparseable times become 0.
                    curStart = parseTime(attr(p, "start"));
                    curEnd = parseTime(attr(p, "stop"));
                } else if ("title".equals(tag) && curProg != null) {
                    String s = "";
                    try { s = p.nextText(); } catch (Exception ignore) {}
                    // Tabs become spaces so a title cannot break the tab-separated cache line
                    // format.
                    s = (s == null ? "" : s).trim().replace('\t', ' ');
                    String nm = chName.get(curProg);
                    String alt = nm == null ? "" : normalize(nm);
                    // 仅当节目属于 want 里的频道时才收录, 其它整条丢弃
                    boolean hit = want.contains(curProg)
                            || (nm != null && want.contains(nm))
                            || (!alt.isEmpty() && want.contains(alt));
                    // 也只保留时间窗内的节目
                    if (hit && !s.isEmpty() && curEnd > now - KEEP_PAST && curStart < now + KEEP_AHEAD) {
                        put(out, curProg, curStart, curEnd, s);
                        // 同时也按归一名索引
                        if (!alt.isEmpty()) put(out, alt, curStart, curEnd, s);
                    }
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = p.getName();
                if ("programme".equals(tag)) curProg = null;
                else if ("channel".equals(tag)) curCh = null;
            }
        }
        return out;
    }

    /**
     * Appends in document order and creates the list on first use; lists are neither sorted nor
     * deduplicated.
     */
    private static void put(Map<String, List<Programme>> out, String ch, long s, long e, String title) {
        List<Programme> l = out.get(ch);
        if (l == null) { l = new ArrayList<Programme>(); out.put(ch, l); }
        Programme pr = new Programme();
        pr.start = s; pr.end = e; pr.title = title;
        l.add(pr);
    }

    /**
     * A missing attribute becomes "", so callers never see null.
     */
    private static String attr(XmlPullParser p, String name) {
        String v = p.getAttributeValue(null, name);
        return v == null ? "" : v.trim();
    }

    /** 解析 "yyyyMMddHHmmss +0800" -> 毫秒 UTC */
    private static long parseTime(String s) {
        // Reads the first 14 characters as local date-time digits and applies an offset only when
        // characters 15–19 match a sign plus four digits, such as "+0800" giving GMT+0800;
        // otherwise the device's default zone is used.
        if (s == null) return 0L;
        s = s.trim();
        if (s.length() < 14) return 0L;
        String main = s.substring(0, 14);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        if (s.length() >= 20) {
            String tz = s.substring(15, 20); // +0800
            if (tz.matches("[+-]\\d{4}")) f.setTimeZone(TimeZone.getTimeZone("GMT" + tz));
        }
        // Any parse failure gives 0, which makes the window check drop the programme because its
        // end then lies before the window.
        try { return f.parse(main).getTime(); } catch (Exception e) { return 0L; }
    }

    // ---- 磁盘缓存：epg_cache.txt 每行 "channelKey \t start \t end \t title" ----
    private static void writeCache(File f, Map<String, List<Programme>> m) {
        // Overwrites the file with one line per programme per key; titles containing a newline are
        // skipped, and write errors are ignored.
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            for (Map.Entry<String, List<Programme>> e : m.entrySet()) {
                for (Programme p : e.getValue()) {
                    if (p.title.indexOf('\n') >= 0) continue;
                    w.write(e.getKey()); w.write('\t');
                    w.write(String.valueOf(p.start)); w.write('\t');
                    w.write(String.valueOf(p.end)); w.write('\t');
                    w.write(p.title); w.write('\n');
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (w != null) try { w.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Skips lines with fewer than four tab-separated fields and keys outside `want`, so a cache
     * written for other channels adds nothing; a bad number ends the read, but the entries read so
     * far are still returned.
     */
    private static Map<String, List<Programme>> readCache(File f, Set<String> want) {
        Map<String, List<Programme>> out = new HashMap<String, List<Programme>>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                String[] a = line.split("\t");
                if (a.length < 4) continue;
                if (!want.contains(a[0])) continue;
                put(out, a[0], Long.parseLong(a[1]), Long.parseLong(a[2]), a[3]);
            }
        } catch (Exception ignore) {
        } finally {
            if (r != null) try { r.close(); } catch (Exception ignore) {}
        }
        return out;
    }
}
