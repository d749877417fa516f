/*
 * Derives playback network tuning values from the settings stored through Prefs. Each feature flag
 * is on only when both the master NET_BOOST key and its own key equal "1", and both default to "1"
 * when unset. Numeric settings are read as longs and clamped to fixed ranges. signature joins the
 * raw setting values with "|", so two signatures differ whenever any listed setting differs.
 */
package com.telvonor.player;

import android.content.Context;

/** 网络优化总开关 + 各子功能读取。所有判断默认开启。 */
public final class NetworkBoost {
    /**
     * 12000 ms gives the 12-second default used when no stall value is stored.
     */
    public static final long DEFAULT_STALL_MS = 12000;

    private NetworkBoost() {}

    public static boolean enabled(Context c, String key) {
        // Any stored value other than exactly "1" disables the feature.
        return master(c) && "1".equals(Prefs.get(c, key, "1"));
    }

    public static boolean master(Context c) {
        return "1".equals(Prefs.get(c, Prefs.NET_BOOST, "1"));
    }

    public static boolean speedTest(Context c) { return enabled(c, Prefs.NET_SPEED_TEST); }
    public static boolean autoSwitch(Context c) { return enabled(c, Prefs.NET_AUTO_SWITCH); }
    public static boolean buffer(Context c) { return enabled(c, Prefs.NET_BUFFER); }
    public static boolean retry(Context c) { return enabled(c, Prefs.NET_RETRY); }
    public static boolean lowBitrate(Context c) { return enabled(c, Prefs.NET_LOW_BITRATE); }
    public static boolean noForcedHd(Context c) { return enabled(c, Prefs.NET_NO_HD); }

    public static int retryCount(Context c) {
        // Three attempts when retry is on, otherwise one.
        return retry(c) ? 3 : 1;
    }

    public static long stallMs(Context c) {
        return stallSeconds(c) * 1000L;
    }

    public static int stallSeconds(Context c) {
        // Clamped to 8–20 seconds, e.g. stored 5 gives 8, 30 gives 20, and unset gives 12.
        long sec = Prefs.getLong(c, Prefs.NET_STALL_SEC, DEFAULT_STALL_MS / 1000L);
        if (sec < 8) sec = 8;
        if (sec > 20) sec = 20;
        return (int) sec;
    }

    public static int initialMaxBitrate(Context c) {
        // Returns 0 when the feature is off. Otherwise kbps is clamped to 500–6000 and multiplied
        // by 1000, e.g. the default 2500 gives 2,500,000.
        if (!noForcedHd(c)) return 0;
        long sel = Prefs.getLong(c, Prefs.NET_BITRATE_KBPS, 2500L);
        if (sel < 500) sel = 500;
        if (sel > 6000) sel = 6000;
        return (int) sel * 1000;
    }

    public static int downshiftBitrate(Context c, int failCount) {
        if (!lowBitrate(c)) return 0;
        // Zero or one failure gives 1,200,000 and two or more give 600,000; 0 when the feature is
        // off.
        return failCount <= 1 ? 1_200_000 : 600_000;
    }

    public static int[] bufferDurationsMs(Context c) {
        if (buffer(c)) {
            // Callers depend on this fixed four-value order; the enabled set is smaller than the
            // default set in every position.
            return new int[]{10_000, 30_000, 1_500, 3_000};
        }
        return new int[]{15_000, 50_000, 2_500, 5_000};
    }

    public static String signature(Context c) {
        return Prefs.get(c, Prefs.NET_BOOST, "1") + "|" +
                Prefs.get(c, Prefs.NET_DNS, "auto") + "|" +
                Prefs.get(c, Prefs.NET_DNS_CUSTOM, "") + "|" +
                Prefs.get(c, Prefs.NET_SPEED_TEST, "1") + "|" +
                Prefs.get(c, Prefs.NET_AUTO_SWITCH, "1") + "|" +
                Prefs.get(c, Prefs.NET_BUFFER, "1") + "|" +
                Prefs.get(c, Prefs.NET_RETRY, "1") + "|" +
                Prefs.get(c, Prefs.NET_LOW_BITRATE, "1") + "|" +
                Prefs.get(c, Prefs.NET_NO_HD, "1") + "|" +
                Prefs.getLong(c, Prefs.NET_BITRATE_KBPS, 2500L) + "|" +
                Prefs.getLong(c, Prefs.NET_STALL_SEC, DEFAULT_STALL_MS / 1000L);
    }
}
