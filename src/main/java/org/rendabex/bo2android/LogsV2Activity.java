/*
 * Shows a log viewer screen that snapshots logcat, sorts each line into one of eight categories
 * and lists the lines that pass the chosen category, severity and search filters. refreshNow reads
 * logcat on a worker thread, collapses back-to-back repeats and runs classify, then on the UI
 * thread replaces all and calls applyFilter. applyFilter recounts the categories, rebuilds shown
 * for the Adapter and redraws the sidebar chips. The main-thread handler reposts tick after each
 * landed refresh only while the activity is resumed and not paused, and the loading flag keeps
 * refreshes from overlapping. Export builds text from all entries, asks the system document picker
 * for a destination and writes it on a second worker thread.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log viewer: a read-only snapshot of logcat, re-read on a timer while the
 * screen is open, split into categories and filtered by severity and search
 * text. Reading and classifying run off the UI thread; at most one refresh is
 * in flight and the next one is scheduled only when it lands.
 */
public final class LogsV2Activity extends Activity {
    /**
     * Tag of this app's own log lines; categoryOf compares parsed tags against it to find launcher
     * lines, so changing it reclassifies them.
     */
    private static final String TAG = "t6android";
    /**
     * Request code that ties onActivityResult back to the document picker opened by export.
     */
    private static final int REQUEST_EXPORT = 31297;
    /** Lines taken per logcat snapshot. */
    private static final int SNAPSHOT_LINES = 20000;
    /** Delay between automatic refreshes. */
    private static final long REFRESH_MS = 3000;

    /** Categories, in sidebar order; ALL selects every category. */
    static final int ALL = -1, LAUNCHER = 0, ENGINE = 1, MULTIPLAYER = 2,
            ZOMBIES = 3, GRAPHICS = 4, NETWORK = 5, AUDIO = 6, ERRORS = 7;
    /**
     * Indexed by the category constants LAUNCHER..ERRORS, so its order must match them; format and
     * the per-category counts rely on that.
     */
    private static final String[] CATS = {
            "Launcher", "Engine", "Multiplayer", "Zombies", "Graphics", "Network", "Audio", "Errors"
    };
    /**
     * Parallel to LEVELS: the chip at index i sets level to i, and applyFilter uses LEVELS[level]
     * as the minimum severity.
     */
    private static final String[] LEVEL_NAMES = {"All", "Info+", "Warnings+", "Errors"};
    private static final char[] LEVELS = {'V', 'I', 'W', 'E'};

    /**
     * One classified line. The adapter formats and tints only what it shows.
     */
    static final class Entry {
        /**
         * Parsed line whose repeats counter refreshNow may raise while collapsing duplicates;
         * format shows it when above one.
         */
        final T6Logs.Line line;
        /** One of the category constants. */
        final int category;

        Entry(T6Logs.Line line, int category) {
            this.line = line;
            this.category = category;
        }
    }

    /**
     * Default frame and highlight colour, replaced in onCreate by the intent extra when one is
     * passed.
     */
    private int accent = 0xFF2FB4D6;
    private float dp;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks(tick) cancels exactly the pending automatic
     * refresh.
     */
    private final Runnable tick = this::refreshNow;

    private Adapter adapter;
    /**
     * Every classified line of the latest snapshot; shown is the filtered subset the list
     * displays, and both are touched only on the UI thread.
     */
    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> shown = new ArrayList<>();
    private EditText search;
    private TextView count, pauseButton;
    private LinearLayout catColumn, levelRow;
    private int category = ALL, level = 0;
    /**
     * loading is true from the start of a refresh until its result lands on the UI thread; resumed
     * follows onResume/onPause and gates rescheduling.
     */
    private boolean paused, resumed, loading;
    /**
     * Export text held between export and onActivityResult, since the picker returns
     * asynchronously.
     */
    private String exportText = "";

    // --- infrastructure ---
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so resources load in the locale
        // chosen by T6Ui.
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Falls back to the field's default when the intent carries no accent extra.
        accent = getIntent().getIntExtra(V2Theme.EXTRA_ACCENT, accent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the layout extend into a display cutout on the short edges on Android 9 and
            // later.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(0xFF0A0F15);
        root.setPadding(px(10), px(10), px(10), px(10));
        setContentView(root);
        // Weights split the width a quarter to the sidebar and three quarters to the list, since
        // both widths are zero.
        root.addView(buildSide(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));
        root.addView(buildMain(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.75f));
        T6Ui.applyImmersive(this);
        Log.i(TAG, "logs: opened");
    }

