package com.telvonor.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LangTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void backToChinese() { Lang.set(app, "zh"); }

    @Test public void groupAndChannelNamesUseWxI18nsStoredTranslations() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "wxi18n_en.tsv"))) {
            out.write("新闻联播\tNews Broadcast\n新闻\tNews\n".getBytes("UTF-8"));
        }
        Lang.init(app);
        assertEquals("新闻联播", Lang.g("新闻联播"));
        Lang.set(app, "EN");
        assertEquals("en", Lang.code());
        assertEquals("News Broadcast", Lang.g("新闻联播"));
        assertEquals("News Broadcast", Lang.chan("新闻联播"));
        assertEquals("CCTV-1 综合", Lang.chan("CCTV-1（高清）"));
        assertEquals("未知", Lang.g("未知"));
    }

    @Test public void pinyinModeReadsTheBundledTable() {
        Lang.set(app, "py");
        assertEquals("diàn shì，", WxI18n.pinyin("电视，"));
        assertEquals("xīn wén tái", WxI18n.tr(app, "新闻台"));
        assertEquals("qī cǎi shòu quán guǎn lǐ", WxI18n.pinyin("七彩授权管理"));
        assertEquals("tw", Lang.normalize("zh_HK"));
        assertEquals("", Lang.normalize("xx"));
    }
}
