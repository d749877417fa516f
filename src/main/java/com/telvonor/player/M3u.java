/*
 * Turns playlist text into lists of Channel objects, in one of two formats. One is the extended
 * M3U form with #EXTM3U and #EXTINF lines; the other is a plain list of "name,url" lines with
 * "group,#genre#" markers. parseAny picks the parser by looking for the M3U markers. Both parsers
 * split on LF or CRLF, trim each line and skip blank ones. Both also reset the shared static
 * epgUrl, which only parse fills, so it should be read right after a parse call.
 */
package com.telvonor.player;

import java.util.ArrayList;
import java.util.List;

public class M3u {
    /**
     * Shared by every call and cleared at the start of each parse or parseTxt run, so a second
     * parse overwrites the guide URL found by the first.
     */
    public static String epgUrl = "";

    /**
     * Returns the text between key=" and the next quote, e.g. key tvg-id on a line containing
     * tvg-id="a1" gives "a1". Gives "" when the key is absent or the quote is never closed. Only
     * the first occurrence counts.
     */
    private static String attr(String line, String key) {
        String tag = key + "=\"";
        int i = line.indexOf(tag);
        if (i < 0) return "";
        int s = i + tag.length();
        int e = line.indexOf('"', s);
        return e >= 0 ? line.substring(s, e) : "";
    }

    /** 明显是网络地址的行（用于判断纯列表每行只有 URL） */
    private static boolean looksUrl(String s) {
        // The check is case-insensitive, and anything shorter than six characters is rejected
        // before the scheme prefixes are tried.
        if (s == null || s.length() < 6) return false;
        String l = s.toLowerCase();
        return l.startsWith("http://") || l.startsWith("https://")
                || l.startsWith("rtmp://") || l.startsWith("rtsp://")
                || l.startsWith("udp://") || l.startsWith("rtp://")
                || l.startsWith("p3p://") || l.startsWith("mms://")
                || l.startsWith("rtp2://");
    }

    /** 标准 #EXTM3U / #EXTINF 格式解析 */
    public static List<Channel> parse(String text) {
        List<Channel> out = new ArrayList<>();
        epgUrl = "";
        if (text == null) return out;
        String[] lines = text.split("\\r?\\n");
        // Holds the channel from the latest #EXTINF until its URL line arrives. A second #EXTINF
        // before any URL replaces it, and a URL with no pending #EXTINF is ignored.
        Channel cur = null;
        for (String raw : lines) {
            String line = raw == null ? "" : raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTM3U")) {
                epgUrl = attr(line, "x-tvg-url");
                if (epgUrl.isEmpty()) epgUrl = attr(line, "url-tvg");
            } else if (line.startsWith("#EXTINF")) {
                cur = new Channel();
                // The last comma separates attributes from the display name, e.g.
                // group-title="News",Sport 1 gives the name "Sport 1". The attribute part is cut
                // off before attributes are read, so the name text cannot match an attribute key.
                int comma = line.lastIndexOf(',');
                if (comma >= 0) {
                    cur.name = line.substring(comma + 1).trim();
                    line = line.substring(0, comma);
                }
                cur.rawGroup = attr(line, "group-title");
                cur.logo = attr(line, "tvg-logo");
                cur.tvgId = attr(line, "tvg-id");
                if (cur.tvgId.isEmpty()) cur.tvgId = attr(line, "tvg-name");
                if (cur.name.isEmpty()) cur.name = "未命名频道";
            } else if (!line.startsWith("#")) {
                if (cur != null) {
                    cur.url = line;
                    out.add(cur);
                    // Cleared so each #EXTINF yields at most one channel.
                    cur = null;
                }
            }
        }
        return out;
    }

    /** 自动识别：EXTINF 格式 或 纯文本频道列表 */
    public static List<Channel> parseAny(String text) {
        if (text == null) return new ArrayList<>();
        String t = text.trim();
        // The untrimmed text is passed on because both parsers trim each line themselves.
        if (t.startsWith("#EXTM3U") || t.indexOf("#EXTINF") >= 0) {
            return parse(text);
        }
        return parseTxt(text);
    }

    /** 纯文本列表解析：
     *  形式1  分组名,#genre#                分组标记行
     *  形式2  频道名,url  /  频道名,url|UA    频道行
     *  形式3  单行URL                        频道行（用上一个分组名作分组，暂名"频道N"）
     */
    public static List<Channel> parseTxt(String text) {
        List<Channel> out = new ArrayList<>();
        epgUrl = "";
        if (text == null) return out;
        String[] lines = text.split("\\r?\\n");
        String lastGroup = "";
        for (String raw : lines) {
            String line = raw == null ? "" : raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) continue;

            // Only the first comma splits the line, so the URL side may contain commas but a name
            // cannot.
            int comma = line.indexOf(',');
            if (comma >= 0) {
                String left = line.substring(0, comma).trim();
                String right = line.substring(comma + 1).trim();
                // A group marker applies to every following channel until the next marker, e.g.
                // "Sports,#genre#" makes lastGroup "Sports".
                if ("#genre#".equalsIgnoreCase(right)) { lastGroup = left; continue; }
                // 右侧可能是 url 或 url|UA
                int bar = right.indexOf('|');
                String urlPart = bar > 0 ? right.substring(0, bar).trim() : right;
                if (looksUrl(urlPart)) {
                    Channel c = new Channel();
                    c.name = left.isEmpty() ? "未命名频道" : left;
                    c.rawGroup = lastGroup;
                    c.url = urlPart;
                    out.add(c);
                } else if (looksUrl(left)) {
                    // 形如  URL,频道名，按左=url 兜底
                    Channel c = new Channel();
                    c.name = right.isEmpty() ? "未命名频道" : right;
                    c.rawGroup = lastGroup;
                    c.url = left;
                    out.add(c);
                }
            } else if (looksUrl(line)) {
                // 单行纯 URL
                Channel c = new Channel();
                // The number is the channel's position in the whole output, so the third channel
                // found overall gets 3, whether or not the earlier ones had names.
                c.name = "频道" + (out.size() + 1);
                c.rawGroup = lastGroup;
                c.url = line;
                out.add(c);
            }
        }
        return out;
    }
}
