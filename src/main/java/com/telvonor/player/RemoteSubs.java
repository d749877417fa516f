/*
 * Replaces or clears the cached subscription list according to the live.pushSubscriptions flag
 * from the server, and returns whether the stored text changed.
 */
package com.telvonor.player;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把服务端配置的「订阅」下发到本机 subscriptions 缓存（仅在后台打开推送开关时覆盖）。
 *  - pushSubscriptions=true：用下发列表（仅启用且有 URL 的项，最多 200 条）覆盖本机缓存。
 *  - 关闭或删除该开关：缓存清空为 []。
 */
public final class RemoteSubs {
    private RemoteSubs() {}

    private static final String KEY = "subscriptions";

    /** 在后台线程调用。返回本次是否有改动。 */
    public static boolean apply(Context ctx, JSONObject live, JSONArray subs) {
        if (ctx == null) return false;
        ctx = ctx.getApplicationContext();
        boolean push = live != null && live.optBoolean("pushSubscriptions", false);
        if (push) {
            JSONArray out = new JSONArray();
            if (subs != null) {
                // Entries that are not objects, have enabled false, or have a blank URL are
                // skipped. An entry with no enabled field counts as enabled, and the 200 cap
                // counts kept entries, not scanned ones.
                for (int i = 0; i < subs.length() && out.length() < 200; i++) {
                    JSONObject s = subs.optJSONObject(i);
                    if (s == null || !s.optBoolean("enabled", true)) continue;
                    String url = s.optString("url", "").trim();
                    if (url.isEmpty()) continue;
                    // Each kept entry is rebuilt from fixed fields with defaults, such as kind
                    // "url" and updatedAt 0, so other server fields are not cached.
                    JSONObject o = new JSONObject();
                    try {
                        o.put("id", s.optString("id", ""));
                        o.put("name", s.optString("name", ""));
                        o.put("url", url);
                        o.put("note", s.optString("note", ""));
                        o.put("kind", s.optString("kind", "url"));
                        o.put("updatedAt", s.optLong("updatedAt", 0));
                        out.put(o);
                    } catch (Exception ignored) {}
                }
            }
            String nv = out.toString();
            String ov = Prefs.get(ctx, KEY, "[]");
            // Change detection compares serialized text, so an identical rebuilt list returns
            // false without writing.
            if (nv.equals(ov == null ? "[]" : ov)) return false;
            Prefs.set(ctx, KEY, nv);
            return true;
        } else {
            // 关闭或删除推送开关：清空缓存
            String ov = Prefs.get(ctx, KEY, "[]");
            // A stored value that trims to "[]" needs no write; a null read counts as non-empty
            // and causes one.
            if (!"[]".equals(ov == null ? "" : ov.trim())) {
                Prefs.set(ctx, KEY, "[]");
                return true;
            }
            return false;
        }
    }

    /** 读取当前订阅缓存 */
    public static JSONArray stored(Context ctx) {
        if (ctx == null) return new JSONArray();
        try {
            String s = Prefs.get(ctx.getApplicationContext(), KEY, "[]");
            // Blank or unparsable cached text gives an empty array instead of an exception.
            return (s == null || s.trim().isEmpty()) ? new JSONArray() : new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }
}
