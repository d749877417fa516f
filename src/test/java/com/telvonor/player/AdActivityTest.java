/*
 * Robolectric tests of AdActivity: an image ad served by the StandIn server, and a text ad that
 * closes itself when its countdown ends.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    @Test public void showsTheServedImageAdCountsDownTracksAndSkipsToMain() throws Exception {
        String base = StandIn.useAsServer(RuntimeEnvironment.getApplication());
        // The intent is filled the way a caller would fill it, from the server's ad fields.
        JSONObject ad = AdActivity.fetchAd(RuntimeEnvironment.getApplication(), base);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .putExtra("ad_type", ad.getString("type")).putExtra("ad_url", base + ad.getString("url"))
                .putExtra("ad_duration", ad.getInt("duration")).putExtra("ad_skip", ad.getInt("skip"))
                .putExtra("campaign_id", "test-" + System.nanoTime()).putExtra("server", base);
        final AdActivity a = Robolectric.buildActivity(AdActivity.class, i).setup().get();
        final ImageView iv = a.findViewById(R.id.iv_ad);
        assertEquals(View.VISIBLE, iv.getVisibility());
        // These are the texts right after setup, before any time passes.
        assertEquals("5s 后自动关闭", ((TextView) a.findViewById(R.id.tv_ad_count)).getText().toString());
        assertEquals("跳过 2s", ((TextView) a.findViewById(R.id.btn_ad_skip)).getText().toString());
        // The image loads in the background.
        StandIn.await(() -> iv.getDrawable() instanceof BitmapDrawable);
        final String campaign = i.getStringExtra("campaign_id");
        StandIn.await(() -> {
            // Polls the track endpoint until it lists this campaign; a failed request counts as
            // not yet.
            try { return Net.getText(base + "/api/v1/ad/track", 3000).contains(campaign); } catch (Exception e) { return false; }
        });
        a.findViewById(R.id.btn_ad_skip).performClick();
        // Skipping starts MainActivity and finishes the ad.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void theCountdownEndsThePage() {
        // A text-only ad with a 1 s duration.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra("ad_duration", 1).putExtra("ad_text", "文字广告");
        AdActivity a = Robolectric.buildActivity(AdActivity.class, i).setup().get();
        assertEquals("文字广告", ((TextView) a.findViewById(R.id.tv_ad_text)).getText().toString());
        // Advances the main looper 3 s, past the countdown.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }
}
