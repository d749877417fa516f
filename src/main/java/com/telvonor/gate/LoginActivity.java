/*
 * Builds the whole licence screen in code, then decides whether this device may launch the target
 * player activity. Startup goes through bootstrap: an unexpired local licence opens the target at
 * once; otherwise a worker thread pings the candidate server and the UI thread then chooses
 * offline-code redemption, token verification or a trial application. An application is followed
 * by a polling thread until it is approved, rejected, expired, fails four times in a row or times
 * out. The volatile flags busy, polling and alive are shared between the UI thread and these
 * workers, and session data is kept through Prefs under keys such as token, code, expiresAt and
 * offlineCode.
 */
package com.telvonor.gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvonor.player.Device;
import com.telvonor.player.Lang;
import com.telvonor.player.Net;
import com.telvonor.player.RemoteSubs;
import com.telvonor.player.ServerPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电视端授权登录页。
 */
public class LoginActivity extends Activity {

    /**
     * Sent as clientTag by putClientVersion, which the apply, activate and offline-redeem request
     * bodies all use; the verify body does not include it.
     */
    private static final String APP_TAG = "iptv-gate-1.0";

    /**
     * openTarget launches this package and activity through an explicit ComponentName; if no
     * installed app matches them, startActivity throws and the error goes to the status line.
     */
    private static final String TARGET_PKG = "com.telvonor.player";
    private static final String TARGET_ACT = "com.telvonor.player.SplashActivity";

    private static final String[] DEFAULT_SERVERS = {
        "https://tv-license.example"
    };

    // 调色板
    private static final int C_BG      = 0xFF0B0F14;
    private static final int C_CARD    = 0xFF131A22;
    private static final int C_LINE    = 0xFF232E3A;
    private static final int C_ACC     = 0xFF2F81F7;
    private static final int C_TEXT    = 0xFFE6EDF3;
    private static final int C_SUB     = 0xFF8B98A5;
    /**
     * msg switches between C_ERR and C_SUB; status callers pass C_ERR for failures, C_SUB when
     * moving on to the target and C_WAIT while a request or approval is pending.
     */
    private static final int C_ERR     = 0xFFF85149;
    private static final int C_WAIT    = 0xFFD29922;   // 等待状态

    /**
     * Held as fields because worker-thread results update these views through runOnUiThread;
     * btnScan is the retry control, and its label also changes when the code box is toggled.
     */
    private TextView tvTitle, tvSubtitle, tvStatus, btnMain, btnScan, tvDevice, tvMsg;
    /**
     * etServer is never added to the layout; it only holds the server base text that the main
     * button passes to Net.base and that bootstrap overwrites with the reachable server.
     */
    private EditText etServer, etCode;
    /**
     * Holds the code field and the activate button; it starts visible and a long press on the
     * title toggles it.
     */
    private LinearLayout hiddenBox;

    /**
     * Set on the UI thread before a request thread starts and cleared on the UI thread when it
     * finishes; startApply, checkOnce, doCodeLogin and the retry button return early while it is
     * true.
     */
    private volatile boolean busy = false;
    /**
     * True while a pollLoop thread runs; clearing it makes the loop exit at its next check, and
     * the main button reads it to choose between a one-off status check and a new application.
     */
    private volatile boolean polling = false;
    /**
     * Cleared in onDestroy; worker callbacks check it before touching views or starting the
     * target, so results that arrive after destruction are dropped.
     */
    private volatile boolean alive = true;

    // 支持的语言旗帜资源（与 Lang.CODES 顺序一致）
    private static final String[] LANG_FLAGS = {
        "flag_py", "flag_cn", "flag_tw", "flag_lo", "flag_th", "flag_vi",
        "flag_fr", "flag_km", "flag_rm", "flag_ko", "flag_de", "flag_ja",
        "flag_it", "flag_ru", "flag_gb", "flag_my", "flag_hi", "flag_nl"
    };

    // 语言名称（与 LANG_FLAGS 顺序一致）
    private static final String[] LANG_LABELS = {
        "pingyin", "汉语", "繁體中文", "ລາວ", "ไทย", "Tiếng Việt",
        "Français", "ខ្មែរ", "Rumantsch", "한국어", "Deutsch", "日本语",
        "Italiano", "Русский", "English", "မြန်မာ", "हिन्दी", "Nederlands"
    };

