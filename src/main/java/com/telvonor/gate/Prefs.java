/*
 * Wraps the private "telvonor" SharedPreferences file with string and long accessors. Values under
 * the key "server" pass through ServerPolicy.normalize on both read and write.
 */
package com.telvonor.gate;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvonor.player.ServerPolicy;

public class Prefs {
    private static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences("telvonor", Context.MODE_PRIVATE); }
    public static String get(Context c, String k, String def) { String v = sp(c).getString(k, def); return "server".equals(k) ? ServerPolicy.normalize(v) : v; }
    /**
     * Null is stored as ""; apply commits asynchronously.
     */
    public static void set(Context c, String k, String v) { if ("server".equals(k)) v = ServerPolicy.normalize(v); sp(c).edit().putString(k, v == null ? "" : v).apply(); }
    /**
     * A missing key returns 0.
     */
    public static long getLong(Context c, String k) { return sp(c).getLong(k, 0L); }
    public static void setLong(Context c, String k, long v) { sp(c).edit().putLong(k, v).apply(); }
    public static long getLong(Context c, String k, long d) { return sp(c).getLong(k, d); }
    /**
     * Removes only the session keys in one edit, and licence configuration keys stay.
     */
    public static void clearSession(Context c) { sp(c).edit().remove("token").remove("code").remove("expiresAt").remove("storeName").remove("planName").remove("sources").remove("subscriptions").apply(); }
}
