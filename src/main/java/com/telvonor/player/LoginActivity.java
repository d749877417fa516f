/*
 * A licence-code login screen that shows the fixed server address, the last code used and the
 * device id. Submitting posts the code and device details to the server's activation endpoint on a
 * background thread. On success it stores the session fields and the settings the server sends,
 * remembers the code, opens the channel list and closes itself. On failure it shows the server's
 * message or the exception text in red. The `busy` flag blocks repeat submissions until a result
 * comes back on the UI thread.
 */
package com.telvonor.player;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 授权码登录页 */
public class LoginActivity extends BaseActivity {

    private EditText etServer, etCode;
    private TextView tvMsg, tvDevice, btnLogin;
    /**
     * Set on the UI thread before the worker starts and cleared on the UI thread in every result
     * branch.
     */
    private volatile boolean busy = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Called before the layout is built and before any login request can be sent.
        WxDns.install(this);
        setContentView(R.layout.activity_login);
        etServer = (EditText) findViewById(R.id.et_server);
        etCode = (EditText) findViewById(R.id.et_code);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        tvDevice = (TextView) findViewById(R.id.tv_device);
        btnLogin = (TextView) findViewById(R.id.btn_login);

        // The field only displays `ServerPolicy.current`; `doLogin` reads the policy again and
        // never uses the field's text.
        etServer.setText(ServerPolicy.current(this));
        etServer.setEnabled(false);   // 服务器地址只显示，不可修改
        etServer.setFocusable(false);
        etServer.setFocusableInTouchMode(false);
        String lc = Prefs.get(this, "lastCode", "");
        if (!lc.isEmpty()) etCode.setText(lc);
        tvDevice.setText("设备号：" + Device.id(this));

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doLogin(); }
        });
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // IME actions can arrive with a null event, so the hardware check needs a non-null
                // key-down Enter or D-pad centre; either path submits and consumes the event.
                boolean enter = e != null && e.getAction() == KeyEvent.ACTION_DOWN
                        && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER || e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER);
                if (actionId == EditorInfo.IME_ACTION_DONE || enter) { doLogin(); return true; }
                return false;
            }
        });
        etServer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                if (a == EditorInfo.IME_ACTION_NEXT) { etCode.requestFocus(); return true; }
                return false;
            }
        });

        // An error passed in through the "msg" extra takes priority, then a hint if a token is
        // already saved, else the plain prompt.
        String reason = getIntent() == null ? null : getIntent().getStringExtra("msg");
        if (!TextUtils.isEmpty(reason)) {
            msg(reason, true);
        } else if (!Prefs.get(this, "token", "").isEmpty()) {
            msg("输入授权码后点「登录」即可进入", false);
        } else {
            msg("请输入授权码", false);
        }
    }

    private void doLogin() {
        if (busy) return;
        final String server = ServerPolicy.current(this);                 // 固定用 ServerPolicy 给出的地址
        // The code is trimmed and uppercased before the empty check, so whitespace-only input
        // counts as empty.
        final String code = etCode.getText().toString().trim().toUpperCase();
        if (TextUtils.isEmpty(code)) { msg("请输入授权码", true); etCode.requestFocus(); return; }

        // The server address is saved before the request, whether or not login succeeds.
        Prefs.set(this, "server", server);
        busy = true;
        btnLogin.setText("正在登录…");
        msg("正在连接 " + server + " …", false);
        hideKeyboard();

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", code);
                    body.put("deviceId", Device.id(LoginActivity.this));
                    body.put("model", Device.model());
                    body.put("appVersion", "1.2.0");
                    JSONObject resp = Net.postJson(server + "/api/v1/activate", body, 12000);
                    // Success depends only on "ok" being true; when it is absent or false, the
                    // server's "message" is shown, or a default text.
                    if (resp.optBoolean("ok")) {
                        // Runs on the worker thread before the switch to the UI, so every value is
                        // stored before `MainActivity` starts.
                        saveSession(resp);
                        Prefs.set(LoginActivity.this, "lastCode", code);
                        runOnUiThread(new Runnable() { public void run() {
                            busy = false; btnLogin.setText("登  录");
                            msg("登录成功，正在进入频道列表…", false);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // Removes the login screen so Back does not return to it.
                            finish();
                        }});
                    } else {
                        final String m = resp.optString("message", "登录失败");
                        runOnUiThread(new Runnable() { public void run() {
                            busy = false; btnLogin.setText("登  录"); msg(m, true);
                        }});
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { public void run() {
                        busy = false; btnLogin.setText("登  录");
                        // Shows the exception's own message in the error text.
                        msg("连接公网授权服务器失败：" + e.getMessage() + "\n请检查电视网络后重试", true);
                    }});
                }
            }
        }).start();
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    private void msg(String text, boolean error) {
        tvMsg.setText(text);
        // ARGB colours: red for errors, grey for normal status.
        tvMsg.setTextColor(error ? 0xFFF85149 : 0xFF8B98A5);
    }

    private void saveSession(JSONObject r) {
        // Missing string fields are stored as empty strings and a missing expiry as 0, which
        // overwrites any earlier session.
        Prefs.set(this, "token", r.optString("token"));
        Prefs.setLong(this, "expiresAt", r.optLong("expiresAt"));
        Prefs.set(this, "code", r.optString("code"));
        Prefs.set(this, "storeName", r.optString("storeName"));
        Prefs.set(this, "planName", r.optString("planName"));
        JSONArray srcs = r.optJSONArray("sources");
        // "sources" falls back to "[]", but "cats" is only written when present, so an older
        // category list stays if the response omits it.
        Prefs.set(this, "sources", srcs == null ? "[]" : srcs.toString());
        JSONArray cats = r.optJSONArray("cats");
        if (cats != null) Prefs.set(this, "cats", cats.toString());
        // 应用服务器下发的配置与订阅
        try { RemotePrefs.apply(this, r.optJSONObject("prefs")); } catch (Exception ignored) {}
        try { RemoteSubs.apply(this, r.optJSONObject("live"), r.optJSONArray("subscriptions")); }
        catch (Exception ignored) {}
    }
}
