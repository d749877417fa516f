/*
 * Starts the app after boot only for BOOT_COMPLETED, and stays silent on any other action or any
 * thrown exception.
 */
package com.telvonor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机广播接收器。
 *
 * 只有在开启了"开机自启"且本地已有 token 时才生效，启动 SplashActivity。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null) return;
            String action = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
            // 验证是否开启了"开机自启"
            String val = Prefs.get(context, "boot", "0");
            // Only the exact string "1" enables autostart; the default "0" leaves it off.
            if (!"1".equals(val)) return;
            // 验证是否已经登录（有 token）
            String token = Prefs.get(context, "token", "");
            if (token.isEmpty()) return;
            // 启动 SplashActivity
            Intent launch = new Intent(context, SplashActivity.class);
            // NEW_TASK is required to start an activity from a receiver context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } catch (Exception ignored) {}
    }

}
