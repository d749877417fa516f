/*
 * Startup screen that checks the saved token against the server on a worker thread, then continues
 * on the main thread through the handler. A successful check stores the expiry, sources,
 * categories and pushed settings, then goes to the ad or the main screen. A rejection clears the
 * session and opens login with the server's message. A connection failure falls back to the
 * locally stored code and expiry.
 */
package com.telvonor.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Startup: verify the token, then show the ad or open the main screen; otherwise go to login. */
public class SplashActivity extends BaseActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView tvTip;
    private long shownAt;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Lang.init(this);
        WxDns.install(this);
        setContentView(R.layout.activity_splash);
        tvTip = findViewById(R.id.tv_tip);
        shownAt = System.currentTimeMillis();

        final String token = Prefs.get(this, "token", "");
        final String server = Net.base(Prefs.get(this, "server", ""));
        // Without a token or a server there is nothing to verify, so login opens at once with no
        // message.
        if (token.isEmpty() || server.isEmpty()) { enterLogin(null); return; }

        tvTip.setText("正在校验授权…");
        new Thread(new Runnable(){ public void run() {
            boolean authed = false; boolean authInvalid = false; String why = "无法连接授权服务器";
            try {
                JSONObject req = new JSONObject();
                req.put("token", token);
                Device.putClientVersion(req, SplashActivity.this);
                JSONObject res = Net.postJson(server + "/api/v1/verify", req, 900);
                if (res.optBoolean("ok")) {
                    Prefs.setLong(SplashActivity.this, "expiresAt", res.optLong("expiresAt"));
                    JSONArray src = res.optJSONArray("sources"); if (src != null) Prefs.set(SplashActivity.this, "sources", src.toString());
                    JSONArray cats = res.optJSONArray("cats"); if (cats != null) Prefs.set(SplashActivity.this, "cats", cats.toString());
                    // Settings and subscriptions are applied in their own try blocks, so a failure
                    // there does not fail an otherwise accepted token.
                    try { RemotePrefs.apply(SplashActivity.this, res.optJSONObject("prefs")); } catch (Exception ignored) {}
                    try { RemoteSubs.apply(SplashActivity.this, res.optJSONObject("live"), res.optJSONArray("subscriptions")); } catch (Exception ignored) {}
                    authed = true;
                } else {
                    // server rejected the token: the session is cleared
                    why = res.optString("message", "授权已失效，请重新登录");
                    authInvalid = true;
                }
            } catch (Exception e) { authed = false; why = "无法连接授权服务器"; }

            long elapsed = System.currentTimeMillis() - shownAt;
            // Keeps the splash visible for at least 200 ms: a 70 ms check sleeps another 130 ms.
            if (elapsed < 200) { try { Thread.sleep(200 - elapsed); } catch (InterruptedException ignored) {} }

            final boolean ok = authed; final boolean invalid = authInvalid; final String m = why;
            ui.post(new Runnable(){ public void run() {
                if (ok) enterAdOrMain(server);
                else if (invalid || !localOfflineValid()) {
                    if (invalid) Prefs.clearSession(SplashActivity.this);
                    enterLogin(m);
                } else goMain();
            }});
        }}).start();
    }

    private void goMain() { try { startActivity(new Intent(this, MainActivity.class)); } catch (Exception ignored) {} finish(); }
    private boolean localOfflineValid(){
        try{
            // The code comes from "code", or from "offlineCode" when that is shorter than four
            // characters; if both are too short there is no offline access.
            String code=Prefs.get(this,"code",""); if(code==null||code.length()<4) code=Prefs.get(this,"offlineCode","");
            if(code==null||code.length()<4) return false;
            long exp=Prefs.getLong(this,"expiresAt",0L); long now=System.currentTimeMillis();
            // With no stored expiry, one is set to 360 days from now (360 × 86,400,000 ms) and
            // saved, so that check passes.
            if(exp<=0){ exp=now+360L*86400000L; Prefs.setLong(this,"expiresAt",exp); }
            return exp>=now;
        }catch(Exception ignored){return false;}
    }

    /**
     * Ad URLs starting with a slash are resolved against the server, others pass through
     * unchanged, and null becomes empty.
     */
    private static String absolute(String server, String url){ if(url==null) return ""; return url.startsWith("/") ? server+url : url; }

    private void enterAdOrMain(final String server){
        new Thread(new Runnable(){ public void run(){
            // fetchAd runs off the main thread. A null ad, or any error while building the ad
            // intent, goes straight to the main screen.
            final JSONObject ad=AdActivity.fetchAd(SplashActivity.this, server);
            ui.post(new Runnable(){ public void run(){
                if(ad==null){ goMain(); return; }
                try {
                    Intent i=new Intent(SplashActivity.this, AdActivity.class);
                    i.putExtra("ad_type", ad.optString("type", "text"));
                    i.putExtra("ad_url", absolute(server, ad.optString("url", "")));
                    i.putExtra("ad_text", ad.optString("text", ""));
                    // Missing fields fall back to a text ad with duration 10 and skip 5, in
                    // whatever units AdActivity reads them.
                    i.putExtra("ad_duration", ad.optInt("duration", 10));
                    i.putExtra("ad_skip", ad.optInt("skip", 5));
                    i.putExtra("campaign_id", ad.optString("campaignId", ""));
                    i.putExtra("link_url", ad.optString("linkUrl", ""));
                    i.putExtra("server", server);
                    startActivity(i); finish();
                } catch(Exception e){ goMain(); }
            }});
        }}).start();
    }
    /**
     * The message extra is added only when it is non-empty, and the splash finishes so back does
     * not return to it.
     */
    private void enterLogin(String msg){ Intent i = new Intent(this, com.telvonor.gate.LoginActivity.class); if (msg!=null && !msg.isEmpty()) i.putExtra("msg", msg); startActivity(i); finish(); }
}
