/*
 * Walks the app screen by screen and prints each screen's visible texts instead of asserting.
 * start() opens SplashActivity with a stored server and token and follows each activity it starts
 * until none is started. If the chain stops at the gate's login, it exercises that login, and then
 * it submits a code on the player login. It then builds AdActivity's extras from the ad JSON the
 * backend returns and opens MainActivity with a playlist source, waiting until the player plays.
 * print runs the looper for a fixed stretch first, so replies that arrive late are on screen
 * before the texts are collected.
 */
package com.telvonor.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: runs the app under Robolectric against stubs/backend.py from its
 * launcher, follows each activity it starts and prints what each screen shows. The licence stays
 * refused (the gate's application is rejected, a made-up code refused); the ad and main screens are
 * then started directly, behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Walks the views depth first. An invisible view hides its whole subtree, empty texts are
     * skipped, and newlines become " / " so that each text prints on one line.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  | ").append(((TextView) v).getText().toString().replace("\n", " / ")).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first visible view of the type showing the text, or showing anything when text is null. */
    private static TextView find(View v, Class<? extends TextView> type, String text) {
        // Invisible subtrees are not searched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return (TextView) v;
        // Children are searched in order, so the first match in depth-first order is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the screen run for 4 s, then prints what it shows. */
    private static void print(String title, ActivityController<? extends Activity> c) throws Exception {
        // Forty steps of 100 ms, in both looper time and real sleep, give about 4 s for HTTP
        // replies to arrive and be posted to the main thread.
        for (int i = 0; i < 40; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(100); }
        StringBuilder out = new StringBuilder();
        texts(c.get().getWindow().getDecorView(), out);
        System.out.println("== " + title + (c.get().isFinishing() ? " (finished)" : "") + "\n" + out);
    }

    private static ActivityController<? extends Activity> show(Class<? extends Activity> type, Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        print(type.getName(), c);
        return c;
    }

    /** The licence gate against the stand-in: a made-up code, an empty one, then English. */
    private static void tryGate(ActivityController<? extends Activity> gate) throws Exception {
        for (String code : new String[]{"DEMO123", ""}) {
            // Sets the first visible EditText to the code, then clicks the view labelled with the
            // activate text.
            find(gate.get().getWindow().getDecorView(), EditText.class, null).setText(code);
            // The button is found by its exact label. If the label is not found, find returns null
            // and performClick throws NullPointerException.
            find(gate.get().getWindow().getDecorView(), TextView.class, "激活授权").performClick();
            print("gate after activating with the code \"" + code + "\"", gate);
        }
        ((View) find(gate.get().getWindow().getDecorView(), TextView.class, "English").getParent()).performClick();
        print("gate after the English flag", gate);
        // Sets the language back to zh before the next screens are shown and printed.
        Lang.set(gate.get(), "zh");
    }

    private static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // Returning null ends the chain: nothing was started, or the intent names no component.
        if (next == null || next.getComponent() == null) return null;
        // Loads the activity class named in the intent, so any screen in the chain can be built
        // with that same intent.
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return show(type, next);
    }

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = StandIn.useAsServer(app);
        Prefs.set(app, "token", "DEMO-TOKEN");
        ActivityController<? extends Activity> c = show(SplashActivity.class, new Intent(app, SplashActivity.class));
        // Each started activity replaces c, so c ends on the last screen reached.
        for (ActivityController<? extends Activity> next; (next = follow(c.get())) != null; ) c = next;
        if (c.get() instanceof com.telvonor.gate.LoginActivity) tryGate(c);
        LoginActivity login = (LoginActivity) show(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        ((TextView) login.findViewById(R.id.et_code)).setText("DEMO123");
        login.findViewById(R.id.btn_login).performClick();
        // Allows about 3 s for the login reply. No condition is awaited because the outcome is
        // only printed.
        for (int i = 0; i < 30; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        System.out.println("== player login after submitting a code\n  | " + ((TextView) login.findViewById(R.id.tv_msg)).getText() + "\n");

        System.out.println("-- past the licence check --\n");
        // The ad JSON supplies the extras, and its url is prefixed with base.
        JSONObject ad = AdActivity.fetchAd(app, base);
        show(AdActivity.class, new Intent(app, AdActivity.class).putExtra("ad_type", ad.optString("type"))
                .putExtra("ad_url", base + ad.optString("url")).putExtra("ad_duration", ad.optInt("duration"))
                .putExtra("ad_skip", ad.optInt("skip")).putExtra("campaign_id", ad.optString("campaignId")).putExtra("server", base));
        // Here sources is a plain array of url strings, unlike the objects with a url field used
        // in MainActivityTest.
        Prefs.set(app, "sources", "[\"" + base + "/static/playlist.m3u\"]");
        Activity main = show(MainActivity.class, new Intent(app, MainActivity.class)).get();
        Player p = ((PlayerView) main.findViewById(R.id.player_view)).getPlayer();
        // Waits until the player plays and fails after 15 s through the assertion in
        // StandIn.await.
        StandIn.await(p::isPlaying);
        System.out.println("== main screen's player\n  | " + (p.getPlaybackState() == Player.STATE_READY ? "READY" : "state " + p.getPlaybackState())
                + ", playing: " + p.isPlaying() + ", " + ((TextView) main.findViewById(R.id.tv_cur_line)).getText() + ", " + p.getCurrentMediaItem().localConfiguration.uri + "\n");
    }
}
