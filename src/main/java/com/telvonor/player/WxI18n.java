/*
 * Translates the Chinese text shown in the app's TextViews into a stored target language, or turns
 * it into pinyin locally. Lifecycle callbacks track the resumed activity, and a repeating ticker
 * and a layout listener rescan its view tree. Each scan applies translations already held in MEM
 * and collects untranslated strings. A background thread sends those strings in batches to a chain
 * of web providers, stores each result in MEM while its language is still loaded, appends it to a
 * per-language TSV file, and posts a forced rescan that applies it. install or ensure must run
 * first so that app is set, and MEM, PENDING and the pinyin table are read and written under LOCK.
 */
package com.telvonor.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder of all translation state; the private constructor keeps it from being
 * instantiated.
 */
public final class WxI18n {
  /**
   * The language code is stored under K_LANG in this preferences file and read again on every call
   * through current().
   */
  public static final String PREFS = "wx_tv";
  public static final String K_LANG = "lang";
  /**
   * In pinyin mode a local table gives an immediate reading, and the same strings are still queued
   * so a provider's pinyin can replace it through MEM.
   */
  public static final String PY = "py";

  /**
   * Indices are shared with COOL and with the dispatch in call(): 0 and 1 are the two GET
   * endpoints, 2 is the chat endpoint, and 3 is the per-string endpoint.
   */
  private static final String[] NAME = new String[]{"g5", "gt", "ai", "mm"};
  // Per-provider time until which the provider is skipped after a failed batch.
  private static final long[] COOL = new long[]{0L, 0L, 0L, 0L};
  /**
   * Strings per provider request; 40 collected strings go out as batches of 16, 16 and 8.
   */
  private static final int BATCH = 16;
  /**
   * Cap on new strings collected by one scan pass, so one busy screen cannot queue an unbounded
   * request.
   */
  private static final int PER_PASS = 48;
  /**
   * Longer strings are never collected or requested.
   */
  private static final int MAX_LEN = 170;
  /**
   * A provider whose batch fails is skipped for two minutes.
   */
  private static final long COOL_MS = 120_000L;
  /**
   * Interval in milliseconds between ticker rescans of the top activity.
   */
  private static final long TICK = 600L;

  private static Application app;
  private static Activity top;
  /**
   * Pinyin table loaded lazily by pinyinMap; volatile so the unlocked first read sees a fully
   * built map.
   */
  private static volatile Map<String, String> pinyinTable;
  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * Chinese source string to translated string for the language in loadedLang; it is cleared
   * whenever that language changes.
   */
  private static final HashMap<String, String> MEM = new HashMap<>();
  /**
   * Strings already handed to a translation thread, so scans and requestBatch do not submit them
   * again.
   */
  private static final HashSet<String> PENDING = new HashSet<>();
  private static final Object LOCK = new Object();
  // Views currently showing local pinyin, mapped to their original Chinese text.
  private static final WeakHashMap<TextView, String> PY_VIEWS = new WeakHashMap<>();
  // Activities whose decor view already carries the layout listener.
  private static final WeakHashMap<Activity, Boolean> WATCHED = new WeakHashMap<>();

  /**
   * Active target code, where empty means translation is off; loadedLang is the code whose entries
   * MEM currently holds.
   */
  private static String lang = "";
  private static String loadedLang = "";
  /**
   * Re-entry guard for the private scan.
   */
  private static boolean scanning;
  /**
   * Set while a layout-triggered scan is already posted, so a burst of layout callbacks becomes
   * one scan.
   */
  private static boolean soon;

  /**
   * Registered by install; keeps top pointing at the resumed activity and drives the rescans.
   */
  public static final class LifecycleListener implements Application.ActivityLifecycleCallbacks {
    public void onActivityCreated(Activity activity, Bundle state) {
      prepare(activity);
    }

    public void onActivityStarted(Activity activity) {}

