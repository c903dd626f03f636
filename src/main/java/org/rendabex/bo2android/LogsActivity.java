/*
 * Shows a polled logcat snapshot as a filtered, colored list and lets the user copy it or export
 * it to a document. Each poll runs through refreshNow, which reads logcat on a worker thread,
 * loads the lines into buffer on the UI thread, then rebuilds shown through applyFilter. The
 * adapter and the count label read only shown. Polling starts in onResume and stops in onPause or
 * when Pause is pressed; it is re-armed after each read only while the activity is resumed and not
 * paused. Export takes two steps: startExport captures the text and opens the document picker, and
 * onActivityResult writes that captured text on another thread.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In-app logcat viewer. Reads a logcat snapshot, keeps it in a buffer,
 * filters it by category, level and search text, and re-polls every
 * {@value #REFRESH_MS} ms while visible. All content renders via
 * TextView setText, so log text is never parsed as markup.
 */
public class LogsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "t6android";
    /**
     * The interval runs from the end of one read, not its start, because tick is posted only after
     * a result has been handled, so polls never overlap.
     */
    private static final long REFRESH_MS = 3000;
    // Copy takes at most this many of the newest shown lines.
    private static final int COPY_LIMIT = 2000;
    // Whole tail re-read per poll.
    private static final int SNAPSHOT_LINES = 20000;
    // Filter cycle: V -> D -> I -> W -> E.
    private static final char[] LEVELS = {'V', 'D', 'I', 'W', 'E'};
    /**
     * Matched in onActivityResult so that only the export picker's result triggers a write.
     */
    private static final int REQUEST_EXPORT = 41;

    /**
     * Bound to the main looper, so tick runs refreshNow on the UI thread, where loading, resumed
     * and paused are read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final T6Logs.Buffer buffer = new T6Logs.Buffer();
    /**
     * The filtered list the adapter draws from; it is changed only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private final List<T6Logs.Line> shown = new ArrayList<>();
    private LineAdapter adapter;
    private TextView countText;
    private EditText search;
    // -1 means all categories.
    private int category = -1;
    /**
     * Index into LEVELS, so 0 selects 'V'.
     */
    private int levelIndex = 0;
    private boolean paused;
    private boolean resumed;
    /**
     * True while a worker-thread read is in flight; it is set and cleared only on the UI thread.
     */
    private boolean loading;
    // Export handoff: the text is taken when the target is picked and
    // written once the document picker returns.
    private int exportCategory = -1;
    private String exportText = "";

    @Override
    protected void attachBaseContext(Context base) {
        // The activity's base context is whatever T6Ui.wrapLocale returns, so resources resolved
        // here come from that context.
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the layout inflates under whatever
        // theme it sets.
        T6Ui.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        countText = findViewById(R.id.text_logs_count);
        search = findViewById(R.id.edit_logs_search);
        adapter = new LineAdapter();
        ((ListView) findViewById(R.id.list_logs)).setAdapter(adapter);

        // Every listed button routes to onClick, which tells them apart by id.
        for (int id : new int[] {
                R.id.button_back,
                R.id.button_logs_cat_all, R.id.button_logs_cat_engine,
                R.id.button_logs_cat_graphics, R.id.button_logs_cat_host,
                R.id.button_logs_cat_audio, R.id.button_logs_level,
                R.id.button_logs_pause, R.id.button_logs_refresh,
                R.id.button_logs_copy, R.id.button_logs_clear,
                R.id.button_logs_export}) {
            findViewById(id).setOnClickListener(this);
        }
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Each edit re-filters the buffer already held; it does not re-read logcat.
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });
        // The initial labels match the defaults: the all-categories tab is highlighted, the level
        // shows V and the button reads Pause.
        updateToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        T6Ui.applyImmersive(this);
        resumed = true;
        refreshNow(); // immediate first poll, then the repeating tick
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(tick); // no polling off-screen
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            T6Ui.applyImmersive(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_back) {
            finish();
        } else if (id == R.id.button_logs_cat_all) {
            setCategory(-1);
        } else if (id == R.id.button_logs_cat_engine) {
            setCategory(T6Logs.ENGINE);
        } else if (id == R.id.button_logs_cat_graphics) {
            setCategory(T6Logs.GRAPHICS);
        } else if (id == R.id.button_logs_cat_host) {
            setCategory(T6Logs.HOST);
        } else if (id == R.id.button_logs_cat_audio) {
            setCategory(T6Logs.AUDIO_NET);
        } else if (id == R.id.button_logs_level) {
            // Wraps around, so from index 4 ('E') the next press gives (4 + 1) % 5 = 0, which is
            // 'V' again.
            levelIndex = (levelIndex + 1) % LEVELS.length;
            updateToolbar();
            applyFilter();
        } else if (id == R.id.button_logs_pause) {
            paused = !paused;
            updateToolbar();
            if (!paused) {
                refreshNow(); // resume fetches immediately
            } else {
                handler.removeCallbacks(tick); // a pending poll would still replace the list
            }
        } else if (id == R.id.button_logs_refresh) {
            refreshNow();
        } else if (id == R.id.button_logs_copy) {
            copyShown();
        } else if (id == R.id.button_logs_clear) {
            // Only the local buffer is emptied; applyFilter then rebuilds shown and the count from
            // it.
            buffer.clear();
            applyFilter();
            toast(getString(R.string.logs_cleared));
        } else if (id == R.id.button_logs_export) {
            chooseExport();
        }
    }

    private void setCategory(int newCategory) {
        category = newCategory;
        updateToolbar();
        applyFilter();
    }

    private void updateToolbar() {
        // Which tab is selected reads from its palette color.
        int[] tabs = {R.id.button_logs_cat_all, R.id.button_logs_cat_engine,
                R.id.button_logs_cat_graphics, R.id.button_logs_cat_host,
                R.id.button_logs_cat_audio};
        // Tab i is highlighted when i - 1 equals category, so i = 0 matches -1 (all) and i = 1
        // matches 0. Highlighting is correct only if ENGINE, GRAPHICS, HOST and AUDIO_NET hold 0
        // to 3 in this tab order.
        for (int i = 0; i < tabs.length; i++) {
            ((Button) findViewById(tabs[i])).setTextColor(T6Ui.themeColor(this,
                    i - 1 == category ? R.attr.t6c_accent_bright_ff
                            : R.attr.t6c_text_dim_ff));
        }
        ((Button) findViewById(R.id.button_logs_level)).setText(
                getString(R.string.logs_level, String.valueOf(LEVELS[levelIndex])));
        ((Button) findViewById(R.id.button_logs_pause)).setText(
                paused ? R.string.logs_resume : R.string.logs_pause);
    }

    /**
     * Kept as one field so removeCallbacks can find and cancel the same instance that postDelayed
     * queued.
     */
    private final Runnable tick = this::refreshNow;

    /** One poll, on a worker thread: spamming Refresh is harmless (a
     *  second read is simply skipped while one is in flight). */
    private void refreshNow() {
        // Drops any queued tick so a manual refresh does not leave a second delayed poll behind;
        // the read below reschedules when it finishes.
        handler.removeCallbacks(tick);
        // The tick was already removed, but the in-flight read re-posts it when it completes, so
        // polling continues.
        if (loading) {
            return;
        }
        loading = true;
        new Thread(() -> {
            List<String> raw = readLogcat();
            runOnUiThread(() -> {
                loading = false;
                // A failed read keeps the previous buffer and the shown list but still
                // reschedules, so the next poll tries again.
                if (raw != null) {
                    buffer.load(raw);
                    applyFilter();
                }
                // Checked at completion, because the user may have paused or left the screen while
                // the read was running.
                if (resumed && !paused) {
                    handler.postDelayed(tick, REFRESH_MS);
                }
            });
        }, "t6-logs").start();
    }

    /** Logcat tail; null when logcat can't be read. */
    private static List<String> readLogcat() {
        List<String> lines = new ArrayList<>();
        Process process = null;
        try {
            // -d dumps and exits, so readLine reaches end of stream; -t keeps only the last
            // SNAPSHOT_LINES lines. Merging stderr puts any logcat error text into the lines and
            // leaves no second pipe unread.
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-t", String.valueOf(SNAPSHOT_LINES))
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(),
                            StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "logs: logcat could not be read: " + e);
            // Null, as opposed to an empty list, tells the caller the read failed.
            return null;
        } finally {
            if (process != null) {
                // Runs on both paths, so the logcat process is never left running after the read.
                process.destroy();
            }
        }
        return lines;
    }

    private void applyFilter() {
        shown.clear();
        // The level char passed is LEVELS[levelIndex], and the search text is read fresh at each
        // call.
        shown.addAll(buffer.filter(category, LEVELS[levelIndex],
                search.getText().toString()));
        adapter.notifyDataSetChanged();
        countText.setText(getString(R.string.logs_count, shown.size()));
    }

    private void copyShown() {
        StringBuilder sb = new StringBuilder();
        // With 2500 lines shown, from = 500 and the newest 2000 are copied; with 300 shown, from =
        // 0 and all 300 are copied.
        int from = Math.max(0, shown.size() - COPY_LIMIT);
        for (int i = from; i < shown.size(); i++) {
            sb.append(shown.get(i).format()).append('\n');
        }
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("T6 logs", sb.toString()));
        }
        // shown.size() - from is the number of lines appended above, and the toast appears even
        // when no clipboard service was found.
        toast(getString(R.string.logs_copied, shown.size() - from));
    }

    private void chooseExport() {
        String current = getString(R.string.logs_export_current, categoryName(category));
        // The first item exports the current category and the second exports all (-1), chosen by
        // which.
        new AlertDialog.Builder(this)
                .setTitle(R.string.logs_export)
                .setItems(new String[] {current, getString(R.string.logs_export_all)},
                        (dialog, which) -> startExport(which == 0
                                ? category : -1))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void startExport(int categoryIndex) {
        exportCategory = categoryIndex;
        // Locale.ROOT keeps the digits ASCII in the file name whatever the user's locale is.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        // The text is captured now, so polls or a Clear between picking and confirming do not
        // change what gets written.
        exportText = buffer.export(categoryIndex, "T6Requiem logs; "
                + (categoryIndex < 0 ? "all" : T6Logs.CATEGORY_IDS[categoryIndex])
                + "; exported "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("text/plain");
        // The suggested name takes the form t6-logs-<category id or all>-<stamp>.txt.
        create.putExtra(Intent.EXTRA_TITLE, "t6-logs-"
                + (categoryIndex >= 0 ? T6Logs.CATEGORY_IDS[categoryIndex] : "all")
                + "-" + stamp + ".txt");
        try {
            startActivityForResult(create, REQUEST_EXPORT);
        } catch (RuntimeException e) {
            toast(getString(R.string.logs_export_failed, e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, other request codes and results without a URI write nothing.
        if (requestCode != REQUEST_EXPORT || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Copied to a local variable before the thread starts, so the write uses the text captured
        // in startExport.
        String text = exportText;
        new Thread(() -> {
            String error = null;
            // Mode "wt" truncates an existing document before writing, and try-with-resources
            // closes the stream on both paths.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) {
                    throw new IOException("no output stream");
                }
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Falls back to toString when an exception has no message, so the toast always has
                // text to show.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // An effectively final copy is needed because error is reassigned and cannot be
            // captured by the lambda.
            String failure = error;
            runOnUiThread(() -> {
                if (failure == null) {
                    // exportCategory is read when the write finishes, from the field set in
                    // startExport.
                    Log.i(TAG, "logs: exported "
                            + (exportCategory < 0 ? "all" : T6Logs.CATEGORY_IDS[exportCategory])
                            + " (" + text.length() + " chars)");
                    toast(getString(R.string.logs_exported));
                } else {
                    toast(getString(R.string.logs_export_failed, failure));
                }
            });
        }, "t6-logs-export").start();
    }

    private String categoryName(int c) {
        // -1 and any value not listed fall through to the all-categories name.
        switch (c) {
            case T6Logs.ENGINE: return getString(R.string.logs_cat_engine);
            case T6Logs.GRAPHICS: return getString(R.string.logs_cat_graphics);
            case T6Logs.HOST: return getString(R.string.logs_cat_host);
            case T6Logs.AUDIO_NET: return getString(R.string.logs_cat_audio_net);
            default: return getString(R.string.logs_cat_all);
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads shown directly and uses each position as its id, so callers must call
     * notifyDataSetChanged after changing the list.
     */
    private final class LineAdapter extends BaseAdapter {
        public int getCount() {
            return shown.size();
        }

        public Object getItem(int position) {
            return shown.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it is already a TextView; otherwise a new one is
            // built.
            TextView view = convertView instanceof TextView
                    ? (TextView) convertView : new TextView(LogsActivity.this);
            // Styling is applied only to newly built views; recycled ones keep the styling they
            // already have.
            if (convertView == null) {
                view.setTypeface(Typeface.MONOSPACE);
                view.setTextSize(11);
                view.setPadding(0, 2, 0, 2);
            }
            T6Logs.Line line = shown.get(position);
            view.setText(line.format());
            view.setTextColor(line.level == 'E' || line.level == 'F'
                    ? getColor(R.color.t6_danger)
                    : line.level == 'W'
                            ? getColor(R.color.t6_warning)
                            : T6Ui.themeColor(view.getContext(),
                                    line.level == 'I'
                                            ? R.attr.t6c_text_ff : R.attr.t6c_text_dim_ff));
            return view;
        }
    }
}
