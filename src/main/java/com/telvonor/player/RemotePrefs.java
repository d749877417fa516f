/*
 * Applies a server-sent preferences object to local storage, but only for the keys in SCHEMA. Each
 * key is checked by type and range; accepted values are written and recorded in _srv_prefs. A key
 * recorded last time but now absent, null or empty is reset to its built-in default. The previous
 * call's record drives those resets, so apply depends on _srv_prefs persisting between calls, and
 * lang also switches the app language through Lang after the loop.
 */
package com.telvonor.player;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 把面板下发的「客户全局偏好」按白名单应用到本机。
 *  - 只写入白名单键，并对值做类型/取值严格校验，非法值丢弃；
 *  - 本次下发的键记入 _srv_prefs；上次下发过、本次不再下发的键恢复为内置默认值。
 */
public final class RemotePrefs {
    private RemotePrefs() {}

    private static final String TAG = "TelvonorSync";
    private static final String LAST_KEY = "_srv_prefs";

    // 白名单 KEY → 类型("s"字符串 / "l"long) + 代码内置默认值（后台删除/关闭时的恢复目标）
    private static final String[][] SCHEMA = {
        {"dec",           "s", "smart"},
        {"asp",           "s", "fill"},
        {"prov",          "s", ""},
        {"area",          "l", "5"},
        {"boot",          "s", "0"},
        {"speed",         "s", "0"},
        {"startCh",       "s", "Oh Muang Lao TV (720p)"},
        {"lang",          "s", "zh"},     // 全局语言（下发控制）
        {"netBoost",      "s", "1"},  // 弱网加速
        {"netDns",        "s", "auto"},
        {"netDnsCustom",  "s", ""},   // 自定义 DNS 服务器 IP（手动模式用）
        {"netSpeed",      "s", "1"},
        {"netAutoSwitch", "s", "1"},
        {"netBuffer",     "s", "1"},
        {"netRetry",      "s", "1"},
        // 弱网档位
        {"netLowBitrate", "s", "1"},
        {"netNoHd",       "s", "1"},
        {"netBitrate",    "l", "2500"},
        {"netStall",      "l", "12"}
    };

    /** 在后台线程调用。remote 为服务端下发的 prefs 对象。 */
    public static void apply(Context ctx, JSONObject remote) {
        if (ctx == null || remote == null) return;
        ctx = ctx.getApplicationContext();
        Lang.init(ctx);
        JSONObject last;
        try {
            String s = Prefs.get(ctx, LAST_KEY, "{}");
            // Missing, non-object or unparsable stored text gives an empty record, so nothing is
            // reset on this call.
            last = (s != null && s.trim().startsWith("{")) ? new JSONObject(s) : new JSONObject();
        } catch (Exception e) { last = new JSONObject(); }
        JSONObject newLast = new JSONObject();   // 记录本次下发的键值；未下发键不进 _srv_prefs
        boolean langPushed = false, langRemoved = false;

        for (String[] sc : SCHEMA) {
            final String k = sc[0]; final boolean isLong = "l".equals(sc[1]); final String def = sc[2];
            boolean push = remote.has(k) && !remote.isNull(k);
            long lv = 0; String sv = null; boolean ok = false;
            if (push) {
                // Long.MIN_VALUE is a sentinel: a value optLong cannot read returns it and leaves
                // ok false, and a string that trims to empty is treated the same way.
                if (isLong) { lv = remote.optLong(k, Long.MIN_VALUE); if (lv != Long.MIN_VALUE) ok = true; }
                else        { sv = remote.optString(k, "").trim(); if (!sv.isEmpty()) ok = true; }
            }
            // A present but unreadable value falls through to the reset branch below, so pushing
            // an empty string for a key pushed last time restores its default.
            if (push && ok) {
                // A rejected value does not touch the local setting: for example, area=7 leaves
                // whatever area is stored now.
                if (isLong ? !validLong(k, lv) : !validStr(k, sv)) {
                    Log.w(TAG, "忽略非法设置 " + k + "=" + (isLong ? lv : sv));
                    // 上次下发过的键仍记在 _srv_prefs，后台日后删除它时才能恢复默认
                    if (last.has(k)) try { newLast.put(k, last.get(k)); } catch (Exception ignored) {}
                    continue;
                }
                if (isLong) { Prefs.setLong(ctx, k, lv); try { newLast.put(k, lv); } catch (Exception ignored) {} Log.i(TAG, "下发 " + k + "=" + lv); }
                else        { Prefs.set(ctx, k, sv);     try { newLast.put(k, sv); } catch (Exception ignored) {} Log.i(TAG, "下发 " + k + "=" + sv); }
                if ("lang".equals(k)) langPushed = true;
            } else if (last.has(k)) {
                // 后台已关闭或删除该键 → 恢复 APK 默认值（不是恢复「推送当时捕获到的用户旧值」）
                if (isLong) Prefs.setLong(ctx, k, Long.parseLong(def)); else Prefs.set(ctx, k, def);
                if ("lang".equals(k)) langRemoved = true;
                Log.i(TAG, "后台移除 " + k + "，恢复默认 " + def);
            }
            // 既未下发也非关闭/删除的键：不管它（本机偏好保持）
        }
        // 应用全局语言：下发新 lang 则切过去；被关闭/删除则回默认；否则只做首次兜底。
        if (langPushed) Lang.set(ctx, Prefs.get(ctx, "lang", "zh"));
        else if (langRemoved) Lang.set(ctx, "zh");
        else Lang.init(ctx);

        // 记录本次生效的下发集合（被关闭/删除的键自动被过滤掉），供下次判定
        for (Iterator<String> it = last.keys(); it.hasNext();) {
            String k = it.next();
            if (!known(k)) { // 非白名单键不进入新记录
                try { newLast.remove(k); } catch (Exception ignored) {}
            }
        }
        // The saved record holds only the keys accepted on this call plus carried-forward rejected
        // ones, so a removed key drops out and is reset at most once.
        Prefs.set(ctx, LAST_KEY, newLast.toString());
    }