    /**
     * The ticker is removed before posting so only one self-reposting chain runs, and the delayed
     * scan gives the new screen 150 ms to lay out first.
     */
    public void onActivityResumed(Activity activity) {
      top = activity;
      prepare(activity);
      watch(activity);
      UI.removeCallbacks(TICKER);
      UI.post(TICKER);
      UI.postDelayed(new Runnable() {
        public void run() {
          scan(top, false);
        }
      }, 150L);
    }

    /**
     * Only the current top activity stops the ticker, so a late pause from an older activity does
     * not stop scans of the new one.
     */
    public void onActivityPaused(Activity activity) {
      if (top == activity) UI.removeCallbacks(TICKER);
    }

    public void onActivityStopped(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    public void onActivityDestroyed(Activity activity) {
      if (top == activity) top = null;
    }
  }

  /**
   * Reposts itself every TICK even when a scan throws; it stops only through removeCallbacks in
   * onActivityPaused or onActivityResumed.
   */
  private static final Runnable TICKER = new Runnable() {
    public void run() {
      try {
        if (top != null && !top.isFinishing() && !lang.isEmpty()) scan(top, false);
      } catch (Throwable ignored) {}
      UI.postDelayed(this, TICK);
    }
  };

  private WxI18n() {}

  /**
   * Installs once, when app is still unset; if the application context is not an Application, app
   * stays null and later calls try install again.
   */
  public static synchronized void ensure(Context context) {
    if (app != null || context == null) return;
    install(context);
  }

