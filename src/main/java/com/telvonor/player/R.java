package com.telvonor.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_root = 0x7f08005e;
        public static int bg_card = 0x7f080050;
        public static int bg_input = 0x7f080054;
        public static int bg_btn = 0x7f08004f;
        public static int bg_chip = 0x7f080053;
        public static int bg_pull = 0x7f08005d;
        public static int splash_lao = 0x7f0800cf;
        public static int bg_overlay = 0x7f08005c;
        public static int bg_num = 0x7f08005a;
        public static int bg_numtip = 0x7f08005b;
        public static int ic_gear = 0x7f0800c0;
        public static int bg_set_panel = 0x7f080060;
        public static int bg_set_item = 0x7f08005f;
        public static int flag_ko = 0x7f0800bc;
        public static int flag_th = 0x7f0800be;
        public static int flag_vi = 0x7f0800bf;
        public static int flag_cn = 0x7f0800ba;
        public static int flag_gb = 0x7f0800bb;
        public static int flag_lo = 0x7f0800bd;
        public static int movie_splash = 0x7f0800c1;
        public static int bg_lang_btn = 0x7f080055;
        public static int bg_lang_btn_focus = 0x7f080056;
        public static int bg_lang_btn_sel = 0x7f080057;
        public static int bg_lang_tip = 0x7f080058;
        public static int bg_lang_tip_focus = 0x7f080059;
        public static int bg_ch_row = 0x7f080052;
        public static int bg_cat_row = 0x7f080051;
        public static int selector_channel = 0x7f0800ce;
        private drawable() {}
    }

    public static final class id {
        public static int player_view = 0x7f0a00b9;
        public static int video_box = 0x7f0a0113;
        public static int panel_left = 0x7f0a00b5;
        public static int rv_groups = 0x7f0a00c2;
        public static int rv_channels = 0x7f0a00c1;
        public static int panel_settings = 0x7f0a00b6;
        public static int settings_menu = 0x7f0a00d2;
        public static int settings_opts = 0x7f0a00d3;
        public static int tv_clock = 0x7f0a0101;
        public static int tv_channel = 0x7f0a0100;
        public static int tv_auto_tip = 0x7f0a00fe;
        public static int tv_group = 0x7f0a0104;
        public static int tv_idle = 0x7f0a0105;
        public static int tv_title_box = 0x7f0a010e;
        public static int tv_cat = 0x7f0a00ff;
        public static int tv_tip = 0x7f0a010d;
        public static int tv_numtip = 0x7f0a010b;
        public static int group_col = 0x7f0a0095;
        public static int lang_row = 0x7f0a00a2;
        public static int tv_lang_tip = 0x7f0a0108;
        public static int tv_lang_btn = 0x7f0a0107;

        public static int et_server = 0x7f0a005a;
        public static int et_code = 0x7f0a0059;
        public static int btn_login = 0x7f0a0044;
        public static int pb = 0x7f0a00b8;

        public static int tv_cur_line = 0x7f0a0102;
        public static int btn_refresh_cats = 0x7f0a0045;
        public static int tv_device = 0x7f0a0103;
        public static int tv_speed = 0x7f0a010c;
        public static int iv_ad = 0x7f0a00a1;
        public static int tv_ad_text = 0x7f0a00fd;
        public static int btn_ad_skip = 0x7f0a0043;
        public static int pv_ad = 0x7f0a00bd;
        public static int tv_ad_count = 0x7f0a00fc;
        public static int tv_name = 0x7f0a010a;
        public static int tv_index = 0x7f0a0106;
        public static int tv_msg = 0x7f0a0109;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 0x7f0d001d;
        public static int activity_ad = 0x7f0d001c;
        public static int activity_splash = 0x7f0d001f;
        public static int activity_main = 0x7f0d001e;
        public static int item_category = 0x7f0d002b;
        public static int item_channel = 0x7f0d002c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        private mipmap() {}
    }

    public static final class color {
        public static int bg = 0x7f060023;
        public static int panel = 0x7f060053;
        public static int card = 0x7f06002c;
        public static int line = 0x7f060042;
        public static int text = 0x7f060069;
        public static int sub = 0x7f060062;
        public static int acc = 0x7f060019;
        public static int accDark = 0x7f06001a;
        public static int ok = 0x7f060052;
        public static int warn = 0x7f060075;
        public static int cat_text = 0x7f06002d;
        public static int lao_red = 0x7f060041;
        public static int lao_gold = 0x7f06003f;
        public static int lao_gold_light = 0x7f060040;
        public static int tv_focus = 0x7f06006f;
        public static int tv_hl = 0x7f060070;
        public static int tv_hl_dim = 0x7f060071;
        public static int tv_panel = 0x7f060073;
        public static int tv_cat_active = 0x7f06006c;
        public static int tv_cat_focus = 0x7f06006d;
        public static int tv_cat_idle = 0x7f06006e;
        public static int tv_num = 0x7f060072;
        public static int tv_sub = 0x7f060074;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f120005;
        public static int AppTheme_Fullscreen = 0x7f120006;
        private style() {}
    }

    public static final class raw {
        public static int keep = 0x7f100000;
        private raw() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f140000;
        private xml() {}
    }
}