    /**
     * Truncates rather than rounds: 10 dp at density 2.0 gives 20 px, while 0.4 dp at density 1.0
     * becomes 0, which is why shape clamps its stroke to at least 1 px.
     */
    private int dp(float v) {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, dm);
    }

    /**
     * setTextSize(float) takes scaled pixels, so the sp argument follows the user's font scale.
     */
    private TextView label(String s, int color, float sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sp);
        return t;
    }

    /**
     * Width -1 is MATCH_PARENT; the view is focusable in touch mode so a remote's D-pad can land
     * on it. Several callers replace these layout params afterwards to add margins.
     */
    private TextView button(String s, int bg, int fg, int hDp) {
        TextView b = label(s, fg, 17);
        b.setGravity(Gravity.CENTER);
        b.setBackground(btnBg(bg));
        b.setClickable(true);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(hDp));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * StateListDrawable uses the first matching entry, so focused and pressed must be added before
     * the empty state set, which matches every state. The default entry passes a stroke of 0, so
     * shape draws it without an outline.
     */
    private Drawable btnBg(int fill) {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused},
            shape(fill, 0xFFF5A623, 10));          // 焦点：金描边高亮
        sl.addState(new int[]{android.R.attr.state_pressed},
            shape(fill, 0xFFF5A623, 10));
        sl.addState(new int[]{}, shape(fill, 0x00000000, 10));
        return sl;
    }

    /**
     * Same ordering rule as btnBg: the default entry has no fill and only an outline, and focus or
     * press adds a translucent fill with a brighter outline.
     */
    private Drawable outlineGoldBg() {
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused},
            shape(0x33F2C14E, 0xFFF5A623, 10));
        sl.addState(new int[]{android.R.attr.state_pressed},
            shape(0x33F2C14E, 0xFFF5A623, 10));
        sl.addState(new int[]{}, shape(0x00000000, 0xFFF2C14E, 10));
        return sl;
    }

    /**
     * A stroke colour of 0 (fully transparent black) means no stroke at all. The width is at least
     * 1 px, so the outline does not vanish when 1 dp truncates to 0 on low-density screens.
     */
    private GradientDrawable shape(int fill, int stroke, float rDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(rDp));
        if (stroke != 0) g.setStroke(Math.max(1, dp(1)), stroke);
        return g;
    }

    // ---------------- UI 构建 ----------------

    @Override
    public void onCreate(Bundle b) {
        // Lang.init must run before any label is built because every visible text goes through
        // Lang.t; ensureOffline runs before bootstrap so the prefs it may fill in are already
        // present.
        super.onCreate(b);
        Lang.init(this);
        ensureOffline();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A1730);

        // Looked up by name so the screen still works without it: getIdentifier returns 0 when the
        // drawable is absent, and then only the root colour and the mask show.
        int splashRes = getResources().getIdentifier("movie_splash", "drawable", getPackageName());
        if (splashRes != 0) {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setImageResource(splashRes);
            root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        }
        // The translucent mask is added whether or not the image exists, keeping text contrast the
        // same in both cases.
        View mask = new View(this);
        mask.setBackgroundColor(0x990A1730);
        root.addView(mask, new FrameLayout.LayoutParams(-1, -1));

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.TRANSPARENT);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);

        // 主卡
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackgroundColor(Color.TRANSPARENT);
        card.setPadding(dp(26), dp(42), dp(26), dp(28));
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int cardW = Math.min(dp(900), (int) (screenW * 0.92f));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(cardW, -2);
        cardLp.gravity = Gravity.CENTER_HORIZONTAL;
        card.setLayoutParams(cardLp);

        // applyLicenseUi may replace this text later, and the long-press handler attached below
        // toggles the code box from this view.
        tvTitle = label(Lang.t("七彩授权管理"), 0xFFF2C14E, 30);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        card.addView(tvTitle);

        tvSubtitle = label(Lang.t("海量电视 · 多语言"), 0xFF9FB6D9, 13);
        tvSubtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = dp(8); slp.bottomMargin = dp(18);
        tvSubtitle.setLayoutParams(slp);
        card.addView(tvSubtitle);

        // 多语言网格（平铺在主卡上，不用弹窗）
        View langGrid = buildLangGrid();
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
        card.addView(langGrid, glp);

        // 状态文字
        tvStatus = label(Lang.t("正在连接服务器…"), 0xFFFFD98A, 13);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setMinHeight(dp(44));
        LinearLayout.LayoutParams s2 = new LinearLayout.LayoutParams(-1, -2);
        s2.topMargin = dp(16); s2.bottomMargin = dp(8);
        tvStatus.setLayoutParams(s2);
        card.addView(tvStatus);

        // 重试按钮
        btnScan = label(Lang.t("重试"), 0xFF9FB6D9, 13);
        btnScan.setGravity(Gravity.CENTER);
        btnScan.setClickable(true); btnScan.setFocusable(true); btnScan.setFocusableInTouchMode(true);
        btnScan.setPadding(dp(12), dp(10), dp(12), dp(10));
        btnScan.setBackground(btnBg(0xFF14264A));
        LinearLayout.LayoutParams scanLp = new LinearLayout.LayoutParams(-1, dp(42));
        btnScan.setLayoutParams(scanLp);
        card.addView(btnScan);

        // 设备号
        tvDevice = label(Lang.t("设备号：—"), 0xFF7E93B8, 12);
        tvDevice.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dv = new LinearLayout.LayoutParams(-1, -2);
        dv.topMargin = dp(10); dv.bottomMargin = dp(4);
        tvDevice.setLayoutParams(dv);
        card.addView(tvDevice);


        hiddenBox = new LinearLayout(this);
        hiddenBox.setOrientation(LinearLayout.VERTICAL);
        hiddenBox.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams hb = new LinearLayout.LayoutParams(-1, -2);
        hb.topMargin = dp(10);
        hiddenBox.setLayoutParams(hb);
        card.addView(hiddenBox);

        etServer = new EditText(this);
        etServer.setVisibility(View.GONE);


        // —— 授权码输入框 ——
        etCode = new EditText(this);
        etCode.setHint(Lang.t("请输入授权码"));
        etCode.setHintTextColor(0xFF6E83A8);
        etCode.setTextColor(0xFFFFFFFF);
        etCode.setTextSize(15);
        etCode.setSingleLine(true);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etCode.setBackground(shape(0xFF14264A, 0xFF2A4470, 10));
        etCode.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, dp(50));
        cl.topMargin = dp(6);
        etCode.setLayoutParams(cl);
        hiddenBox.addView(etCode);

        // —— 输入授权码确认 ——
        TextView codeLogin = button(Lang.t("激活授权"), 0xFFF2C14E, 0xFF1A1A1A, 50);
        LinearLayout.LayoutParams cblp = new LinearLayout.LayoutParams(-1, dp(50));
        cblp.topMargin = dp(12);
        codeLogin.setLayoutParams(cblp);
        hiddenBox.addView(codeLogin);

        // 主按钮：免费申请试用，描边样式
        btnMain = button(Lang.t("免费申请试用（30天）"), 0x00000000, 0xFFF2C14E, 46);
        btnMain.setBackground(outlineGoldBg());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, dp(46));
        blp.topMargin = dp(10);
        btnMain.setLayoutParams(blp);
        card.addView(btnMain);

        // 消息行
        tvMsg = label("", 0xFF9FB6D9, 13);
        tvMsg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-1, -2);
        ml.topMargin = dp(10);
        tvMsg.setLayoutParams(ml);
        card.addView(tvMsg);



        sv.addView(card, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // A stored server wins over the default; bootstrap later overwrites the field with
        // whichever candidate answers the ping.
        String cur = Prefs.get(this, "server", "");
        if (!cur.isEmpty()) etServer.setText(cur);
        else etServer.setText(defaultServerText());

        // Prefills the last code that activated successfully, which doCodeLogin saves under
        // lastCode.
        String lastCode = Prefs.get(this, "lastCode", "");
        if (!lastCode.isEmpty()) etCode.setText(lastCode);
        tvDevice.setText(Lang.t("设备号：") + Device.id(this) + "\n机型：" + Device.model());

        // While a poll is running, a press asks for the status once immediately instead of
        // applying again; checkOnce ignores the press when busy or when the base is empty.
        btnMain.setOnClickListener(v -> {
            if (polling) checkOnce(Net.base(etServer.getText().toString()));
            else startApply();
        });
        codeLogin.setOnClickListener(v -> doCodeLogin());
        // Hiding the keyboard first keeps it from covering status text that bootstrap is about to
        // update.
        btnScan.setOnClickListener(v -> {
            if (busy) return;
            hideKeyboard();
            bootstrap();
        });

        // 长按主标题切换授权码输入区
        tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The box starts visible, so the first long press hides it and the next one shows
                // it again with focus and keyboard on the code field.
                boolean open = hiddenBox.getVisibility() != View.VISIBLE;
                hiddenBox.setVisibility(open ? View.VISIBLE : View.GONE);
                if (open) {
                    btnScan.setText(Lang.t("收起设置 ‹"));
                    etCode.requestFocus();
                    showKeyboard(etCode);
                } else {
                    btnScan.setText(Lang.t("重试"));
                }
                return true;
            }
        });

        // 授权码框回车 = 激活
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key-down Enter or D-pad centre counts, so the key-up of the same press
                // does not start a second login; doCodeLogin also returns while busy.
                boolean k = (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER));
                if (actionId == EditorInfo.IME_ACTION_DONE || k) { doCodeLogin(); return true; }
                return false;
            }
        });

        // 隐藏的网址框回车也当开始
        etServer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                if (a == EditorInfo.IME_ACTION_DONE) { startApply(); return true; }
                return false;
            }
        });

        // Applies whatever title and subtitle are already stored, then applies them again when
        // LicenseConfig.sync reports new values.
        applyLicenseUi();
        LicenseConfig.sync(this, new LicenseConfig.Callback() {
            @Override public void onUpdated() {
                applyLicenseUi();
            }
        });
        // Runs after every view and listener exists because its results write to etServer,
        // tvStatus and btnMain.
        bootstrap();

        // 焦点落到免费申请按钮
        btnMain.post(new Runnable() { @Override public void run() { btnMain.requestFocus(); } });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers onResume running without views; focus moves to the main button
        // only when nothing focusable holds it, so a returning user keeps their place.
        if (btnMain != null) {
            btnMain.post(new Runnable() {
                @Override
                public void run() {
                    View focused = getCurrentFocus();
                    if (focused == null || !focused.isFocusable()) btnMain.requestFocus();
                }
            });
        }
    }

    /** 用授权配置中的标题、副标题覆盖默认文案 */
    private void applyLicenseUi() {
        // Guards against being called before onCreate has created the two views.
        if (tvTitle == null || tvSubtitle == null) return;
        // Blank or whitespace-only values leave the default text; trimmed values still go through
        // Lang.t, so a configured title that matches a translation key is translated.
        String title = LicenseConfig.title(this);
        if (title != null && !title.trim().isEmpty()) tvTitle.setText(Lang.t(title.trim()));
        String subtitle = LicenseConfig.subtitle(this);
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            tvSubtitle.setText(Lang.t(subtitle.trim()));
        }
    }

    /** 多语言网格：平铺在主卡上的若干语言格，点上去直接换并重建页面 */
    private View buildLangGrid() {
        android.widget.GridLayout grid = new android.widget.GridLayout(this);
        int colCount = 2;
        android.content.res.Configuration cfg = getResources().getConfiguration();
        // Columns follow the screen width in dp: 960 dp gives 5 columns, so the 18 languages fill
        // 4 rows with 3 in the last; 640 dp gives 3 columns and 6 rows; below 600 dp 2 columns and
        // 9 rows.
        if (cfg != null && cfg.screenWidthDp >= 900) colCount = 5;
        else if (cfg != null && cfg.screenWidthDp >= 600) colCount = 3;
        grid.setColumnCount(colCount);
        grid.setAlignmentMode(android.widget.GridLayout.ALIGN_MARGINS);
        // Compared with each grid index to highlight the current language, which relies on
        // LANG_LABELS, LANG_FLAGS and Lang.CODES sharing one order and length.
        int cur = Lang.indexOf(Lang.code());
        for (int i = 0; i < LANG_LABELS.length; i++) {
            final int idx = i;
            LinearLayout it = new LinearLayout(this);
            it.setOrientation(LinearLayout.HORIZONTAL);
            it.setGravity(Gravity.CENTER);
            it.setPadding(dp(8), dp(6), dp(8), dp(6));

            // 如果有旗帜图片就显示旗帜
            int flagRes = getResources().getIdentifier(LANG_FLAGS[i], "drawable", getPackageName());
            if (flagRes != 0) {
                ImageView flag = new ImageView(this);
                flag.setImageResource(flagRes);
                flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(dp(18), dp(18));
                flp.rightMargin = dp(5);
                flag.setLayoutParams(flp);
                it.addView(flag);
            }

            TextView t = label(LANG_LABELS[i], i == cur ? 0xFFFFE9B0 : 0xFF9FB6D9, 12);
            t.setTypeface(null, Typeface.BOLD);
            t.setMaxLines(1);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            t.setGravity(Gravity.CENTER);
            // Zero width with weight 1 lets the label take the space left beside the flag, and
            // long names are ellipsized onto one line.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
            it.addView(t, tp);

            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            // Zero width plus a column weight of 1 makes every column share the grid width
            // equally.
            lp.width = 0;
            lp.height = dp(38);
            lp.columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f);
            int m = dp(4);
            lp.setMargins(m, m, m, m);
            it.setLayoutParams(lp);
            // The selected state is what lets the state_selected entry from langItemBg show on the
            // current language.
            it.setSelected(i == cur);
            it.setBackground(langItemBg(i == cur));
            it.setFocusable(true);
            it.setFocusableInTouchMode(true);
            it.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // recreate runs onDestroy on this instance, so alive turns false and pending
                    // worker results for it are dropped, and the new instance rebuilds every text
                    // and runs bootstrap again.
                    Lang.set(LoginActivity.this, Lang.CODES[idx]);
                    recreate();
                }
            });
            grid.addView(it);
        }
        return grid;
    }

    /** 多语言项的背景：焦点、选中、默认三种状态。 */
    private Drawable langItemBg(boolean selected) {
        // Entries are added in order focused, selected, default, so focus wins over selection. The
        // selected entry exists only for the current language, and the built-in shape is used when
        // the default drawable is missing.
        StateListDrawable sl = new StateListDrawable();
        int focused = getResources().getIdentifier("bg_lang_btn_focus", "drawable", getPackageName());
        int sel = getResources().getIdentifier("bg_lang_btn_sel", "drawable", getPackageName());
        int normal = getResources().getIdentifier("bg_lang_btn", "drawable", getPackageName());
        if (focused != 0) {
            sl.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(focused));
        }
        if (selected && sel != 0) {
            sl.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(sel));
        }
        if (normal != 0) {
            sl.addState(new int[]{}, getResources().getDrawable(normal));
        } else {
            sl.addState(new int[]{}, shape(0x66050A10, 0x4D9FB7D8, 7));
        }
        return sl;
    }

    /** 弹窗式语言选择，当前语言后带勾 */
    private void pickLang() {
        int n = Lang.NAMES.length;
        String[] items = new String[n];
        for (int i = 0; i < n; i++) {
            items[i] = Lang.NAMES[i] + (Lang.CODES[i].equals(Lang.code()) ? "   ✓" : "");
        }
        new AlertDialog.Builder(this).setTitle(Lang.t("选择语言"))
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    Lang.set(LoginActivity.this, Lang.CODES[which]);
                    recreate();
                }
            }).show();
    }

    /**
     * SHOW_IMPLICIT asks the system for the keyboard without forcing it; any failure is swallowed
     * because a missing keyboard must not break the toggle.
     */
    private void showKeyboard(final View target) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {}
    }

    /**
     * Uses the focused view's window token, so nothing happens when no view holds focus.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * Every status text goes through Lang.t, so callers pass untranslated keys, and server
     * messages are looked up the same way.
     */
    private void status(String s, int col) {
        if (tvStatus == null) return;
        tvStatus.setText(Lang.t(s));
        tvStatus.setTextColor(col);
    }
    /**
     * Same translation as status; err only picks the colour.
     */
    private void msg(String s, boolean err) {
        tvMsg.setText(Lang.t(s));
        tvMsg.setTextColor(err ? C_ERR : C_SUB);
    }

    // ---------------- 核心流程 ----------------

    /** 候选服务器：电视端固定只连公网服务器 */
    private List<String> currentCandidates() {
        // Returns a single fixed entry, yet callers still loop over it and check for emptiness.
        ArrayList<String> a = new ArrayList<String>();
        a.add("https://tv-license.example");
        return a;
    }

    private boolean looksLikeServer(String s) {
        String v = s == null ? "" : s.toLowerCase();
        return v.startsWith("http://") || v.startsWith("https://")
               || v.matches("^\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?$")
               || v.matches("^[a-z0-9\\-]+(\\.[a-z0-9\\-]+)+(:\\d+)?$");
    }

    /** 电视端固定公网服务器，不允许用户切换到本地/内网/隧道 */
    private void switchServer(final String v) {
        // Only hosts accepted by ServerPolicy are taken; anything else leaves the stored server
        // unchanged and shows an error.
        if (!ServerPolicy.isProductionHost(v)) {
            msg("已锁定公网服务器，不能切换到笔记本、局域网或内网穿透地址", true);
            return;
        }
        String url = ServerPolicy.normalize(v);
        Prefs.set(this, "server", url);
        rememberServer(url);
        // Clearing the code box keeps the address that was typed there from being submitted as a
        // code on the next attempt.
        etCode.setText("");
        hideKeyboard();
        msg(Lang.f("已使用公网服务器 %s", url), false);
        bootstrap();
    }
    /**
     * Needs a saved code of at least four characters. It copies that code into offlineCode when
     * none is stored and sets a 360-day expiry when none exists: 360 × 24 × 3600 × 1000 =
     * 31,104,000,000 ms, which needs the long literals because it overflows an int. Failures are
     * ignored.
     */
    private void ensureOffline() {
        try{
            String cc=Prefs.get(this,"code","");
            if(cc==null||cc.length()<4) return;
            String oc=Prefs.get(this,"offlineCode","");
            if(oc==null||oc.length()<4){
                // 用已保存的授权码作为离线凭据
                Prefs.set(this,"offlineCode",cc);
            }
            long exp=Prefs.getLong(this,"expiresAt",0L);
            if(exp<=0L){
                // 没有到期时间时给一个 360 天的本地离线窗口
                Prefs.setLong(this,"expiresAt",System.currentTimeMillis()+360L*24L*3600L*1000L);
            }
        }catch(Exception e){}
    }

    /**
     * Valid means a code of at least four characters and an expiry not earlier than now; equality
     * still counts. A missing expiry is first filled with the same 360-day window as
     * ensureOffline.
     */
    private boolean localValid() {
        // 本机保存过授权码且未过期即视为有效
        try{
            String cd=Prefs.get(this,"code","");
            if(cd==null||cd.length()<4) return false;
            long ex=Prefs.getLong(this,"expiresAt",0L);
            long n=System.currentTimeMillis();
            if(ex<=0L){ ex=n+360L*24L*3600L*1000L; Prefs.setLong(this,"expiresAt",ex); }
            return ex>=n;
        }catch(Exception e){return false;}
    }

    /**
     * 启动编排：本机授权有效就直接进；否则连一台激活服务器，
     * 有离线码就后台兑换并放行，有令牌就校验，都没有就发起申请。
     */
    private void bootstrap() {
        // A valid local licence skips the network entirely, subject only to the configured delay.
        if (localValid()) {
            status("离线授权有效，正在进入…", C_SUB);
            openTargetAfterOfflineDelay(); return;
        }
        final List<String> cands = currentCandidates();
        if (cands.isEmpty()) { status("无法连接公网授权服务器", C_ERR); return; }
        status("正在自动连接激活服务器…", C_WAIT);
        // Candidates are pinged in order and the first that answers is used; alive is checked
        // before each ping so a destroyed activity stops early.
        new Thread(new Runnable() { @Override public void run() {
            String ok = null;
            for (int i = 0; i < cands.size(); i++) {
                if (!alive) return;
                if (ping(cands.get(i))) { ok = cands.get(i); break; }
            }
            final String where = ok;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (!alive) return;
                if (where == null) {
                    // No server answered: a stored offline code with an expiry strictly in the
                    // future, unlike localValid's inclusive test, still opens the target;
                    // otherwise an error is shown and the user can retry.
                    String oc = Prefs.get(LoginActivity.this, "offlineCode", "");
                    long ex = Prefs.getLong(LoginActivity.this, "expiresAt", 0L);
                    if (!oc.isEmpty() && ex > System.currentTimeMillis()) {
                        status("离线授权有效，正在进入…", C_SUB);
                        openTargetAfterOfflineDelay();
                        return;
                    }
                    status("无法连接公网授权服务器，请检查网络后重试", C_ERR);
                    msg("电视端已锁定公网服务器，不再搜索笔记本局域网地址", true);
                    return;
                }
                // Past this point the chosen server is known to answer, so every later request in
                // this path uses it.
                etServer.setText(where);
                rememberServer(where);
                // 离线码未过期：后台兑换一次，不等结果直接进入
                String oc = Prefs.get(LoginActivity.this, "offlineCode", "");
                long ex = Prefs.getLong(LoginActivity.this, "expiresAt", 0L);
                // The redemption runs in the background and is not awaited; openTarget may finish
                // the activity first, and the redeem thread only writes prefs.
                if (!oc.isEmpty() && ex > System.currentTimeMillis()) {
                    tryConvertOffline(where, oc);
                    status("离线授权有效，正在进入…", C_SUB);
                    openTargetAfterOfflineDelay();
                    return;
                } else if (!oc.isEmpty()) {
                    // An offline code whose expiry has passed is cleared so later startups skip
                    // this branch.
                    Prefs.set(LoginActivity.this, "offlineCode", ""); // 已过期，清除
                }
                String tok = Prefs.get(LoginActivity.this, "token", "");
                // The OFFLINE token is written by offlineLogin for local-only activation and has
                // nothing to verify on the server, so it falls through to a new application.
                if (!tok.isEmpty() && !"OFFLINE".equals(tok)) {
                    verifyThenEnter(where, tok); return;
                }
                // 没有可用令牌，直接发起申请
                startApply();
            } });
        } }).start();
    }

    private void verifyThenEnter(final String base, final String token) {
        status("正在校验授权…", C_SUB);
        new Thread(new Runnable() { @Override public void run() {
            // netFailed stays true on any exception, network or JSON, and becomes false only once
            // the server's response has been read.
            boolean ok=false; boolean netFailed=true;
            try{ JSONObject b=new JSONObject(); b.put("token",token); b.put("deviceId",Device.id(LoginActivity.this));
                ok=Net.postJson(base+"/api/v1/verify",b,8000).optBoolean("ok"); netFailed=false; }
            catch(Exception e){}
            Runnable next;
            // Three outcomes: the server accepts the token; the server could not be read but the
            // local window still holds; or the server answered with a refusal, which clears the
            // session and starts a fresh application.
            if (ok) {
                ensureOffline();
                next = new Runnable() { @Override public void run() {
                    if(alive){ status("授权有效，正在进入…", C_SUB); openTarget(); }
                } };
            } else if (netFailed && localValid()) {
                // 服务器连不上，但本地离线窗口仍有效
                next = new Runnable() { @Override public void run() {
                    if(alive){ status("服务器连不上，已用本机授权进入", C_SUB); openTarget(); }
                } };
            } else {
                Prefs.clearSession(LoginActivity.this);
                next = new Runnable() { @Override public void run() {
                    if(alive) startApply();
                } };
            }
            // A single post carries whichever next step was chosen, and each step rechecks alive.
            runOnUiThread(next);
        } }).start();
    }

    private void startApply() {
        // Returns while another request runs; busy stays set until one of the UI callbacks below
        // resets it.
        if (busy) return;
        final List<String> cands = currentCandidates();
        String srv = cands.isEmpty() ? "" : cands.get(0);
        if (TextUtils.isEmpty(srv)) { status("暂未连上公网授权服务器", C_ERR); msg("请检查电视网络后重试",true); return; }
        rememberServer(srv);
        busy = true; hideKeyboard();
        status("正在向后台提交申请…", C_WAIT); msg("", false);
        btnMain.setText(Lang.t("提交中…"));
        final String base = srv;
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Pinged again because the button can call this without bootstrap having confirmed
                // the server.
                if (!ping(base)) throw new IOException("无法连接公网授权服务器");
                rememberServer(base);
                JSONObject b=new JSONObject();
                b.put("deviceId",Device.id(LoginActivity.this)); b.put("model",Device.model());
                putClientVersion(b,LoginActivity.this);
                JSONObject r=Net.postJson(base+"/api/v1/apply",b,12000);
                // Checked in this order: approved opens the target, ok false shows the server's
                // message, and any other ok response is taken as pending and handed to the poll
                // loop.
                if (r.optBoolean("ok") && "approved".equals(r.optString("status"))) {
                    saveSession(r);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if(!alive) return;
                        busy=false; status("授权有效，正在进入…", C_SUB); openTarget(); } });
                    return;
                }
                if (!r.optBoolean("ok")) {
                    final String mm = r.optString("message","提交失败");
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if(!alive) return;
                        busy=false; btnMain.setText(Lang.t("重新申请")); status(mm, C_ERR); } });
                    return;
                }
                runOnUiThread(new Runnable() { @Override public void run() {
                    if(!alive) return;
                    busy=false; btnMain.setText(Lang.t("刷新状态"));
                    status("已提交，等待管理员通过…", C_WAIT);
                    msg("", false); } });
                // Called on this worker thread; pollLoop starts its own thread and returns at
                // once, leaving busy already cleared by the callback above.
                pollLoop(base);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if(!alive) return;
                    busy=false; btnMain.setText(Lang.t("重新申请"));
                    status("连接后台失败", C_ERR);
                    // The exception message, such as the ping failure text, is appended under the
                    // general hint.
                    msg(Lang.f("请检查电视网络和公网连接后重试\n%s", e.getMessage()), true); } });
            }
        } }).start();
    }

    private void checkOnce(final String base) {
        // An empty base would build a relative request path, so it is refused together with busy.
        if (busy || TextUtils.isEmpty(base)) return;
        busy=true; status("正在查询…", C_WAIT);
        new Thread(new Runnable() { @Override public void run() { try{
            final JSONObject r = postStatus(base); final String st = r.optString("status");
            runOnUiThread(new Runnable() { @Override public void run() {
                if(!alive) return;
                busy=false;
                if (r.optBoolean("ok") && "approved".equals(st)) {
                    saveSession(r); polling=false;
                    status("授权有效，正在进入…", C_SUB); openTarget();
                } else if ("pending".equals(st)) {
                    status("还在等待管理员通过…", C_WAIT);
                    // Starts polling only when no loop is running, so repeated presses never
                    // create a second loop.
                    if(!polling) pollLoop(base);
                } else {
                    // Any status other than approved or pending stops a running loop and offers a
                    // new application.
                    polling=false; btnMain.setText(Lang.t("重新申请"));
                    status(r.optString("message","未通过"), C_ERR);
                }
            } });
        }catch(final Exception e){
            runOnUiThread(new Runnable(){ @Override public void run(){ if(!alive) return; busy=false; status("连接后台失败",C_ERR); msg(e.getMessage(),true); } });
        } } }).start();
    }

    private void pollLoop(final String base) {
        // The check and set both run on the calling thread, and polling is volatile so the worker
        // sees later changes.
        if(polling) return; polling=true;
        new Thread(new Runnable() { @Override public void run() {
            int fails=0;
            // At most 240 rounds with a 2.5 s sleep each, so about 600 s in total; polling and
            // alive are checked both before and after the sleep so a stop takes effect within one
            // interval.
            for(int i=1;i<=240;i++){
                if(!polling||!alive)return;
                try{ Thread.sleep(2500);}catch(InterruptedException e){return;}
                if(!polling||!alive)return;
                try{
                    JSONObject r=postStatus(base);
                    // A successful response resets the failure counter, so only four failures in a
                    // row end the loop.
                    fails=0; final String st=r.optString("status");
                    if(r.optBoolean("ok")&&"approved".equals(st)){
                        saveSession(r); polling=false;
                        runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; status("管理员已通过，正在进入…",C_SUB);openTarget();}});
                        return;
                    }
                    // Only rejected and expired end the wait with an error; pending or any unknown
                    // status keeps polling.
                    if("rejected".equals(st)||"expired".equals(st)){
                        final String mm=r.optString("message","申请未通过"); polling=false;
                        runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; btnMain.setText(Lang.t("重新申请")); status(mm,C_ERR);}});
                        return;
                    }
                    // Elapsed seconds from round count times 2.5 in integer arithmetic: round 3
                    // gives 15/2 = 7, round 4 gives 10.
                    final int sec=i*5/2;
                    runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; status(Lang.f("等待管理员通过… 已等待 %d 秒",sec),C_WAIT);}});
                }catch(Exception e){
                    if(++fails>=4){
                        final String mm="与后台失联："+e.getMessage(); polling=false;
                        runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; btnMain.setText(Lang.t("刷新状态")); status("连接中断",C_ERR); msg(mm,true);}});
                        return;
                    }
                }
            }
            // Reached only after all 240 rounds; polling is cleared so the next main-button press
            // goes through startApply.
            polling=false;
            runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; btnMain.setText(Lang.t("刷新状态")); status("等待超时，点「刷新状态」继续查询",C_WAIT);}});
        } }).start();
    }

    private JSONObject postStatus(String base) throws IOException, JSONException {
        // The body carries only the device id and uses a 10 s timeout; failures throw, so callers
        // can count them.
        JSONObject b=new JSONObject(); b.put("deviceId",Device.id(this)); return Net.postJson(base+"/api/v1/apply/status",b,10000);
    }

    // ---------------- 持久 / 进入 ----------------

    private void saveSession(JSONObject r) {
        // optString returns an empty string and optLong returns 0 for missing fields, so a
        // response without expiresAt stores 0, which ensureOffline and localValid later replace
        // with the 360-day window.
        Prefs.set(this, "token",      r.optString("token"));
        Prefs.setLong(this, "expiresAt",  r.optLong("expiresAt"));
        Prefs.set(this, "code",       r.optString("code"));
        Prefs.set(this, "storeName",  r.optString("storeName"));
        Prefs.set(this, "planName",   r.optString("planName"));
        // 服务器下发的源与订阅一并写入
        JSONArray srcs=r.optJSONArray("sources");
        // Missing sources are stored as an empty JSON array so readers always find valid JSON.
        Prefs.set(this, "sources", srcs==null?"[]":srcs.toString());
        // A failure while applying live data or subscriptions is ignored, so the session fields
        // written above are kept.
        try{
            RemoteSubs.apply(this, r.optJSONObject("live"), r.optJSONArray("subscriptions"));
        }catch(Exception ignored){}
    }

    /**
     * Static and context-based so every request body gets the same app marker and version fields;
     * put can throw JSONException, which callers handle with their own catch.
     */
    private static void putClientVersion(JSONObject body, Context ctx) throws JSONException {
        body.put("app", "tv");
        body.put("appVersion", Device.displayVersion(ctx));
        body.put("versionName", Device.versionName(ctx));
        body.put("versionCode", Device.versionCode(ctx));
        body.put("clientTag", APP_TAG);
    }

    /**
     * Used only when no server has been stored in Prefs.
     */
    private String defaultServerText() {
        return "https://tv-license.example";
    }

    /**
     * Writes the fixed server address under both the server and servers keys.
     */
    private void rememberServer(String url) {
        String pref = "https://tv-license.example";
        Prefs.set(this, "server", pref);
        Prefs.set(this, "servers", "https://tv-license.example");
    }

    /**
     * Wraps the alive check around a UI-thread action; offlineLogin uses it instead of repeating
     * the check in each callback.
     */
    private void runOnUiThreadIfAlive(final Runnable actionToRunOnUi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alive) actionToRunOnUi.run();
            }
        });
    }

    private void openTargetAfterOfflineDelay() {
        // Zero or a negative value opens the target immediately; otherwise the delayed run checks
        // alive so a closed activity never launches it.
        int wait = LicenseConfig.offlineDelayMs(this);
        if (wait <= 0) {
            openTarget();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alive) openTarget();
            }
        }, wait);
    }

    private void openTarget() {
        try {
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.setComponent(new ComponentName(TARGET_PKG, TARGET_ACT));
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK with CLEAR_TOP, followed by finish, leaves the gate off the back stack once
            // the player starts.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it); finish();
        } catch (Exception e) { status("启动七彩短剧失败", C_ERR); msg(e.getMessage(),true); }
    }

    /** 后台用离线码向服务器兑换正式授权 */
    private void tryConvertOffline(final String base, final String oc) {
        // Fire-and-forget: on success the session is saved, the offline code is cleared and the
        // server expiry replaces the local one; any failure leaves the offline code for the next
        // startup to try again.
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject b=new JSONObject(); b.put("code", oc);
                b.put("deviceId", Device.id(LoginActivity.this)); b.put("model", Device.model());
                putClientVersion(b, LoginActivity.this);
                JSONObject r=Net.postJson(base+"/api/v1/offline/redeem",b,12000);
                if (r.optBoolean("ok")) {
                    saveSession(r);
                    Prefs.set(LoginActivity.this, "offlineCode", ""); // token 到手后离线码就不再需要了
                    Prefs.setLong(LoginActivity.this, "expiresAt", r.optLong("expiresAt"));
                }
            } catch (Exception ignored) {}
        } }).start();
    }

    /** 通用码：能连上服务器就兑换，否则按码内天数本地放行 */
    private void offlineLogin(final Offline.Code oc, final List<String> cands) {
        // Sets busy on the UI thread before the worker starts; every path below clears it in its
        // final callback.
        busy = true; hideKeyboard(); status("正在校验通用码…", C_WAIT); msg("", false);
        new Thread(new Runnable() { @Override public void run() {
            String ok = null;
            // Uses the first candidate that answers the ping; when none does, the redeem request
            // is skipped and the code is activated locally.
            for (int i = 0; i < cands.size(); i++) if (ping(cands.get(i))) { ok = cands.get(i); break; }
            if (ok != null) {
                try {
                    JSONObject b=new JSONObject(); b.put("code", oc.text);
                    b.put("deviceId", Device.id(LoginActivity.this)); b.put("model", Device.model());
                    putClientVersion(b, LoginActivity.this);
                    JSONObject r=Net.postJson(ok+"/api/v1/offline/redeem",b,12000);
                    if (r.optBoolean("ok")) {
                        saveSession(r);
                        // After a successful redemption the code text stays stored as offlineCode,
                        // so it still works offline if the server is unreachable later.
                        Prefs.set(LoginActivity.this, "offlineCode", oc.text);
                        Prefs.setLong(LoginActivity.this, "expiresAt", r.optLong("expiresAt"));
                        runOnUiThreadIfAlive(new Runnable() { @Override public void run() {
                            busy=false; status("通用码已兑换，正在进入…", C_SUB); openTarget();
                        } });
                        return;
                    }
                } catch (Exception ignored) {}
            }
            // Local fallback when no server answered, the request threw or the server refused:
            // expiry is now plus days. For 30 days that is 2,592,000,000 ms, larger than an int
            // can hold, hence the cast to long before multiplying.
            final long ex=System.currentTimeMillis()+(long)oc.days*86400L*1000L;
            // This path does not write the code key, so on later startups localValid depends on an
            // older saved code, and bootstrap otherwise enters through the offlineCode and
            // expiresAt checks.
            Prefs.set(LoginActivity.this, "token", "OFFLINE");
            Prefs.set(LoginActivity.this, "offlineCode", oc.text);
            Prefs.setLong(LoginActivity.this, "expiresAt", ex);
            Prefs.set(LoginActivity.this, "planName", "通用码 "+oc.days+" 天");
            runOnUiThreadIfAlive(new Runnable() { @Override public void run() {
                busy=false; status("离线授权已生效，正在进入…", C_SUB);
                msg(Lang.f("本机已激活 %d 天，下次连上服务器会自动转成正式授权",oc.days), false); openTarget();
            } });
        } }).start();
    }

    /**
     * Order of checks: empty input prompts for a code, address-like text switches the server, a
     * code Offline.parse accepts takes the offline path, and anything else is activated on the
     * server.
     */
    private void doCodeLogin() {
        if (busy) return;
        String srv = etServer.getText().toString();
        final List<String> cands = currentCandidates();
        srv = cands.isEmpty() ? "" : cands.get(0);
        String rawCode = etCode.getText().toString().trim();
        final String code = rawCode.toUpperCase();
        if (TextUtils.isEmpty(code)) { msg("请输入授权码", true); etCode.requestFocus(); return; }
        // Tested on the raw trimmed text; looksLikeServer lowercases it itself.
        if (looksLikeServer(rawCode)) { switchServer(rawCode); return; }
        // 通用码走离线兑换流程
        Offline.Code oc = Offline.parse(code);
        if (oc != null) { offlineLogin(oc, cands); return; }
        // 激活码必须走服务器
        if (TextUtils.isEmpty(srv)) {
            msg("暂未连上激活服务器，可改用通用码",true); return;
        }
        rememberServer(srv);
        busy = true; hideKeyboard(); status("正在用授权码登录…", C_WAIT); msg("", false);
        final String base = srv;
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Falls back to the first candidate when none answers the ping, so the activation
                // request is still attempted and any failure lands in the catch below.
                String pickBase = base;
                for (int i = 0; i < cands.size(); i++) {
                    if (ping(cands.get(i))) { pickBase = cands.get(i); break; }
                }
                JSONObject b=new JSONObject(); b.put("code",code); b.put("deviceId",Device.id(LoginActivity.this));
                b.put("model",Device.model());
                putClientVersion(b,LoginActivity.this);
                JSONObject r=Net.postJson(pickBase+"/api/v1/activate",b,12000);
                if (r.optBoolean("ok")) {
                    // lastCode is saved only on success, so onCreate prefills only a code that
                    // worked.
                    Prefs.set(LoginActivity.this,"lastCode",code); saveSession(r);
                    runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; busy=false; status("登录成功，正在进入…",C_SUB); openTarget();}});
                } else {
                    final String mm=r.optString("message","登录失败");
                    runOnUiThread(new Runnable(){@Override public void run(){if(!alive)return; busy=false; status(mm,C_ERR);}});
                }
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if(!alive) return;
                    busy = false; status("连接后台失败", C_ERR); msg(e.getMessage(), true);
                } });
            }
        } }).start();
    }

    private boolean ping(String base) {
        // The GET uses a 1 s timeout, and a reply counts as reachable when it contains the quoted
        // key ok anywhere in the body; the value is not checked, and any exception means
        // unreachable.
        try { String s=Net.getText(base+"/api/ping",1000); return s!=null && s.indexOf("\"ok\"")>=0; }
        catch (Exception e) { return false; }
    }

    /**
     * Clearing alive drops pending UI callbacks, and clearing polling makes a running poll loop
     * exit after its current sleep or request.
     */
    @Override public void onDestroy(){ alive=false; polling=false; super.onDestroy(); }
}
