/*
 * Holds the app's current display language in static state and turns Chinese source strings into
 * that language, with Chinese ("zh") as the default and pass-through language. Lookups first try
 * the built-in five-language tables and then the WxI18n translator, which needs the application
 * context that init or set stores. init should run first: until then cur stays "zh" and appCtx is
 * null, so lookups outside the tables return keys unchanged. chan and g handle channel names and
 * group titles, while t, f, say and ui handle interface text.
 */
package com.telvonor.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Lang {

    /**
     * Active language code; it is always one of CODES, since init, set and the default all fall
     * back to "zh".
     */
    private static String cur = "zh";
    private static Context appCtx;

    /**
     * Position in this array is the value indexOf returns, so reordering it changes those indices.
     */
    public static final String[] CODES = {
            "py", "zh", "tw", "lo", "th", "vi", "fr", "km", "rm", "ko", "de", "ja", "it",
            "ru", "en", "my", "hi", "nl"
    };

    /** Display names, in the order of CODES. */
    public static final String[] NAMES = {
            "pingyin", "汉语", "繁體中文", "ລາວ", "ไทย", "Tiếng Việt", "Français", "ខ្មែរ", "Rumantsch",
            "한국어", "Deutsch", "日本语", "Italiano", "Русский", "English", "မြန်မာ", "हिन्दी", "Nederlands"
    };

    /**
     * Each array holds five translations in the order th, lo, vi, ko, en, which is the order pick
     * relies on.
     */
    private static final Map<String, String[]> DICT = new HashMap<>();
    /**
     * Same layout as DICT, but used only for channel group and title words through g.
     */
    private static final Map<String, String[]> GROUP = new HashMap<>();

    private static void putDict(String key, String th, String lo, String vi, String ko, String en) {
        DICT.put(key, new String[]{th, lo, vi, ko, en});
    }

    private static void putGroup(String key, String th, String lo, String vi, String ko, String en) {
        GROUP.put(key, new String[]{th, lo, vi, ko, en});
    }

    /**
     * Example: "CCTV-1 (HD)" is lowercased, cut at '(' to "cctv-1 ", then stripped of spaces and
     * '-' to "cctv1", which matches; "CCTV-13" leaves "cctv13" and does not.
     */
    private static boolean isCctv1Base(String name) {
        if (name == null) return false;

        String n = name.toLowerCase(Locale.ROOT);

        // The cut needs an index above zero, so a name that starts with a bracket is not
        // truncated.
        int halfOpen = n.indexOf('(');
        if (halfOpen > 0) n = n.substring(0, halfOpen);

        int fullOpen = n.indexOf('（');
        if (fullOpen > 0) n = n.substring(0, fullOpen);

        n = n.replaceAll("[\\s\\-_·.,:：'\"|/]+", "");
        return "cctv1".equals(n);
    }
    /**
     * Localizes a channel display name. The base CCTV-1 channel gets a fixed
     * localized name; other names have their category words translated, and a
     * full runtime translation is used instead when one is available.
     */
    public static String chan(String name) {
        // CCTV-1 is checked before the "zh" shortcut, so Chinese users also get the fixed form
        // built from g.
        if (name == null) return "";
        if (isCctv1Base(name)) {
            return "CCTV-1 " + g("综合");
        }
        if ("zh".equals(cur)) return name;

        // Category words are replaced inside the name, but a runtime translation found below
        // overrides this partial result.
        String[] tags = {"综合","新闻","电影","电视剧","体育","少儿","纪录","音乐","教育","戏曲","财经","综艺","高清"};
        String result = name;
        for (String t : tags) {
            if (result.contains(t)) result = result.replace(t, g(t));
        }

        String runtime = WxI18n.cached(name);
        if (runtime != null) return runtime;
        if (appCtx != null) {
            String tr = WxI18n.tr(appCtx, name);
            if (tr != null && !tr.equals(name)) return tr;
        }
        return result;
    }
    public static String code() {
        return cur;
    }

    /**
     * If the pattern and arguments do not match, the exception is swallowed and the unformatted
     * text is returned.
     */
    public static String f(String key, Object... args) {
        try {
            return String.format(Locale.US, t(key), args);
        } catch (Exception ignored) {
            return t(key);
        }
    }

    /**
     * Translates channel-list titles and group names, preferring the group
     * dictionary, then the runtime translator.
     */
    public static String g(String key) {
        if (key == null) return "";
        if ("zh".equals(cur)) return key;
        // A group entry that yields null from pick, for any language outside its five, falls
        // through to the runtime translators.
        if (GROUP.get(key) != null) {
            String d = groupDict(key, cur);
            if (d != null) return d;
        }
        String r = WxI18n.cached(key);
        if (r != null) return r;
        if (appCtx != null) {
            String tr = WxI18n.tr(appCtx, key);
            if (tr != null && !tr.equals(key)) return tr;
        }
        return key;
    }

    private static String groupDict(String key, String code) {
        if (code == null || "zh".equals(code)) return null;
        String[] arr = GROUP.get(key);
        return arr == null ? null : pick(arr, code);
    }

    public static int indexOf(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        // Unknown codes map to 1, the index of "zh".
        return 1;
    }

    public static void init(Context ctx) {
        if (ctx == null) return;
        appCtx = ctx.getApplicationContext();
        String stored = Prefs.get(appCtx, "lang", "");
        // A language stored through Prefs is copied, normalized, into the "wx_tv" preferences only
        // when that key is still empty, so an existing value there is never overwritten.
        if (stored != null && !stored.isEmpty()) {
            SharedPreferences sp = appCtx.getSharedPreferences("wx_tv", Context.MODE_PRIVATE);
            if (sp.getString("lang", "").isEmpty()) {
                sp.edit().putString("lang", normalize(stored)).apply();
            }
        }
        // install runs before current so the code read back comes from the translator's own state.
        WxI18n.install(appCtx);
        String code = WxI18n.current(appCtx);
        if (code == null || code.isEmpty()) code = "zh";
        cur = code;
    }

    public static String normalize(String code) {
        if (code == null) return "";
        String c = code.trim().toLowerCase(Locale.ROOT);
        // Example: "ZH_HK" is trimmed and lowercased to "zh_hk" and becomes "tw"; "zh-CN" becomes
        // "zh"; "xx" fails the CODES check and yields "".
        if (c.equals("zh-tw") || c.equals("zh_tw") || c.equals("zh-hk") || c.equals("zh_hk")
                || c.equals("zh-mo") || c.equals("zh_mo") || c.equals("zh-hant") || c.equals("zh_hant")) {
            return "tw";
        }
        if (c.equals("zh-cn") || c.equals("zh_cn") || c.equals("zh-hans")) c = "zh";
        for (String k : CODES) {
            if (k.equals(c)) return c;
        }
        return "";
    }

    public static void set(Context ctx, String code) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
        String normalized = normalize(code);
        cur = normalized.isEmpty() ? "zh" : normalized;
        if (appCtx != null) {
            Prefs.set(appCtx, "lang", cur);
            // This receives the normalized code, which may be empty even when cur has been set to
            // "zh".
            WxI18n.setLanguage(appCtx, normalized);
        }
    }

    public static String t(String key) {
        if (key == null || key.length() == 0) return "";
        String old = oldDict(key, cur);
        if (old != null) return old;
        // Without a context the key itself is returned.
        return appCtx != null ? WxI18n.tr(appCtx, key) : key;
    }

    public static String say(String key, String code) {
        if (key == null || key.length() == 0) return "";
        String old = oldDict(key, code);
        if (old != null) return old;
        // Like t, but for an explicit language that need not be the active one.
        return appCtx != null ? WxI18n.translateForCode(appCtx, key, code) : key;
    }

    public static String ui(String key) {
        if (key == null) return "";
        if (DICT.containsKey(key)) return t(key);
        return g(key);
    }

    private static String oldDict(String key, String code) {
        if (code == null || "zh".equals(code)) return null;
        String[] arr = DICT.get(key);
        return arr == null ? null : pick(arr, code);
    }

    private static String pick(String[] arr, String code) {
        // Codes outside these five return null, so callers fall through to the runtime
        // translators.
        switch (code) {
            case "th": return arr[0];
            case "lo": return arr[1];
            case "vi": return arr[2];
            case "ko": return arr[3];
            case "en": return arr[4];
            default: return null;
        }
    }
}
