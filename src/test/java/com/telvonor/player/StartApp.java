package com.telvonor.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start command: runs the app under Robolectric against stubs/backend.py from its
 * launcher, follows each activity it starts and prints what each screen shows. The licence stays
 * refused; the ad and main screens are then started directly, behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  | ").append(((TextView) v).getText().toString().replace("\n", " / ")).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static Activity show(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 40; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(100); }
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        System.out.println("== " + type.getName() + (a.isFinishing() ? " (finished)" : "") + "\n" + out);
        return a;
    }

    private static Activity follow(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return show(type, next);
    }

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = StandIn.useAsServer(app);
        Prefs.set(app, "token", "DEMO-TOKEN");
        Activity a = show(SplashActivity.class, new Intent(app, SplashActivity.class));
        while ((a = follow(a)) != null) { }
        LoginActivity login = (LoginActivity) show(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((TextView) login.findViewById(R.id.et_code)).setText("DEMO123");
        login.findViewById(R.id.btn_login).performClick();
        for (int i = 0; i < 30; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        System.out.println("== player login after submitting a code\n  | " + ((TextView) login.findViewById(R.id.tv_msg)).getText() + "\n");

        System.out.println("-- past the licence check --\n");
        JSONObject ad = AdActivity.fetchAd(app, base);
        show(AdActivity.class, new Intent(app, AdActivity.class).putExtra("ad_type", ad.optString("type"))
                .putExtra("ad_url", base + ad.optString("url")).putExtra("ad_duration", ad.optInt("duration"))
                .putExtra("ad_skip", ad.optInt("skip")).putExtra("campaign_id", ad.optString("campaignId")).putExtra("server", base));
        Prefs.set(app, "sources", "[\"" + base + "/static/playlist.m3u\"]");
        Activity main = show(MainActivity.class, new Intent(app, MainActivity.class));
        Player p = ((PlayerView) main.findViewById(R.id.player_view)).getPlayer();
        StandIn.await(p::isPlaying);
        System.out.println("== main screen's player\n  | " + (p.getPlaybackState() == Player.STATE_READY ? "READY" : "state " + p.getPlaybackState())
                + ", playing: " + p.isPlaying() + ", " + ((TextView) main.findViewById(R.id.tv_cur_line)).getText() + ", " + p.getCurrentMediaItem().localConfiguration.uri + "\n");
    }
}
