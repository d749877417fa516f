/*
 * Robolectric tests of Lang and WxI18n: stored translation tables, pinyin from the bundled table,
 * the provider's later answer replacing the local reading, and results kept in the file of the
 * language they were asked for.
 */
package com.telvonor.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LangTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The language persists between tests, so each one ends back on "zh".
     */
    @After public void backToChinese() { Lang.set(app, "zh"); }

    @Test public void groupAndChannelNamesUseWxI18nsStoredTranslations() throws Exception {
        // The table must be in the files dir before Lang.init reads it.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "wxi18n_en.tsv"))) {
            out.write("新闻联播\tNews Broadcast\n新闻\tNews\n".getBytes("UTF-8"));
        }
        Lang.init(app);
        assertEquals("新闻联播", Lang.g("新闻联播"));
        Lang.set(app, "EN");
        // Codes are normalized: "EN" becomes "en".
        assertEquals("en", Lang.code());
        assertEquals("News Broadcast", Lang.g("新闻联播"));
        assertEquals("News Broadcast", Lang.chan("新闻联播"));
        assertEquals("CCTV-1 综合", Lang.chan("CCTV-1（高清）"));
        // Text with no entry comes back unchanged.
        assertEquals("未知", Lang.g("未知"));
    }

    @Test public void pinyinModeReadsTheBundledTable() {
        Lang.set(app, "py");
        // Syllables are joined by spaces. The fullwidth comma lies outside the CJK range the table
        // covers, so it passes through.
        assertEquals("diàn shì，", WxI18n.pinyin("电视，"));
        assertEquals("xīn wén tái", WxI18n.tr(app, "新闻台"));
        // Third tones use the caron that PinyinTable writes.
        assertEquals("qī cǎi shòu quán guǎn lǐ", WxI18n.pinyin("七彩授权管理"));
        assertEquals("tw", Lang.normalize("zh_HK"));
        // An unknown locale normalizes to "".
        assertEquals("", Lang.normalize("xx"));
    }

    @Test public void theProvidersPinyinReplacesTheLocalReadingOnScreen() throws Exception {
        StandIn.base();
        Lang.set(app, "py");
        Lang.init(app);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView v = new TextView(a);
        v.setText("新闻台");
        a.setContentView(v);
        // The first scans show the local reading at once and ask the provider, which answers later.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals("xīn wén tái", v.getText().toString());
        // The provider's answer then replaces it.
        StandIn.await(() -> v.getText().toString().equals("[ai] 65b0 95fb 53f0"));
    }

    @Test public void aResultForALanguageLeftMeanwhileStaysInItsOwnFile() throws Exception {
        StandIn.base();
        Lang.set(app, "en");
        // The request is made in English, then the language changes before the answer arrives.
        WxI18n.requestBatch(app, List.of("新闻台"));
        Lang.set(app, "ja");
        File en = new File(app.getFilesDir(), "wxi18n_en.tsv");
        StandIn.await(() -> en.length() > 0);
        assertEquals("新闻台\t[en] 65b0 95fb 53f0\n", Files.readString(en.toPath()));
        // No Japanese table exists, so the text stays untranslated.
        assertEquals("新闻台", WxI18n.tr(app, "新闻台"));
    }
}
