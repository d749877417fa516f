/*
 * Blocking HTTP helpers for fetching text and posting JSON. Each call asks WxDns.currentClient()
 * for an OkHttpClient and uses it when one is returned. Otherwise it falls back to
 * HttpURLConnection with the caller's timeout. On Android these calls must run off the main
 * thread. base normalizes a typed server address into a scheme-prefixed root without trailing
 * slashes.
 */
package com.telvonor.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Net {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * connectMs is used only on the fallback path; the OkHttp path keeps the client's own
     * timeouts. Any status outside 200–299 there becomes an IOException.
     */
    public static String getText(String url, int connectMs) throws IOException {
        OkHttpClient oc = WxDns.currentClient();
        if (oc == null) return getHttpUrlConnection(url, connectMs);
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) TelvoNorPlayer/1.0")
                .build();
        try (Response r = oc.newCall(req).execute()) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            ResponseBody rb = r.body();
            return rb == null ? "" : rb.string();
        }
    }

    /**
     * An error status whose body starts with "{" is returned as parsed JSON rather than thrown.
     * For example, 403 with an {"ok":false,...} body comes back as that object, while 502 with an
     * HTML page throws "HTTP 502", so callers must inspect the result.
     */
    public static JSONObject postJson(String url, JSONObject body, int timeoutMs) throws IOException, JSONException {
        OkHttpClient oc = WxDns.currentClient();
        if (oc == null) return postHttpUrlConnection(url, body, timeoutMs);
        Request req = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, body.toString()))
                .header("Accept", "application/json")
                .build();
        try (Response r = oc.newCall(req).execute()) {
            ResponseBody rb = r.body();
            String s = rb == null ? "" : rb.string();
            // 错误响应不是 JSON 时按 HTTP 错误处理
            if (r.code() >= 400 && !s.trim().startsWith("{")) {
                throw new IOException("HTTP " + r.code());
            }
            // An empty body yields a synthetic object with ok false and a message carrying the
            // status code. A non-object body on success throws JSONException.
            if (s.trim().isEmpty()) {
                return new JSONObject("{\"ok\":false,\"message\":\"服务器无响应（HTTP " + r.code() + "）\"}");
            }
            return new JSONObject(s);
        }
    }

    public static String base(String raw) {
        String b = (raw == null ? "" : raw).trim();
        if (b.isEmpty()) return "";
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://" + b;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    private static String getHttpUrlConnection(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TelvoNorPlayer/1.0");
            int code = c.getResponseCode();
            // Redirects are followed first, so only the final status is checked; codes of 400 and
            // above throw.
            if (code >= 400) throw new IOException("HTTP " + code);
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static JSONObject postHttpUrlConnection(String url, JSONObject body, int timeoutMs) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setDoOutput(true);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) { os.write(data); }
            int code = c.getResponseCode();
            // Reads the error stream for codes of 400 and above so the server's JSON error body
            // can be parsed. Unlike the OkHttp path, a non-JSON error body here ends in
            // JSONException, not "HTTP n".
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String s = read(is);
            if (s == null || s.trim().isEmpty()) {
                return new JSONObject("{\"ok\":false,\"message\":\"服务器无响应（HTTP " + code + "）\"}");
            }
            return new JSONObject(s);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Decodes as UTF-8 line by line, so CRLF becomes LF and a trailing newline is always appended.
     * A null stream gives "".
     */
    private static String read(InputStream is) throws IOException {
        if (is == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line).append('\n');
        r.close();
        return sb.toString();
    }
}