  /**
   * Clears pinyinTable so the table is read again, loads the cached file for the stored language,
   * and registers lifecycle callbacks. Each call that has an Application registers another
   * listener. load depends on app, which is assigned just before it.
   */
  public static void install(Context context) {
    if (context == null) return;
    Context appCtx = context.getApplicationContext();
    if (appCtx instanceof Application) app = (Application) appCtx;
    pinyinTable = null;
    try {
      String code = target(appCtx);
      if (!code.isEmpty()) {
        loadedLang = code;
        lang = code;
        load(code);
      }
    } catch (Throwable ignored) {}
    if (app != null) {
      try {
        app.registerActivityLifecycleCallbacks(new LifecycleListener());
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Normalizes and persists the code, drops all cached and pending state, and reloads the file for
   * the new code. A forced scan 250 ms later applies only what that file already held. "zh_TW"
   * becomes "tw", while "zh-CN" becomes "zh", which target() treats as off.
   */
  public static void setLanguage(Context context, String code) {
    if (context == null) return;
    Context appCtx = context.getApplicationContext();
    if (appCtx instanceof Application) app = (Application) appCtx;
    String next = normalizeLang(code);
    try {
      appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_LANG, next).apply();
    } catch (Throwable ignored) {}
    synchronized (LOCK) {
      MEM.clear();
      PENDING.clear();
    }
    // Pinyin source mappings belong to the old language and would otherwise be replaced with
    // entries from the new one.
    PY_VIEWS.clear();
    loadedLang = "";
    lang = "";
    if (!next.isEmpty()) {
      lang = next;
      loadedLang = next;
      load(next);
    }
    UI.postDelayed(new Runnable() {
      public void run() {
        if (top != null) scan(top, true);
      }
    }, 250L);
  }

  /**
   * Returns the stored code, or empty when nothing is stored or the lookup throws, for example on
   * a null context.
   */
  public static String current(Context context) {
    try {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_LANG, "");
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * In pinyin mode a MEM entry, which is provider pinyin, wins over the local reading; otherwise
   * the source text is returned unchanged when nothing is cached.
   */
  public static String tr(Context context, String zh) {
    if (zh == null || zh.length() == 0) return "";
    String code = current(context);
    if (code == null || code.isEmpty() || "zh".equals(code)) return zh;
    synchronized (LOCK) {
      String cached = MEM.get(zh);
      if (cached != null && cached.length() > 0) return cached;
    }
    if (PY.equals(code)) return localPinyin(zh);
    return zh;
  }

  /**
   * The translation already held in MEM for the active language, or null when there is none.
   */
  public static String cached(String zh) {
    if (zh == null) return null;
    synchronized (LOCK) {
      return MEM.get(zh);
    }
  }

  /**
   * Unlike tr, pinyin mode always uses the local table and ignores MEM.
   */
  public static String translateCached(Context context, String zh) {
    if (zh == null || zh.length() == 0) return "";
    String code = current(context);
    if (code == null || code.isEmpty() || "zh".equals(code)) return zh;
    if (PY.equals(code)) return localPinyin(zh);
    synchronized (LOCK) {
      String cached = MEM.get(zh);
      return (cached != null && cached.length() > 0) ? cached : zh;
    }
  }

  /**
   * Reads the on-disk file for any code directly, without touching MEM. Each line is key, tab,
   * value: for a line holding 你好, a tab and Hello, cut is 2, so a lookup of 你好 returns Hello. The
   * first matching line wins, and at most 60000 lines are examined.
   */
  public static String translateForCode(Context context, String zh, String code) {
    if (zh == null || zh.length() == 0 || code == null || code.isEmpty() || "zh".equals(code)) {
      return zh == null ? "" : zh;
    }
    if (PY.equals(code)) return localPinyin(zh);
    Context use = context == null ? app : context.getApplicationContext();
    if (use == null) return zh;
    File file = new File(use.getFilesDir(), "wxi18n_" + code + ".tsv");
    if (!file.isFile()) return zh;
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      String line;
      int count = 0;
      while ((line = in.readLine()) != null && count < 60000) {
        int cut = line.indexOf('\t');
        if (cut > 0 && zh.equals(line.substring(0, cut))) {
          return line.substring(cut + 1);
        }
        count++;
      }
    } catch (Throwable ignored) {
      return zh;
    } finally {
      close(in);
    }
    return zh;
  }

  /**
   * Public entry to the local table; it needs install to have set app, or characters pass through
   * unchanged.
   */
  public static String pinyin(String text) {
    if (text == null || text.length() == 0) return "";
    return localPinyin(text);
  }

  /**
   * Prefetches translations for caller-supplied strings. Each string is trimmed and must be 2 to
   * MAX_LEN characters on one line, not cached, not pending and not already chosen; it does not
   * have to contain Chinese. The strings are marked pending before the thread starts, so a
   * concurrent call skips them.
   */
  public static void requestBatch(Context context, List<String> texts) {
    if (context == null || texts == null || texts.isEmpty()) return;
    final String code = current(context.getApplicationContext());
    if (code == null || code.isEmpty() || "zh".equals(code)) return;
    final ArrayList<String> missing = new ArrayList<>();
    synchronized (LOCK) {
      for (String text : texts) {
        if (text == null) continue;
        String trimmed = text.trim();
        if (trimmed.length() >= 2 && trimmed.length() <= MAX_LEN && trimmed.indexOf('\n') < 0
            && !MEM.containsKey(trimmed) && !PENDING.contains(trimmed) && !missing.contains(trimmed)) {
          missing.add(trimmed);
          PENDING.add(trimmed);
        }
      }
    }
    if (missing.isEmpty()) return;
    new Thread(new Runnable() {
      public void run() {
        try {
          translate(code, missing);
        } finally {
          synchronized (LOCK) {
            // translate also removes these strings, so this is a second release in case translate
            // ends early.
            PENDING.removeAll(missing);
          }
        }
      }
    }).start();
  }

  /**
   * Callable from any thread; posts to the main thread, refreshes lang from preferences, then does
   * a normal collecting scan.
   */
  public static void scan(final Activity activity) {
    if (activity == null) return;
    UI.post(new Runnable() {
      public void run() {
        prepare(activity);
        scan(activity, false);
      }
    });
  }

  /**
   * Runs on the main thread. A forced scan collects nothing, so it only applies cached text and
   * never starts a thread.
   */
  private static void scan(Activity activity, boolean force) {
    if (activity == null || lang.isEmpty() || activity.isFinishing()) return;
    if (scanning) return;
    scanning = true;
    final ArrayList<String> zh = new ArrayList<>();
    try {
      walk(activity.getWindow().getDecorView(), zh, force);
    } catch (Throwable ignored) {}
    scanning = false;
    if (zh.isEmpty()) return;
    // The code is captured now, so results are requested and saved for the language that was
    // active when the strings were collected.
    final String code = lang;
    new Thread(new Runnable() {
      public void run() {
        translate(code, zh);
      }
    }).start();
  }

  /**
   * soon is cleared before scanning, so layout changes caused by the scan itself can post one more
   * scan.
   */
  private static void scanLater(final Activity activity) {
    if (soon) return;
    soon = true;
    UI.post(new Runnable() {
      public void run() {
        soon = false;
        scan(activity, false);
      }
    });
  }

  /**
   * Refreshes lang from preferences, reloading MEM only when the code differs from loadedLang. An
   * empty code turns scanning off but keeps loadedLang and MEM, so switching back to the same
   * language needs no reload.
   */
  private static void prepare(Activity activity) {
    try {
      String code = target(activity);
      if (code.isEmpty()) {
        lang = "";
        return;
      }
      lang = code;
      if (code.equals(loadedLang)) return;
      loadedLang = code;
      synchronized (LOCK) {
        MEM.clear();
        PENDING.clear();
      }
      PY_VIEWS.clear();
      load(code);
    } catch (Throwable ignored) {}
  }

  /**
   * Maps both an unset code and "zh" to empty, meaning no translation.
   */
  private static String target(Context context) {
    String code = current(context);
    if (code == null || code.isEmpty() || "zh".equals(code)) return "";
    return code;
  }

  // With force set, only cached translations are applied and nothing new is collected.
  private static void walk(View root, List<String> out, boolean force) {
    if (root == null) return;
    // EditText is skipped so text the user is typing is never rewritten.
    if (root instanceof TextView && !(root instanceof EditText)) {
      TextView view = (TextView) root;
      if (view.getVisibility() == View.VISIBLE) {
        String text = null;
        try {
          // Text is trimmed, so MEM keys are trimmed strings, and a view with surrounding spaces
          // receives the trimmed translation.
          text = view.getText() == null ? "" : view.getText().toString().trim();
        } catch (Throwable ignored) {}
        // A view switched to local pinyin no longer contains Chinese, so the MEM lookup uses its
        // saved source to apply a later provider result.
        String source = PY_VIEWS.get(view);
        if (source != null) {
          String cached;
          synchronized (LOCK) {
            cached = MEM.get(source);
          }
          if (cached != null && cached.length() > 0 && !cached.equals(text)) applyText(view, cached);
        }
        if (needsTranslation(text)) {
          String cached;
          synchronized (LOCK) {
            cached = MEM.get(text);
          }
          if (cached != null && cached.length() > 0 && !cached.equals(text)) {
            applyText(view, cached);
          } else if (PY.equals(lang)) {
            String py = localPinyin(text);
            if (py.length() > 0 && !py.equals(text)) {
              PY_VIEWS.put(view, text);
              applyText(view, py);
            }
            synchronized (LOCK) {
              // Collection stops at PER_PASS, skips pending and duplicate strings, and is turned
              // off entirely for forced scans.
              if (!force && out.size() < PER_PASS && !PENDING.contains(text) && !out.contains(text)) out.add(text);
            }
          } else {
            synchronized (LOCK) {
              if (!force && out.size() < PER_PASS && !PENDING.contains(text) && !out.contains(text)) out.add(text);
            }
          }
        } else if (PY.equals(lang) && PY_VIEWS.get(view) != null && !needsTranslation(text)
            && !localPinyin(source).equals(text)) {
          // The view shows something other than its local reading now, so its source is stale.
          PY_VIEWS.remove(view);
        }
      }
    }
    // Depth-first over every child, so a TextView nested at any level is visited.
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      int children = group.getChildCount();
      for (int i = 0; i < children; i++) walk(group.getChildAt(i), out, force);
    }
  }

  /**
   * Adds a global layout listener to the decor view, once per activity however often it resumes;
   * it acts only while this activity is top and funnels through scanLater.
   */
  private static void watch(final Activity activity) {
    if (WATCHED.put(activity, Boolean.TRUE) != null) return;
    try {
      activity.getWindow().getDecorView().getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          try {
            if (activity == top) scanLater(activity);
          } catch (Throwable ignored) {}
        }
      });
    } catch (Throwable ignored) {}
  }

  /**
   * True only for a single line of 2 to MAX_LEN characters that holds at least one CJK Unified
   * Ideograph in U+4E00..U+9FFF. "OK" gives false, while "播放 1" gives true.
   */
  private static boolean needsTranslation(String text) {
    if (text == null || text.length() < 2 || text.length() > MAX_LEN || text.indexOf('\n') >= 0) return false;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch >= '\u4e00' && ch <= '\u9fff') return true;
    }
    return false;
  }

  /**
   * Traditional variants map to "tw" and Simplified ones to "zh", and listed codes are returned
   * lowercased. Anything else gives empty, which turns translation off once it is stored; " EN "
   * becomes "en".
   */
  private static String normalizeLang(String code) {
    if (code == null) return "";
    String c = code.trim().toLowerCase(Locale.ROOT);
    if (c.equals("zh-tw") || c.equals("zh_tw") || c.equals("zh-hk") || c.equals("zh_hk")
        || c.equals("zh-mo") || c.equals("zh_mo") || c.equals("zh-hant") || c.equals("zh_hant")) return "tw";
    if (c.equals("zh-cn") || c.equals("zh_cn") || c.equals("zh-hans")) return "zh";
    if (c.equals("zh") || c.equals("py") || c.equals("tw") || c.equals("lo") || c.equals("th")
        || c.equals("vi") || c.equals("ko") || c.equals("en") || c.equals("fr") || c.equals("ja")
        || c.equals("de") || c.equals("it") || c.equals("nl") || c.equals("rm")
        || c.equals("ru") || c.equals("my") || c.equals("km") || c.equals("hi")) return c;
    return "";
  }

  /**
   * Returns null before install has set app, and every caller then skips disk access.
   */
  private static File cacheFile(String code) {
    if (app == null) return null;
    return new File(app.getFilesDir(), "wxi18n_" + code + ".tsv");
  }

  /**
   * Called on the main thread from walk; a failure in setText is ignored.
   */
  private static void applyText(final TextView view, final String text) {
    try {
      view.setText(text);
    } catch (Throwable ignored) {}
  }

  /**
   * Reads the file under LOCK, so lookups wait until loading ends. Because the file is append-only
   * and put overwrites, a later line for the same key replaces an earlier one. Lines without a
   * tab, or with a tab at index 0, are skipped and not counted toward the 60000 limit.
   */
  private static void load(String code) {
    File file = cacheFile(code);
    if (file == null || !file.exists()) return;
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      synchronized (LOCK) {
        String line;
        int count = 0;
        while ((line = in.readLine()) != null && count < 60000) {
          int cut = line.indexOf('\t');
          if (cut <= 0) continue;
          MEM.put(line.substring(0, cut), line.substring(cut + 1));
          count++;
        }
      }
    } catch (Throwable ignored) {
    } finally {
      close(in);
    }
  }

  /**
   * Appends one line per translation, and flatten keeps exactly one tab and one newline in it.
   */
  private static void save(String code, String zh, String target) {
    File file = cacheFile(code);
    if (file == null) return;
    OutputStreamWriter out = null;
    try {
      out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
      out.write(flatten(zh) + "\t" + flatten(target) + "\n");
    } catch (Throwable ignored) {
    } finally {
      close(out);
    }
  }

  /**
   * Tabs and line breaks become spaces: "a\tb" becomes "a b".
   */
  private static String flatten(String value) {
    return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
  }

  /**
   * Runs on a background thread. A batch is accepted only when the provider returns one entry per
   * input. Empty or unchanged entries are skipped, so those strings are collected again by later
   * scans once PENDING releases them. After each batch a forced scan is posted, so results appear
   * on screen batch by batch.
   */
  private static void translate(String code, List<String> all) {
    synchronized (LOCK) {
      PENDING.addAll(all);
    }
    try {
      for (int start = 0; start < all.size(); start += BATCH) {
        int end = Math.min(start + BATCH, all.size());
        ArrayList<String> batch = new ArrayList<>(all.subList(start, end));
        String[] result = askProviders(code, batch);
        if (result != null && result.length == batch.size()) {
          for (int i = 0; i < batch.size(); i++) {
            String zh = batch.get(i);
            String target = result[i];
            if (target == null || target.length() == 0 || target.equals(zh)) continue;
            synchronized (LOCK) {
              // MEM holds loadedLang's entries; a result for a language left meanwhile goes only to
              // that language's file.
              if (code.equals(loadedLang)) MEM.put(zh, target);
            }
            save(code, zh, target);
          }
        }
        UI.post(new Runnable() {
          public void run() {
            scan(top, true);
          }
        });
      }
    } catch (Throwable ignored) {
    } finally {
      synchronized (LOCK) {
        PENDING.removeAll(all);
      }
    }
  }

  /**
   * Pinyin requests go straight to the chat endpoint and bypass cooldowns. Otherwise providers are
   * tried in index order, skipping any still cooling. A failure at time t blocks that provider
   * until t + 120000 ms, and a success clears its cooldown. A null result drops the batch.
   */
  private static String[] askProviders(String code, List<String> texts) {
    if (PY.equals(code)) return aiTranslate(code, texts);
    long now = System.currentTimeMillis();
    for (int i = 0; i < NAME.length; i++) {
      if (COOL[i] > now) continue;
      String[] result = call(i, code, texts);
      if (hasEnoughResults(result, texts)) {
        COOL[i] = 0L;
        return result;
      }
      COOL[i] = now + COOL_MS;
    }
    return null;
  }

  /**
   * Index 0 and 1 share one request format on different hosts; any index above 2 goes to the
   * per-string service.
   */
  private static String[] call(int index, String code, List<String> texts) {
    if (index == 0) return google("https://clients5.google.com/translate_a/t", code, texts);
    if (index == 1) return google("https://translate.google.com/translate_a/t", code, texts);
    if (index == 2) return aiTranslate(code, texts);
    return myMemory(code, texts);
  }

  /**
   * Accepts results whose length matches and where at least half the entries are non-empty: with
   * 16 entries, 8 filled gives 16 >= 16 and passes, while 7 gives 14 and fails.
   */
  private static boolean hasEnoughResults(String[] result, List<String> texts) {
    if (result == null || result.length != texts.size()) return false;
    int ok = 0;
    for (String item : result) if (item != null && item.length() > 0) ok++;
    return ok * 2 >= result.length;
  }

  /**
   * Sends all batch strings in one GET as repeated q parameters. Each element of the JSON array
   * reply is either a string or an array whose first item is the translation. The output length
   * follows the reply, and askProviders rejects a length mismatch.
   */
  private static String[] google(String endpoint, String code, List<String> texts) {
    try {
      StringBuilder url = new StringBuilder(endpoint);
      url.append("?client=dict-chrome-ex&sl=zh-CN&tl=").append(URLEncoder.encode(googleTarget(code), "UTF-8"));
      for (String text : texts) url.append("&q=").append(URLEncoder.encode(text, "UTF-8"));
      String body = http("GET", url.toString(), null, null);
      if (body == null) return null;
      JSONArray array = new JSONArray(body.trim());
      String[] result = new String[array.length()];
      for (int i = 0; i < array.length(); i++) {
        Object value = array.get(i);
        if (value instanceof JSONArray) {
          JSONArray seg = (JSONArray) value;
          result[i] = seg.length() > 0 ? seg.optString(0, "") : "";
        } else {
          result[i] = String.valueOf(value);
        }
      }
      return result;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Maps internal codes to this service's codes; other codes are sent unchanged.
   */
  private static String googleTarget(String code) {
    if ("tw".equals(code)) return "zh-TW";
    if ("zh".equals(code)) return "zh-CN";
    return code;
  }

  /**
   * Sends a chat-completions request whose system prompt chooses pinyin or translation, with the
   * user message holding the inputs as a JSON array. The reply content must parse as a JSON array;
   * missing or non-string items become empty.
   */
  private static String[] aiTranslate(String code, List<String> texts) {
    try {
      JSONArray input = new JSONArray();
      for (String text : texts) input.put(text);
      JSONObject system = new JSONObject();
      system.put("role", "system");
      system.put("content", PY.equals(code)
          ? "You are a Chinese-to-Hanyu-Pinyin converter. Convert every Chinese UI string into tone-marked Hanyu Pinyin. Keep numbers, Latin letters, placeholders such as %s/%d and punctuation meaning. Output ONLY a JSON array of strings, same length and order, no explanation."
          : "You are a subtitle/UI translator. Translate every Chinese string into " + langName(code) + ". Output ONLY a JSON array of translated strings, same length and same order, no explanation.");
      JSONObject user = new JSONObject();
      user.put("role", "user");
      user.put("content", input.toString());
      JSONArray messages = new JSONArray();
      messages.put(system);
      messages.put(user);
      JSONObject payload = new JSONObject();
      payload.put("model", "openai");
      payload.put("messages", messages);
      String body = http("POST", "https://text.pollinations.ai/openai", payload.toString(), "application/json");
      if (body == null) return null;
      JSONObject root = new JSONObject(body);
      JSONArray choices = root.optJSONArray("choices");
      if (choices == null || choices.length() == 0) return null;
      String content = clean(choices.getJSONObject(0).getJSONObject("message").optString("content", ""));
      JSONArray translated = new JSONArray(content);
      String[] result = new String[translated.length()];
      for (int i = 0; i < translated.length(); i++) result[i] = translated.optString(i, "");
      return result;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Makes one GET per string. A reply containing the service's warning text counts as an empty
   * result. If the first four strings (i = 0 to 3) all come back empty, the whole batch returns
   * null instead of trying the rest.
   */
  private static String[] myMemory(String code, List<String> texts) {
    try {
      String[] result = new String[texts.size()];
      int ok = 0;
      for (int i = 0; i < texts.size(); i++) {
        String zh = texts.get(i);
        if (zh.length() > 480) {
          result[i] = "";
          continue;
        }
        String url = "https://api.mymemory.translated.net/get?q="
            + URLEncoder.encode(zh, "UTF-8")
            + "&langpair=" + URLEncoder.encode("zh-CN|" + myMemoryLang(code), "UTF-8");
        String body = http("GET", url, null, null);
        if (body == null) {
          result[i] = "";
          continue;
        }
        JSONObject payload = new JSONObject(body);
        JSONObject data = payload.optJSONObject("responseData");
        String translated = data == null ? "" : data.optString("translatedText", "");
        if (translated == null || translated.length() == 0 || translated.toUpperCase().indexOf("MYMEMORY WARNING") >= 0) translated = "";
        result[i] = translated;
        if (translated.length() > 0) ok++;
        // Give up early when the first few requests all fail.
        if (ok == 0 && i >= 3) return null;
      }
      return result;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Same code mapping as googleTarget, used for this service's language pair.
   */
  private static String myMemoryLang(String code) {
    if ("tw".equals(code)) return "zh-TW";
    if ("zh".equals(code)) return "zh-CN";
    return code;
  }

  /**
   * Uses 6 s connect and 12 s read timeouts, and sends a body only when one is given. Any non-200
   * status or exception yields null. Reply lines are joined without newlines, which keeps JSON
   * intact.
   */
  private static String http(String method, String urlValue, String body, String contentType) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(urlValue).openConnection();
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(12000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10)");
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType == null ? "application/json" : contentType);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.flush();
        out.close();
      }
      if (connection.getResponseCode() != 200) return null;
      InputStream in = connection.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      StringBuilder out = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) out.append(line);
      reader.close();
      return out.toString();
    } catch (Throwable ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  // Cuts the reply down to the outermost JSON array.
  private static String clean(String text) {
    // A reply such as: Sure: ["a","b"] done becomes ["a","b"]. Without a bracket pair the trimmed
    // text is returned, and parsing it then fails.
    String value = text.trim();
    int start = value.indexOf('[');
    int end = value.lastIndexOf(']');
    if (start >= 0 && end > start) value = value.substring(start, end + 1);
    return value;
  }

  /**
   * Any code not listed falls back to English in the prompt.
   */
  private static String langName(String code) {
    if ("en".equals(code)) return "English";
    if ("ru".equals(code)) return "Russian";
    if ("vi".equals(code)) return "Vietnamese";
    if ("km".equals(code)) return "Khmer";
    if ("hi".equals(code)) return "Hindi";
    if ("my".equals(code)) return "Burmese";
    if ("lo".equals(code)) return "Lao";
    if ("th".equals(code)) return "Thai";
    if ("tw".equals(code)) return "Traditional Chinese";
    if ("ko".equals(code)) return "Korean";
    if ("fr".equals(code)) return "French";
    if ("ja".equals(code)) return "Japanese";
    if ("de".equals(code)) return "German";
    if ("it".equals(code)) return "Italian";
    if ("nl".equals(code)) return "Dutch";
    if ("rm".equals(code)) return "Romansh (Rumantsch Grischun)";
    if ("py".equals(code)) return "Hanyu Pinyin";
    return "English";
  }

  /**
   * Returns a fresh empty map before install without caching it. Otherwise the table is built once
   * under LOCK, with a second check inside the lock. It maps single characters to readings from
   * the bundled asset. A read failure still caches what was read, and only install clears
   * pinyinTable to retry.
   */
  private static Map<String, String> pinyinMap() {
    if (app == null) return new HashMap<>();
    Map<String, String> map = pinyinTable;
    if (map != null) return map;
    synchronized (LOCK) {
      if (pinyinTable != null) return pinyinTable;
      HashMap<String, String> next = new HashMap<>();
      BufferedReader reader = null;
      try {
        if (app != null) {
          reader = new BufferedReader(new InputStreamReader(app.getAssets().open("wx_pinyin.tsv"), "UTF-8"));
          String line;
          while ((line = reader.readLine()) != null) {
            int cut = line.indexOf('\t');
            if (cut > 0) next.put(line.substring(0, cut), line.substring(cut + 1));
          }
        }
      } catch (Throwable ignored) {
      } finally {
        close(reader);
      }
      pinyinTable = next;
      return next;
    }
  }

  /**
   * Each ideograph becomes its reading, or itself when the table lacks it, followed by a space.
   * Tab and line breaks become spaces, and other characters are copied with no space added. Two
   * ideographs with readings a and b followed by '，' give "a b ，", and the cleanup below turns it
   * into "a b，".
   */
  private static String localPinyin(String input) {
    if (input == null || input.length() == 0) return "";
    Map<String, String> map = pinyinMap();
    StringBuilder out = new StringBuilder(input.length() + 32);
    for (int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      if (ch >= '\u4e00' && ch <= '\u9fff') {
        String value = map.get(String.valueOf(ch));
        if (value != null && value.length() > 0) out.append(value);
        else out.append(ch);
      } else if (ch == '\n' || ch == '\r' || ch == '\t') {
        out.append(' ');
      } else {
        out.append(ch);
        continue;
      }
      out.append(' ');
    }
    // Collapse whitespace and drop spaces before closing / after opening full-width punctuation.
    return out.toString().replaceAll("\\s+", " ").trim()
        .replaceAll("\\s+([，。！？；：、…）】》])", "$1")
        .replaceAll("([（【《])\\s+", "$1");
  }

  /**
   * Accepts null or non-Closeable values and ignores close failures, so finally blocks never
   * throw.
   */
  private static void close(Object value) {
    try {
      if (value instanceof Closeable) ((Closeable) value).close();
    } catch (Throwable ignored) {}
  }
}
