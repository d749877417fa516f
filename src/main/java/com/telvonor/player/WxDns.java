/*
 * Resolves host names for a shared HTTP client, either through the platform resolver or by sending
 * its own UDP queries to a server list chosen by the stored netDns setting. install creates one
 * process-wide resolver from the application context, and currentClient lazily builds one
 * OkHttpClient around it; both use double-checked locking on the class over volatile fields. lookup
 * reads the setting on every call, so a changed mode applies to the next lookup without
 * reinstalling, and keeps a per-host answer cache. buildQuery writes the query, udpLookup sends
 * it, and parseResponse with skipName reads the reply.
 */
package com.telvonor.player;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * WxDns — 进程级 DNS 解析器，由共享 client 使用。
 *
 * <p>模式由 Prefs("netDns") 决定：
 * {@code off} / {@code auto} 走系统解析；
 * {@code la} / {@code th} 预置服务器；{@code cloudflare}/{@code google}/{@code quad9} 公共 DNS；
 * {@code custom} 用户自填（netDnsCustom，逗号/分号/空白分隔的 IP）。
 * 其它模式通过 UDP/53 直接查询候选服务器并缓存结果，全部失败时回退系统解析。
 * {@link #install(android.content.Context)} 后，{@link #client} 返回共用的 client。
 */
public final class WxDns implements Dns {

    /** 进程级共享 client（懒建：连接 8s / 读 12s / 写 8s）。 */
    private static volatile OkHttpClient client;
    /** 当前 resolver（install 后非 null）。 */
    private static volatile WxDns instance;

    /** 先 install，再取共享 client；首次建好后缓存。 */
    public static OkHttpClient client(Context ctx) {
        install(ctx);
        return currentClient();
    }

    /**
     * Returns null until install has run with a non-null context; otherwise the first caller
     * builds the client inside the class lock and later callers get the cached one, so the
     * resolver and timeouts are fixed at first use.
     */
    public static OkHttpClient currentClient() {
        WxDns resolver = instance;
        if (resolver == null) return null;
        if (client == null) {
            synchronized (WxDns.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.dns(resolver);
                    builder.connectTimeout(8L, TimeUnit.SECONDS);
                    builder.readTimeout(12L, TimeUnit.SECONDS);
                    builder.writeTimeout(8L, TimeUnit.SECONDS);
                    builder.retryOnConnectionFailure(true);
                    client = builder.build();
                }
            }
        }
        return client;
    }

    /**
     * A null context is ignored and leaves the resolver unset; once a resolver exists further
     * calls do nothing, so the first non-null context is kept.
     */
    public static void install(Context ctx) {
        if (ctx == null) return;
        if (instance == null) {
            synchronized (WxDns.class) {
                if (instance == null) instance = new WxDns(ctx);
            }
        }
    }

    public static WxDns current() { return instance; }

    /**
     * Application context, so the resolver holds no activity and can still read preferences on
     * every lookup.
     */
    private final Context app;
    /**
     * Keyed by the exact host string; entries are replaced but never removed, and the concurrent
     * map lets simultaneous lookups read and write it without a lock.
     */
    private final java.util.Map<String, CacheEntry> cache =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Answer list plus an absolute expiry in epoch milliseconds, checked against
     * System.currentTimeMillis in lookup.
     */
    public static final class CacheEntry {
        final java.util.List<java.net.InetAddress> addresses;
        final long expireAt;
        public CacheEntry(java.util.List<java.net.InetAddress> addresses, long expireAt) {
            this.addresses = addresses; this.expireAt = expireAt;
        }
    }

    /**
     * Answers from the chosen servers are kept 60 s, fallback answers from the system resolver
     * only 5 s, so the servers are tried again soon.
     */
    private static final long POSITIVE_TTL_MS = 60_000L;
    private static final long NEGATIVE_TTL_MS = 5_000L;
    /**
     * Receive timeout per server; with three servers the receive waits alone add up to 3.6 s
     * before the fallback.
     */
    private static final int UDP_TIMEOUT_MS = 1200;
    /**
     * Random query IDs let udpLookup match a reply to its query.
     */
    private static final java.security.SecureRandom QUERY_ID_RANDOM = new java.security.SecureRandom();

    private WxDns(Context ctx) {
        this.app = ctx.getApplicationContext();
    }

    /**
     * 空主机名抛 UnknownHostException。off/auto 直接走系统解析；
     * 其它模式先查缓存，再逐个试候选服务器，全部失败时回退系统解析并短暂缓存。
     */
    @Override public java.util.List<java.net.InetAddress> lookup(String host) throws java.net.UnknownHostException {
        if (android.text.TextUtils.isEmpty(host)) throw new java.net.UnknownHostException("empty host");
        String mode = Prefs.get(app, "netDns", "auto");
        // off = 不启用；auto = 走系统解析（也不走本进程缓存）。
        if ("off".equals(mode) || "auto".equals(mode)) {
            return systemLookup(host);
        }

        // now is read once and serves both the cache check and the expiry of any new entry.
        long now = System.currentTimeMillis();
        CacheEntry hit = cache.get(host);
        // A hit counts only if unexpired and non-empty, e.g. an entry stored at 1000 with the
        // positive TTL serves until 61000; otherwise a fresh query runs.
        if (hit != null && hit.expireAt > now && hit.addresses != null && !hit.addresses.isEmpty()) {
            return hit.addresses;
        }

        // Servers are tried in list order and the first non-empty answer wins; an unknown mode
        // yields no servers and goes straight to the fallback.
        for (String server : serversFor(mode)) {
            try {
                java.util.List<java.net.InetAddress> addrs = udpLookup(server, host);
                if (addrs != null && !addrs.isEmpty()) {
                    cache.put(host, new CacheEntry(addrs, now + POSITIVE_TTL_MS));
                    return addrs;
                }
            } catch (Exception ignored) {
                // 该候选服务器失败，继续尝试其它服务器。
            }
        }
        // 所有候选服务器都失败：回退系统解析，结果只缓存很短时间。
        java.util.List<java.net.InetAddress> sys = systemLookup(host);
        // If the system resolver throws, nothing is cached and the UnknownHostException reaches
        // the caller.
        cache.put(host, new CacheEntry(sys, now + NEGATIVE_TTL_MS));
        return sys;
    }

    /**
     * Wraps the platform's getAllByName array as a fixed-size list.
     */
    private java.util.List<java.net.InetAddress> systemLookup(String host) throws java.net.UnknownHostException {
        return java.util.Arrays.asList(java.net.InetAddress.getAllByName(host));
    }

    /** 按模式返回候选 DNS 服务器。 */
    private java.util.List<String> serversFor(String mode) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        if (mode == null) return out;
        switch (mode) {
            case "la":
                out.add("115.84.79.71"); out.add("115.84.91.78"); break;
            case "th":
                out.add("203.159.77.77"); out.add("1.2.252.250"); out.add("1.2.252.245"); break;
            case "cloudflare":
                out.add("1.1.1.1"); out.add("1.0.0.1"); break;
            case "google":
                out.add("8.8.8.8"); out.add("8.8.4.4"); break;
            case "quad9":
                out.add("9.9.9.9"); out.add("149.112.112.112"); break;
            case "custom": {
                String raw = Prefs.get(app, "netDnsCustom", "");
                for (String tok : raw.split("[,;\\s]+")) {
                    String ip = tok.trim();
                    if (isIpLiteral(ip)) out.add(ip);
                }
                break;
            }
            default:
                break;
        }
        return out;
    }

    private static boolean isIpLiteral(String host) {
        if (android.text.TextUtils.isEmpty(host)) return false;
        String[] parts = host.split("\\.");
        if (parts.length == 4) {
            for (String p : parts) {
                try { int v = Integer.parseInt(p); if (v < 0 || v > 255) return false; }
                catch (Exception e) { return false; }
            }
            return true;
        }
        return host.contains(":") && host.length() <= 45;
    }

    /** 向指定服务器发送 UDP/53 查询并解析应答。 */
    private java.util.List<java.net.InetAddress> udpLookup(String server, String host) throws java.io.IOException {
        byte[] query = buildQuery(host);
        java.net.DatagramSocket sock = new java.net.DatagramSocket();
        try {
            sock.setSoTimeout(UDP_TIMEOUT_MS);
            sock.connect(java.net.InetAddress.getByName(server), 53);
            sock.send(new java.net.DatagramPacket(query, query.length));
            // 512 bytes is the classic UDP DNS message size; a longer datagram is cut to this
            // buffer.
            byte[] buf = new byte[512];
            java.net.DatagramPacket resp = new java.net.DatagramPacket(buf, buf.length);
            sock.receive(resp);
            int n = resp.getLength();
            // A reply whose first two bytes differ from the query ID yields an empty list, which
            // lookup treats like a failed server.
            if (n < 2 || buf[0] != query[0] || buf[1] != query[1]) {
                return new java.util.ArrayList<>(); // 应答 ID 与查询不符
            }
            return parseResponse(buf, n);
        } finally {
            sock.close();
        }
    }

    /** 构造单个 A 记录查询（随机 ID，RD=1）。 */
    private static byte[] buildQuery(String host) {
        // The 12-byte header holds the ID, flags with only recursion desired, one question and
        // zero answer, authority and additional counts.
        byte[] b = new byte[512];
        int id = QUERY_ID_RANDOM.nextInt(0x10000);
        b[0] = (byte) (id >> 8);
        b[1] = (byte) id;
        b[2] = 0x01; // RD
        b[3] = 0x00;
        b[4] = 0x00; b[5] = 0x01; // QDCOUNT=1
        b[6] = 0x00; b[7] = 0x00;
        b[8] = 0x00; b[9] = 0x00;
        b[10] = 0x00; b[11] = 0x00;
        int off = 12;
        // Each label becomes a length byte followed by its ASCII bytes, e.g. "a.bc" is written as
        // 1 'a' 2 'b' 'c'.
        String[] labels = host.toLowerCase(java.util.Locale.US).split("\\.");
        for (String l : labels) {
            byte[] lb = l.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            b[off++] = (byte) lb.length;
            System.arraycopy(lb, 0, b, off, lb.length);
            off += lb.length;
        }
        // The zero byte ends the name.
        b[off++] = 0x00;
        b[off++] = 0x00; b[off++] = 0x01; // TYPE=A
        b[off++] = 0x00; b[off++] = 0x01; // CLASS=IN
        // Only the used bytes are sent, e.g. "a.bc" gives 12 + 6 + 4 = 22 bytes.
        byte[] out = new byte[off];
        System.arraycopy(b, 0, out, 0, off);
        return out;
    }

    /** 解析 DNS 响应包，提取所有 A/AAAA 记录；不是响应时返回空列表。 */
    private static java.util.List<java.net.InetAddress> parseResponse(byte[] resp, int len) throws java.net.UnknownHostException {
        if (len < 12 || len > resp.length || (resp[2] & 0x80) == 0) return new java.util.ArrayList<>(); // 不是响应
        // Question and answer counts are big-endian 16-bit values at offsets 4 and 6.
        int qdcount = ((resp[4] & 0xff) << 8) | (resp[5] & 0xff);
        int ancount = ((resp[6] & 0xff) << 8) | (resp[7] & 0xff);
        int off = 12;
        java.util.ArrayList<java.net.InetAddress> out = new java.util.ArrayList<>();
        // Questions are stepped over; if they run past len the still-empty list is returned.
        for (int i = 0; i < qdcount; i++) {
            off = skipName(resp, off);
            off += 4; // QTYPE + QCLASS
            if (off > len) return out;
        }
        for (int i = 0; i < ancount; i++) {
            if (off >= len) break;
            off = skipName(resp, off);
            if (off + 10 > len) break;
            // After each name come 10 fixed bytes: TYPE at 0, CLASS at 2, TTL at 4 and RDLENGTH at
            // 8; the record TTL is not read, lookup applies its own.
            int type = ((resp[off] & 0xff) << 8) | (resp[off + 1] & 0xff);
            int rdlength = ((resp[off + 8] & 0xff) << 8) | (resp[off + 9] & 0xff);
            off += 10;
            if (off + rdlength > len) break;
            // Only 4-byte A and 16-byte AAAA (type 28) records are kept; other records such as
            // CNAME are skipped by rdlength, so a CNAME followed by an A record still yields the
            // address.
            if (type == 1 && rdlength == 4) {
                byte[] ip = new byte[4];
                System.arraycopy(resp, off, ip, 0, 4);
                // getByAddress builds the address from the raw bytes without a network lookup.
                out.add(java.net.InetAddress.getByAddress(ip));
            } else if (type == 28 && rdlength == 16) {
                byte[] ip = new byte[16];
                System.arraycopy(resp, off, ip, 0, 16);
                out.add(java.net.InetAddress.getByAddress(ip));
            }
            off += rdlength;
        }
        return out;
    }

    /**
     * Returns the offset just past a name: a zero byte ends it one byte later, a byte with both
     * top bits set is a two-byte pointer that also ends it, otherwise a label is stepped over;
     * e.g. 3 'w' 'w' 'w' 0 at offset 12 returns 17.
     */
    private static int skipName(byte[] buf, int off) {
        // RFC 1035 名字可由压缩指针(0xC0xx)或普通 label 组成。
        while (off < buf.length) {
            int len = buf[off] & 0xff;
            if (len == 0) { return off + 1; }
            if ((len & 0xc0) == 0xc0) { return off + 2; }
            off += 1 + len;
        }
        return off;
    }
}
