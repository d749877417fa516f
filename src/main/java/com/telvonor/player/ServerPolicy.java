/*
 * Keeps the stored server setting on one fixed backend and rewrites recognised backend URLs to it.
 * current normalizes the "server" preference and saves the corrected value when it differs. It
 * also drops the legacy "servers" preference unless that holds exactly PRODUCTION.
 */
package com.telvonor.player;

import android.content.Context;

/** Pins the backend to one fixed public server. */
public final class ServerPolicy {
    public static final String PRODUCTION = "https://media-backend.example";
    public static final String HOST = "media-backend.example";

    private ServerPolicy() {}

    public static String current(Context c) {
        String raw = Prefs.get(c, "server", PRODUCTION);
        String fixed = normalize(raw);
        // The write happens only when normalization changed the base, so repeated calls on an
        // already fixed value do not write again.
        if (!fixed.equals(Net.base(raw))) Prefs.set(c, "server", fixed);

        // Clear the legacy "servers" key unless it only holds the fixed backend.
        String legacy = Prefs.get(c, "servers", "");
        if (legacy != null && !legacy.isEmpty() && !PRODUCTION.equals(legacy.trim())) {
            Prefs.remove(c, "servers");
        }
        return fixed;
    }

    public static boolean isProductionHost(String url) {
        try {
            String host = java.net.URI.create(Net.base(url)).getHost();
            return HOST.equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A base on the fixed host, matched case-insensitively, keeps its scheme (https if absent),
     * host and any explicit port, and loses the rest. Any other host, an empty base or a parse
     * error gives PRODUCTION.
     */
    public static String normalize(String raw) {
        String base = Net.base(raw);
        if (base.isEmpty()) return PRODUCTION;
        try {
            java.net.URI uri = java.net.URI.create(base);
            String host = uri.getHost();
            if (host != null && HOST.equalsIgnoreCase(host)) {
                StringBuilder b = new StringBuilder();
                b.append(uri.getScheme() == null ? "https" : uri.getScheme()).append("://")
                        .append(host);
                if (uri.getPort() > 0) b.append(':').append(uri.getPort());
                return b.toString();
            }
        } catch (Exception ignored) {}
        return PRODUCTION;
    }

    /**
     * Rewrites URLs on the fixed host, a LAN address, another backend IP or a tailnet
     * host to the fixed public domain while preserving path, query and fragment.
     */
    public static String rewriteBackendUrl(String value) {
        if (value == null) return null;
        String in = value.trim();
        if (in.isEmpty()) return in;
        // A value starting with a slash is treated as a backend path, so "/api/x" becomes
        // PRODUCTION followed by "/api/x".
        if (in.startsWith("/")) return PRODUCTION + in;
        try {
            java.net.URI uri = java.net.URI.create(in);
            String host = uri.getHost();
            if (host == null) return in;
            boolean rewrite = HOST.equalsIgnoreCase(host)
                    || "192.168.2.111".equals(host)
                    || "203.0.113.10".equals(host)
                    || host.endsWith(".ts.net");
            if (!rewrite) return in;
            StringBuilder b = new StringBuilder(PRODUCTION);
            if (uri.getRawPath() != null) b.append(uri.getRawPath());
            if (uri.getRawQuery() != null) b.append('?').append(uri.getRawQuery());
            if (uri.getRawFragment() != null) b.append('#').append(uri.getRawFragment());
            return b.toString();
        } catch (Exception ignored) {
            return in;
        }
    }
}
