/*
 * Wraps a single private SharedPreferences file named "telvonor", reached through the application
 * context so any Context passed in reads the same store. String reads and writes of the server key
 * both pass through ServerPolicy.normalize. Writes use apply, which updates memory at once and
 * saves to disk in the background. clearSession drops login data but keeps the server address and
 * network settings.
 */
package com.telvonor.player;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("telvonor", Context.MODE_PRIVATE);
    }

    public static String get(Context c, String k, String d) {
        String v = sp(c).getString(k, d);
        // Normalizing on read as well as write means callers get the normalized form whatever was
        // stored.
        if (Keys.SERVER.equals(k)) return ServerPolicy.normalize(v);
        return v;
    }

    public static void set(Context c, String k, String v) {
        if (Keys.SERVER.equals(k)) v = ServerPolicy.normalize(v);
        // A null value is stored as "".
        sp(c).edit().putString(k, v == null ? "" : v).apply();
    }

    public static long getLong(Context c, String k) {
        // Returns 0 when the key is unset.
        return sp(c).getLong(k, 0);
    }

    public static long getLong(Context c, String k, long d) {
        return sp(c).getLong(k, d);
    }

    public static void setLong(Context c, String k, long v) {
        sp(c).edit().putLong(k, v).apply();
    }

    public static void remove(Context c, String k) {
        sp(c).edit().remove(k).apply();
    }

    /** 只清除登录态，不删除用户服务器地址 */
    public static void clearSession(Context c) {
        // One editor, one apply: every session key is removed together.
        sp(c).edit().remove(Keys.TOKEN).remove(Keys.CODE).remove(Keys.EXPIRES)
             .remove(Keys.STORE_NAME).remove(Keys.PLAN_NAME)
             .remove(Keys.SOURCES).remove(Keys.SUBS).apply();
    }

    static final class Keys {
        static final String SERVER = "server";
        static final String TOKEN = "token";
        static final String CODE = "code";
        static final String EXPIRES = "expiresAt";
        static final String STORE_NAME = "storeName";
        static final String PLAN_NAME = "planName";
        static final String SOURCES = "sources";
        static final String SUBS = "subscriptions";
    }

    // —— 智能网络优化 ——
    static final String NET_BOOST         = "netBoost";
    /**
     * NetworkBoost compares the flag keys with "1", but reads NET_BITRATE_KBPS and NET_STALL_SEC
     * with getLong.
     */
    static final String NET_DNS           = "netDns";
    static final String NET_DNS_CUSTOM    = "netDnsCustom";
    static final String NET_SPEED_TEST    = "netSpeed";
    static final String NET_AUTO_SWITCH   = "netAutoSwitch";
    static final String NET_BUFFER        = "netBuffer";
    static final String NET_RETRY         = "netRetry";
    static final String NET_LOW_BITRATE   = "netLowBitrate";
    static final String NET_NO_HD         = "netNoHd";
    static final String NET_BITRATE_KBPS  = "netBitrate";
    static final String NET_STALL_SEC     = "netStall";
}
