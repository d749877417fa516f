import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Build step: writes assets/wx_pinyin.tsv, the local pinyin table WxI18n reads, from pinyin4j.
 * One line per CJK Unified Ideograph (U+4E00..U+9FFF) that has a reading: the character, a tab
 * and its first reading with tone marks, e.g. "电	diàn".
 *
 *   java -cp pinyin4j.jar src/build/PinyinTable.java OUT
 */
public class PinyinTable {
    public static void main(String[] args) throws Exception {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        try (PrintWriter out = new PrintWriter(args[0], StandardCharsets.UTF_8)) {
            for (char c = '\u4e00'; c <= '\u9fff'; c++) {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                // pinyin4j marks the third tone with a breve (ă); pinyin, and the table as it was, use a caron (ǎ).
                if (readings != null && readings.length > 0) out.print(c + "\t" + readings[0].replace('ă', 'ǎ')
                        .replace('ĕ', 'ě').replace('ĭ', 'ǐ').replace('ŏ', 'ǒ').replace('ŭ', 'ǔ') + "\n");
            }
        }
    }
}
