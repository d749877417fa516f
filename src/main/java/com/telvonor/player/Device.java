/*
 * What the app tells the backend about this box: a stable id kept in prefs, the model and the
 * app's version from its package.
 */
package com.telvonor.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Device {
    private Device() {}

    /** Made once and kept under "deviceId", so it survives a cleared session. */
    public static String id(Context c) {
        String id = Prefs.get(c, "deviceId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
            Prefs.set(c, "deviceId", id);
        }
        return id;
    }

    public static String model() { return Build.MODEL; }

    private static PackageInfo info(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    }

    public static String versionName(Context c) {
        try { String v = info(c).versionName; return v == null ? "" : v; } catch (Exception e) { return ""; }
    }

    public static int versionCode(Context c) {
        try { return info(c).versionCode; } catch (Exception e) { return 0; }
    }

    /** e.g. "1.2.0 (120)". */
    public static String displayVersion(Context c) {
        return versionName(c) + " (" + versionCode(c) + ")";
    }

    public static void putClientVersion(JSONObject body, Context c) throws JSONException {
        body.put("app", "tv");
        body.put("appVersion", displayVersion(c));
        body.put("versionName", versionName(c));
        body.put("versionCode", versionCode(c));
    }
}