    private int px(float v) {
        // Converts dp to pixels and truncates; for example 10 dp at density 2.75 gives 27 px.
        return (int) (v * dp);
    }

    private TextView text(String s, float sp, boolean bold, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    private V2Chamfer frame(int corners, float cut, int fill, float strokeA) {
        V2Chamfer f = new V2Chamfer(dp, corners, cut, fill, false);
        f.onAccent(accent);
        f.setStrokeAlpha(strokeA);
        return f;
    }

    private TextView chip(String label, boolean on, Runnable tap) {
        TextView t = text(label, 13f, true, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(px(10), px(7), px(10), px(7));
        // A selected chip gets the selected row fill and a full-opacity stroke; an unselected one
        // a dark translucent fill and a faint stroke.
        t.setBackground(frame(10, 6f, on ? V2Theme.ROW_SELECTED : 0x40101820, on ? 1f : 0.3f));
        t.setOnClickListener(v -> tap.run());
        return t;
    }

    // --- sidebar: back, the category and severity filters, and the actions ---
    private View buildSide() {
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(px(12), px(12), px(12), px(12));
        col.setBackground(frame(5, 12f, V2Theme.PANEL_SOLID, 0.80f));
        sv.addView(col);
        col.addView(back());

        TextView sub = text("LAUNCHER, ENGINE AND DRIVER OUTPUT", 10f, false, V2Theme.TEXT_DIM);
        sub.setLetterSpacing(0.08f);
        col.addView(sub);

        col.addView(section("CATEGORY"));
        catColumn = new LinearLayout(this);
        catColumn.setOrientation(LinearLayout.VERTICAL);
        col.addView(catColumn);

        col.addView(section("SEVERITY"));
        levelRow = new LinearLayout(this);
        levelRow.setOrientation(LinearLayout.VERTICAL);
        col.addView(levelRow);

        col.addView(section("ACTIONS"));
        // Pause stops only automatic refreshes; Refresh below still re-reads logcat while paused.
        pauseButton = action(col, "Pause", () -> {
            paused = !paused;
            pauseButton.setText(paused ? "Resume" : "Pause");
            // Resuming refreshes at once, which also restarts the timer; pausing drops a pending
            // tick, which would still re-read logcat.
            if (!paused) refreshNow();
            else handler.removeCallbacks(tick);
        });
        // A manual refresh cancels any pending tick first, so the timer never runs twice.
        action(col, "Refresh", this::refreshNow);
        action(col, "Copy shown lines", this::copyShown);
        action(col, "Export full log", this::export);
        // Clears only the in-memory view; the next refresh re-reads logcat and brings the lines
        // back.
        action(col, "Clear view", () -> {
            all.clear();
            applyFilter();
        });

        // Builds the first chips with zero counts, before any snapshot has arrived.
        rebuildFilters();
        return sv;
    }

    private TextView back() {
        TextView b = text("\u2039  LOGS", 22f, true, 0xFFFFFFFF);
        b.setOnClickListener(v -> finish());
        return b;
    }

    private TextView section(String s) {
        TextView t = text(s, 11f, true, accent);
        t.setLetterSpacing(0.12f);
        t.setPadding(0, px(14), 0, px(4));
        return t;
    }

    private TextView action(LinearLayout col, String label, Runnable tap) {
        TextView b = chip(label, false, tap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, px(5), 0, 0);
        col.addView(b, lp);
        return b;
    }

    /** Rebuild the selectable rows and the labels carrying per-category counts. */
    private void rebuildFilters() {
        catColumn.removeAllViews();
        // The All label counts every entry, so it equals the sum of the eight category counts.
        addCat(ALL, "All  (" + all.size() + ")");
        // perCategory holds the counts from the last applyFilter.
        for (int i = 0; i < CATS.length; i++) addCat(i, CATS[i] + "  (" + perCategory[i] + ")");
        levelRow.removeAllViews();
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            int l = i;
            // l copies i so each lambda keeps its own level index rather than the loop variable.
            TextView c = chip(LEVEL_NAMES[i], level == i, () -> {
                level = l;
                applyFilter();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, px(5), 0, 0);
            levelRow.addView(c, lp);
        }
    }

    private final int[] perCategory = new int[CATS.length];

    private void addCat(int c, String label) {
        TextView t = chip(label, category == c, () -> {
            category = c;
            applyFilter();
        });
        // The Errors chip text is red whether selected or not, matching the colour of error rows
        // in the list.
        if (c == ERRORS) t.setTextColor(0xFFFF6B6B);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, px(5), 0, 0);
        catColumn.addView(t, lp);
    }

    // --- main column: the filter bar and the live list ---
    private View buildMain() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(px(12), px(10), px(12), px(10));
        col.setBackground(frame(10, 12f, V2Theme.PANEL_SOLID, 0.80f));
        LinearLayout.LayoutParams lpCol = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout holder = new FrameLayout(this);
        holder.setPadding(px(10), 0, 0, 0);
        holder.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        search = new EditText(this);
        search.setHint("Search");
        search.setSingleLine(true);
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(0x88A9B6C4);
        search.setTextSize(14f);
        search.setBackground(frame(10, 6f, 0x33000000, 0.4f));
        search.setPadding(px(10), px(6), px(10), px(6));
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Refilters on every edit, so the list and counts follow the search text as it is
            // typed.
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });
        bar.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        count = text("", 12f, true, V2Theme.TEXT_DIM);
        count.setPadding(px(12), 0, 0, 0);
        bar.addView(count);
        col.addView(bar);

        ListView list = new ListView(this);
        list.setDivider(null);
        // Stacking from the bottom with normal transcript mode keeps the newest lines in view and
        // follows new ones only while the list is already scrolled to its end.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        adapter = new Adapter();
        list.setAdapter(adapter);
        LinearLayout.LayoutParams lpList = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        lpList.setMargins(0, px(8), 0, 0);
        col.addView(list, lpList);

        // holder, not col, goes into the root; its left padding gives the gap between sidebar and
        // main panel.
        holder.setLayoutParams(lpCol);
        return holder;
    }

    // --- data: snapshot, dedupe, classify and refresh ---
    /**
     * Classify a run of parsed lines, tracking the gameplay session that the
     * menu's mode choice starts.
     */
    static List<Entry> classify(List<T6Logs.Line> lines) {
        List<Entry> out = new ArrayList<>();
        // -1 means no gameplay session is open; otherwise it holds MULTIPLAYER or ZOMBIES.
        int session = -1;
        for (T6Logs.Line l : lines) {
            // Lower-casing once here lets every prefix and keyword test below match regardless of
            // case.
            String m = l.message.toLowerCase(Locale.ROOT);
            /* The mode requested by the menu opens a session of that category. */
            if (m.startsWith("host: client requested by the menu: multiplayer")) session = MULTIPLAYER;
            else if (m.startsWith("host: client requested by the menu: zombies")) session = ZOMBIES;

            // The mode-request line itself already falls in the new session, since session is set
            // before this call; for example a line ending in Zombies files under ZOMBIES unless
            // another rule claims it first.
            out.add(new Entry(l, categoryOf(l, m, session)));

            /* The session closes when the host finishes or terminates the client. */
            if (m.startsWith("host: finished") || m.startsWith("host: terminating")) session = -1;
        }
        return out;
    }

    static int categoryOf(T6Logs.Line l, String m, int session) {
        // Error and fatal lines go to ERRORS before any other rule, so an error inside a session
        // never counts toward that session.
        if (l.level == 'E' || l.level == 'F') return ERRORS;
        boolean own = TAG.equals(l.tag);
        // Only this app's own tag qualifies, so a foreign line starting with "settings" does not
        // become LAUNCHER; for example an info line "menu: opened" under TAG does.
        if (own && (m.startsWith("launcher v2") || m.startsWith("menu:") || m.startsWith("settings")
                || m.startsWith("update") || m.startsWith("kennel") || m.startsWith("playername")
                || m.startsWith("logs:") || m.startsWith("deviceinfo")
                || m.startsWith("driver:") || m.startsWith("controls:")))
            return LAUNCHER;
        // Lines T6Logs files as graphics stay graphics.
        if (l.category == T6Logs.GRAPHICS) return GRAPHICS;
        // T6Logs' audio/network category is split by content into audio and network.
        if (l.category == T6Logs.AUDIO_NET) {
            // A message or tag mentioning audio or sound makes it AUDIO; anything else in that
            // category falls to NETWORK.
            return m.contains("audio") || m.contains("sound") || m.contains("aaudio")
                    || l.tag.toLowerCase(Locale.ROOT).contains("audio") ? AUDIO : NETWORK;
        }
        // These keywords catch network lines T6Logs did not file as audio/network, before the
        // session rule can claim them.
        if (m.contains("netdirect") || m.contains("t6ix") || m.contains("indexer")
                || m.contains("socket") || m.contains("wifi")) return NETWORK;
        // Inside a gameplay session lines file under that session, otherwise under the engine.
        return session >= 0 ? session : ENGINE;
    }

    /** Off-thread refresh: snapshot, dedupe, then hand the build to the UI thread. */
    private void refreshNow() {
        // Drops the pending tick so a manual or resume refresh does not leave a second one queued.
        handler.removeCallbacks(tick);
        // A refresh already running will schedule the next one when it lands, so this call can be
        // skipped.
        if (loading) return;
        loading = true;
        new Thread(() -> {
            List<T6Logs.Line> lines = new ArrayList<>();
            List<String> raw = readLogcat();
            if (raw != null) {
                T6Logs.Line last = null;
                for (String r : raw) {
                    T6Logs.Line l = T6Logs.parse(r);
                    // Lines T6Logs.parse cannot read, such as merged error output from logcat, are
                    // skipped.
                    if (l == null) continue;
                    /* Collapse back-to-back repeats. */
                    if (last != null && last.level == l.level && last.tag.equals(l.tag)
                            && last.message.equals(l.message)) {
                        // The kept line absorbs the repeat: for example three identical
                        // consecutive lines become one entry counted three times, shown with
                        // "(x3)" when repeats reaches three.
                        last.repeats++;
                        continue;
                    }
                    lines.add(l);
                    last = l;
                }
            }
            // null distinguishes a failed read from an empty log, so a failure keeps the previous
            // lines instead of blanking the list.
            List<Entry> fresh = raw == null ? null : classify(lines);
            runOnUiThread(() -> {
                // Cleared on the UI thread, where refreshNow checks it, so the flag needs no
                // locking.
                loading = false;
                if (fresh != null) {
                    all.clear();
                    all.addAll(fresh);
                    applyFilter();
                }
                // Reschedules only while visible and not paused; a refresh that lands after
                // onPause does not restart the timer.
                if (resumed && !paused) handler.postDelayed(tick, REFRESH_MS);
            });
        }, "t6-logs-v2").start();
    }

    /** Snapshot of the last lines of logcat; null when it could not be read. */
    private static List<String> readLogcat() {
        List<String> lines = new ArrayList<>();
        Process p = null;
        try {
            // -d dumps and exits instead of streaming, -t keeps only the last SNAPSHOT_LINES
            // lines, and threadtime is the line format T6Logs.parse reads.
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-t", String.valueOf(SNAPSHOT_LINES)).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String s;
                while ((s = r.readLine()) != null) lines.add(s);
            }
        } catch (Exception e) {
            Log.w(TAG, "logs: logcat could not be read: " + e);
            return null;
        } finally {
            // Runs on both success and failure, so the logcat process is always ended.
            if (p != null) p.destroy();
        }
        return lines;
    }

    /** Recount the categories and rebuild the shown set; UI thread only. */
    private void applyFilter() {
        // Counts cover every entry regardless of the current filters, so each category chip shows
        // its full size.
        Arrays.fill(perCategory, 0);
        // categoryOf only returns 0 to 7, never ALL, so indexing perCategory directly is in range.
        for (Entry e : all) perCategory[e.category]++;
        // An empty query, or no search field yet, disables text matching.
        String q = search == null ? "" : search.getText().toString().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Entry e : all) {
            if (category != ALL && e.category != category) continue;
            if (!T6Logs.levelAtLeast(e.line.level, LEVELS[level])) continue;
            // The query matches case-insensitively against either message or tag.
            if (!q.isEmpty() && !e.line.message.toLowerCase(Locale.ROOT).contains(q)
                    && !e.line.tag.toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(e);
        }
        adapter.notifyDataSetChanged();
        count.setText(shown.size() + " lines");
        // Redraws the chips so counts and the selected state follow the latest filter choice.
        rebuildFilters();
    }

    private String format(Entry e) {
        T6Logs.Line l = e.line;
        // Shape of each row, for example "time  I  [Engine] tag: message"; getView finds the
        // bracketed category in it to tint it.
        String s = l.time + "  " + l.level + "  [" + CATS[e.category] + "] " + l.tag + ": " + l.message;
        return l.repeats > 1 ? s + "  (x" + l.repeats + ")" : s;
    }

    private void copyShown() {
        StringBuilder sb = new StringBuilder();
        int from = Math.max(0, shown.size() - 2000);
        for (int i = from; i < shown.size(); i++) sb.append(format(shown.get(i))).append('\n');
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("T6 logs", sb.toString()));
        // The toast counts what was copied, not everything shown.
        Toast.makeText(this, "Copied " + (shown.size() - from) + " lines", Toast.LENGTH_SHORT).show();
    }

    private void export() {
        StringBuilder sb = new StringBuilder();
        sb.append("T6Requiem logs; ").append(BuildConfig.VERSION_NAME).append("; exported ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                .append('\n');
        // Export takes all entries, not just the filtered view.
        for (Entry e : all) sb.append(format(e)).append('\n');
        exportText = sb.toString();
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("text/plain");
        create.putExtra(Intent.EXTRA_TITLE,
                "t6-logs-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".txt");
        try {
            // Starting the picker can throw when no activity handles the intent; the toast reports
            // it instead of crashing.
            startActivityForResult(create, REQUEST_EXPORT);
        } catch (RuntimeException e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, cancelled pickers and results without a destination URI.
        if (request != REQUEST_EXPORT || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Captures the current text in a final local for the worker thread, in case a later export
        // replaces the field.
        final String text = exportText;
        new Thread(() -> {
            String error = null;
            // Mode "wt" truncates the target, so an existing file is replaced rather than partly
            // overwritten.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("no output stream");
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Falls back to the exception's string form when it has no message.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String failure = error;
            runOnUiThread(() -> {
                Log.i(TAG, "logs: export " + (failure == null ? "ok (" + text.length() + " chars)" : "failed: " + failure));
                Toast.makeText(this, failure == null ? "Full log exported" : "Export failed: " + failure,
                        Toast.LENGTH_LONG).show();
            });
        }, "t6-logs-v2-export").start();
    }

    // --- lifecycle ---
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        T6Ui.applyImmersive(this);
        // Returning to the screen refreshes at once unless the user paused, which also restarts
        // the timer.
        if (!paused) refreshNow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops automatic refreshes while hidden; a refresh already running still updates the
        // lists when it lands.
        handler.removeCallbacks(tick);
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // Reapplies immersive mode when focus returns, such as after the keyboard or picker
        // closes.
        if (f) T6Ui.applyImmersive(this);
    }

    // --- the list ---
    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int i) {
            return shown.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            // Reuses a recycled row when given one; style is set only on newly created rows.
            TextView v = convert instanceof TextView ? (TextView) convert : new TextView(LogsV2Activity.this);
            if (convert == null) {
                v.setTypeface(Typeface.MONOSPACE);
                v.setTextSize(11f);
                v.setPadding(0, px(1), 0, px(1));
            }
            Entry e = shown.get(i);
            char lv = e.line.level;
            int base;
            // Base colour by severity: red for error and fatal, amber for warning, light for info,
            // grey for the rest.
            if (lv == 'E' || lv == 'F') base = 0xFFFF6B6B;
            else if (lv == 'W') base = 0xFFFFC14D;
            else if (lv == 'I') base = 0xFFE3E8EE;
            else base = 0xFF8796A6;
            SpannableStringBuilder sb = new SpannableStringBuilder(format(e));
            sb.setSpan(new ForegroundColorSpan(base), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            /* The bracketed category takes the accent. */
            int open = sb.toString().indexOf('['), close = sb.toString().indexOf(']');
            // Error rows stay entirely red; other rows show their bracketed category in the accent
            // colour.
            if (open >= 0 && close > open && lv != 'E' && lv != 'F') {
                sb.setSpan(new ForegroundColorSpan(accent), open, close + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            v.setText(sb);
            return v;
        }
    }
}
