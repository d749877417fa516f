/*
 * Shows a splash ad as a video, an image or plain text, chosen from intent extras, and then hands
 * off to MainActivity. A once-per-second tick on the main-thread handler counts `remain` down and
 * redraws the countdown and skip labels. The page leaves when the count reaches zero, when the
 * skip button is pressed, or when OK/Enter/Back is pressed; all three go through finishAndEnter,
 * which the done flag limits to a single run. The static fetchAd asks the server whether an
 * enabled splash ad exists. When a campaign id is present, impressions and clicks are reported to
 * the server on background threads.
 */
package com.telvonor.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import base.BaseActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 开屏广告页（TV 版）。
 * - 图片广告：全屏 ImageView 显示
 * - 视频广告：ExoPlayer 全屏播放
 * - 文本广告：居中显示
 * - 广告结束 / 跳过按钮 → 进入 MainActivity
 * - OK 键 / 返回键直接进入 MainActivity
 */
public class AdActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; the starter of this activity must put values under
     * exactly these names.
     */
    public static final String EX_TYPE         = "ad_type";
    public static final String EX_URL          = "ad_url";
    public static final String EX_TEXT         = "ad_text";
    public static final String EX_DURATION     = "ad_duration";  // 总秒数
    public static final String EX_SKIP         = "ad_skip";      // 几秒后可跳过
    public static final String EX_CAMPAIGN_ID  = "campaign_id";
    public static final String EX_LINK         = "link_url";
    public static final String EX_SERVER       = "server";

    /**
     * Main-looper handler that carries both the countdown tick and the image-loader's result post,
     * so clearing all its callbacks stops both.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ImageView ivAd;
    private PlayerView pvAd;
    private TextView  tvAdText;
    private TextView  tvCount;
    private TextView  btnSkip;
    private ExoPlayer player;

    private int total = 10;       // 总秒数
    private int skipAt = 5;       // 跳过可用秒数
    /**
     * Seconds left. It starts at total, loses one per tick, and feeds both tvCount and the skip
     * label.
     */
    private int remain = 10;
    /** 退出标记：finishAndEnter 之后置 true，防止延迟回调触发二次 finish */
    private boolean done = false;
    private String campaignId = "";
    private String linkUrl = "";
    private String server = "";

    /**
     * Each run decrements remain, exits at zero, and otherwise redraws and reschedules itself.
     * With total 3, runs at 1s, 2s and 3s leave remain at 2, 1 and 0, and the third run calls
     * finishAndEnter. The done check makes a tick that was already queued do nothing after exit.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (done) return;
            remain--;
            if (remain <= 0) {
                finishAndEnter();
                return;
            }
            refresh();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Returns the "ad" object only when the reply has ok true and ad.enabled true. A null context,
     * a null or empty server, a network error or a parse failure all give null.
     */
    public static JSONObject fetchAd(Context context, String serverIn) {
        try {
            if (context == null || serverIn == null || serverIn.isEmpty()) return null;
            String deviceId = Device.id(context);
            String url = Net.base(serverIn) + "/api/v1/ad?slot=splash&app=tv"
                    + "&deviceId=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8");
            JSONObject json = new JSONObject(Net.getText(url, 3000));
            if (!json.optBoolean("ok")) return null;
            JSONObject ad = json.optJSONObject("ad");
            return ad != null && ad.optBoolean("enabled", false) ? ad : null;
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of these four keys is consumed, and it exits at once whatever the
        // countdown shows. Every other key falls through to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || key == KeyEvent.KEYCODE_BACK) {
                finishAndEnter();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_ad);

        ivAd      = findViewById(R.id.iv_ad);
        pvAd      = findViewById(R.id.pv_ad);
        tvAdText  = findViewById(R.id.tv_ad_text);
        tvCount   = findViewById(R.id.tv_ad_count);
        btnSkip   = findViewById(R.id.btn_ad_skip);

        Intent in  = getIntent();
        String type = in.getStringExtra(EX_TYPE);
        String url  = in.getStringExtra(EX_URL);
        String txt  = in.getStringExtra(EX_TEXT);
        // Duration is floored at 3 seconds and the skip offset is clamped into 0..total. For
        // example, duration 2 and skip 8 give total 3 and skipAt 3.
        total   = Math.max(3, in.getIntExtra(EX_DURATION, 10));
        skipAt  = Math.max(0, Math.min(in.getIntExtra(EX_SKIP, 5), total));
        remain  = total;
        campaignId = in.getStringExtra(EX_CAMPAIGN_ID);
        if (campaignId == null) campaignId = "";
        linkUrl = in.getStringExtra(EX_LINK);
        if (linkUrl == null) linkUrl = "";
        server = in.getStringExtra(EX_SERVER);
        // If the extra is missing or empty, the saved "server" preference is used instead. Either
        // way the value is normalized before trackAd builds URLs from it.
        if (server == null || server.length() == 0) server = Prefs.get(this, "server", "");
        server = ServerPolicy.normalize(server);

        // 点击事件：任何形态都可以点开链接
        View.OnClickListener openLink = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The click is reported before opening, so it is tracked even when linkUrl is
                // blank and nothing opens.
                trackAd("click");
                openLink();
            }
        };
        ivAd.setOnClickListener(openLink);
        pvAd.setOnClickListener(openLink);
        tvAdText.setOnClickListener(openLink);

        // Video and image types need a non-empty url. Anything else shows txt, or a default title
        // when txt is empty. If setup throws, the raw txt is shown, which may be empty.
        try {
            if ("video".equals(type) && url != null && !url.isEmpty()) {
                showVideo(url);
            } else if ("image".equals(type) && url != null && !url.isEmpty()) {
                showImage(url);
            } else {
                showText(txt == null || txt.isEmpty() ? Lang.t("万象授权系统") : txt);
            }
        } catch (Exception e) {
            showText(txt == null ? "" : txt);
        }

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishAndEnter(); }
        });
        // Draws the starting count before the first tick, logs the impression, and schedules the
        // first tick one second out.
        refresh();
        trackAd("imp");
        ui.postDelayed(tick, 1000);
    }

    private void refresh() {
        tvCount.setText(Lang.f("%ds 后自动关闭", remain));
        // While remain is above skipAt, the label counts down to the skip offset; for example,
        // remain 8 and skipAt 5 show 3s. Focus is pulled back to the button on every refresh.
        if (remain > skipAt) {
            btnSkip.setText(Lang.f("跳过 %ds", remain - skipAt));
            btnSkip.setVisibility(View.VISIBLE);
        } else {
            btnSkip.setText(Lang.t("跳过"));
            btnSkip.setVisibility(View.VISIBLE);
        }
        if (!btnSkip.hasFocus()) btnSkip.requestFocus();
    }

    private void showImage(final String imgUrl) {
        ivAd.setVisibility(View.VISIBLE);
        // 简单加载：使用 HttpURLConnection 直接 decode
        // Downloads and decodes on a new thread because Android forbids network access on the main
        // thread. The result is posted back to the UI thread; a null bitmap, from a failure or
        // undecodable data, swaps in failure text.
        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                HttpURLConnection c = null;
                InputStream in = null;
                try {
                    URL u = new URL(imgUrl);
                    c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(12000);
                    c.setInstanceFollowRedirects(true);
                    in = c.getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                } finally {
                    try { if (in != null) in.close(); } catch (Exception ignored) {}
                    try { if (c != null) c.disconnect(); } catch (Exception ignored) {}
                }
                final Bitmap bmp2 = bmp;
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (bmp2 != null) ivAd.setImageBitmap(bmp2);
                        else showText(Lang.t("广告加载失败"));
                    }
                });
            }
        }).start();
    }

    private void showText(String t) {
        tvAdText.setText(t);
        tvAdText.setVisibility(View.VISIBLE);
    }

    /**
     * The player is muted and loops forever. The countdown, not the clip length, decides when the
     * page closes, and the player lives until finishAndEnter or onDestroy releases it.
     */
    private void showVideo(String videoUrl) {
        pvAd.setVisibility(View.VISIBLE);
        player = new ExoPlayer.Builder(this).build();
        pvAd.setPlayer(player);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setVolume(0f);
        player.setMediaItem(MediaItem.fromUri(videoUrl));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * This is the single exit path. It cancels pending ticks and posts, releases the player,
     * starts MainActivity and finishes. If starting MainActivity fails, the activity still
     * finishes.
     */
    private void finishAndEnter() {
        if (done) return;     // 已经走过一次 exit 流程，避免二次 startActivity + finish
        done = true;
        ui.removeCallbacksAndMessages(null);
        try { if (player != null) { player.release(); player = null; } } catch (Exception ignored) {}
        try { startActivity(new Intent(this, MainActivity.class)); } catch (Exception ignored) {}
        finish();
    }

    private void openLink() {
        // A blank link does nothing. Errors such as no app handling the URI are swallowed.
        if (linkUrl == null || linkUrl.trim().length() == 0) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Skipped when there is no campaign id or no base URL. Otherwise it posts slot, event ("imp"
     * or "click"), deviceId and campaignId as JSON on a named thread, ignoring errors.
     */
    private void trackAd(final String eventName) {
        if (campaignId == null || campaignId.length() == 0) return;
        final String base = Net.base(server);
        if (base.length() == 0) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("slot", "splash");
                    body.put("event", eventName);
                    body.put("deviceId", Device.id(AdActivity.this));
                    body.put("campaignId", campaignId);
                    Net.postJson(base + "/api/v1/ad/track", body, 3000);
                } catch (Exception ignored) {}
            }
        }, "tv-ad-track").start();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Removes ticks and posts when destruction did not go through finishAndEnter.
        ui.removeCallbacksAndMessages(null);
        // 作为 finishAndEnter 自然流程之外的兜底清理：如果 finishAndEnter 走过，player 已被置 null
        try { if (player != null) { player.release(); player = null; } } catch (Exception ignored) {}
    }
}
