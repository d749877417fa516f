/*
 * Validates offline activation codes without any network access. parse normalises the input and
 * accepts two 14-character forms. SPD codes carry days, a name and a location, and are checked
 * only against character patterns. WXD codes carry days, a tag and a signature, and the signature
 * must equal sig's four-character encoding of an HMAC-SHA256 over the days and tag. A valid code
 * yields a Code with days and display text; anything else yields null.
 */
package com.telvonor.gate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** 离线激活码解析（无需联网）。兼容 HMAC 校验的标准码 WXD 与带门店名/地址交互码 SPD。 */
final class Offline {
    private static final String SECRET = "OFFLINE_HMAC_SECRET_PLACEHOLDER";
    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    public static final class Code {
        /**
         * For WXD codes, name and loc are empty strings.
         */
        final int days; final String text; final String name; final String loc;
        public Code(int days, String text, String name, String loc) {
            this.days = days; this.text = text; this.name = name; this.loc = loc;
        }
    }

    /** 解析并校验；无效返回 null。 */
    public static Code parse(String raw) {
        if (raw == null) return null;
        // Drops every character outside A-Z and 0-9, so "spd-030-cabc-wxyz" becomes
        // "SPD030CABCWXYZ".
        String n = raw.toUpperCase().replaceAll("[^A-Z0-9]", "");
        // Layout: "SPD" at 0-2, days at 3-5, 'C' at 6, name at 7-9, 'W' at 10, loc at 11-13.
        if (n.length() == 14 && n.startsWith("SPD") && n.charAt(6) == 'C' && n.charAt(10) == 'W') {
            String daySegment = n.substring(3, 6);
            String name = n.substring(7, 10);
            String loc = n.substring(11, 14);
            if (!daySegment.matches("\\d{3}")) return null;
            if (!name.matches("[A-Z]{3}")) return null;
            if (!loc.matches("[A-Z]{3}")) return null;
            int days;
            try { days = Integer.parseInt(daySegment); } catch (Exception e) { return null; }
            // Rejects "000"; three digits cannot exceed 999.
            if (days < 1 || days > 999) return null;
            return new Code(days, "SP-D" + daySegment + "-C" + name + "-W" + loc, name, loc);
        }
        if (n.length() != 14 || !n.startsWith("WXD")) return null;
        String dayStr = n.substring(3, 6), tag = n.substring(6, 10), sig = n.substring(10, 14);
        if (!dayStr.matches("\\d{3}") || !tag.matches("[0-9A-Z]{4}")) return null;
        int days;
        try { days = Integer.parseInt(dayStr); } catch (Exception e) { return null; }
        if (days < 1 || days > 999) return null;
        // If sig fails and returns an empty string, every WXD code is rejected.
        String expect = sig(days, tag); if (expect.isEmpty() || !expect.equals(sig)) return null;
        return new Code(days, "WX-D" + dayStr + "-" + tag + "-" + sig, "", "");
    }

    private static String sig(int days, String tag) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
            // Days are re-padded to three digits, so days 30 with tag AB12 signs "WXD030-AB12".
            String ctx = "WXD" + pad3(days) + "-" + tag;
            byte[] full = mac.doFinal(ctx.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            long bits = 0L; int count = 0;
            // Emits 5-bit groups from the most significant bit down. After three bytes (24 bits)
            // four symbols exist, so only the first 20 bits are used, and each index 0..31 selects
            // one of ALPHABET's 32 characters.
            for (int i = 0; i < full.length && sb.length() < 4; i++) {
                bits = (bits << 8) | (full[i] & 0xFF); count += 8;
                while (count >= 5 && sb.length() < 4) { count -= 5; int idx = (int)((bits >>> count) & 31); sb.append(ALPHABET.charAt(idx)); }
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * 7 becomes "007", while values of three or more digits are returned unchanged.
     */
    private static String pad3(int v) { String s = String.valueOf(v); while (s.length() < 3) s = "0" + s; return s; }

    public Offline() {}
}