    /** The built-in default of a whitelisted key; "" for any other. */
    static String defaultOf(String k) {
        for (String[] sc : SCHEMA) if (sc[0].equals(k)) return sc[2];
        return "";
    }

    private static boolean known(String k) {
        for (String[] sc : SCHEMA) if (sc[0].equals(k)) return true;
        return false;
    }

    /**
     * Numeric ranges: area accepts only multiples of 5 from 5 to 30, netStall 8 to 20 and
     * netBitrate 500 to 6000; any other long key passes.
     */
    private static boolean validLong(String k, long v) {
        if ("area".equals(k)) return v == 5 || v == 10 || v == 15 || v == 20 || v == 25 || v == 30;
        if ("netStall".equals(k)) return v >= 8 && v <= 20;
        if ("netBitrate".equals(k)) return v >= 500 && v <= 6000;
        return true;
    }

    static boolean validStr(String k, String v) {
        if (v == null) return false;
        // netDnsCustom is checked before the general cap and allows up to 200 characters of hex
        // digits, dots, colons, commas, semicolons and whitespace; every other key is capped at
        // 120 characters before its own rule.
        if ("netDnsCustom".equals(k)) return v.length() <= 200 && v.matches("[0-9a-fA-F:. ,;\\s]*");
        if (v.length() > 120) return false;
        switch (k) {
            case "dec": return v.equals("smart") || v.equals("hw") || v.equals("native");
            case "asp": return v.equals("fill") || v.equals("fit") || v.equals("4:3") || v.equals("16:9");
            // lang is accepted when Lang.normalize gives a non-empty result for it.
            case "lang": return Lang.normalize(v) != null && !Lang.normalize(v).isEmpty();
            case "netDns":
                return v.equals("auto")
                        || v.equals("la") || v.equals("th") || v.equals("cloudflare")
                        || v.equals("google") || v.equals("quad9") || v.equals("custom") || v.equals("off");
            case "boot": case "speed":  // 表示型 0/1
            case "netBoost":
            case "netSpeed": case "netAutoSwitch":
            case "netBuffer":
            case "netRetry":
            case "netLowBitrate":
            case "netNoHd":
                return v.equals("0") || v.equals("1");
            default: return true; // 省份等自由字符串
        }
    }
}
